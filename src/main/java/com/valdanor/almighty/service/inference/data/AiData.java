/*
 * Common view of inference data: a dimension array, a rank, and bytes as a ByteBuffer.
 */
package com.valdanor.almighty.service.inference.data;

import java.nio.ByteBuffer;

public interface AiData {

    int[] getDims();

    int getRank();

    ByteBuffer getBuffer();
}
