/*
 * Turns a cache Key into a hex string usable as a disk cache name by feeding the key into a
 * SHA-256 digest. It keeps up to 1000 recent results in an LRU map so that repeat keys skip the
 * hashing. Each call is timed, and a call slower than the configured threshold is reported on its
 * request trace.
 */
package com.bumptech.glide.load.engine.disk;

import com.bumptech.glide.GlideConfig;
import com.bumptech.glide.util.Clock;
import com.bumptech.glide.util.HashUtils;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.trace.RequestTrace;
import com.bumptech.glide.monitor.MonitorHelper;
import com.valdanor.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SafeKeyGenerator implements KeyGenerator2 {
    /**
     * Lookup and insert take this monitor in separate blocks, so two threads may hash the same key
     * at once; the later put overwrites the first.
     */
    private final LruCache<Key, String> keyCache = new LruCache<>(1000);

    @Override
    public String generate(Key key, long loadId, RequestTrace requestTrace) {
        long startGetStart = Clock.now();
        String safeKey;
        synchronized (keyCache) {
            safeKey = keyCache.get(key);
        }
        if (safeKey == null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDigest(messageDigest);
                safeKey = HashUtils.toHex(messageDigest.digest());
            } catch (UnsupportedEncodingException e) {
                Logger.w("Image.SafeKey", "UnsupportedEncodingException loadId:" + loadId + ", e:" + e);
            } catch (NoSuchAlgorithmException e) {
                Logger.w("Image.SafeKey", "NoSuchAlgorithmException loadId:" + loadId + ", e:" + e );
            }
            // This is also reached after either exception, with safeKey still null, so that null
            // is cached and returned.
            synchronized (keyCache) {
                keyCache.put(key, safeKey);
            }
        }
        long getCost = Clock.elapsed(startGetStart);
        if (getCost > GlideConfig.get().getSlowThreshold() && requestTrace != null) {
            MonitorHelper.logSlowOp(requestTrace, ", getSafeKey:", getCost);
        }
        return safeKey;
    }
}
