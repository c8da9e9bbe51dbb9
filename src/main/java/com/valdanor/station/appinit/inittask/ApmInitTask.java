/*
 * Connects the app to the APM library at startup. onAppCreate first hands PapmContext an ApmConfig
 * whose callbacks supply app id, version, user, device headers, report data, top-page info, a
 * logger, a report sink and upload endpoints. It then initializes CrashPlugin with a callback. The
 * library calls these callbacks later, not here, and most of them catch Throwable, so a failing
 * source drops only its own keys. Endpoints come from the remote key station_base.apm_url, a JSON
 * object keyed by type plus _release or _test, with a built-in default. Caton monitoring starts
 * only from onCrashPrepared, and the crash tag drains the recent caton entries.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Activity;
import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.apm.caton.CatonConfig;
import com.valdanor.pinduoduo.apm.caton.CatonEntry;
import com.valdanor.pinduoduo.apm.caton.CatonPlugin;
import com.valdanor.pinduoduo.apm.common.ApmLogPrinter;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.api.StorageHelper;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.looper.LooperMonitor;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.local.LocalConfigStore;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil;
import com.valdanor.pinduoduo.basekit.commonutil.SecurityPatchUtils;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.bridge.BridgeConfig;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.util.InstrumentationUtils;
import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.startup.LooperMonitorImpl;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.util.StationBaseUtils;
import com.valdanor.station.web.WebActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;

/**
 * Holds no fields, so every value is gathered when the library calls back rather than cached at
 * startup.
 */
public class ApmInitTask implements AppCreateCallback {

