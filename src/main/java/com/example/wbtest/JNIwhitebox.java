/*
 * Loads a native library once, when the class initializes, and exposes one static native
 * encryption entry point.
 */
package com.example.wbtest;

public class JNIwhitebox {
    static {
        System.loadLibrary("whitebox");
    }

    public static native void whitebox_aes_cbc_pkcs5padding_encrypt(byte[] srcBytes, int srcLength, byte[] destBytes, int destLength, byte[] ivParam);

}
