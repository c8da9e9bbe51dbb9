/*
 * Reads a named output of the glitch session at nativePtr as a byte array; read and readOutput
 * both delegate to one native method.
 */
package com.valdanor.almighty.pnnplugins.glitched;

import com.valdanor.almighty.ai.io.DataReader;

public class GlitchedResultReader implements DataReader<byte[]> {

    @Override
    public byte[] read(long nativePtr, String name) {
        return readOutput(nativePtr, name);
    }

    private native byte[] outputToObj(long nativePtr, String name);

    public byte[] readOutput(long nativePtr, String name) {
        return outputToObj(nativePtr, name);
    }

}
