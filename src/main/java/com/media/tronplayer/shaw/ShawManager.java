/*
 * Lazily creates one shared instance and caches a handle value taken from AVCommonShell's quota
 * call for a scene. getRtcShawHandle returns the cached handle whenever it is non-zero. Otherwise
 * it queries again only while the last reply allowed a retry, then returns the handle that left,
 * which may still be 0.
 */
package com.media.tronplayer.shaw;

import android.util.Pair;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;

public class ShawManager {
    private static final String TAG = "ShawManager";


    private long rtcShawHandle;
    /**
     * Starts true, so the first call that finds a zero handle queries. Once a reply sets this
     * false, later zero-handle calls no longer query, and the handle stays as that reply left it.
     */
    private boolean needRetry = true;

    private ShawManager() {

    }

    private static volatile ShawManager sInstance;

    /**
     * Double-checked locking on the volatile field, so at most one instance is created even when
     * threads race on first use.
     */
    public static ShawManager getInstance() {
        if (sInstance == null) {
            synchronized (ShawManager.class) {
                if (sInstance == null) {
                    sInstance = new ShawManager();
                }
            }
        }

        return sInstance;
    }

    private void regetShawInfo(int scene) {
        Pair<Boolean, Long> quotaResult = AVCommonShell.getInstance().getQuota(scene);
        // A null reply leaves both fields unchanged, so the next call with a zero handle queries
        // again.
        if (quotaResult != null) {
            boolean needRetryFlag = quotaResult.first;
            long shawHandle = quotaResult.second;
            needRetry = needRetryFlag;
            rtcShawHandle = shawHandle;
        }

    }

    public long getRtcShawHandle(int scene) {
        long shawHandle = rtcShawHandle;
        // A cached handle is returned for any scene. The scene matters only on the call that
        // fetches the handle.
        if (shawHandle == 0) {
            if (needRetry) {
                regetShawInfo(scene);
            }
            shawHandle = rtcShawHandle;
        } else {
            return shawHandle;
        }

        return shawHandle;
    }
}
