// Stand-in for the face SDK's crypto module (see CipherProvider): there is no cipher in this
// build, so every call answers with no bytes; the liveness requests then take BaseModel's
// "encrypt request fail" path.
package com.valdanor.pinduoduo.faceantispoofing.detect.crypto;

public class DefaultCipherProvider implements CipherProvider {

    @Override
    public byte[] encrypt(String data, String password) {
        return new byte[0];
    }

    @Override
    public byte[] decrypt(String data, String password) {
        return new byte[0];
    }

    @Override
    public byte[] decryptText(String data, String password) {
        return new byte[0];
    }
}
