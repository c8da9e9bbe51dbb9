package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.auth.AuthInfo;
import com.melvetor.android.common.useragent.UserAgentHelper;
import com.melvetor.android.common.util.WifiInfoUtil;
import com.tencent.mars.comm.PlatformComm;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.ConnectDetailModel;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.ITitanReporter;
import com.valdanor.basiccomponent.titan.TaskInfoHandler;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.HeartBeatConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.info.TaskInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaTTLInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.scheduler.Valuable;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.common.HttpRequestBuilder;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.report.ReportManager;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.StationAbUtil;
import com.valdanor.station.util.StartupUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class TitanInitTask implements AppCreateCallback {

    private static MessageReceiver messageReceiver = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage jsonMessage) {
            if (jsonMessage == null) {
                return;
            }
            String name = jsonMessage.name;
            int messageType = -1;
            int h = SafeCalls.safeHashCode(name);
            // The hash check is a switch-on-string pattern: the hash picks a candidate and
            // safeEquals confirms it, so a colliding name never maps to the wrong type. Any name
            // other than the two registered ones leaves messageType at -1 and is ignored.
            if (h != 1058184889) {
                if (h == 1794289302 && SafeCalls.safeEquals(name, "app_foreground_changed")) {
                    messageType = 1;
                }
            } else if (SafeCalls.safeEquals(name, "message_app_info_changed")) {
                messageType = 0;
            }
            // Type 0 tells Titan to re-read the app info (uid, token) after a login change; type 1
            // forwards the foreground state and needs a non-null data object.
            if (messageType == 0) {
                PLog.i("TitanInitTask", "login changed: message=%s,uid=%s", jsonMessage.data, AppSession.getInstance().getUserInfo().getUid());
                Titan.onAppInfoChange();
            } else if (messageType == 1 && jsonMessage.data != null) {
                PLog.i("TitanInitTask", "APP_FOREGROUND_CHANGED, foreground:" + jsonMessage.data.optBoolean("state"));
                // optBoolean yields false when "state" is missing, so a message without it is
                // treated as going to background.
                Titan.onForeground(jsonMessage.data.optBoolean("state"));
            }
        }
    };

    /**
     * Every callback forwards to the library's placeholder delegate except getWifiInfo, which can
     * be switched by an AB flag to read cached Wi-Fi values.
     */
    private static ITitanAppDelegate.IBizFuncDelegate bizFuncDelegate = new ITitanAppDelegate.IBizFuncDelegate() {
        @Override
        public void backupPushMessageDeliver(int i, TitanPushBizInfo titanPushBizInfo) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.backupPushMessageDeliver(i, titanPushBizInfo);
        }

        @Override
        public String getApiUseLonglinkBlackListConfigKey() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getApiUseLonglinkBlackListConfigKey();
        }

        @Override
        public String getLongLinkEnableHostsConfigKey() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getLongLinkEnableHostsConfigKey();
        }

        @Override
        public StPreLinkShardInfoItem[] getPreLinkShardInfo() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getPreLinkShardInfo();
        }

        @Override
        public boolean heartBeatNeedUseSysAlarm() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.heartBeatNeedUseSysAlarm();
        }

        @Override
        public boolean needSkipWakeLock() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.needSkipWakeLock();
        }

        @Override
        public boolean needUseSysAlarm() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.needUseSysAlarm();
        }

        @Override
        public void onConnectDetailReport(ConnectDetailModel connectDetailModel) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.onConnectDetailReport(connectDetailModel);
        }

        @Override
        public void ReportChannelState(long j, String str, int i, LongLinkInfo longLinkInfo) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.ReportChannelState(j, str, i, longLinkInfo);
        }

        @Override
        public void ReportNovaProfile(int i, Map<String, String> map, Map<String, String> map2, Map<String, Long> map3) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.ReportNovaProfile(i, map, map2, map3);
        }

        @Override
        public boolean abUseTelephonyManagerForNetworkType() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.abUseTelephonyManagerForNetworkType();
        }

        @Override
        public void bizReportFromTitan(int i, Map<String, String> map, Map<String, String> map2, Map<String, Long> map3) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.bizReportFromTitan(i, map, map2, map3);
        }

        @Override
        public HashMap<String, String> getPreLinkShardKeyInfo(String[] strArr) {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getPreLinkShardKeyInfo(strArr);
        }

        @Override
        public void onRelateService(long j) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.onRelateService(j);
        }

        @Override
        public int getNetworkType(Context context) {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getNetworkType(context);
        }

        @Override
        public void onServiceConnected() {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.onServiceConnected();
        }

        @Override
        public boolean svrClosePing() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.svrClosePing();
        }

        @Override
        public boolean isDebugMode() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.isDebugMode();
        }

        @Override
        public PlatformComm.WifiInfo getWifiInfo(Context context) {
            // With the flag on (default true) the values come from WifiInfoUtil keyed by this
            // class name, and the context argument passed in is not used.
            if (AbTest.isTrue("ab_titan_use_cache_wifi_info_2220", true)) {
                PlatformComm.WifiInfo wifiInfo = new PlatformComm.WifiInfo();
                PLog.i("TitanInitTask", "get WifiInto from cache.");
                wifiInfo.bssid = WifiInfoUtil.getBssid(AppContextProvider.getContext(), "com.valdanor.station.appinit.inittask.TitanInitTask");
                wifiInfo.ssid = WifiInfoUtil.getSsid(AppContextProvider.getContext(), "com.valdanor.station.appinit.inittask.TitanInitTask");
                wifiInfo.rssi = WifiInfoUtil.getRssi(AppContextProvider.getContext(), "com.valdanor.station.appinit.inittask.TitanInitTask");
                wifiInfo.networkId = WifiInfoUtil.getNetworkId(AppContextProvider.getContext(), "com.valdanor.station.appinit.inittask.TitanInitTask");
                return wifiInfo;
            }
            PLog.i("TitanInitTask", "get WifiInto directly.");
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getWifiInfo(context);
        }
    };

    /**
     * The three fallback IPs are chosen per environment in buildHostNetConfigs.
     */
    public static String getFallbackIp1() {
        return "172.".concat("22." + "31.") + "18";
    }

    public static String getFallbackIp2() {
        return "203.".concat("0." + "113.") + "10";
    }

    public static String getFallbackIp3() {
        return "203.".concat("0." + "113.") + "11";
    }

    /**
     * Falls back to "gw" when the scheduler is absent or returns an empty or "UNKNOWN" channel, so
     * Titan always receives a non-empty channel.
     */
    public static String getChannel() {
        String str;
        Valuable<String> scheduler = Foundation.getInstance().getAppTools().getLegacyId();
        if (scheduler != null) {
            str = scheduler.get();
            PLog.i("Pdd.GlobalAppImpl", "getChannel " + str);
        } else {
            PLog.i("Pdd.GlobalAppImpl", "get foundation appTools channelV2 fail");
            str = null;
        }
        return (TextUtils.isEmpty(str) || SafeCalls.safeEquals("UNKNOWN", str)) ? "gw" : str;
    }

    /**
     * Errors are only logged at debug level; only scene reports of type 2 with subType 2 are
     * uploaded.
     */
    private static class TitanReporterImpl implements ITitanReporter {
        public TitanReporterImpl() {
        }

        @Override
        public void errorReport(int i, int i2, String str, Map<String, String> map) {
            Logger.d("TitanReporter", "errorReport errorCode:" + i2 + ", errorType:" + i + ", errMsg:" + str);
        }

        @Override
        public void titanSceneReport(int i, int i2, Map<String, String> map, Map<String, String> map2, Map<String, Float> map3, Map<String, Long> map4) {
            Logger.d("TitanReporter", "titanSceneReport type:" + i + ", subType:" + i2);
            if (i == 2 && i2 == 2) {
                if (map2 != null) {
                    // Tags the report with the current long-link AB state as "1" or "0"; skipped
                    // when the extras map is null.
                    SafeCalls.mapPut(map2, "abLongLink", StartupUtils.isLongLinkRequest() ? "1" : "0");
                }
                ReportManager.getInstance().report(new CustomReport.CustomReportBuilder().setTags(map).setExtras(map2).setFloatFields(map3).setLongFields(map4).setReportId(90568L).build());
            }
        }
    }

    /** The config that the ":titan" process's own start builds, read as that process begins. */
    public static TitanNetworkConfig titanProcessNetworkConfig() {
        return new TitanInitTask().buildNetworkConfig();
    }

    /**
     * Long-link hosts are set only when the long-link AB is on: env types below 2 use the fixed
     * gateway host, others the API host. With the AB off the host list is null.
     */
    private TitanNetworkConfig buildNetworkConfig() {
        String[] strArr;
        PLog.i("TitanInitTask", "post titan gainTitanNetworkConfig");
        if (StartupUtils.isLongLinkRequest()) {
            if (ServiceEnv.getEnv() < 2) {
                strArr = new String[]{"gateway-a.example"};
            } else {
                strArr = new String[]{ServiceEnv.getApiHost()};
            }
        } else {
            strArr = null;
        }
        // 27 is the same app id used in the navigate URI and the nova setup config; keep all three
        // in step.
        return new TitanNetworkConfig(buildHostNetConfigs(), buildNovaSetupConfig(), strArr, "", 27, buildHeartBeatConfig());
    }

    private HostNetConfig[] buildHostNetConfigs() {
        // As EnvConfig does for the API, in debug or silent builds a stored "longlink_base_url"
        // (startup switch store) points the main long link elsewhere, without a fallback IP.
        String custom = AppInfo.isDebugEnabled() || AppInfo.isSilent() ? ServiceEnv.startupSwitch.getString("longlink_base_url", "") : "";
        if (!TextUtils.isEmpty(custom)) {
            Uri uri = Uri.parse(custom);
            int[] ports = uri.getPort() == -1 ? new int[]{443, 80} : new int[]{uri.getPort()};
            return new HostNetConfig[]{new HostNetConfig(1, uri.getHost(), new String[0], ports, new String[0], ports.clone(), true, false)};
        }
        String str;
        if (ServiceEnv.getEnv() == 2) {
            str = "longlink-test.example";
        } else {
            str = "longlink.example";
        }
        // Env type 2 picks fallback IP 1 or 2 depending on the long-link AB; every other env type
        // uses fallback IP 3.
        String fallbackIp2 = ServiceEnv.getEnv() == 2 ? StartupUtils.isLongLinkRequest() ? getFallbackIp1() : getFallbackIp2() : getFallbackIp3();
        PLog.i("TitanInitTask", "host=%s,ip=%s", str, fallbackIp2);
        // The host config lists one fallback IP and tries ports 443 then 80.
        HostNetConfig hostNetConfig = new HostNetConfig(1, str, new String[]{fallbackIp2}, new int[]{443, 80}, new String[0], new int[]{443, 80}, true, false);
        PLog.i("TitanInitTask", "titan gainHostNetConfig");
        return new HostNetConfig[]{hostNetConfig};
    }

    private StNovaSetupConfig buildNovaSetupConfig() {
        String format;
        // The uid is added as the ticket only for a logged-in user, so the navigate URI differs
        // before and after login.
        if (AppSession.getInstance().getUserInfo().isLogin()) {
            format = SafeCalls.format("/api/titan/navigate?version=%s&os=1&appid=%s&ticket=%s", AppInfo.versionName, 27, AppSession.getInstance().getUserInfo().getUid());
        } else {
            format = SafeCalls.format("/api/titan/navigate?version=%s&os=1&appid=%s", AppInfo.versionName, 27);
        }
        PLog.i("TitanInitTask", "titan gainEntryConfig, uriV3: %s", format);
        int envType = ServiceEnv.getEnv();
        // Env type 2 replaces the default GSLB server address; env type 1 additionally sends the
        // staging canary header.
        String[] strArr = {"203.0.113.13"};
        if (envType == 2) {
            strArr = new String[]{"203.0.113.12"};
        }
        HashMap<String, String> hashMap = new HashMap<>();
        if (ServiceEnv.getEnv() == 1) {
            SafeCalls.hashMapPut(hashMap, "X-Canary-Staging", "staging");
        }
        HashMap<String, String> hashMap2 = new HashMap<>();
        SafeCalls.hashMapPut(hashMap2, "ttl", "1");
        SafeCalls.hashMapPut(hashMap2, "id", "YOUR_HTTPDNS_ID");
        // The TTL info and banner configs here mirror the ones passed to StNovaSetupConfig below;
        // change them together to keep GSLB and setup consistent.
        StHttpDnsConfig stHttpDnsConfig = new StHttpDnsConfig("http", new String[]{"203.0.113.14"}, "/d", "YOUR_HTTPDNS_KEY", hashMap2, new StNovaTTLInfo(60, 600, 600));
        StGslbConfig stGslbConfig = new StGslbConfig(hashMap, "http", strArr, new String[0], 4, 1, "/d", new StNovaTTLInfo(60, 600, 600), new StBannerConfig(360, 720, 3, 10), new StBannerConfig(3600, 7200, 6, 10), new StBannerConfig(600, 900, 10, 0), 0, false);
        return new StNovaSetupConfig(stGslbConfig, false, false, SafeCalls.getFilesDir(AppContextProvider.getContext()).getAbsolutePath(), PddActivityThread.currentProcessName(), 27, "", 1, AppInfo.versionName, AppSession.getInstance().getPddId(), true, stHttpDnsConfig, new StBannerConfig(360, 720, 3, 10), new StBannerConfig(3600, 7200, 6, 10), new StBannerConfig(600, 900, 10, 0), 0);
    }

    /**
     * The -1 values and empty map are passed through as-is to HeartBeatConfig.
     */
    private HeartBeatConfig buildHeartBeatConfig() {
        PLog.i("TitanInitTask", "titan gainHeartBeatConfig");
        return new HeartBeatConfig(-1, -1, new HashMap<>());
    }

    /**
     * The receiver is registered before Titan.init so login and foreground messages sent during
     * init are not missed.
     */
    @Override
    public void onAppCreate(Application application) {
        MessageCenter2.getInstance().registerReceivers(messageReceiver, Arrays.asList("message_app_info_changed", "app_foreground_changed"));
        Titan.init(application, buildNetworkConfig(), null, new StationTitanAppDelegate(), new TitanReporterImpl());
        // With this AB on (default true), Titan is told the app is in foreground right after init
        // instead of waiting for the first foreground message.
        if (AbTest.isTrue("ab_station_titan_foreground_22200", true)) {
            Titan.onForeground(true);
        }
        PLog.i("TitanInitTask", "post titan init");
        if (StationAbUtil.isTaskInfoHandlerEnabled()) {
            // The handler is registered per process name and all its callbacks are empty, so task
            // info is accepted but discarded.
            Titan.setTaskInfoHandler(AppUtils.getProcessName(application), new TaskInfoHandler() {
                @Override
                public void handleTaskInfo(TaskInfo taskInfo) {
                }

                @Override
                public void handlePushProfile(TitanPushProfile titanPushProfile) {
                }

                @Override
                public void handleTitanTask(Map<String, String> map, Map<String, String> map2, Map<String, Long> map3, String str, long j) {
                }
            });
        }
    }

    /**
     * The NovaLogic delegate is created lazily and reused; the other delegates come from library
     * constants or the shared bizFuncDelegate.
     */
    private static class StationTitanAppDelegate implements ITitanAppDelegate {
        private ITitanAppDelegate.INovaLogicDelegate novaLogicDelegate = null;
        private ITitanAppDelegate.INTPServiceDelegate ntpServiceDelegate = null;

        public StationTitanAppDelegate() {
            PLog.i("ITitanAppDelegate", "titan StationTitanAppDelegate");
        }

        /**
         * Common headers go in first and caller headers are put afterwards, so a caller header of
         * the same name overrides the common one.
         */
        private void sendHttpRequest2(String str, String str2, Map map, byte[] bArr, JSONObject jSONObject, final ITitanAppDelegate.IHttpRequestCallback iHttpRequestCallback) {
            try {
                if (iHttpRequestCallback == null) {
                    PLog.e("ITitanAppDelegate", "ihttpRequestCallback is null");
                    return;
                }
                HashMap hashMap = new HashMap();
                HashMap<String, String> commonHeaders = RequestUtil.defaultHeaders();
                if (commonHeaders != null) {
                    hashMap.putAll(commonHeaders);
                }
                if (map != null) {
                    hashMap.putAll(map);
                }
                // Content type defaults to JSON UTF-8 unless the caller supplies a non-empty
                // Content-Type header.
                String str3 = "application/json;charset=utf-8";
                if (map != null) {
                    String str4 = (String) SafeCalls.mapGet(map, "Content-Type");
                    if (!TextUtils.isEmpty(str4)) {
                        PLog.i("ITitanAppDelegate", "url:%s , header_content_type:%s", str2, str4);
                        str3 = str4;
                    }
                }
                RequestBody requestBody = null;
                // A null body array sends no request body.
                if (bArr != null) {
                    requestBody = RequestBody.create(MediaType.parse(str3), bArr);
                }
                // Exceptions thrown while building or enqueuing are logged and the callback is
                // never invoked in that case.
                HttpRequestBuilder.create(str2).method(str, requestBody).headers(hashMap).build().enqueue(new QuickCall.Callback<ResponseBody>() {
                    @Override
                    public void onFailure(IOException iOException) {
                        iHttpRequestCallback.onFailure(iOException);
                    }

                    @Override
                    public void onResponse(HttpErrorResponse<ResponseBody> httpErrorResponse) {
                        try {
                            // A null response is only logged; the callback receives neither
                            // onResponse nor onFailure.
                            if (httpErrorResponse != null) {
                                Response rawResponse = httpErrorResponse.getRawResponse();
                                ResponseBody body = httpErrorResponse.body();
                                HashMap<String, String> headers = rawResponse != null ? StationTitanAppDelegate.parseHeaders(rawResponse.headers()) : null;
                                iHttpRequestCallback.onResponse(httpErrorResponse.getCode(), headers, body != null ? body.bytes() : null);
                            } else {
                                PLog.i("ITitanAppDelegate", "response is null!");
                            }
                        } catch (Exception e) {
                            PLog.i("ITitanAppDelegate", "error:Exception:%s", SafeCalls.getMessage(e));
                            iHttpRequestCallback.onFailure(new IOException(e));
                        }
                    }
                });
            } catch (Exception e) {
                PLog.e("ITitanAppDelegate", "sendHttpRequest:Exception:%s", SafeCalls.getMessage(e));
            }
        }

        @Override
        public ITitanAppDelegate.IAppInfoProvider getAppInfoProvider() {
            return new ITitanAppDelegate.IAppInfoProvider() {
                @Override
                public TitanAppInfo getAppInfo() {
                    TitanAppInfo titanAppInfo = new TitanAppInfo();
                    titanAppInfo.titanId = getPddId();
                    titanAppInfo.appVersion = AppInfo.versionName;
                    titanAppInfo.userAgent = UserAgentHelper.getUserAgent();
                    titanAppInfo.os = 1;
                    titanAppInfo.channel = TitanInitTask.getChannel();
                    titanAppInfo.manufacurer = Build.MANUFACTURER;
                    titanAppInfo.model = Build.MODEL;
                    // The SDK level is turned into a string, e.g. 30 becomes "30".
                    titanAppInfo.osVersion = "" + Build.VERSION.SDK_INT;
                    titanAppInfo.repackage = false;
                    titanAppInfo.uid = AppSession.getInstance().getUserInfo().getUid();
                    titanAppInfo.accessToken = AppSession.getInstance().getUserInfo().getAccessToken();
                    titanAppInfo.cpuArch = Build.CPU_ABI;
                    titanAppInfo.rom = Build.DISPLAY;
                    titanAppInfo.brand = Build.BRAND;
                    titanAppInfo.customPayload = new HashMap<>();
                    // The custom payload carries the account info URL built from the current API
                    // base URL.
                    SafeCalls.hashMapPut(titanAppInfo.customPayload, "url", ServiceEnv.getApiBaseUrl() + "/api/orion/ac/account/info");
                    titanAppInfo.commonPayload = new HashMap<>();
                    PLog.i("ITitanAppDelegate", "login changed: get info uid=%s", AppSession.getInstance().getUserInfo().getUid());
                    return titanAppInfo;
                }

                @Override
                public String getPddId() {
                    return AppSession.getInstance().getPddId();
                }
            };
        }

        @Override
        public ITitanAppDelegate.INovaLogicDelegate getNovaLogicDelegate() {
            if (this.novaLogicDelegate == null) {
                this.novaLogicDelegate = new ITitanAppDelegate.INovaLogicDelegate() {
                    @Override
                    public StShardInfo getCurrentDefaultShardInfo() {
                        // Shards by uid when a uid is present; otherwise by pdd_id, using an empty
                        // string when that id is null so the shard value is never null.
                        String shardValue = AuthInfo.getUid();
                        String shardKey;
                        if (!TextUtils.isEmpty(shardValue)) {
                            shardKey = "uid";
                        } else {
                            String pddId = AppSession.getInstance().getPddId();
                            if (pddId != null) {
                                shardValue = pddId;
                            } else {
                                shardValue = "";
                            }
                            shardKey = "pdd_id";
                        }
                        Logger.i("ITitanAppDelegate", "shardKey=%s,shardValue=%s", shardKey, shardValue);
                        return new StShardInfo(shardKey, shardValue, "", null);
                    }
                };
            }
            return this.novaLogicDelegate;
        }

        @Override
        public ITitanAppDelegate.IHttpRequestDelegate getHttpRequestDelegate() {
            return (str, str2, map, bArr, jSONObject, iHttpRequestCallback) -> sendHttpRequest2(str, str2, map, bArr, jSONObject, iHttpRequestCallback);
        }

        @Override
        public ITitanAppDelegate.INativeSoLoader getSoLoader() {
            return ITitanAppDelegate.SO_LOADER_PLACEHOLDER;
        }

        @Override
        public ITitanAppDelegate.IBizFuncDelegate getBizFuncDelegate() {
            return TitanInitTask.bizFuncDelegate;
        }

        @Override
        public ITitanAppDelegate.INTPServiceDelegate getNTPServiceDelegate() {
            return ITitanAppDelegate.NTP_SERVICE_DELEGATE;
        }

        /**
         * Keeps only the first non-empty value of each header; headers with no values or an empty
         * first value are dropped. A null or empty header set gives an empty map, never null.
         */
        private static HashMap<String, String> parseHeaders(Headers headers) {
            HashMap<String, String> hashMap = new HashMap<>();
            if (headers == null) {
                PLog.i("ITitanAppDelegate", "httpHeaders is null");
                return hashMap;
            }
            Map<String, List<String>> headerMap = headers.toMultimap();
            if (SafeCalls.mapSize(headerMap) == 0) {
                PLog.i("ITitanAppDelegate", "headers is null or size is 0, return empty map.");
                return hashMap;
            }
            for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                List<String> value = entry.getValue();
                if (value != null && !value.isEmpty()) {
                    String str = SafeCalls.listGet(value, 0);
                    if (!TextUtils.isEmpty(str)) {
                        SafeCalls.hashMapPut(hashMap, entry.getKey(), str);
                    }
                }
            }
            return hashMap;
        }
    }
}
