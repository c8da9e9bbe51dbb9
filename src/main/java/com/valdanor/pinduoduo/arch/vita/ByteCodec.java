/*
 * A versioned transform from one byte array to another.
 */
package com.valdanor.pinduoduo.arch.vita;

public interface ByteCodec
{
    int getVersion();
    byte[] transform(byte[] src);
}
