/*
 * Uses the same digest-and-cache scheme as the plain safe key generator, except that a
 * GroupedEngineKey gets its sanitized group id placed in front of the hex hash, so all entries of
 * one group share a name prefix. Results for up to 1000 keys stay in an LRU map, and calls slower
 * than the configured threshold are reported on the request trace.
 */
package com.bumptech.glide.load.engine.disk.impl;

import com.bumptech.glide.GlideConfig;
import com.bumptech.glide.common.StringUtils;
import com.bumptech.glide.util.Clock;
import com.bumptech.glide.util.HashUtils;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.trace.RequestTrace;
import com.bumptech.glide.load.engine.disk.KeyGenerator2;
import com.bumptech.glide.monitor.MonitorHelper;
import com.valdanor.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChatKeyGenerator implements KeyGenerator2 {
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
                // The hash already covers the group id through GroupedEngineKey.updateDigest, and
                // the prefix is added on top. With group g, the result reads sanitize(g) followed
                // by the SHA-256 digest in hex.
                safeKey = HashUtils.toHex(messageDigest.digest());
                if (key instanceof GroupedEngineKey) {
                    // prefix the safe key with the group id
                    String groupId = ((GroupedEngineKey) key).getGroupId();
                    groupId = StringUtils.sanitize(groupId);
                    safeKey = groupId + safeKey;
                }
            } catch (UnsupportedEncodingException e) {
                Logger.w("Image.ChatKey", "UnsupportedEncodingException loadId:" + loadId + ", e:" + e);
            } catch (NoSuchAlgorithmException e) {
                Logger.w("Image.ChatKey", "NoSuchAlgorithmException loadId:" + loadId + ", e:" + e );
            }
            // This is reached after a failure too, with safeKey still null, so that null is cached
            // and returned.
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
