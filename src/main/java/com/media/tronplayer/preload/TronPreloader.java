/*
 * Java front end for a native preload engine: it loads the player library, sets up the native side
 * once per instance, and forwards preload, prefetch, pre-connect, cache and option calls to native
 * methods. Every public wrapper checks isInited first, so after a failed setup the calls do
 * nothing or return null, -1 or false. In the other direction, the native layer calls the static
 * onNativeInvoke with an event code and a Bundle. That call becomes a tracker report, a cache-end
 * or state callback, or a DNS proxy request. The two callback fields are static, so all instances
 * share them.
 */
package com.media.tronplayer.preload;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.net.PlayerDNSProxy;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TronPreloader {

    /**
     * Group id passed to reportEvent for every preload report sent from onNativeInvoke.
     */
    private static final int REPORT_GROUP_ID = 10334;

    /**
     * Event codes that arrive as the what argument of onNativeInvoke.
     */
    interface PreloadType {
        int PRELOAD_TYPE_START_PRELOAD = 262144;
        int PRELOAD_TYPE_STOP_PRELOAD = 262145;
        int PRELOAD_TYPE_REPORT_PRELOAD = 262146;
        int PRELOAD_TYPE_DOWNLOAD_END = 262148;
        int PRELOAD_TYPE_GLOBAL_PRELOAD_STATE = 262149;
    }

    public interface PreloadOptionType {
        int OPTION_TCP_CACHE = 5;
        int OPTION_VIDEO_PRELOAD = 6;
        int OPTION_IO_MANAGER = 7;
    }

    private static final String TAG = "TronPreloader";
    /**
     * Gates every public wrapper. It is true only when the library loaded and _native_setup
     * returned a positive value.
     */
    private volatile boolean isInited;

    /**
     * Read once into a local in onNativeInvoke, so the null check and the call use the same
     * reference.
     */
    private volatile static TronPreloadCallback sTronPreloadCallback;
    private volatile static IPreloadStateCallback sIPreloadStateCallback;

    public TronPreloader() {
        isInited = false;
        try {
            // The && short-circuits, so _native_setup is never called when loadLib fails. If
            // either one throws, the assignment never happens and isInited stays false.
            isInited = TronMediaPlayer.loadLib() && _native_setup() > 0;
            // Sends 2 when the feature switch is on and 1 otherwise. This does nothing when setup
            // failed, because updateAppState checks isInited.
            updateAppState(FeatureSwitchShell.getInstance().isEnabled() ? 2 : 1);
        } catch (Throwable e) {
            // Any Throwable, including a link error, is logged and swallowed, so construction
            // never fails.
            LogShell.getInstance().error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Dispatches a native event by code. The return value tells the caller whether the event
     * counts as handled, and unknown codes return false.
     */
    private static boolean onNativeInvoke(int what, Bundle args) {
        boolean bHandled = false;
        switch (what) {
            // A report is sent but left unhandled, so this case returns false.
            case PreloadType.PRELOAD_TYPE_REPORT_PRELOAD: {
                if (args != null) {
                    Map<String, String> eventInfo = new HashMap<>();
                    Map<String, Float> valueInfo = new HashMap<>();
                    Set<String> keySet = args.keySet();
                    Iterator<String> iterator = keySet.iterator();
                    while (iterator.hasNext()) {
                        String next = iterator.next();
                        Object obj = args.get(next);
                        // Integers go to valueInfo as floats and Strings go to eventInfo; any
                        // other type, such as Long, is dropped. For example, {"cost": 12, "host":
                        // "h"} gives valueInfo {cost=12.0} and eventInfo {host=h}.
                        if (obj instanceof Integer) {
                            valueInfo.put(next, Float.valueOf(((Integer) obj).floatValue()));
                        } else if (obj instanceof String) {
                            String value = (String) obj;
                            eventInfo.put(next, value);
                        }
                    }
                    TrackerToolShell.getInstance().reportEvent(REPORT_GROUP_ID, eventInfo, valueInfo);
                }
                break;
            }
            // Also returns false. The callback fires only when both file_path and url are
            // non-empty.
            case PreloadType.PRELOAD_TYPE_DOWNLOAD_END: {
                TronPreloadCallback preloadCallback = sTronPreloadCallback;
                if (preloadCallback != null && args != null) {
                    String filePath = args.getString("file_path");
                    String url = args.getString("url");
                    if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {
                        preloadCallback.onCacheEnd(url, filePath);
                    }
                }
                break;
            }
            // Marked handled even when there is no callback or args is null.
            case PreloadType.PRELOAD_TYPE_GLOBAL_PRELOAD_STATE: {
                IPreloadStateCallback stateCallback = sIPreloadStateCallback;
                if (stateCallback != null && args != null) {
                    stateCallback.onStateUpdate(what, args);
                }
                bHandled = true;
                break;
            }
            case TronMediaPlayer.OnNativeInvokeListener.CTRL_GET_HIJACK_INFO: {
                // DNS hijack info request
                PlayerDNSProxy.getHijackInfo(args);
                bHandled = true;
                break;
            }
            // Handled only when the DNS proxy reports a positive result.
            case TronMediaPlayer.OnNativeInvokeListener.CTRL_GET_DIRECT_IP: {
                // synchronous DNS lookup
                bHandled = PlayerDNSProxy.getDirectIP(args) > 0;
                break;
            }
            // Marked handled whatever the check returns.
            case TronMediaPlayer.OnNativeInvokeListener.CTRL_302_WHITE_HOST: {
                // 302 white-list host check
                PlayerDNSProxy.is302WhiteHost(args);
                bHandled = true;
                break;
            }
        }
        return bHandled;
    }

    /**
     * synchronized guards writers; readers in onNativeInvoke read the volatile field once and may
     * still call a callback cleared in between.
     */
    public static synchronized void setTronPreloadCallback(TronPreloadCallback callback) {
        sTronPreloadCallback = callback;
    }

    /**
     * Uses the same locking as setTronPreloadCallback. Passing null stops state updates, because
     * onNativeInvoke skips a null callback.
     */
    public static synchronized void setIPreloadStateCallback(IPreloadStateCallback callback) {
        sIPreloadStateCallback = callback;
    }

    /**
     * Static so the constructor can call it before any instance state is used; a result greater
     * than 0 counts as success.
     */
    private static native int _native_setup();

    private native void native_setup(Object obj);

    private native void _flushOption(int scenario);

    private native boolean _isUsedByPreloader(String subBusinessId);

    private native int _onLabelInfoUpdated(String info, String id, String rec_url, String pdd_url);

    private native int _prefetch(String url, int scenario);

    private native void _startPreloadVideo(String subBusinessId);

    private native void _stopPreloadVideo(String subBusinessId);

    private native void _updateAppState(int state);

    private native void _updateCacheWhenNetChange();

    private native void _updateCacheState(String identifier, int state, int fd);

    private native int _setCacheDir(String cacheDir);

    private native String _getCachedPath(String videoUrl);

    private native void _setOptionLong(int category, String optionName, long optionValue);

    private native void _setOptionFloat(int category, String optionName, float optionValue);

    private native void _setOptionStr(int category, String optionName, String optionValue);

    private native void _setEnablePreloadCallback(boolean enable);

    private native void _addPreloadList(Object sourceList, String action);

    private native void _changePreloadList(Object oldSourceList, Object newSourceList, String action);

    private native int _pickBestMatchStream(Object sourceList, int action, int screenWidth, Object hashMap);

    private native void _clearPreloadList(String action);

    private native void _clearAllCache();

    private native void _clearNoNeedCache();

    private native int _preParseLocalDNS(String url);

    private native int _preConnect(String url, int port);

    private native int _preConnectAll(String info, String rec_url, String pdd_url);

    private native PreloadState _getPreloadState(String businessId);

    private native void _closeKeepAlive();

    public boolean isInited() {
        return this.isInited;
    }

    /**
     * The native int result is discarded.
     */
    public void onLabelInfoUpdated(String info, String id, String rec_url, String pdd_url) {
        if (isInited) {
            _onLabelInfoUpdated(info, id, rec_url, pdd_url);
        }
    }

    /**
     * The native int result is discarded, like preConnect's.
     */
    public void preParseLocalDNS(String host_port) {
        if (isInited) {
            _preParseLocalDNS(host_port);
        }
    }

    public void preConnect(String host, int port) {
        if (isInited) {
            _preConnect(host, port);
        }
    }

    /**
     * Forwards only rec_url; info and pdd_url go to native as null.
     */
    public void preConnectAll(String rec_url) {
        if (isInited) {
            _preConnectAll(null, null, rec_url);
        }
    }

    /**
     * Null when not initialised; otherwise it returns whatever the native side builds.
     */
    public PreloadState getPreloadState(String businessId) {
        if (isInited) {
            return _getPreloadState(businessId);
        }
        return null;
    }


    public void closeKeepAlive() {
        if (isInited) {
            _closeKeepAlive();
        }
    }

    /**
     * 判断业务方是否使用播前预加载模块
     */
    public boolean isUsedByPreloader(String subBusinessId) {
        // Returns false whenever native setup did not succeed.
        if (isInited) {
            return _isUsedByPreloader(subBusinessId);
        }
        return false;
    }

    /**
     * 通过传入的streams 获取最合适的流
     */
    public int pickBestMatchStream(List<PreloadSource> streams, int action, int width, Map<String, Long> extraInfo) {
        // -1 means no pick, either because setup failed or because streams is empty. The list and
        // extraInfo are handed to native as plain Objects, with width as the screen width.
        if (isInited && !streams.isEmpty()) {
            return _pickBestMatchStream(streams, action, width, extraInfo);
        }
        return -1;
    }

    /**
     * The native int result is discarded.
     */
    public void prefetch(String url, int scenario) {
        if (isInited) {
            _prefetch(url, scenario);
        }
    }

    public void startPreloadVideo(String subBusinessId) {
        if (isInited) {
            _startPreloadVideo(subBusinessId);
        }
    }

    public void stopPreloadVideo(String subBusinessId) {
        if (isInited) {
            _stopPreloadVideo(subBusinessId);
        }
    }

    public void updateAppState(int state) {
        if (isInited) {
            _updateAppState(state);
        }
    }

    public void updateCacheWhenNetChange() {
        if (isInited) {
            _updateCacheWhenNetChange();
        }
    }


    /**
     * index and serverIp are passed positionally as the native state and fd arguments.
     */
    public void updateCacheState(String subBusinessId, int index, int serverIp) {
        if (isInited) {
            _updateCacheState(subBusinessId, index, serverIp);
        }
    }

    public void clearAllCache() {
        if (isInited) {
            _clearAllCache();
        }
    }

    public void clearNoNeedCache() {
        if (isInited) {
            _clearNoNeedCache();
        }
    }

    public void flushOption(int scenario) {
        if (isInited) {
            _flushOption(scenario);
        }
    }

    /**
     * Returns -1 when not initialised; otherwise it returns the native result unchanged.
     */
    public int setCacheDir(String cacheDir) {
        if (isInited) {
            return _setCacheDir(cacheDir);
        }
        return -1;
    }

    public String getCachedPath(String videoUrl) {
        if (isInited) {
            return _getCachedPath(videoUrl);
        }
        return null;
    }

    /**
     * The Java type of the value picks the native setter. An int literal such as setOption(c, "n",
     * 5) binds to this long overload, because long is more specific than float.
     */
    public void setOption(int category, String optionName, long optionValue) {
        if (isInited) {
            _setOptionLong(category, optionName, optionValue);
        }
    }

    public void setOption(int category, String optionName, float optionValue) {
        if (isInited) {
            _setOptionFloat(category, optionName, optionValue);
        }
    }

    public void setOption(int category, String optionName, String optionValue) {
        if (isInited) {
            _setOptionStr(category, optionName, optionValue);
        }
    }

    /**
     * Returns whether the flag was actually forwarded, which is false when setup failed.
     */
    public boolean setEnablePreloadCallback(boolean enable){
        if (isInited){
            _setEnablePreloadCallback(enable);
            return true;
        }
        return false;
    }

    public void addPreloadList(List<PreloadSource> list, String subBusinessId) {
        // A null or empty list is skipped silently.
        if (isInited && list != null && list.size() > 0) {
            _addPreloadList(list, subBusinessId);
        }
    }

    public void changePreloadList(List<PreloadSource> oldPreloadSourceList, List<PreloadSource> newPreloadSourceList, String businessId) {
        // Only the old list is checked for emptiness; the new list is passed as is.
        if (isInited && oldPreloadSourceList.size() > 0) {
            _changePreloadList(oldPreloadSourceList, newPreloadSourceList, businessId);
        }
    }

    public void clearPreloadList(String businessId) {
        if (isInited) {
            _clearPreloadList(businessId);
        }
    }

    /**
     * Receives the original url and the local cache path when a download ends; both are non-empty.
     */
    public interface TronPreloadCallback {
        void onCacheEnd(String originUrl, String cachePath);
    }

    /**
     * type is always PRELOAD_TYPE_GLOBAL_PRELOAD_STATE, and args is the native Bundle passed
     * through unchanged.
     */
    public interface IPreloadStateCallback {
        void onStateUpdate(int type, Bundle args);
    }
}
