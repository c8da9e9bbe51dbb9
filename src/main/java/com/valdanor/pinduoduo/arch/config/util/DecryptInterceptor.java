package com.valdanor.pinduoduo.arch.config.util;

import com.valdanor.pinduoduo.arch.config.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Decrypts successful response bodies using the key carried in the x-cos-meta-config-s header;
 * unsuccessful responses pass through untouched.
 */
public class DecryptInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Response resp = chain.proceed(chain.request());
        if (!resp.isSuccessful()) {
            return resp;
        }
        byte[] decrypted;
        try {
            // A null upgrade is passed because only the header key is needed here.
            decrypted = decrypt(resp.body().bytes(), null, resp.header("x-cos-meta-config-s"));
        } catch (FrozenUpgradeException e) {
            // Interceptors may only throw IOException, so the upgrade failure is rewrapped and
            // only its message survives.
            throw new IOException(e.errMsg);
        }
        // If decrypt returned null, the request fails with an IOException.
        if (decrypted == null) {
            throw new IOException("failed to decrypt response body");
        }
        return resp.newBuilder().body(ResponseBody.create(resp.body().contentType(), decrypted)).build();
    }

    /**
     * The header value is base64, RSA-decrypted with the embedded public key to get the AES key,
     * which then decrypts the content. Returns null when any step yields null.
     */
    public static byte[] decrypt(byte[] encryptContent, UpgradeEntity upgrade, String aesKey) throws FrozenUpgradeException {
        byte[] aesKeyBytes = MUtils.decode64(aesKey);

        if (aesKeyBytes != null) {
            byte[] key = MUtils.rsaDecrypt(aesKeyBytes,
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB");
            if (key != null) {
                byte[] uncrypted = MUtils.aesDecrypt(encryptContent, key);
                return uncrypted;
            }
        }

        return null;
    }
}
