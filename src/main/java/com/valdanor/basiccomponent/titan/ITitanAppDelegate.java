/*
 * Groups the hooks a host app supplies to the Titan layer: native library loading, app info, shard
 * info, business callbacks, HTTP sending and NTP gap reporting. Each hook is fetched through a
 * getter on the delegate, and PLACE_HOLDER wires each of its six getters to one of the fallback
 * constants declared here. Those fallbacks mostly return null, false, zero or empty values, or do
 * nothing, so a caller using them gets no data rather than an error; where a fallback behaves
 * otherwise it is noted at that constant.
 */
package com.valdanor.basiccomponent.titan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.comm.PlatformComm;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.SoLoaderUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ITitanAppDelegate {
    String TAG = "ITitanAppDelegate";
    /**
     * Delegate whose getters return the fallback constants declared below; each constant is read
     * when its getter runs, not when this object is built.
     */
    ITitanAppDelegate PLACE_HOLDER = new ITitanAppDelegate() {
        @Override
        public INativeSoLoader getSoLoader() {
            return SO_LOADER_PLACEHOLDER;
        }

        @Override
        public IAppInfoProvider getAppInfoProvider() {
            return APP_INFO_PROVIDER_PLACEHOLDER;
        }

        @Override
        public INovaLogicDelegate getNovaLogicDelegate() {
            return NOVA_LOGIC_DELEGATE;
        }

        @Override
        public IBizFuncDelegate getBizFuncDelegate() {
            return BIZ_FUNC_DELEGATE_PLACE_HOLDER;
        }

        @Override
        public IHttpRequestDelegate getHttpRequestDelegate() {
            return HTTP_REQUEST_DELEGATE_PLACE_HOLDER;
        }

        @Override
        public INTPServiceDelegate getNTPServiceDelegate() {
            return NTP_SERVICE_DELEGATE;
        }
    };

    INativeSoLoader SO_LOADER_PLACEHOLDER = new INativeSoLoader() {
        @Override
        public boolean load(Context context, String soName) {
            Logger.w(TAG, "WARNING:load %s use default titan loader!", soName);
            boolean r = true;
            try {
                SoLoaderUtil.loadSo(soName);
            } catch (Throwable e) {
                Logger.e(TAG, "load e:%s", Log.getStackTraceString(e));
                r = false;
            }
            return r;
        }
    };

    /**
     * Fallback with no app data: getAppInfo gives null and getPddId an empty string, so callers
     * must handle both.
     */
    IAppInfoProvider APP_INFO_PROVIDER_PLACEHOLDER = new IAppInfoProvider() {
        @Override
        public TitanAppInfo getAppInfo() {
            return null;
        }

        @Override
        public String getPddId() {
            return "";
        }
    };

    /**
     * Fallback with no default shard info; callers receive null.
     */
    INovaLogicDelegate NOVA_LOGIC_DELEGATE = new INovaLogicDelegate() {

        @Override
        public StShardInfo getCurrentDefaultShardInfo() {
            return null;
        }
    };

    /**
     * Fallback business delegate: report and lifecycle callbacks are empty, every boolean flag
     * answers false except needSkipWakeLock, and queries return null, zero, a built map or fixed
     * key strings.
     */
    IBizFuncDelegate BIZ_FUNC_DELEGATE_PLACE_HOLDER = new IBizFuncDelegate() {
        @Override
        public boolean heartBeatNeedUseSysAlarm() {
            return false;
        }

        @Override
        public boolean needUseSysAlarm() {
            return false;
        }

        @Override
        public boolean needSkipWakeLock() {
            // Unlike the other flags in this fallback, this one answers true.
            return true;
        }

        @Override
        public PlatformComm.WifiInfo getWifiInfo(Context context) {
            // Debug builds throw here, so a missing getWifiInfo implementation surfaces at once;
            // other builds get null.
            boolean isDebugBuild = TitanUtil.isDebugBuild(context);
            if (isDebugBuild) {
                throw new RuntimeException("ITitanDelegate.getWifiInfo has not been implemented.");
            }
            return null;
        }

        @Override
        public int getNetworkType(Context context) {
            return 0;
        }

        @Override
        public void onServiceConnected() {

        }

        @Override
        public void onConnectDetailReport(ConnectDetailModel connectDetailModel) {

        }

        @Override
        public void ReportChannelState(long status, String host, int explain, LongLinkInfo info) {

        }

        @Override
        public void ReportNovaProfile(int type, Map<String, String> jsonInfoStrStrSt, Map<String, String> deviceInfoStrStrSt, Map<String, Long> taskInfoStrLongSt) {

        }

        @Override
        public void bizReportFromTitan(int type, Map<String, String> jsonInfoStrStrSt, Map<String, String> deviceInfoStrStrSt, Map<String, Long> taskInfoStrLongSt) {

        }

        @Override
        public HashMap<String, String> getPreLinkShardKeyInfo(String[] key) {
            // Maps each non-empty key to an empty string: a null array gives an empty map, null or
            // empty entries are skipped and duplicates collapse, e.g. {"a", "", null, "a"} yields
            // {a=""}.
            HashMap<String, String> shardResultMap = new HashMap<>();
            if (key != null) {
                for (String s : key) {
                    if (!TextUtils.isEmpty(s)) {
                        NullSafeOps.safeHashMapPut(shardResultMap, s, "");
                    }
                }
            }
            return shardResultMap;
        }

        @Override
        public StPreLinkShardInfoItem[] getPreLinkShardInfo() {
            // No pre-link shard items in the fallback; callers receive null, not an empty array.
            return null;
        }

        @Override
        public boolean isDebugMode() {
            return false;
        }

        @Override
        public void backupPushMessageDeliver(int uri, TitanPushBizInfo titanPushBizInfo) {

        }

        @Override
        public boolean abUseTelephonyManagerForNetworkType() {
            return false;
        }

        @Override
        public void onRelateService(long requestId) {

        }

        // Fixed configuration key names for the long-link blacklist and enabled-host settings; a
        // real delegate may return other keys.
        @Override
        public String getApiUseLonglinkBlackListConfigKey() {
            return "titan.api_use_longlink_blacklist";
        }

        @Override
        public String getLongLinkEnableHostsConfigKey() {
            return "titan.longlink_enable_hosts";
        }

        @Override
        public boolean svrClosePing() {
            return false;
        }

    };

    IHttpRequestDelegate HTTP_REQUEST_DELEGATE_PLACE_HOLDER = new IHttpRequestDelegate() {
        @Override
        public void sendHttpRequest(String method, String url, Map<String, String> map, byte[] body, JSONObject customDetailInfo, IHttpRequestCallback callback) {
            // A null callback is tolerated; otherwise the request fails at once through onFailure
            // with NoImplException, and onResponse is never called.
            if (callback != null) {
                callback.onFailure(new NoImplException("no impl sendHttpRequest!"));
            }
        }
    };

    /**
     * Fallback that ignores both timestamps.
     */
    INTPServiceDelegate NTP_SERVICE_DELEGATE = new INTPServiceDelegate() {
        @Override
        public void reportNativeTimestampGap(long localTimestamp, long ntpTimestamp) {

        }
    };

    ITitanAppDelegate.INativeSoLoader getSoLoader();

    ITitanAppDelegate.IAppInfoProvider getAppInfoProvider();

    ITitanAppDelegate.INovaLogicDelegate getNovaLogicDelegate();

    ITitanAppDelegate.IBizFuncDelegate getBizFuncDelegate();

    ITitanAppDelegate.IHttpRequestDelegate getHttpRequestDelegate();

    ITitanAppDelegate.INTPServiceDelegate getNTPServiceDelegate();

    interface INativeSoLoader {
        boolean load(Context context, String soName);
    }

    interface IAppInfoProvider {
        TitanAppInfo getAppInfo();

        String getPddId();

        /**
         * Default returns null, so implementers that do not override it supply no list and callers
         * must handle null.
         */
        default List<String> whiteKeyListInCommonPayLoad() {
            return null;
        }
    }

    interface INovaLogicDelegate {
        StShardInfo getCurrentDefaultShardInfo();
    }

    /**
     * Business-side hooks: alarm and wake lock switches, network queries, connection and profile
     * reports, pre-link shard data, backup push delivery and config key names.
     */
    interface IBizFuncDelegate {
        boolean heartBeatNeedUseSysAlarm();

        boolean needUseSysAlarm();

        boolean needSkipWakeLock();

        PlatformComm.WifiInfo getWifiInfo(Context context);

        int getNetworkType(Context context);

        void onServiceConnected();

        void onConnectDetailReport(ConnectDetailModel connectDetailModel);

        /**
         * 连接changed
         */
        void ReportChannelState(long status, String host, int explain, LongLinkInfo info);

        void ReportNovaProfile(int type, Map<String, String> jsonInfoStrStrSt, Map<String, String> deviceInfoStrStrSt, Map<String, Long> taskInfoStrLongSt);

        void bizReportFromTitan(int type, Map<String, String> jsonInfoStrStrSt, Map<String, String> deviceInfoStrStrSt, Map<String, Long> taskInfoStrLongSt);

        HashMap<String, String> getPreLinkShardKeyInfo(String[] keys);

        /**
         * preLinkShard
         */
        StPreLinkShardInfoItem[] getPreLinkShardInfo();

        boolean isDebugMode();

        /**
         * 处理备份长链 push 消息
         */
        void backupPushMessageDeliver(int cmdId, TitanPushBizInfo bizInfo);

        boolean abUseTelephonyManagerForNetworkType();

        void onRelateService(long service_status);

        String getApiUseLonglinkBlackListConfigKey();

        String getLongLinkEnableHostsConfigKey();

        boolean svrClosePing();
    }

    /**
     * Sends an HTTP request and takes a callback for the outcome instead of returning it.
     */
    interface IHttpRequestDelegate {
        void sendHttpRequest(String postBody, String url, Map<String, String> headerInfoStrStrSt, byte[] aesKey, JSONObject json, IHttpRequestCallback callback);
    }

    /**
     * Result sink for IHttpRequestDelegate: onResponse carries an error code, response headers and
     * body bytes, onFailure an exception.
     */
    interface IHttpRequestCallback {
        void onResponse(int errCode, Map<String, String> responseHeaders, byte[] response);

        void onFailure(Exception e);
    }

    /**
     * Checked exception that the HTTP fallback passes to onFailure rather than throwing.
     */
    class NoImplException extends Exception {
        public NoImplException(String message) {
            super(message);
        }
    }

    interface INTPServiceDelegate {
        void reportNativeTimestampGap(long threadSpeedTime, long realDelayTime);
    }

}
