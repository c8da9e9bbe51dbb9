/*
 * Decrypts RSA data with a public key given as Base64 text. decrypt builds the key through
 * getPublicKey and runs an RSA/ECB/PKCS1 cipher over the bytes. Each checked failure in either
 * step is logged and turns into a null result.
 */
package meco.core.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import meco.logger.MLog;

public class RsaUtils {
    private static final String TAG = "Meco.RSAUtils";

    /**
     * The text is Base64-decoded and read as an X.509 public key encoding; an unknown algorithm or
     * a malformed key spec gives null. Invalid Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    private static PublicKey getPublicKey(String key) {
        try {
            byte[] keyBytes;
            keyBytes = Base64.decode(key, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            MLog.e(TAG, "getPublicKey: ", e);
        } catch (InvalidKeySpecException e) {
            MLog.e(TAG, "getPublicKey: ", e);
        }
        return null;
    }

    /**
     * Decrypting with a public key recovers data that was encrypted with the matching private key.
     * The plaintext bytes become a String in the platform default charset.
     */
    public static String decrypt(byte[] reason, String xmlPublicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, getPublicKey(xmlPublicKey));
            return new String(cipher.doFinal(reason));

        } catch (NoSuchAlgorithmException e) {
            MLog.e(TAG, "decrypt: ", e);
        } catch (NoSuchPaddingException e) {
            MLog.e(TAG, "decrypt: ", e);
        } catch (BadPaddingException e) {
            MLog.e(TAG, "decrypt: ", e);
        } catch (IllegalBlockSizeException e) {
            MLog.e(TAG, "decrypt: ", e);
        } catch (InvalidKeyException e) {
            MLog.e(TAG, "decrypt: ", e);
        }
        return null;
    }
}
