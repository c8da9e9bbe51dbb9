/*
 * Process-wide LRU map of strings, holding at most sixty entries.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import android.util.LruCache;

public class CdnResultCache {

    public static final LruCache<String, String> cache = new LruCache<>(60);
}
