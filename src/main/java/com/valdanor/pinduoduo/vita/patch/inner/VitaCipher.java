/*
 * Wraps an optional ByteCodec to report a cipher version and level. It also turns hex-encoded
 * encrypted keys into raw key bytes and caches each result by its input string. With no codec, the
 * version and key lookups return null and the level is 0.
 */
package com.valdanor.pinduoduo.vita.patch.inner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.ByteCodec;
import com.valdanor.pinduoduo.vita.patch.exception.CipherException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import okio.ByteString;

public class VitaCipher {
    private static final String TAG = "Vita.VitaCipher";

    private final ByteCodec cipher;
    /**
     * Filled on the first successful getVersion call; if that call throws an Error it stays null,
     * so the next call tries again.
     */
    private String cipherVersion = null;
    /**
     * Guarded by synchronizing on the map itself; it only ever holds non-empty key arrays.
     */
    private final android.support.v4.util.ArrayMap<String, byte[]> keyCache = new android.support.v4.util.ArrayMap<>();


    public VitaCipher(@Nullable ByteCodec cipher) {
        this.cipher = cipher;
    }


    /**
     * Levels 1 and 2 both count as enabled, while getCipherLevel only ever yields 0 or 1.
     */
    public static boolean isCipherEnabled(int level) {
        return 1 == level || 2 == level;
    }

    @Nullable
    public String getCipherVersion() {
        if (null == cipher) {
            return null;
        }
        try {
            if (null == cipherVersion) {
                cipherVersion = String.valueOf(cipher.getVersion());
            }
        } catch (Error e) {
            Logger.e(TAG, "[VitaCipher] getCipherVersion: %s", e.getMessage());
        }
        return cipherVersion;
    }

    @CipherLevel
    public int getCipherLevel() {
        boolean val = null != cipher;
        Logger.i(TAG, "enableCipher: %b", val);
        return !val ? 0 : 1;
    }

    @Nullable
    public byte[] acquireRealSecureKey(@NonNull String realSecureKeyEncrypted) throws CipherException {
        if (null == cipher) {
            return null;
        }

        if (TextUtils.isEmpty(realSecureKeyEncrypted)) {
            return null;
        }

        // The lock is released before transform runs, so two threads that miss on the same input
        // may both transform it; the later put simply overwrites the earlier one.
        synchronized (keyCache) {
            if (keyCache.containsKey(realSecureKeyEncrypted)) {
                Logger.i(TAG, "acquireRealSecureKey from cache");
                return keyCache.get(realSecureKeyEncrypted);
            }
        }

        // Text that is not valid hex yields null here, so the method returns null instead of
        // throwing.
        ByteString keyInfo = parseHex(realSecureKeyEncrypted);
        if (null != keyInfo) {
            try {
                byte[] key = cipher.transform(keyInfo.toByteArray());
                if (null != key && key.length > 0) {
                    synchronized (keyCache) {
                        keyCache.put(realSecureKeyEncrypted, key);
                    }
                }
                return key;
            } catch (Error e) {
                // A codec Error becomes a checked CipherException that keeps only its message.
                throw new CipherException(e.getMessage());
            }

        }

        return null;
    }

    private static ByteString parseHex(String hex) {
        try {
            return ByteString.decodeHex(hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Source retention: the annotation exists only for static checking of int level values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CipherLevel {
    }
}
