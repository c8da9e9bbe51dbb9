/*
 * Registered in TensorSessionImpl for int[] values, taking Object requests; has no body.
 */
package com.valdanor.almighty.tensor.convert;

public class IntArrayConverter implements TensorConverter<Object, int[]> {

}
