/*
 * Registered in TensorSessionImpl as the converter for byte[] values; has no body.
 */
package com.valdanor.almighty.tensor.convert;

public class ByteArrayConverter implements TensorConverter<Object, byte[]> {
}
