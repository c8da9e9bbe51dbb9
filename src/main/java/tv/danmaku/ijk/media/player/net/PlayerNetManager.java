/*
 * Holds per-process network settings for the player: an IPv6 error counter that turns IPv6 off
 * once a configured limit is passed, an optional proxy address, and a user-agent string.
 * handleError feeds the counter only for errors that count as IPv6 failures. Each network change
 * reported by PlayerNetChangeReceiver resets the counter, because the singleton registers itself
 * as a listener when created. Proxy settings are read only when a boolean, read once from
 * UploadUrls at construction, is true.
 */
package tv.danmaku.ijk.media.player.net;

import android.net.Proxy;
import android.text.TextUtils;

import com.melvetor.android.common.util.CommonUtils;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.PddLogger;
import com.valdanor.pdd_av_foundation.common.UploadUrls;
import com.valdanor.pinduoduo.basekit.util.StringParser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerNetManager implements PlayerNetChangeReceiver.NetWorkChangeListener {
    private static final String TAG = "PlayerNetManager";
    private final AtomicInteger mIPV6ErrorCount = new AtomicInteger(0);
    private final AtomicBoolean mIsForbidIPV6 = new AtomicBoolean(false);
    /**
     * Read from config with 3 as fallback; zero or a negative value means the first counted error
     * forbids IPv6.
     */
    private final int mMaxIPV6ErrorCount;
    /**
     * Comma-separated error codes; when this is empty, defaultIpv6NetError decides instead.
     */
    private final String mIPV6DowngradeErrorCode;
    private String mProxyAddr;

    private final boolean mIsUseProxy = UploadUrls.getInstance().getBoolean("av_foundation.player_debugview", false);
    private volatile static PlayerNetManager sInstance;

    private final String mBaseUA;

    private PlayerNetManager() {
        mIPV6DowngradeErrorCode = Configuration.getInstance().getConfiguration("player_base.ipv6_downgrade_error_code", "");
        mMaxIPV6ErrorCount = StringParser.parseInt(Configuration.getInstance().getConfiguration("player_base.max_ipv6_error", "3"), 3);
        // Fixed prefix such as "phh_plat/0 aapv/<version> "; the aapv pair is dropped when the
        // version is empty.
        mBaseUA = getKVFormat("phh_plat", "0") + getKVFormat("aapv", UploadUrls.getInstance().getAppVersion());
        checkProxyAddr();
    }

    public static PlayerNetManager getInstance() {
        if (sInstance == null) {
            synchronized (PlayerNetManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayerNetManager();
                    // The constructor, including checkProxyAddr, has finished before the instance
                    // is registered for network changes.
                    PlayerNetChangeReceiver.getInstance().registerListener(sInstance);
                }
            }
        }
        return sInstance;
    }

    public void handleError(int errorCode) {
        if (PlayerDNSProxy.isEnableIPV6() && isIpv6NetError(errorCode)) {
            addIPV6ErrorCount();
        }
    }

    private boolean isIpv6NetError(int errorCode) {
        if (TextUtils.isEmpty(mIPV6DowngradeErrorCode)) {
            return defaultIpv6NetError(errorCode);
        }
        // Entries are compared as exact strings with String.valueOf(errorCode), so "-113,-10001"
        // matches only -113 and -10001.
        String[] targetErrorCode = TextUtils.split(mIPV6DowngradeErrorCode, ",");
        if (targetErrorCode == null || targetErrorCode.length == 0) {
            return defaultIpv6NetError(errorCode);
        }
        List<String> ipv6ErrorCodeList = Arrays.asList(targetErrorCode);
        return ipv6ErrorCodeList.contains(String.valueOf(errorCode));
    }

    public void addIPV6ErrorCount() {
        if (mMaxIPV6ErrorCount <= 0) {
            // With a non-positive limit IPv6 is forbidden at once and the count is left untouched.
            mIsForbidIPV6.compareAndSet(false, true);
            PddLogger.info(TAG, "ipv6 error over limit " + mMaxIPV6ErrorCount);
        } else if (mIPV6ErrorCount.get() <= mMaxIPV6ErrorCount) {
            int errorCount = mIPV6ErrorCount.incrementAndGet();
            if (errorCount > mMaxIPV6ErrorCount) {
                mIsForbidIPV6.compareAndSet(false, true);
                PddLogger.info(TAG, "ipv6 error over limit " + mMaxIPV6ErrorCount);
            }
        }
        PddLogger.info(TAG, "[ipv6] error count:" + mIPV6ErrorCount.get() + " maxErrorCount:" + mMaxIPV6ErrorCount);
    }

    public void clearIPV6ErrorCount() {
        PddLogger.info(TAG, "clearIPV6ErrorCount");
        mIPV6ErrorCount.getAndSet(0);
        // Resetting both lets another limit's worth of errors accumulate before IPv6 is forbidden
        // again.
        mIsForbidIPV6.compareAndSet(true, false);
    }

    public boolean isForbidIPV6() {
        return mIsForbidIPV6.get();
    }

    public synchronized boolean checkProxyAddr() {
        if (mIsUseProxy) {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            PddLogger.info(TAG, "proxyAddr " + proxyHost + ":" + proxyPort);
            // A host with a positive port stores "host:port"; otherwise the address is cleared.
            // When the flag is off, the stored value is left as it is and false is returned.
            if (proxyHost != null && proxyPort > 0) {
                mProxyAddr = proxyHost + ":" + proxyPort;
                return true;
            } else {
                mProxyAddr = null;
            }
        }
        return false;
    }

    public synchronized String getProxyAddr() {
        if (mIsUseProxy && !TextUtils.isEmpty(mProxyAddr)) {
            return "http://" + mProxyAddr;
        }
        return "";
    }

    private String getKVFormat(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return "";
        }
        return key + "/" + value + " ";
    }

    public String getUserAgent() {
        // The network id is read on each call, so this part follows the current network while the
        // prefix stays fixed.
        return mBaseUA + getKVFormat("net", "" + CommonUtils.getNetId());
    }

    @Override
    public void onNetWorkChange(int oldNetType, int newNetType) {
        clearIPV6ErrorCount();
    }

    public boolean supportIPV6Stack() {
        // The stack type is fetched from UploadUrls on every call, not cached here.
        int ipv6StackType = UploadUrls.getInstance().getIPV6StackType();
        PddLogger.info(TAG, "getIPV6StackType = " + ipv6StackType);
        return isSupportIPV6Stack(ipv6StackType);
    }

    private boolean defaultIpv6NetError(int errorCode) {
        return errorCode == -10001
                || errorCode == -20004
                || errorCode == -20005
                || errorCode == -113;
    }

    public boolean isSupportIPV6Stack(int type) {
        return type == 2 || type == 3;
    }
}
