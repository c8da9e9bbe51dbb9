/*
 * Registered in TensorSessionImpl for float[][][] values, taking Integer requests; has no body.
 */
package com.valdanor.almighty.tensor.convert;

public class Float3dConverter implements TensorConverter<Integer, float[][][]> {

}
