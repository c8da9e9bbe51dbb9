/*
 * Registered in TensorSessionImpl for ByteBuffer values, taking Object requests; has no body.
 */
package com.valdanor.almighty.tensor.convert;

import java.nio.ByteBuffer;

public class ByteBufferConverter implements TensorConverter<Object, ByteBuffer> {

}
