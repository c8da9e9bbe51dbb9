/*
 * Decrypts successful config responses in an OkHttp chain: the x-cos-meta-config-s header yields
 * an RSA-wrapped content key, which is unwrapped and used to AES-decrypt the body. Unsuccessful
 * responses pass through unchanged, and decryption failures surface as IOException.
 */
package com.valdanor.pinduoduo.arch.config.security;

import com.valdanor.pinduoduo.arch.config.exception.ConfigException;
import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ConfigDecryptInterceptor implements Interceptor {

    // The header value carries the content key, which is first unwrapped with the embedded public key.
    public static byte[] decryptConfig(byte[] bytes, String s) throws ConfigException {
        byte[] aesKeyBytes = ConfigUtils.loadKeyBytes(s);
        if (aesKeyBytes != null) {
            byte[] rawKey = ConfigUtils.rsaDecrypt(aesKeyBytes, "MIIBIjANBgkqhkiG9w0DWBBUEEAAYT9IHPOJZxVEHHJRq5r+IrS00PuGVIzUwEFnvcu12lfQnR2f9sgCT0UIURyUhtcoNkHDSdqbaoWQ8aCCSjl5pki5gX30tnHAcv/W7lqn1uD7+pGeZfX+uEcZJ4/CK+Hg3I6o0Xgsqhjm5tUeeQ6WbcUP1uu5Pe9iGnwnlmEWEHVOtXpeClaEQ1TSHgKDrvtiJPD6vdW4laf5n5f+AGHPUg1K6tHvwTlckdSUi0sj2NIwWjQ7wcjw3q850Ukd0bZ1CFO787DVzNbeK1TZpKOfRMniRXUEG/91JPsCxasYo8P4O7d0cKTbU9z1fmye3y6DEU6iIzgkEBlCy8p9Hz4yGBhSqR5NdA2bES55FNQEMQGY");
            if (rawKey != null) {
                return ConfigUtils.decryptAesWithRawKey(bytes, rawKey);
            }
        }
        // Reached when the key bytes cannot be loaded or RSA unwrapping yields nothing; intercept
        // turns this null into an IOException.
        return null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Non-2xx responses are returned as-is, so error bodies never reach decryption.
        if (!response.isSuccessful()) {
            return response;
        }
        byte[] decryptConfig;
        try {
            decryptConfig = decryptConfig(response.body().bytes(), response.header("x-cos-meta-config-s"));
        } catch (ConfigException e) {
            throw new IOException(e.message);
        }
        if (decryptConfig == null) {
            throw new IOException("config response could not be decrypted");
        }
        // The original body was already consumed by bytes(), so a new body is built from the
        // decrypted bytes, keeping the original content type.
        return response.newBuilder().body(ResponseBody.create(response.body().contentType(), decryptConfig)).build();
    }
}
