/*
 * Decrypts successful response bodies as a chain step. The body is read whole, a base64 key from
 * the x-cos-meta-config-s header is unwrapped through MUtils.rsaDecrypt with a fixed key string,
 * and the result AES-decrypts the bytes. Responses for which c() returns false pass through
 * untouched.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import com.valdanor.pinduoduo.arch.config.mango.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;

import java.io.IOException;

import okhttp3.ai;
import okhttp3.aj;
import okhttp3.z;

public class DecryptInterceptor implements z {

    @Override
    public ai intercept(a_2 chain) throws IOException {


        ai response = chain.a(chain.a());

        if (!response.c()) return response;


        byte[] rawBuffer = response.g().bytes();


        byte[] decryptBuffer;


        try {
            // The key comes from the response header, not from the body. If decrypt returns null,
            // an IOException is thrown instead of building a body.
            decryptBuffer = decrypt(rawBuffer, null, response.a("x-cos-meta-config-s"));
        } catch (FrozenUpgradeException e) {
            // Rethrowing as IOException keeps the failure within the throws clause that intercept
            // declares.
            throw new IOException(e.errMsg);
        }
        if (decryptBuffer == null) throw new IOException("Decrypt response body failed");


        // Rebuilds the response around the decrypted bytes, keeping the content type of the
        // original body.
        return response.h().a(aj.create(response.g().contentType(), decryptBuffer)).a();
    }

    public static byte[] decrypt(byte[] data, UpgradeEntity info, String metaKey) {


        // Each of the three steps may yield null; the first null ends decrypt with null, which
        // intercept turns into an IOException.
        byte[] encryptKey = MUtils.decode64(metaKey);




        if (encryptKey == null) return null;


        byte[] decryptKey = MUtils.rsaDecrypt(encryptKey, "MIIBIjANBgkqhkiG9w0DWBBUEEAAYT9IHPOJZxVEHHJRq5r+IrS00PuGVIzUwEFnvcu12lfQnR2f9sgCT0UIURyUhtcoNkHDSdqbaoWQ8aCCSjl5pki5gX30tnHAcv/W7lqn1uD7+pGeZfX+uEcZJ4/CK+Hg3I6o0Xgsqhjm5tUeeQ6WbcUP1uu5Pe9iGnwnlmEWEHVOtXpeClaEQ1TSHgKDrvtiJPD6vdW4laf5n5f+AGHPUg1K6tHvwTlckdSUi0sj2NIwWjQ7wcjw3q850Ukd0bZ1CFO787DVzNbeK1TZpKOfRMniRXUEG/91JPsCxasYo8P4O7d0cKTbU9z1fmye3y6DEU6iIzgkEBlCy8p9Hz4yGBhSqR5NdA2bES55FNQEMQGY");


        if (decryptKey == null) return null;


        return MUtils.aesDecrypt(data, decryptKey);
    }
}
