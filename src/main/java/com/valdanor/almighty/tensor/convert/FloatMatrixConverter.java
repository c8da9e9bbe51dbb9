/*
 * Registered in TensorSessionImpl for float[][] values, taking Integer requests; has no body.
 */
package com.valdanor.almighty.tensor.convert;

public class FloatMatrixConverter implements TensorConverter<Integer, float[][]> {

}
