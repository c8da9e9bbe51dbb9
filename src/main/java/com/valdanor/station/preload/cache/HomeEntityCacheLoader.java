/*
 * Reads the cached home-page JSON from HomeCacheManager, parses it with Gson into the subclass's
 * type argument, runs the onCacheLoaded hook, and keeps the result in a volatile field for
 * getCached. load is the only method that sets that field, and clearCache resets it. Any failure
 * during load returns null and leaves the field as it was.
 */
package com.valdanor.station.preload.cache;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.util.TypeUtils;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.uikit.util.AbUtils;

import java.lang.reflect.Type;

/**
 * 首页预加载缓存基类
 */
public abstract class HomeEntityCacheLoader<T> {

    private volatile T cached;

    private static Gson gson;

    static {
        if (!EfixPatchProxy.invokeStatic(1100).handled) {
            // The Gson instance is shared only when isIconColdStart is true at class
            // initialization. Otherwise it stays null and each parse builds its own.
            gson = AbUtils.isIconColdStart() ? new Gson() : null;
        }
    }

    /**
     * Called after the cached entity has been parsed, before it is stored.
     *
     * @param cache parsed cache entity
     */
    public void onCacheLoaded(T cache) {

    }

    private T parseResponse(String responseStr) {
        // When EfixPatchProxy reports the call handled, its result is returned in place of the
        // Gson parse.
        PatchResult patchResult = EfixPatchProxy.invokeNonStatic(responseStr, this, 1099);
        if (patchResult.handled) {
            return (T) patchResult.result;
        }

        // The target type is resolved from the runtime class through TypeUtils.getGenericType, not
        // from a value passed in.
        Type type = TypeUtils.getGenericType(getClass());
        try {
            return (gson != null ? gson : new Gson()).fromJson(responseStr, type);
        } catch (JsonSyntaxException e) {
            PLog.e("HomeEntityCacheLoader", "--preload--, parson json error responseStr:%s, type:%s", responseStr, type);
            // The exception is rethrown after logging; load catches it and returns null.
            throw e;
        }
    }

    public T load() {
        try {
            long start = SystemClock.elapsedRealtime();
            String cacheResponseStr = HomeCacheManager.getHomeDataCache();
            if (TextUtils.isEmpty(cacheResponseStr)) {
                PLog.i("HomeEntityCacheLoader", "--preload--, cacheResponseStr is null");
                return null;
            }
            T parseResponseString = parseResponse(cacheResponseStr);
            if (parseResponseString == null) {
                PLog.i("HomeEntityCacheLoader", "--preload--, parseResponseString is null");
                return null;
            }
            // The hook runs before the field is set. If the hook throws, load returns null and the
            // previous cached value stays.
            onCacheLoaded(parseResponseString);
            this.cached = parseResponseString;
            PLog.i("HomeEntityCacheLoader", "--preload--, load cache, success, cost: " + (SystemClock.elapsedRealtime() - start));
            return parseResponseString;
        } catch (Exception e) {
            PLog.e("HomeEntityCacheLoader", Log.getStackTraceString(e));
            return null;
        }
    }

    public T getCached() {
        return this.cached;
    }

    public void clearCache() {
        this.cached = null;
    }
}
