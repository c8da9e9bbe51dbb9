/*
 * Reads a named OCR session output as bytes through a native converter. That converter differs
 * from the one used by the code-detection reader of the same class name.
 */
package com.valdanor.almighty.pnnplugins.ocr;

import com.valdanor.almighty.ai.io.DataReader;

public class ObjOutputReader implements DataReader<byte[]> {
    @Override
    public byte[] read(long nativePtr, String name) {
        return readOutput(nativePtr, name);
    }


    private native byte[] outputToAioutput(long nativePtr, String name);

    public byte[] readOutput(long nativePtr, String name) {
        return outputToAioutput(nativePtr, name);
    }

}
