/*
 * Singleton that holds key-related state for components: a cipher version read once from
 * IVitaSecurity, a cipher level, and the conversion of a security key string into raw key bytes
 * with a cache. Without an IVitaSecurity, every method here returns null or CIPHER_LEVEL_NONE.
 * acquireRealSecureKey caches only non-empty results and turns any Error from decryption into the
 * checked exception c.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.support.v4.util.ArrayMap;

import b.h;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.arch.vita.IVitaSecurity;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.q.a.a_2;
import com.valdanor.pinduoduo.q.a.b.c;
import com.valdanor.pinduoduo.q.a.d.d;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VitaCipher implements a_2 {
    private static final String TAG = "Vita.VitaCipher";

    public static final int CIPHER_LEVEL_NONE = 0;
    public static final int CIPHER_LEVEL_NORMAL = 1;
    public static final int CIPHER_LEVEL_HIGH = 2;

    /**
     * Stays null until a read succeeds, so a failed read is retried on the next call.
     */
    private String cipherVersion = null;

    /**
     * ArrayMap is not synchronized, so the cache is read and written while holding its own lock.
     */
    private ArrayMap<String, byte[]> securityCache = new ArrayMap<>();

    /**
     * Taken once, when the singleton is built, from the VitaManagerImpl registered in VitaContext.
     */
    private IVitaSecurity vitaSecurity = ((VitaManagerImpl) VitaContext.getVitaManager()).getVitaSecurity();

    private static volatile VitaCipher INSTANCE;

    /**
     * Double-checked locking on a volatile field, so only one instance is ever published.
     */
    public static VitaCipher get() {
        if (INSTANCE == null) {
            synchronized (VitaCipher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VitaCipher();
                }
            }
        }
        return INSTANCE;
    }

    private VitaCipher() {
    }

    public String getCipherVersion() {
        if (vitaSecurity == null) {
            return null;
        }
        try {
            if (cipherVersion == null) {
                // The key version is turned into a string here, and an Error is caught so the
                // method returns the cached value (null if no read has succeeded) instead of
                // failing.
                cipherVersion = String.valueOf(vitaSecurity.getVitaKeyVersion());
            }
        } catch (Error e) {
            b_2.e(TAG, "[VitaCipher] getCipherVersion: " + e.getMessage());
        }
        return cipherVersion;
    }

    /**
     * Returns only NONE or NORMAL, depending on whether an IVitaSecurity is present. HIGH is never
     * returned here.
     */
    public int getCipherLevel() {
        boolean enableCipher = vitaSecurity != null;
        b_2.c(TAG, "enableCipher: " + enableCipher);
        if (enableCipher) {
            return CIPHER_LEVEL_NORMAL;
        }
        return CIPHER_LEVEL_NONE;
    }

    private static final String KEY_ENABLE_SECURE_COMP = "vita.enable_secure_comp";

    /**
     * # 获取真实的安全key
     */
    @Override
    public byte[] acquireRealSecureKey(String securityKey) throws c {
        // Without a security provider, or when d.a(securityKey) is true, null is returned and
        // nothing is cached.
        if (vitaSecurity == null) {
            return null;
        }
        if (d.a(securityKey)) {
            return null;
        }

        synchronized (securityCache) {
            if (securityCache.containsKey(securityKey)) {
                b_2.c(TAG, "acquireRealSecureKey from cache");
                return securityCache.get(securityKey);
            }
        }

        // Only a non-null result of h.d is used. Its k() value goes to decryptVitaSecureKey, and a
        // null result from h.d makes the method return null.
        h securityHex = h.d(securityKey);
        if (securityHex != null) {
            try {
                byte[] realSecureKey = vitaSecurity.decryptVitaSecureKey(securityHex.k());
                // Null or empty key bytes are returned to the caller but not cached, so the same
                // key is decrypted again on its next request.
                if (realSecureKey != null && realSecureKey.length > 0) {
                    synchronized (securityCache) {
                        securityCache.put(securityKey, realSecureKey);
                    }
                }
                return realSecureKey;
            } catch (Error e) {
                throw new c(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Both NORMAL and HIGH count as secure, and NONE or any other value does not.
     */
    public static boolean isSecure(int cipherLevel) {
        return CIPHER_LEVEL_NORMAL == cipherLevel || CIPHER_LEVEL_HIGH == cipherLevel;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CipherLevel {
    }
}
