/*
 * Registered in TensorSessionImpl for float[] values, taking Object requests; has no body.
 */
package com.valdanor.almighty.tensor.convert;

public class FloatArrayConverter implements TensorConverter<Object, float[]> {

}
