/*
 * Fetches a batch of byte vectors from a native call and wraps each one as AiData. A null batch is
 * returned as null, and a null vector becomes an empty array.
 */
package com.valdanor.almighty.ai.io;

import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.service.inference.data.ByteArrayAiData;

public class VectorPnnDataReader implements DataReader<AiData[]> {

    @Override
    public AiData[] read(long context, String path) {
        return readVectors(context, path);
    }

    private static native byte[][] readNative(long context, String path);

    public AiData[] readVectors(long context, String path) {
        byte[][] vectors = readNative(context, path);
        if (vectors == null) {
            return null;
        }
        AiData[] inputs = new AiData[vectors.length];
        for (int i = 0; i < vectors.length; i++) {
            byte[] vec = vectors[i];
            if (vec == null) {
                vec = new byte[0];
            }
            // Each vector gets shape {1, 1, 1, length}. For example, a 12-byte vector becomes {1,
            // 1, 1, 12}, and a null one becomes {1, 1, 1, 0}.
            inputs[i] = new ByteArrayAiData(vec, new int[]{1, 1, 1, vec.length}, 4);
        }
        return inputs;
    }

}
