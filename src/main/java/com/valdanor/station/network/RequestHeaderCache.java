/*
 * Keeps one process-wide set of extra request headers together with the exact URL strings they
 * apply to. setHeaderCache installs copies of both, clearCache drops them, and getHeadersFor hands
 * out a copy of the headers only for a listed URL. RequestUtil.buildPostHeaders merges that copy
 * over its default headers, so cached values replace defaults of the same name.
 */
package com.valdanor.station.network;

import com.android.efix.PatchProxy;
import com.android.efix.PatchProxyResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RequestHeaderCache {

    /**
     * Null until setHeaderCache runs and again after clearCache; holds an unmodifiable copy, so
     * later changes to the caller's map have no effect here.
     */
    private static volatile Map<String, String> headerCache;

    /**
     * URL strings that getHeadersFor matches by exact string equality; RequestUtil looks them up
     * with the path it was given before the base URL is added.
     */
    private static volatile Set<String> allowedKeys;

    /**
     * Both arguments are copied, so a null map or set fails in the HashMap or HashSet constructor.
     */
    public static void setHeaderCache(Map<String, String> headers, Set<String> keys) {
        PatchProxyResult patchResult = PatchProxy.proxyTwoArgs(headers, keys, 66);
        if (patchResult.handled) return;

        RequestHeaderCache.headerCache = Collections.unmodifiableMap(new HashMap<>(headers));
        RequestHeaderCache.allowedKeys = Collections.unmodifiableSet(new HashSet<>(keys));
    }

    public static void clearCache() {
        RequestHeaderCache.headerCache = null;
        RequestHeaderCache.allowedKeys = null;
    }

    public static Map<String, String> getHeadersFor(String url) {
        PatchProxyResult patchResult = PatchProxy.proxyOneArg(url, 68);
        if (patchResult.handled) return (Map) patchResult.result;

        // Each field is read once into a local so the null checks and the lookup below use the
        // same values even if clearCache runs meanwhile.
        Map<String, String> cacheMap = RequestHeaderCache.headerCache;
        Set<String> keys = RequestHeaderCache.allowedKeys;
        if (cacheMap == null || keys == null || url == null) {
            return null;
        }
        if (keys.contains(url)) {
            // A fresh mutable copy is returned because the stored map is unmodifiable and callers
            // merge it with putAll.
            return new HashMap<>(cacheMap);
        }
        return null;
    }
}
