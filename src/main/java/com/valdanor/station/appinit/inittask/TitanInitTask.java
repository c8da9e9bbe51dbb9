/*
 * Configures and starts the Titan networking component when the app is created. onAppCreate
 * registers a receiver for login and foreground messages, builds a TitanNetworkConfig from the
 * ServiceEnv environment and startup switches, and hands it to Titan.init together with an app
 * delegate and a reporter. The config carries the long-link host, ports and fallback IP, the GSLB
 * and HTTP DNS setup, and a heartbeat config. The delegate supplies user and app info, a shard key
 * and an HTTP transport built on HttpRequestBuilder. Its business-function delegate forwards to
 * ITitanAppDelegate's placeholder for everything except Wi-Fi info.
 */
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

    /**
     * Shared receiver that turns app messages into Titan calls; onAppCreate registers it for
     * exactly the two names matched below, so any other name falls through with messageType still
     * -1 and nothing happens.
     */
    private static MessageReceiver messageReceiver = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage jsonMessage) {
            if (jsonMessage == null) {
                return;
            }
            String name = jsonMessage.name;
            int messageType = -1;
            // The hash acts as a quick pre-filter, and each branch also compares the full string,
            // so a name only selects a branch when both its hash and its text match. A null name
            // goes through safeHashCode instead of throwing.
            int nameHash = SafeCalls.safeHashCode(name);
            if (nameHash != 1058184889) {
                if (nameHash == 1794289302 && SafeCalls.safeEquals(name, "app_foreground_changed")) {
                    messageType = 1;
                }
            } else if (SafeCalls.safeEquals(name, "message_app_info_changed")) {
                messageType = 0;
            }
            // Type 0 (app info changed, such as a login or logout) makes Titan reread the app info
            // that getAppInfoProvider builds.
            if (messageType == 0) {
                PLog.i("TitanInitTask", "login changed: message=%s,uid=%s", jsonMessage.data, AppSession.getInstance().getUserInfo().getUid());
                Titan.onAppInfoChange();
            } else if (messageType == 1 && jsonMessage.data != null) {
                PLog.i("TitanInitTask", "APP_FOREGROUND_CHANGED, foreground:" + jsonMessage.data.optBoolean("state"));
                Titan.onForeground(jsonMessage.data.optBoolean("state"));
            }
        }
    };

    /**
     * Single instance shared by every StationTitanAppDelegate through getBizFuncDelegate. Each
     * method passes its arguments and result straight through to BIZ_FUNC_DELEGATE_PLACE_HOLDER,
     * except getWifiInfo, which depends on an AB switch.
     */
    private static ITitanAppDelegate.IBizFuncDelegate bizFuncDelegate = new ITitanAppDelegate.IBizFuncDelegate() {
        @Override
        public void backupPushMessageDeliver(int cmdId, TitanPushBizInfo titanPushBizInfo) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.backupPushMessageDeliver(cmdId, titanPushBizInfo);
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
        public void ReportChannelState(long status, String host, int explain, LongLinkInfo longLinkInfo) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.ReportChannelState(status, host, explain, longLinkInfo);
        }

        @Override
        public void ReportNovaProfile(int type, Map<String, String> jsonInfo, Map<String, String> deviceInfo, Map<String, Long> taskInfo) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.ReportNovaProfile(type, jsonInfo, deviceInfo, taskInfo);
        }

        @Override
        public boolean abUseTelephonyManagerForNetworkType() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.abUseTelephonyManagerForNetworkType();
        }

        @Override
        public void bizReportFromTitan(int type, Map<String, String> jsonInfo, Map<String, String> deviceInfo, Map<String, Long> taskInfo) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.bizReportFromTitan(type, jsonInfo, deviceInfo, taskInfo);
        }

        @Override
        public HashMap<String, String> getPreLinkShardKeyInfo(String[] keys) {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getPreLinkShardKeyInfo(keys);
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

        // With the AB switch on (it defaults to true) the fields come from WifiInfoUtil using the
        // application context from AppContextProvider, and the passed context is ignored; with it
        // off, the call is forwarded with the caller's context.
        @Override
        public PlatformComm.WifiInfo getWifiInfo(Context context) {
            if (AbTest.isTrue("ab_titan_use_cache_wifi_info_2220", true)) {
                PlatformComm.WifiInfo wifiInfo = new PlatformComm.WifiInfo();
                PLog.i("TitanInitTask", "get WifiInto from cache.");
                // The class name is passed as WifiInfoUtil's caller tag for all four lookups.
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
     * The three fallback IPs are assembled from string pieces at call time, and
     * buildHostNetConfigs picks one of them by environment and long-link mode.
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
     * Channel comes from Foundation's legacy id. A missing supplier, an empty value or "UNKNOWN"
     * all map to "gw", so getAppInfo never gets an empty channel from here.
     */
    public static String getChannel() {
        String channel;
        Valuable<String> scheduler = Foundation.getInstance().getAppTools().getLegacyId();
        if (scheduler != null) {
            channel = scheduler.get();
            PLog.i("Pdd.GlobalAppImpl", "getChannel " + channel);
        } else {
            PLog.i("Pdd.GlobalAppImpl", "get foundation appTools channelV2 fail");
            channel = null;
        }
        // Examples: a supplier returning "UNKNOWN" gives "gw", a null supplier gives "gw", and
        // "abc" stays "abc".
        return (TextUtils.isEmpty(channel) || SafeCalls.safeEquals("UNKNOWN", channel)) ? "gw" : channel;
    }

    /**
     * Reporter given to Titan.init. Errors are only logged at debug level, and only one scene type
     * reaches ReportManager.
     */
    private static class TitanReporterImpl implements ITitanReporter {
        public TitanReporterImpl() {
        }

        @Override
        public void errorReport(int errorType, int errorCode, String errMsg, Map<String, String> properties) {
            Logger.d("TitanReporter", "errorReport errorCode:" + errorCode + ", errorType:" + errorType + ", errMsg:" + errMsg);
        }

        @Override
        public void titanSceneReport(int type, int subType, Map<String, String> tags, Map<String, String> extras, Map<String, Float> floatFields, Map<String, Long> longFields) {
            Logger.d("TitanReporter", "titanSceneReport type:" + type + ", subType:" + subType);
            // Only type 2 with subType 2 is uploaded, as custom report 90568; every other scene is
            // only logged.
            if (type == 2 && subType == 2) {
                if (extras != null) {
                    // Adds whether this start uses long-link requests as "1" or "0". A null extras
                    // map is reported without this tag and is never replaced by a new map.
                    SafeCalls.mapPut(extras, "abLongLink", StartupUtils.isLongLinkRequest() ? "1" : "0");
                }
                ReportManager.getInstance().report(new CustomReport.CustomReportBuilder().setTags(tags).setExtras(extras).setFloatFields(floatFields).setLongFields(longFields).setReportId(90568L).build());
            }
        }
    }

    /** The config that the ":titan" process's own start builds, read as that process begins. */
    public static TitanNetworkConfig titanProcessNetworkConfig() {
        // buildNetworkConfig is an instance method but reads no fields, so a fresh instance gives
        // the same result that onAppCreate passes to Titan.init.
        return new TitanInitTask().buildNetworkConfig();
    }

    /**
     * Builds the full config; the app id 27 passed here must match the one used in
     * buildNovaSetupConfig.
     */
    private TitanNetworkConfig buildNetworkConfig() {
        String[] longLinkHosts;
        PLog.i("TitanInitTask", "post titan gainTitanNetworkConfig");
        // Long-link hosts are set only when long-link requests are on: environments below 2 use
        // the fixed gateway host, and others use ServiceEnv's API host. When long-link requests
        // are off the value is null.
        if (StartupUtils.isLongLinkRequest()) {
            if (ServiceEnv.getEnv() < 2) {
                longLinkHosts = new String[]{"gateway-a.example"};
            } else {
                longLinkHosts = new String[]{ServiceEnv.getApiHost()};
            }
        } else {
            longLinkHosts = null;
        }
        // The empty string and 27 are passed positionally to the TitanNetworkConfig constructor,
        // so their order must match its parameter list.
        return new TitanNetworkConfig(buildHostNetConfigs(), buildNovaSetupConfig(), longLinkHosts, "", 27, buildHeartBeatConfig());
    }

    private HostNetConfig[] buildHostNetConfigs() {
        // As EnvConfig does for the API, in debug or silent builds a stored "longlink_base_url"
        // (startup switch store) points the main long link elsewhere, without a fallback IP.
        String custom = AppInfo.isDebugEnabled() || AppInfo.isSilent() ? ServiceEnv.startupSwitch.getString("longlink_base_url", "") : "";
        if (!TextUtils.isEmpty(custom)) {
            Uri uri = Uri.parse(custom);
            int[] ports = uri.getPort() == -1 ? new int[]{443, 80} : new int[]{uri.getPort()};
            // ports.clone() gives the second port list its own array instead of sharing the first
            // one.
            return new HostNetConfig[]{new HostNetConfig(1, uri.getHost(), new String[0], ports, new String[0], ports.clone(), true, false)};
        }
        String host;
        if (ServiceEnv.getEnv() == 2) {
            host = "longlink-test.example";
        } else {
            host = "longlink.example";
        }
        // Environment 2 with long-link requests uses fallback IP 1, environment 2 without them
        // uses IP 2, and every other environment uses IP 3.
        String fallbackIp = ServiceEnv.getEnv() == 2 ? StartupUtils.isLongLinkRequest() ? getFallbackIp1() : getFallbackIp2() : getFallbackIp3();
        PLog.i("TitanInitTask", "host=%s,ip=%s", host, fallbackIp);
        HostNetConfig hostNetConfig = new HostNetConfig(1, host, new String[]{fallbackIp}, new int[]{443, 80}, new String[0], new int[]{443, 80}, true, false);
        PLog.i("TitanInitTask", "titan gainHostNetConfig");
        return new HostNetConfig[]{hostNetConfig};
    }

    private StNovaSetupConfig buildNovaSetupConfig() {
        String navigateUri;
        // A logged-in user's uid is appended as the ticket query parameter; otherwise the navigate
        // URI carries only the version, os=1 and app id 27.
        if (AppSession.getInstance().getUserInfo().isLogin()) {
            navigateUri = SafeCalls.format("/api/titan/navigate?version=%s&os=1&appid=%s&ticket=%s", AppInfo.versionName, 27, AppSession.getInstance().getUserInfo().getUid());
        } else {
            navigateUri = SafeCalls.format("/api/titan/navigate?version=%s&os=1&appid=%s", AppInfo.versionName, 27);
        }
        PLog.i("TitanInitTask", "titan gainEntryConfig, uriV3: %s", navigateUri);
        int envType = ServiceEnv.getEnv();
        String[] gslbHosts = {"203.0.113.13"};
        // Environment 2 replaces the default GSLB host with its own address.
        if (envType == 2) {
            gslbHosts = new String[]{"203.0.113.12"};
        }
        HashMap<String, String> gslbHeaders = new HashMap<>();
        // Only environment 1 sends the staging header to GSLB; other environments send an empty
        // header map.
        if (ServiceEnv.getEnv() == 1) {
            SafeCalls.hashMapPut(gslbHeaders, "X-Canary-Staging", "staging");
        }
        // HTTP DNS query parameters: ttl=1 plus the configured id. The HTTP DNS config uses the
        // same TTL info as GSLB.
        HashMap<String, String> httpDnsParams = new HashMap<>();
        SafeCalls.hashMapPut(httpDnsParams, "ttl", "1");
        SafeCalls.hashMapPut(httpDnsParams, "id", "YOUR_HTTPDNS_ID");
        StHttpDnsConfig stHttpDnsConfig = new StHttpDnsConfig("http", new String[]{"203.0.113.14"}, "/d", "YOUR_HTTPDNS_KEY", httpDnsParams, new StNovaTTLInfo(60, 600, 600));
        StGslbConfig stGslbConfig = new StGslbConfig(gslbHeaders, "http", gslbHosts, new String[0], 4, 1, "/d", new StNovaTTLInfo(60, 600, 600), new StBannerConfig(360, 720, 3, 10), new StBannerConfig(3600, 7200, 6, 10), new StBannerConfig(600, 900, 10, 0), 0, false);
        // The three StBannerConfig values repeat the ones in the GSLB config. The files directory,
        // current process name and pdd id are read at build time, so each call reflects the
        // process it runs in.
        return new StNovaSetupConfig(stGslbConfig, false, false, SafeCalls.getFilesDir(AppContextProvider.getContext()).getAbsolutePath(), PddActivityThread.currentProcessName(), 27, "", 1, AppInfo.versionName, AppSession.getInstance().getPddId(), true, stHttpDnsConfig, new StBannerConfig(360, 720, 3, 10), new StBannerConfig(3600, 7200, 6, 10), new StBannerConfig(600, 900, 10, 0), 0);
    }

    /**
     * Passes -1 for both numeric heartbeat fields with an empty map; no heartbeat values are set
     * here.
     */
    private HeartBeatConfig buildHeartBeatConfig() {
        PLog.i("TitanInitTask", "titan gainHeartBeatConfig");
        return new HeartBeatConfig(-1, -1, new HashMap<>());
    }

    /**
     * Startup order: register the message receiver, initialise Titan with the built config,
     * optionally mark the app foreground, then optionally install a task-info handler.
     */
    @Override
    public void onAppCreate(Application application) {
        // Registers only the two names that messageReceiver handles.
        MessageCenter2.getInstance().registerReceivers(messageReceiver, Arrays.asList("message_app_info_changed", "app_foreground_changed"));
        // The third argument is passed as null. A new StationTitanAppDelegate and
        // TitanReporterImpl are created for each call.
        Titan.init(application, buildNetworkConfig(), null, new StationTitanAppDelegate(), new TitanReporterImpl());
        // With the AB switch on (default true), Titan is told the app is in the foreground right
        // after init instead of waiting for an app_foreground_changed message.
        if (AbTest.isTrue("ab_station_titan_foreground_22200", true)) {
            Titan.onForeground(true);
        }
        PLog.i("TitanInitTask", "post titan init");
        // The handler is keyed by the current process name and is installed only when
        // StationAbUtil enables it; its three callbacks have empty bodies.
        if (StationAbUtil.isTaskInfoHandlerEnabled()) {
            Titan.setTaskInfoHandler(AppUtils.getProcessName(application), new TaskInfoHandler() {
                @Override
                public void handleTaskInfo(TaskInfo taskInfo) {
                }

                @Override
                public void handlePushProfile(TitanPushProfile titanPushProfile) {
                }

                @Override
                public void handleTitanTask(Map<String, String> jsonInfo, Map<String, String> deviceInfo, Map<String, Long> taskInfo, String cmdId, long recTimestamp) {
                }
            });
        }
    }

    /**
     * ITitanAppDelegate handed to Titan.init. It supplies user and app info, a shard key and an
     * HTTP transport. The so loader and NTP service are the interface's own constants, and the
     * business functions use the shared bizFuncDelegate.
     */
    private static class StationTitanAppDelegate implements ITitanAppDelegate {
        /**
         * Created on first getNovaLogicDelegate call and reused afterwards. ntpServiceDelegate
         * stays null because getNTPServiceDelegate returns the interface constant.
         */
        private ITitanAppDelegate.INovaLogicDelegate novaLogicDelegate = null;
        private ITitanAppDelegate.INTPServiceDelegate ntpServiceDelegate = null;

        public StationTitanAppDelegate() {
            PLog.i("ITitanAppDelegate", "titan StationTitanAppDelegate");
        }

        /**
         * Runs a Titan HTTP request through HttpRequestBuilder and reports the result to the
         * callback, so Titan traffic goes through the app's own HTTP stack.
         */
        private void sendHttpRequest(String method, String url, Map callerHeaders, byte[] body, JSONObject customDetailInfo, final ITitanAppDelegate.IHttpRequestCallback iHttpRequestCallback) {
            try {
                // Without a callback there is nowhere to deliver a result, so no request is sent.
                if (iHttpRequestCallback == null) {
                    PLog.e("ITitanAppDelegate", "ihttpRequestCallback is null");
                    return;
                }
                // Default headers go in first and caller headers second, so a caller header with
                // the same name overrides the default.
                HashMap requestHeaders = new HashMap();
                HashMap<String, String> commonHeaders = RequestUtil.defaultHeaders();
                if (commonHeaders != null) {
                    requestHeaders.putAll(commonHeaders);
                }
                if (callerHeaders != null) {
                    requestHeaders.putAll(callerHeaders);
                }
                // JSON is the default body type unless the caller sets a non-empty Content-Type
                // header, e.g. "application/x-protobuf" replaces it.
                String contentType = "application/json;charset=utf-8";
                if (callerHeaders != null) {
                    String headerContentType = (String) SafeCalls.mapGet(callerHeaders, "Content-Type");
                    if (!TextUtils.isEmpty(headerContentType)) {
                        PLog.i("ITitanAppDelegate", "url:%s , header_content_type:%s", url, headerContentType);
                        contentType = headerContentType;
                    }
                }
                RequestBody requestBody = null;
                // A null body leaves requestBody null, so the method (for example GET) is built
                // without a body.
                if (body != null) {
                    requestBody = RequestBody.create(MediaType.parse(contentType), body);
                }
                // enqueue runs the call asynchronously, so this method returns before either
                // callback method runs.
                HttpRequestBuilder.create(url).method(method, requestBody).headers(requestHeaders).build().enqueue(new QuickCall.Callback<ResponseBody>() {
                    @Override
                    public void onFailure(IOException iOException) {
                        iHttpRequestCallback.onFailure(iOException);
                    }

                    @Override
                    public void onResponse(HttpErrorResponse<ResponseBody> httpErrorResponse) {
                        try {
                            if (httpErrorResponse != null) {
                                Response rawResponse = httpErrorResponse.getRawResponse();
                                ResponseBody body = httpErrorResponse.body();
                                // Headers are flattened by parseHeaders; a missing raw response
                                // gives null headers, and a missing body gives a null byte array,
                                // while the HTTP code is still passed on.
                                HashMap<String, String> headers = rawResponse != null ? StationTitanAppDelegate.parseHeaders(rawResponse.headers()) : null;
                                iHttpRequestCallback.onResponse(httpErrorResponse.getCode(), headers, body != null ? body.bytes() : null);
                            } else {
                                PLog.i("ITitanAppDelegate", "response is null!");
                            }
                        } catch (Exception e) {
                            // A failure while reading the body or headers is wrapped in an
                            // IOException and reported through onFailure.
                            PLog.i("ITitanAppDelegate", "error:Exception:%s", SafeCalls.getMessage(e));
                            iHttpRequestCallback.onFailure(new IOException(e));
                        }
                    }
                });
            } catch (Exception e) {
                // Failures while building or enqueuing the request are only logged here.
                PLog.e("ITitanAppDelegate", "sendHttpRequest:Exception:%s", SafeCalls.getMessage(e));
            }
        }

        /**
         * Returns a new provider on each call; getAppInfo reads the session at call time, so it
         * gives the current user after Titan.onAppInfoChange.
         */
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
                    // osVersion is the SDK level as a string, e.g. API 33 gives "33".
                    titanAppInfo.osVersion = "" + Build.VERSION.SDK_INT;
                    titanAppInfo.repackage = false;
                    titanAppInfo.uid = AppSession.getInstance().getUserInfo().getUid();
                    titanAppInfo.accessToken = AppSession.getInstance().getUserInfo().getAccessToken();
                    titanAppInfo.cpuArch = Build.CPU_ABI;
                    titanAppInfo.rom = Build.DISPLAY;
                    titanAppInfo.brand = Build.BRAND;
                    titanAppInfo.customPayload = new HashMap<>();
                    // The custom payload carries the account-info URL built from the current API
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

        /**
         * Shard selection: a non-empty uid from AuthInfo gives key "uid"; otherwise the pdd id is
         * used under key "pdd_id", and a null pdd id becomes "".
         */
        @Override
        public ITitanAppDelegate.INovaLogicDelegate getNovaLogicDelegate() {
            if (this.novaLogicDelegate == null) {
                this.novaLogicDelegate = new ITitanAppDelegate.INovaLogicDelegate() {
                    @Override
                    public StShardInfo getCurrentDefaultShardInfo() {
                        String shardValue = AuthInfo.getUid();
                        String shardKey;
                        if (!TextUtils.isEmpty(shardValue)) {
                            shardKey = "uid";
                        } else {
                            // The fallback branch always uses the key "pdd_id", even when the
                            // value ends up empty.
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
            // Each call returns a new lambda that forwards to sendHttpRequest with its arguments
            // unchanged.
            return (method, url, headers, body, customDetailInfo, callback) -> sendHttpRequest(method, url, headers, body, customDetailInfo, callback);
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
         * Flattens OkHttp headers into one value per name for Titan. Null headers or an empty
         * multimap give an empty map, never null.
         */
        private static HashMap<String, String> parseHeaders(Headers headers) {
            HashMap<String, String> result = new HashMap<>();
            if (headers == null) {
                PLog.i("ITitanAppDelegate", "httpHeaders is null");
                return result;
            }
            // toMultimap groups repeated headers, so a name with values [a, b] yields a
            // two-element list here.
            Map<String, List<String>> headerMap = headers.toMultimap();
            if (SafeCalls.mapSize(headerMap) == 0) {
                PLog.i("ITitanAppDelegate", "headers is null or size is 0, return empty map.");
                return result;
            }
            for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                List<String> value = entry.getValue();
                if (value != null && !value.isEmpty()) {
                    // Only the first value is kept and empty values are skipped, so for Set-Cookie
                    // [x, y] the result holds just x, and a header whose first value is empty is
                    // left out.
                    String firstValue = SafeCalls.listGet(value, 0);
                    if (!TextUtils.isEmpty(firstValue)) {
                        SafeCalls.hashMapPut(result, entry.getKey(), firstValue);
                    }
                }
            }
            return result;
        }
    }
}
