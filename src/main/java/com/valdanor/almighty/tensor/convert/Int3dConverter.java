/*
 * Registered in TensorSessionImpl for int[][][] values, taking Integer requests; has no body.
 */
package com.valdanor.almighty.tensor.convert;

public class Int3dConverter implements TensorConverter<Integer, int[][][]> {

}
