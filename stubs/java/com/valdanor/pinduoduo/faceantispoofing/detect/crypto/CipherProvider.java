// Stand-in for the face SDK's crypto module (the liveness requests' envelope cipher, native in the
// product and not in this build): what CipherUtil asks of a cipher.
package com.valdanor.pinduoduo.faceantispoofing.detect.crypto;

public interface CipherProvider {

    byte[] encrypt(String data, String password);

    byte[] decrypt(String data, String password);

    byte[] decryptText(String data, String password);
}
