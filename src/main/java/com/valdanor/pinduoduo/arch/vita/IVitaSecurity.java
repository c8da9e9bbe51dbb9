/*
 * Declares decryption of secure key bytes and reporting a key version.
 */
package com.valdanor.pinduoduo.arch.vita;

public interface IVitaSecurity {

    byte[] decryptVitaSecureKey(byte[] data);

    int getVitaKeyVersion();
}
