/*
 * Wraps a native preload and cache engine. The constructor loads the native library and runs
 * native setup once. Every public method forwards to its native counterpart only when that setup
 * succeeded; otherwise it does nothing, or returns -1 or null. In the other direction,
 * onNativeInvoke takes a type code and a Bundle and routes it to the DNS proxy, to metrics
 * reporting, or to the one static callback. That callback is shared by all instances and is set
 * through setTronPreloadCallback.
 */
package tv.danmaku.ijk.media.player.preload;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;

import java.util.HashMap;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.net.PlayerDNSProxy;

public class TronPreloader {
    private static final String TAG = "TronPreloader";
    private static final int REPORT_GROUP_ID = 10334;
    /**
     * Written only by the constructor and read by every public method, so one failed setup turns
     * all later calls on this instance into no-ops. It is volatile so threads other than the
     * constructing one see the final value.
     */
    private volatile boolean isInited;

    /**
     * Static, so the last callback registered through any instance or class call replaces the
     * earlier one for all preloaders.
     */
    private static volatile TronPreloadCallback sTronPreloadCallback = null;

    public boolean isInited() {
        return isInited;
    }

    public TronPreloader() {
        isInited = false;
        // Any Throwable is caught, including a link error from the library load, and is only
        // logged. A failed construction therefore still returns an object, one whose isInited() is
        // false.
        try {
            //初始化
            if (IjkMediaPlayer.loadLib()) {
                // Only a strictly positive setup result counts as success. Zero or a negative code
                // leaves the instance uninitialised.
                isInited = _native_setup() > 0 ? true : false;
            }
        } catch (Throwable e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    public void preConnectAll(String preLoadUrl) {
        if (isInited) {
            // Both domain-list arguments are passed as null, so only the preload URL reaches the
            // native call.
            _preConnectAll(null, null, preLoadUrl);
        }
    }

    public int setCacheDir(String cacheDir) {
        if (isInited) {
            return _setCacheDir(cacheDir);
        } else {
            // -1 is the only value that signals "not initialised". Any other value is the native
            // result passed through unchanged.
            return -1;
        }
    }

    /**
     * Synchronized against concurrent setters. onNativeInvoke reads the field without the lock and
     * relies on it being volatile.
     */
    public static synchronized void setTronPreloadCallback(TronPreloadCallback callback) {
        sTronPreloadCallback = callback;
    }

    public void preConnect(String url) {
        if (isInited) {
            _preConnect(url);
        }
    }

    public void clearAllCache() {
        if (isInited) {
            _clearAllCache();
        }
    }

    //视频预下载，列表向native投递预下载的资源
    public void addPreloadList(List<PreloadSource> preLoadSrcs, String callbackUrl) {
        // Null or empty lists are dropped here, so the native side never receives an empty source
        // list.
        if (isInited && preLoadSrcs != null && preLoadSrcs.size() > 0) {
            _addPreloadList(preLoadSrcs, callbackUrl);
        }
    }

    //从native获取预下载状态
    public PreloadState getPreloadState(String getStatusUrl) {
        if (isInited) {
            return _getPreloadState(getStatusUrl);
        } else {
            // Callers must handle null both for an uninitialised instance and for whatever the
            // native call may return.
            return null;
        }
    }

    //将预下载的任务从from list换成预下载的to list
    public void changePreloadList(List<PreloadSource> fromList, List<PreloadSource> toList, String callbackUrl) {
        // Only fromList is checked for being non-empty; toList is passed on as given, even if it
        // is empty.
        if (isInited && fromList.size() > 0) {
            _changePreloadList(fromList, toList, callbackUrl);
        }
    }

    public void setOption(int optionCategory, String optionName, long optionVal) {
        if (isInited) {
            // The three setOption overloads differ only in value type, and Java overload
            // resolution picks the long, float or String native setter.
            _setOptionLong(optionCategory, optionName, optionVal);
        }
    }

    public void setOption(int optionCategory, String optionName, float optionVal) {
        if (isInited) {
            _setOptionFloat(optionCategory, optionName, optionVal);
        }
    }

    public void setOption(int optionCategory, String optionName, String optionVal) {
        if (isInited) {
            _setOptionStr(optionCategory, optionName, optionVal);
        }
    }

    public void updateCacheState(String url, int cacheState, int errNo) {
        if (isInited) {
            _updateCacheState(url, cacheState, errNo);
        }
    }

    public void startPreloadVideo(String url) {
        if (isInited) {
            _startPreloadVideo(url);
        }
    }

    public void stopPreloadVideo(String url) {
        if (isInited) {
            _stopPreloadVideo(url);
        }
    }

    public void clearPreloadList(String callbackUrl) {
        if (isInited) {
            _clearPreloadList(callbackUrl);
        }
    }

    public void flushOption(int optionCategory) {
        if (isInited) {
            _flushOption(optionCategory);
        }
    }

    public void closeKeepAlive() {
        if (isInited) {
            _closeKeepAlive();
        }
    }

    public void prefetch(String url, int type) {
        if (isInited) {
            _prefetch(url, type);
        }
    }

    public void preParseLocalDNS(String host) {
        if (isInited) {
            _preParseLocalDNS(host);
        }
    }

    public String getCachedPath(String url) {
        if (isInited) {
            return _getCachedPath(url);
        } else {
            // Null here means "not initialised"; the native call may also return null for an
            // uncached URL.
            return null;
        }
    }

    public void updateCacheWhenNetChange() {
        if (isInited) {
            _updateCacheWhenNetChange();
        }
    }

    /**
     * Returns true only when the direct-IP lookup yields a positive result, or for the hijack-info
     * type. The report and download-end branches do their work but still fall through to false.
     */
    private static boolean onNativeInvoke(int type, Bundle bundle) {
        //获取直连IP
        if (type == 131081) {
            // Any non-positive result from getDirectIP, including zero, maps to false.
            return PlayerDNSProxy.getDirectIP(bundle) <= 0 ? false : true;
        } else if (type == PreloadType.PRELOAD_TYPE_REPORT_PRELOAD) {
            // A null bundle skips reporting entirely.
            if (bundle != null) {
                HashMap<String, String> strMap = new HashMap<>();
                HashMap<String, Float> valMap = new HashMap<>();
                // Only Integer and String values survive. Integers are widened to Float and other
                // value types are dropped. For example, {"cost": 120, "host": "a", "ratio": 0.5d}
                // reports valMap {cost=120.0} and strMap {host=a}.
                for (String key : bundle.keySet()) {
                    Object object = bundle.get(key);
                    if (object instanceof Integer) {
                        valMap.put(key, Float.valueOf(((Integer) object).intValue()));
                    } else if (object instanceof String) {
                        strMap.put(key, (String) object);
                    }
                }
                ITracker.cmtKV().reportMetrics(REPORT_GROUP_ID, strMap, valMap);
            }
        } else if (type == PreloadType.PRELOAD_TYPE_DOWNLOAD_END) {
            // The volatile field is read once into a local, so a concurrent clear cannot null it
            // between the check and the call.
            TronPreloadCallback preloadCallback = sTronPreloadCallback;
            if (preloadCallback != null && bundle != null) {
                String filePath = bundle.getString("file_path");
                String url = bundle.getString("url");
                // Both entries must be non-empty. Otherwise the event is dropped without notice
                // and the callback never runs.
                if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {
                    preloadCallback.onCacheEnd(url, filePath);
                }
            }
        } else if (type == 131088) {
            //获取劫持信息
            PlayerDNSProxy.getHijackInfo(bundle);
            // Reports the event as handled whatever getHijackInfo does with the bundle.
            return true;
        }

        return false;
    }

    private static native int _native_setup();

    private native int _preConnectAll(String domains, String videoDomains, String preLoadUrl);

    private native int _setCacheDir(String cacheDir);

    private native int _preConnect(String url);

    private native void _clearAllCache();

    private native void _addPreloadList(Object tronPreloadSrcs, String callbackUrl);

    private native PreloadState _getPreloadState(String getStatusUrl);

    private native void _changePreloadList(Object fromList, Object toList, String callbackUrl);

    private native void _setOptionLong(int optionCategory, String optionName, long optionVal);

    private native void _setOptionFloat(int optionCategory, String optionName, float optionVal);

    private native void _setOptionStr(int optionCategory, String optionName, String optionVal);

    private native void _updateCacheState(String url, int cacheState, int errNo);

    private native void _startPreloadVideo(String url);

    private native void _stopPreloadVideo(String url);

    private native void _clearPreloadList(String fromStatusUrl);

    private native void _flushOption(int type);

    private native void _closeKeepAlive();

    private native int _prefetch(String url, int type);

    private native int _preParseLocalDNS(String host);

    private native String _getCachedPath(String url);

    private native void _updateCacheWhenNetChange();

    private native void native_setup(Object Preloader_this);

    /**
     * Invoked from onNativeInvoke, so it runs on whatever thread calls that method, not
     * necessarily the main thread.
     */
    public interface TronPreloadCallback {
        //缓存结束
        void onCacheEnd(String url, String path);
    }

    /**
     * Type codes matched in onNativeInvoke; only the REPORT and DOWNLOAD_END values select a
     * branch there.
     */
    interface PreloadType {
        int PRELOAD_TYPE_START_PRELOAD = 262144;
        int PRELOAD_TYPE_STOP_PRELOAD = 262145;
        int PRELOAD_TYPE_REPORT_PRELOAD = 262146;
        int PRELOAD_TYPE_DOWNLOAD_END = 262148;
    }

    public interface PreloadOptionType {
        int OPTION_TCP_CACHE = 5;
        int OPTION_VIDEO_PRELOAD = 6;
        int OPTION_IO_MANAGER = 7;
    }

}