    // Install/update dates and installer name of this package
    private static Map<String, String> collectPackageInfo(Context context) {
        // Returns an empty map when the package manager or package info is null. Any Throwable is
        // stored under package_info as a stack trace instead of being thrown, so callers get the
        // date and installer keys, or that diagnostic key plus whatever was put before the
        // failure.
        Map<String, String> packageInfoData = new HashMap<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return packageInfoData;
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                return packageInfoData;
            }
            packageInfoData.put("first_install_date", DateUtil.formatDate(packageInfo.firstInstallTime));
            packageInfoData.put("last_update_date", DateUtil.formatDate(packageInfo.lastUpdateTime));
            String installerName = StationBaseUtils.getInstallerName();
            // installer_name is added only when the installer is non-empty, so the key may be
            // absent.
            if (!TextUtils.isEmpty(installerName)) {
                packageInfoData.put("installer_name", installerName);
            }
        } catch (Throwable t) {
            com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(packageInfoData, "package_info",
                    com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(t));
        }
        return packageInfoData;
    }

    @Override
    public void onAppCreate(Application application) {
        // The anonymous config reads live state on each call, so values such as user id and login
        // state reflect the moment a report is built, not app start.
        PapmContext.getInstance().init(application, new ApmConfig() {

            @Override
            public String getAppId() {
                // App id depends only on the build type: 108 for the PDA build, 107 otherwise.
                return AppInfo.isPda() ? "108" : "107";
            }

            @Override
            public String getAppVersion() {
                return AppInfo.getBuildName();
            }

            @Override
            public String getUserId() {
                return AppSession.getInstance().getAuthProvider().getUserId();
            }

            @Override
            public String getToken() {
                return AppSession.getInstance().getPddId();
            }

            @Override
            public Map<String, String> getCustomHeaders() {
                Map<String, String> customHeaders = new HashMap<>();
                // Before the user accepted the agreement no device headers are collected and an
                // empty map is returned.
                if (StartupUtils.isFirstLaunch(PapmContext.getInstance().getApplication())) {
                    return customHeaders;
                }
                try {
                    // Build fields are read directly. SUPPORTED_ABIS is rendered with
                    // Arrays.toString, e.g. [arm64-v8a, armeabi-v7a].
                    customHeaders.put("market_model", DeviceUtil.getMarketModel());// 市场机型
                    customHeaders.put("board", Build.BOARD);
                    customHeaders.put("hardware", Build.HARDWARE);
                    customHeaders.put("incremental", Build.VERSION.INCREMENTAL);
                    customHeaders.put("abilist", Arrays.toString(Build.SUPPORTED_ABIS));
                } catch (Throwable throwable) {
                    // On failure, keys put before the throwing call stay in the returned map.
                    Logger.e("CrashInitTask", "getImmutableData:" + com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(throwable));
                }
                return customHeaders;
            }

            @Override
            public Map<String, String> getCustomData() {
                Map<String, String> customDataMap = new HashMap<>();
                // Same guard as getCustomHeaders(): before the agreement the custom data is empty.
                if (StartupUtils.isFirstLaunch(PapmContext.getInstance().getApplication())) {
                    return customDataMap;
                }
                // This reads the application from PapmContext, not the onAppCreate argument,
                // because the config can be called long after startup.
                Application application = PapmContext.getInstance().getApplication();
                try {
                    // If the instrumentation name cannot be read, the stack trace is stored under
                    // the same key instead, so the key is present either way.
                    customDataMap.put("instrumentation", PddActivityThread.getInstrumentationName());
                } catch (Throwable t) {
                    com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(customDataMap, "instrumentation",
                            com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(t));
                }
                com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(customDataMap, "manufacture", Build.MANUFACTURER);
                com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(customDataMap, "system_version", Build.VERSION.RELEASE);
                com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(customDataMap, "fingerprint", Build.FINGERPRINT);
                com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(customDataMap, "commit_id", AppInfo.gitHash);
                // One try covers this whole block, so a throw from any source skips every later
                // key in it. For example, a failing getRomVersion also leaves out ota_version
                // through patch_version.
                try {
                    String configVersion = LocalConfigStore.getInstance().getLocalVersion().localVersion;
                    if (!TextUtils.isEmpty(configVersion)) {
                        customDataMap.put("configVersion", configVersion);
                    }
                    customDataMap.put("abVersion", String.valueOf(ABWorker.getLocalVersion()));
                    customDataMap.put("is_login", String.valueOf(AppSession.getInstance().getAuthProvider().isLogin()));
                    customDataMap.put("local_time", DateUtil.getOrderTime(TimeStamp.getRealLocalTimeV2()));
                    String processName = getProcessStartComp();
                    if (!TextUtils.isEmpty(processName)) {
                        customDataMap.put("processStartCompName", processName);
                    }
                    // The device headers from getCustomHeaders() are merged into the custom data, so a report
                    // carries them twice, once as headers and once here.
                    Map<String, String> immutableData = getCustomHeaders();
                    if (!immutableData.isEmpty()) {
                        customDataMap.putAll(immutableData);
                    }
                    customDataMap.put("channel", AppSession.getInstance().getChannel());
                    customDataMap.put("rom_version", RomOsUtil.getRomVersion());
                    customDataMap.put("ota_version", DeviceUtil.getOtaVersion());
                    customDataMap.put("security_patch", SecurityPatchUtils.getSecurityPatch());
                    customDataMap.put("first_api_level", String.valueOf(DeviceUtil.getFirstApiLevel()));
                    customDataMap.put("build_date", DeviceUtil.getBuildDate());
                    customDataMap.put("is64Bit", String.valueOf(DeviceUtils.is64Bit()));
                    customDataMap.put("apk_arch",
                            String.valueOf(DeviceUtils.getApkArch(PddActivityThread.currentApplication())));
                    customDataMap.put("interval_version", AppInfo.branchCode);
                    customDataMap.put("install_token", BridgeConfig.getInstallToken());
                    customDataMap.put("patch_version", String.valueOf(ShareKenitInternals.getPatchVersion(application)));
                } catch (Throwable th) {
                    Logger.i("CrashInitTask", "customDataMap error.", th);
                }
                // This has its own try, so a failure reading the chain does not affect the keys
                // above.
                try {
                    String chain = InstrumentationUtils.getInstrumentationChain();
                    if (!TextUtils.isEmpty(chain)) {
                        customDataMap.put("instrumentationChain", chain);
                    }
                } catch (Throwable th) {
                    Logger.i("CrashInitTask", "customDataMap error.", th);
                }
                // Reads package info through PapmContext's application, not through
                // the onAppCreate argument.
                Map<String, String> packageInfoData = ApmInitTask.collectPackageInfo(application);
                // Package info is merged after the device data, so its keys win over any
                // same-named key set earlier.
                if (packageInfoData != null && !packageInfoData.isEmpty()) {
                    customDataMap.putAll(packageInfoData);
                }

                try {
                    // PapmContext's extra info is merged last, so putAll lets its keys override
                    // anything set above.
                    Map<String, String> protocolData = PapmContext.getInstance().getExtraInfo();
                    if (!protocolData.isEmpty()) {
                        customDataMap.putAll(protocolData);
                    }
                } catch (Throwable th) {
                    Logger.i("CrashInitTask", "customDataMap error.", th);
                }
                return customDataMap;
            }

            @Override
            public Map<String, String> getPageInfoMap() {
                // Classifies the top activity. A WebActivity gives type h5 plus its page URL, a
                // simple name containing Lego gives lego, and anything else gives native.
                // lastPageUrl always holds the simple class name, not the web URL. The map stays
                // empty when there is no top activity or the simple name is empty, as for
                // anonymous classes.
                Map<String, String> currentPageInfo = new HashMap<>();
                try {
                    Activity lastActivity = PageStackManager.getInstance().getTopActivity();
                    if (lastActivity != null && lastActivity.getClass() != null) {
                        String name = lastActivity.getClass().getSimpleName();
                        if (!TextUtils.isEmpty(name)) {
                            if (lastActivity instanceof WebActivity) {
                                WebActivity webActivity = (WebActivity) lastActivity;
                                currentPageInfo.put("lastH5PageUrl", webActivity.getPageUrl());
                                currentPageInfo.put("lastPageType", "h5");
                            } else if (name.contains("Lego")) {
                                currentPageInfo.put("lastPageType", "lego");
                            } else {
                                currentPageInfo.put("lastPageType", "native");
                            }
                            currentPageInfo.put("lastPageUrl", name);
                        }
                    }
                } catch (Exception e) {
                    // Only Exception is caught here, unlike the Throwable catches elsewhere in
                    // this config.
                    Logger.e("CrashInitTask", "currentPageInfo:" + com.valdanor.pinduoduo.aop_defensor.SafeCalls.getMessage(e));
                }
                return currentPageInfo;
            }

            @Override
            public ApmLogPrinter getLogPrinter() {
                // A new adapter is created on each call; it holds no state.
                return new LogAdapter();
            }

            @Override
            public void onRecord(long reportId, Map<String, String> tags, Map<String, String> extras,
                          Map<String, Float> floatFields, boolean isNow) {
                try {
                    // The report is built inside the Runnable so the same code runs inline or on
                    // the work thread. Both paths log and swallow failures.
                    Runnable recordRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CustomReport customReport = new CustomReport.CustomReportBuilder()
                                        .setReportId(reportId).setTags(tags).setExtras(extras).setFloatFields(floatFields).build();
                                ITracker.PMMReport().onCustomReport(customReport);
                            } catch (Throwable t) {
                                Logger.w("CrashInitTask", "report error", t);
                            }
                        }
                    };
                    // When isNow is true the report is sent on the calling thread before onRecord
                    // returns. Otherwise it is queued on WorkThreadManager and sent later.
                    if (isNow) {
                        recordRunnable.run();
                    } else {
                        WorkThreadManager.getInstance().executeTask(recordRunnable);
                    }
                } catch (Throwable t) {
                    Logger.w("CrashInitTask", "report error", t);
                }
            }

            @Override
            public String getUploadUrl() {
                // Uses the demeton entry, with the release key unless isTestEnvironment() is true.
                // An empty lookup, e.g. a remote JSON without the key, falls back to the library
                // default.
                String url = getApmUrl("demeton", !isTestEnvironment());
                return TextUtils.isEmpty(url) ? ApmConfig.super.getUploadUrl() : url;
            }

            @Override
            public String getMmrUrl(boolean isProd) {
                String url = getApmUrl("mmr", isProd);
                // Same lookup as getUploadUrl with the mmr entry; isProd comes from the caller and
                // selects mmr_release or mmr_test.
                return TextUtils.isEmpty(url) ? ApmConfig.super.getMmrUrl(isProd) : url;
            }

            @Override
            public SignatureProvider getSignatureProvider() {
                // Only when ServiceEnv.getEnv() returns 2 is a custom provider used, with a fixed
                // signature URL and no extra headers. Any other value keeps the library default.
                return ServiceEnv.getEnv() == 2 ? new SignatureProvider() {
                    @Override
                    public String getSignatureUrl() {
                        return "https://api.station.example/api/galerie/public/signature";

                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return Collections.emptyMap();
                    }
                } : ApmConfig.super.getSignatureProvider();
            }
        });
        // Runs after PapmContext.init has received the config above.
        CrashPlugin.getInstance().init(new PluginCallback() {

            @Override
            public String getCrashTag() {
                // A null queue gives an empty tag. Otherwise the queue is polled until empty while
                // holding its lock, so each entry appears in at most one crash tag. Each line is
                // start-end as HH:mm:ss.SSS, a tab, the duration in ms (a space if end precedes
                // start), a tab and the task name. For example, start 10:00:00.000 and end
                // 10:00:00.250 for task X gives 10:00:00.000-10:00:00.250, 250, X.
                Queue<CatonEntry> catonEntries = CatonPlugin.getInstance().getRecentEntries();
                if (catonEntries == null) {
                    return "";
                }
                StringBuilder stringBuilder = new StringBuilder();
                synchronized (catonEntries) {
                    // A new formatter per call avoids sharing a SimpleDateFormat, which is not
                    // thread-safe, across callers.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
                    while (!catonEntries.isEmpty()) {
                        CatonEntry catonEntry = catonEntries.poll();
                        long taskRunTime = catonEntry.getEndTime() - catonEntry.getStartTime();

                        stringBuilder.append(sdf.format(new Date(catonEntry.getStartTime()))).append("-").append(sdf.format(new Date(catonEntry.getEndTime()))).append("\t")
                                .append(taskRunTime >= 0 ? String.valueOf(taskRunTime) : " ").append("\t").append(catonEntry.getTaskName()).append("\n");
                    }
                }
                return stringBuilder.toString();
            }

            @Override
            public Map<String, String> getCustomInfo(int crashType) {
                // crashType 1 reads remote key CRASH, 2 reads ANR, and any other type reads
                // nothing. The method returns a map holding only vids when the string is
                // non-empty, and null, not an empty map, otherwise.
                Map<String, String> customInfo = new HashMap<>();
                String info = null;
                if (crashType == 1) {
                    try {
                        info = RemoteConfig.getInstance().getStringByKey("CRASH");
                    } catch (Throwable t) {
                        Logger.i("Papm.Crash.Plugin.Callback", "customData error.", com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(t));
                    }
                } else if (crashType == 2) {
                    try {
                        info = RemoteConfig.getInstance().getStringByKey("ANR");
                    } catch (Throwable t) {
                        Logger.i("Papm.Crash.Plugin.Callback", "customData error.", com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(t));
                    }
                }
                if (!TextUtils.isEmpty(info)) {
                    com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(customInfo, "vids", info);
                    return customInfo;
                }
                return null;
            }

            @Override
            public StorageHelper getReportConfig() {
                // This is the static instance of the library's LooperMonitorImpl, named in full.
                // It is not the station.appinit.startup LooperMonitorImpl imported above, which
                // getMonitorConfig uses.
                return com.valdanor.pinduoduo.apm.looper.LooperMonitorImpl.instance;
            }

            @Override
            public void onCrashPrepared() {
                // Caton monitoring is started from this callback, so it starts only if the crash
                // plugin reaches its prepared state.
                CatonPlugin.getInstance().start(new CatonConfig() {

                    @Override
                    public Map<String, String> getExtraInfo(boolean isForeground) {
                        // LAG is read only when not in the foreground, so foreground calls always
                        // return null. A background call with an empty value also returns null.
                        String info = null;
                        Map<String, String> extraInfo = new HashMap<>();
                        if (!isForeground) {
                            try {
                                info = RemoteConfig.getInstance().getStringByKey("LAG");
                            } catch (Throwable t) {
                                Logger.i("Papm.Crash.Plugin.Callback", "customData error.", com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(t));
                            }
                        }
                        if (!TextUtils.isEmpty(info)) {
                            com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(extraInfo, "vids", info);
                            return extraInfo;
                        }
                        return null;
                    }

                    @Override
                    public boolean isCatonEnabled() {
                        // isCatonEnabled() and isStackEnabled() share the same AB key, so both switches always turn on and
                        // off together.
                        return AbTest.isTrue("app_station_Caton_Upload_2220", false);
                    }

                    @Override
                    public boolean isStackEnabled() {
                        return AbTest.isTrue("app_station_Caton_Upload_2220", false);
                    }

                    @Override
                    public LooperMonitor getMonitorConfig() {
                        // A new monitor instance is returned on each call.
                        return new LooperMonitorImpl();
                    }
                });
            }
        });
    }

    /**
     * Forwards APM log calls to Logger at matching levels: debug, info (and infoFormat), warn,
     * error (and errorFormat).
     */
    private static class LogAdapter implements ApmLogPrinter {

        @Override
        public void debug(String tag, String msg) {
            Logger.d(tag, msg);
        }

        @Override
        public void debug(String tag, String msg, Throwable throwable) {
            Logger.d(tag, msg, throwable);
        }

        @Override
        public void info(String tag, String msg) {
            Logger.i(tag, msg);
        }

        @Override
        public void info(String tag, String msg, Throwable throwable) {
            Logger.i(tag, msg, throwable);
        }

        @Override
        public void infoFormat(String tag, String msg, Object... args) {
            // args are passed through as Logger.i's varargs, so any formatting happens there.
            Logger.i(tag, msg, args);
        }

        @Override
        public void warn(String tag, String msg) {
            Logger.w(tag, msg);
        }

        @Override
        public void warn(String tag, String msg, Throwable throwable) {
            Logger.w(tag, msg, throwable);
        }

        @Override
        public void error(String tag, String msg) {
            Logger.e(tag, msg);
        }

        @Override
        public void error(String tag, String msg, Throwable throwable) {
            Logger.e(tag, msg, throwable);
        }

        @Override
        public void errorFormat(String tag, String msg, Object... args) {
            Logger.e(tag, msg, args);
        }
    }

    /**
     * Falls back to the built-in JSON when the remote value is missing or empty. Invalid JSON
     * yields an empty object, so optString returns an empty string and callers use the library
     * default. For example, type mmr with isProd false reads key mmr_test.
     */
    private String getApmUrl(String type, boolean isProd) {
        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        String defaultUrl = "{\"demeton_release\":\"https://apm.station.example/cmt/j.webp\",\"mmr_release\":\"https://apm.station.example/mmr.gif\",\"scene_release\":\"http://apm-a.station.example/api/pmm/scene\",\"demeton_test\":\"http://apm.test-station.example/cmt/j.webp\",\"mmr_test\":\"https://apm.test-station.example/mmr.gif\",\"scene_test\":\"http://apm.test-station.example/api/pmm/scene\"}";
        String result = remoteConfig.getStringOrDefault("station_base.apm_url", defaultUrl);
        if (TextUtils.isEmpty(result)) {
            result = defaultUrl;
        }
        if (!TextUtils.isEmpty(result)) {
            JSONObject json = null;
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            return json.optString(type + (isProd ? "_release" : "_test"));
        }
        return null;
    }
}
