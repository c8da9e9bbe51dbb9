/*
 * Process-wide singleton holding network policy for the player: an IPv6 error counter that sets
 * and clears a forbid flag, 302 counters that decide when video URLs switch to https, and a
 * carrier-hijack flag. It also keeps the proxy address, user agent and free-flow checks. Most
 * settings are read once from experiment config in the constructor and stay fixed for the
 * singleton's life. Native methods receive network changes and downgrade hosts and answer bitrate
 * and QoS queries; each Java wrapper calls them only after TronMediaPlayer reports the library
 * loaded, and otherwise falls back to a fixed value. A listener registered in getInstance resets
 * the hijack state and IPv6 count on network change and pushes the new network state to native
 * code.
 */
package com.media.tronplayer.net;

import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.VideoUrlUtils;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.DeviceCapability;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NetworkCacheUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NetworkUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerNetManager {
    private final static String TAG = "PlayerNetManager";

    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile PlayerNetManager sInstance;
    private final AtomicInteger mIPV6ErrorCount = new AtomicInteger(0);
    private final AtomicBoolean mIsForbidIPV6 = new AtomicBoolean(false);
    /**
     * Threshold for addIPV6ErrorCount. A value of 0 or less makes the first counted IPv6 error
     * forbid IPv6 at once.
     */
    private final int mMaxIPV6ErrorCount;
    /**
     * Comma-separated error codes; when this is empty, defaultIpv6NetError decides instead.
     */
    private final String mIPV6DowngradeErrorCode;

    private final boolean mIsUseProxy;//是否使用代理
    private final int mMaxVideo302EtagErrCnt;//请求最大302次数
    private final String mRtcNetFitBlackLevelConfig; // rtc支持网络质量配置
    private String mProxyAddr;
    private final String mFreeFlowCfg;
    /**
     * Global 302 counter, compared against mMaxVideo302EtagErrCnt in isVideo302Hijacked.
     */
    private AtomicInteger mVideo302Hijacked = new AtomicInteger();
    /**
     * Per-host 302 counts, filled by the three-argument handleErrWithSpecCase. When its AB flag is
     * on, a host key here is enough for isVideo302Hijacked to report true.
     */
    private ConcurrentHashMap<String, Integer> mVideo302HostMap = new ConcurrentHashMap<>();
    private final DeviceCapability.CapabilityListener mNetWorkChangeListener = new DeviceCapability.CapabilityListener() {
        @Override
        public void onNetworkChanged() {
            mVideo302Hijacked.set(0);
            mCurrentNetworkisHijacked.set(false);
            clearIPV6ErrorCount();
            updateNetChanged();
        }
    };
    private AtomicBoolean mCurrentNetworkisHijacked = new AtomicBoolean(false);
    private final String mBaseUA;
    private boolean mUseNetRtc = false;

    public static PlayerNetManager getInstance() {
        if (sInstance == null) {
            synchronized (PlayerNetManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayerNetManager();
                    // The listener is added inside the lock, so only the thread that built the
                    // instance registers it, and only once.
                    NetworkUtilsShell.getInstance().addListener(sInstance.mNetWorkChangeListener);
                }
            }
        }
        return sInstance;
    }

    private PlayerNetManager() {
        mMaxIPV6ErrorCount = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getExtraConfig("player_base.max_ipv6_error", "3"), 3);
        mIPV6DowngradeErrorCode = ExpConfigShell.getInstance().getExtraConfig("player_base.ipv6_downgrade_error_code", "");
        mIsUseProxy = AVCommonShell.getInstance().getFlag("av_foundation.player_debugview",false);
        mMaxVideo302EtagErrCnt = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getConfig("player_net.video_302_etag_err_cnt", "1"), 1);
        mMaxVideoHost302Cnt = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getConfig("player_net.video_302_host_cnt", "3"), 3);
        mRtcNetFitBlackLevelConfig = ExpConfigShell.getInstance().getExtraConfig("player_base.rtc_fit_net_level", "3,4");
        mFreeFlowCfg = ExpConfigShell.getInstance().getExtraConfig("player_base.free_flow_param", "isFreeFlow");
        // getKVFormat gives "key/value " pairs, so version "1.0" yields the base "phh_plat/0
        // aapv/1.0 ". getUserAgent appends the net part on each call.
        mBaseUA = getKVFormat("phh_plat", "0") + getKVFormat("aapv", AVCommonShell.getInstance().getVersion());
        mUseNetRtc = InnerPlayerGreyUtil.isABWithMemCache("ab_player_net_rtc_6690", false);
        // Must run after mIsUseProxy is set, since it reads that field.
        checkProxyAddr();
    }

    private native void _updateNetChanged(boolean networkAvailable, boolean isIPV6OnlyStack, int networkType, int networkSubType);

    private native boolean _isIPV6Enabled();

    private native boolean _speedEvaluatorEnabled(int bitrate, int netType, int qosLevel);

    private native int _getCurNetMatchBitrate(Object bitrateList, int oCurBitrate, int netType, int qosLength, int netEvaluator);

    private native void _updateDowngradeHost(String host, String ipv6Host);

    private native int _getNetQosLevel();

    /**
     * Returns "" if either side is empty, so a missing value drops the whole pair instead of
     * leaving "key/".
     */
    private String getKVFormat(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return "";
        }
        return key + "/" + value + " ";
    }

    /**
     * A configured list replaces the defaults entirely. With "-113,-20004", error -113 matches by
     * its string form, while -10001 no longer counts.
     */
    private boolean isIpv6NetError(int error) {
        if (TextUtils.isEmpty(mIPV6DowngradeErrorCode)) {
            return defaultIpv6NetError(error);
        }
        String[] downgradeErrorCodeStrArray = TextUtils.split(mIPV6DowngradeErrorCode, ",");
        if (downgradeErrorCodeStrArray == null || downgradeErrorCodeStrArray.length == 0) {
            return defaultIpv6NetError(error);
        }

        List<String> downgradeErrorCodeStrList = Arrays.asList(downgradeErrorCodeStrArray);
        return downgradeErrorCodeStrList.contains(String.valueOf(error));
    }

    private boolean defaultIpv6NetError(int error) {
        return error == -10001 ||
                error == -20004 ||
                error == -20005 ||
                error == -113;
    }

    /**
     * Called with a native player id shown in hex, so 255 becomes "0xff". The three maps are
     * logged and then reported together under one tracker key.
     */
    public static void onNativeNetStatistics(long id, HashMap<String, String> dataMap, HashMap<String, Long> dataLongMap, HashMap<String, Float> dataFloatMap) {
        String playerId = "0x" + Long.toHexString(id);
        LogShell.getInstance().info(TAG, playerId + " onNativeNetStatistics" + dataMap.toString());
        LogShell.getInstance().info(TAG, playerId + " onNativeNetStatistics" + dataLongMap.toString());
        LogShell.getInstance().info(TAG, playerId + " onNativeNetStatistics" + dataFloatMap.toString());
        TrackerToolShell.getInstance().reportValues(90605L, dataMap, dataLongMap, dataFloatMap);
    }

    private void runChecked(Runnable runnable) {
        if (TronMediaPlayer.isLibLoaded()) {
            runnable.run();
        }
    }

    private void updateNativeNetChanged(boolean networkAvailable, boolean isIPV6OnlyStack, int networkType, int networkSubType) {
        runChecked(() -> _updateNetChanged(networkAvailable, isIPV6OnlyStack, networkType, networkSubType));
    }

    /**
     * With a maximum of 3, calls raise the count to 1, 2 and 3 without effect, and the fourth
     * makes it 4, which sets the forbid flag. Later calls fail the first check and leave the count
     * at 4.
     */
    public void addIPV6ErrorCount() {
        if (mMaxIPV6ErrorCount <= 0) {
            mIsForbidIPV6.compareAndSet(false, true);
            LogShell.getInstance().info(TAG, "ipv6 error over limit " + mMaxIPV6ErrorCount);
        } else if ((mIPV6ErrorCount.get() <= mMaxIPV6ErrorCount) && (mIPV6ErrorCount.incrementAndGet() > mMaxIPV6ErrorCount)) {
            mIsForbidIPV6.compareAndSet(false, true);
            LogShell.getInstance().info(TAG, "ipv6 error over limit " + mMaxIPV6ErrorCount);
        }
        LogShell.getInstance().info(TAG, "[ipv6] error count:" + mIPV6ErrorCount.get() + " maxErrorCount:" + mMaxIPV6ErrorCount);
    }

    /**
     * 原始http链接为空，不进行处理
     *
     * @param originalUrl 可能为空，对比AB，为false，则直接返回
     */
    public String checkChangeProtocol(String originalUrl) {
        // When https replacement is on, every non-empty URL is converted. Otherwise only URLs that
        // contain "video" and are judged 302-hijacked are converted.
        if (!TextUtils.isEmpty(originalUrl)) {
            if (enableHttpsReplace()) {
                originalUrl = VideoUrlUtils.getHttpsUrl(originalUrl);
            } else {
                if (isVideo302Hijacked(originalUrl)) {//是否302 url降阶
                    if (originalUrl.contains("video")) {//video url需要进行这个转换，其他不是的不要进行错误替换
                        originalUrl = VideoUrlUtils.getHttpsUrl(originalUrl);
                    }
                }
            }
        }
        return originalUrl;
    }

    /**
     * Acts only when mIsUseProxy is set. It stores "host:port" and returns true when the system
     * proxy has a host and a positive port; otherwise it clears the address. It is synchronized
     * with getProxyAddr, which reads the stored value.
     */
    public synchronized boolean checkProxyAddr() {//获取代理地址
        if (mIsUseProxy) {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            LogShell.getInstance().info(TAG, "proxyAddr " + proxyHost + ":" + proxyPort);
            if (proxyHost != null && proxyPort > 0) {
                mProxyAddr = proxyHost + ":" + proxyPort;
                return true;
            } else {
                mProxyAddr = null;
            }
        }
        return false;
    }

    public void clearIPV6ErrorCount() {
        LogShell.getInstance().info(TAG, "clearIPV6ErrorCount");
        mIPV6ErrorCount.getAndSet(0);
        mIsForbidIPV6.compareAndSet(true, false);
    }


    /**
     * Decrements only from 1 or more. Going from 4 to 3 with a maximum of 3 clears the forbid
     * flag, so one success undoes the error that crossed the limit.
     */
    public void decIPV6ErrCnt() {
        int current = mIPV6ErrorCount.get();
        if (current >= 1 && (mIPV6ErrorCount.decrementAndGet() <= mMaxIPV6ErrorCount)) {
            mIsForbidIPV6.compareAndSet(true, false);
        }
        LogShell.getInstance().info(TAG, "[ipv6] revive count:" + mIPV6ErrorCount.get() + " maxErrorCount:" + mMaxIPV6ErrorCount);
    }

    public boolean enableHttpsReplace() {
        // True when the AB flag is on or when handleError has marked this network hijacked after
        // error -91008.
        return InnerPlayerGreyUtil.isAB("ab_player_https_replace_5810", false) || (getInstance().isCurrentNetworkisHijacked());
    }


    /**
     * Returns 0 when the native library is not loaded.
     */
    public int getCurNetMatchBitrate(List<Integer> newBitrateList, int oldBitrate, int netType, int qosLevel, int netEvaluator) {
        return TronMediaPlayer.isLibLoaded() ? _getCurNetMatchBitrate(newBitrateList, oldBitrate, netType, qosLevel, netEvaluator) : 0;
    }

    public int getNetType() {
        return NetworkCacheUtilsShell.getInstance().getCacheType();
    }

    public String getNetTypeName() {
        return NetworkCacheUtilsShell.getInstance().isCacheValid() ? "wifi" : "4g";
    }

    public synchronized String getProxyAddr() {
        if (mIsUseProxy && !TextUtils.isEmpty(mProxyAddr)) {
            return "http://" + mProxyAddr;
        }
        return "";
    }

    public String getUserAgent() {
        // Built on each call, so the "net/<type> " part follows the current cached network type.
        return mBaseUA + getKVFormat("net", "" + NetworkCacheUtilsShell.getInstance().getCacheType());
    }

    public void handleErrWithSpecCase(int errType, int internalErrType) {
        // Only these two error types, paired with internal type 302, count toward the global
        // counter.
        if ((errType == -91005 || errType == -909194488)
                && internalErrType == 302) {
            mVideo302Hijacked.addAndGet(1);
        }
    }

    private final int mMaxVideoHost302Cnt;

    public void handleErrWithSpecCase(int errType, int internalErrType, String tag) {
        if ((errType == -91005 || errType == -909194488)
                && internalErrType == 302) {
            // Hosts outside the configured white list are ignored.
            if (!PlayerDNSProxy.isHostHit(tag, "hijack_302_cfg", "white_list")) {
                return;//host不在白名单，不处理302
            }
            Integer hostCount = mVideo302HostMap.get(tag);
            if (hostCount == null) {
                hostCount = 0;
            }
            hostCount++;
            mVideo302HostMap.put(tag, hostCount);
            LogShell.getInstance().info(TAG, "handleErrWithSpecCase " + tag + " 302 time:" + hostCount);
            // The global counter grows only once more distinct hosts than mMaxVideoHost302Cnt have
            // seen a 302. With the default of 3, the fourth host brings the size to 4 and adds 1,
            // which meets the default limit of 1 and marks every URL hijacked. Each later 302 on
            // any listed host adds 1 again.
            if (mVideo302HostMap.size() > mMaxVideoHost302Cnt) {
                LogShell.getInstance().info(TAG, "handleErrWithSpecCase all downgrade");
                mVideo302Hijacked.addAndGet(1);
            }
        }
    }

    public void handleError(int errCode) {
        //判断是否发送ipv6相关错误，有可能触发ipv6屏蔽逻辑
        if (PlayerDNSProxy.isEnableIPV6() && isIpv6NetError(errCode)) {
            addIPV6ErrorCount();
        } else {//检测网络运营商拦截
            if (errCode == -91008) {
                mCurrentNetworkisHijacked.set(true);
            }
        }
    }

    public boolean isCurrentNetworkisHijacked() {
        return mCurrentNetworkisHijacked.get();
    }

    public boolean isForbidIPV6() {
        return mIsForbidIPV6.get();
    }

    public boolean isFreeFlowUrl(String url) {//url是否包含免流参数
        if (!TextUtils.isEmpty(url)) {
            String[] split = mFreeFlowCfg.split(",");
            for (String cfg : split) {
                if (url.contains(cfg)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isIPV6Enabled() {
        // Defaults to true when the native library is not loaded.
        return TronMediaPlayer.isLibLoaded() ? _isIPV6Enabled() : true;
    }

    public boolean isIPV6OnlyStack() {
        return AVCommonShell.getInstance().getStatus() == 2;
    }

    public boolean isRtcSupport() {
        // With the flag off or the library not loaded, RTC is reported as supported.
        if (mUseNetRtc && TronMediaPlayer.isLibLoaded()) {
            // Like the other native calls, this one is guarded by isLibLoaded.
            String qosPoint = String.valueOf(_getNetQosLevel());
            // This is a substring check on the config string. With "3,4", QoS level 3 or 4 makes
            // RTC unsupported.
            if (mRtcNetFitBlackLevelConfig.contains(qosPoint)) {
                LogShell.getInstance().info(TAG, "isRtcSupport false level: " + qosPoint);
                return false;
            }
            LogShell.getInstance().info(TAG, "isRtcSupport succ level: " + qosPoint);

        }
        return true;
    }

    public boolean isSupportIPV6Stack(int status) {
        return status == 2
                || status == 3;
    }

    public boolean isVideo302Hijacked(String url) {
        // With the default limit of 1, a single counted 302 is enough to mark every URL.
        boolean is302Hijacked = mVideo302Hijacked.get() >= mMaxVideo302EtagErrCnt;
        // Below the global limit, a URL whose host is already in mVideo302HostMap still counts as
        // hijacked when the AB flag is on. A malformed URL falls back to the global result.
        if (!is302Hijacked && InnerPlayerGreyUtil.isABWithMemCache("ab_player_302_host_https_6190", false) && !TextUtils.isEmpty(url)) {
            String host = "";
            try {
                host = new URL(url).getHost();
                if (mVideo302HostMap.containsKey(host)) {
                    return true;
                }
            } catch (MalformedURLException e) {
                LogShell.getInstance().info(TAG, "exception:" + Log.getStackTraceString(e));
            }
        }
        return is302Hijacked;
    }

    public boolean speedEvaluatorEnabled(int bitrate, int netType, int qosLevel) {
        return TronMediaPlayer.isLibLoaded() ? _speedEvaluatorEnabled(bitrate, netType, qosLevel) : false;
    }

    /**
     * @return 有ipv6地址就为true
     */
    public boolean supportIPV6Stack() {
        // Status 2 or 3 counts as an IPv6 stack, whereas isIPV6OnlyStack accepts only 2.
        int type = AVCommonShell.getInstance().getStatus();
        LogShell.getInstance().info(TAG, "getIPV6StackType = " + type);
        return isSupportIPV6Stack(type);
    }

    public void updateHost(String originHost, String downGradeHost) {
        runChecked(() -> _updateDowngradeHost(originHost, downGradeHost));
    }

    public void updateNetChanged() {
        boolean suppportIpv6Stack = supportIPV6Stack();
        // Passes the current availability and network type to native code through runChecked, so
        // nothing is sent before the library loads.
        updateNativeNetChanged(NetworkUtilsShell.getInstance().isNetworkAvailable(null), suppportIpv6Stack, NetworkUtilsShell.getInstance().getNetworkType(), NetworkUtilsShell.getInstance().getNetworkSubtype(null));
    }
}
