/*
 * Turns the cold-start timestamps and cost values gathered elsewhere into one metrics report and
 * uploads it. report() is the only entry point. It checks its inputs and derives stage durations
 * from pairs of timestamps. It then turns each timestamp into an offset from process start and
 * merges in the cost values. Next it adds device, build, user and validity dimensions to extraMap,
 * then logs and uploads the result. The constructor keeps the caller's maps by reference, so
 * extraMap is changed in place. A listener set before report() is called once the upload call
 * returns.
 */
package com.valdanor.station.coldstart;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.melvetor.android.common.prefs.SecurePrefs;
import com.melvetor.android.common.prefs.StartupPrefs;
import com.melvetor.android.common.prefs.StationPrefs;
import com.melvetor.android.common.useragent.DeviceInfoUtils;
import com.melvetor.android.common.util.DeviceUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.commonutil.SecurityPatchUtils;
import com.valdanor.station.common.UpgradeEventHandler;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.station.util.StationBaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ColdStartKibanaReporter {
    private static final String TAG = "ColdStart.ColdStartTaskKibanaReporter";
    /**
     * Timestamps keyed by stage name, on the same clock as startProcessTime; report() subtracts
     * startProcessTime from each and addStageDurations subtracts pairs of them.
     */
    private final Map<String, Long> elapsedRealTimeMap;// 阶段耗时
    /**
     * Durations that were already measured; report() copies them into the report unchanged,
     * dropping only negative values.
     */
    private final Map<String, Long> costTimeMap;// 行为耗时
    /**
     * Process start on the same clock as elapsedRealTimeMap; report() does nothing when this is
     * zero or negative.
     */
    private final long startProcessTime;
    private final Context context;
    /**
     * Null means no callback is made after the upload.
     */
    private ColdStartReportListener listener;
    /**
     * String dimensions sent next to the numeric report; onReady and fillValidStats write into it,
     * overwriting caller-supplied values that share a key (login excepted).
     */
    private final Map<String, String> extraMap;

    public ColdStartKibanaReporter(Map<String, Long> elapsedRealTimeMap, Map<String, Long> costTimeMap, Map<String, String> extraMap, long startProcessTime, Context context) {
        this.elapsedRealTimeMap = elapsedRealTimeMap;
        this.costTimeMap = costTimeMap;
        this.startProcessTime = startProcessTime;
        this.extraMap = extraMap;
        this.context = context;
    }

    /**
     * Each entry is [report key, start key, end key], and end minus start is written only when
     * both timestamps exist. For example, app_create_start 1200 and app_create_end 1500 give
     * app_create_ct 300. A stage with a missing timestamp is skipped without a log line, and a
     * negative difference is not filtered. Several preload stages measure from app_create_start
     * instead of a start marker of their own.
     */
    private void addStageDurations(Map<String, Long> reportMap) {
        List<String[]> stages = new ArrayList<>();
        // 基座容器启动耗时
        stages.add(new String[]{"base_attach_ct", "attach_base_station", "attach_base_station_end"});
        // app创建耗时
        stages.add(new String[]{"app_create_ct", "app_create_start", "app_create_end"});
        // 从app create结束，到主页面创建的耗时
        stages.add(new String[]{"main_activity_startup_ct", "app_create_end", "main_activity_create"});
        // 从基座容器创建到首页展示耗时
        stages.add(new String[]{"home_startup_ct", "main_activity_create", "home_page_available"});
        // 首页请求耗时
        stages.add(new String[]{"home_request_ct", "home_request_start", "home_request_end"});
        // 首页layout预加载耗时
        stages.add(new String[]{"home_activity_layout_preload_ct", "app_create_start", "home_activity_layout_preload_end"});
        // 首页fragment layout预加载耗时
        stages.add(new String[]{"home_fragment_layout_preload_ct", "app_create_start", "home_fragment_layout_preload_end"});
        // 首页drawable预加载耗时
        stages.add(new String[]{"home_drawable_icon_preload_ct", "app_create_start", "home_drawable_icon_preload_end"});
        // 首页Glide预加载耗时
        stages.add(new String[]{"home_glide_icon_preload_ct", "home_glide_icon_preload_start", "home_glide_icon_preload_end"});
        // 首页预加载的数据渲染耗时
        stages.add(new String[]{"home_cache_data_render_ct", "home_page_available", "home_cache_data_render_end"});
        Iterator<String[]> iterator = NullSafeOps.safeListIterator(stages);
        while (iterator.hasNext()) {
            String[] stage = iterator.next();
            // The length check keeps the index reads in range; containsKey on both keys ensures
            // unboxing sees real values.
            if (stage.length == 3 && elapsedRealTimeMap.containsKey(stage[1]) && elapsedRealTimeMap.containsKey(stage[2])) {
                long startTime = UnboxGuard.unboxLong(NullSafeOps.safeMapGet(elapsedRealTimeMap, stage[1]));
                long endTime = UnboxGuard.unboxLong(NullSafeOps.safeMapGet(elapsedRealTimeMap, stage[2]));
                // report() calls this before copying raw timestamps, so a raw timestamp whose key
                // matched a duration key here would replace the duration.
                NullSafeOps.safeMapPut(reportMap, stage[0], endTime - startTime);
            }
        }
    }

    /**
     * extraMap is copied into a fresh ConcurrentHashMap for the upload, while reportMap goes in
     * the numeric slot as it is.
     */
    private void uploadReport(Map<String, Long> reportMap) {
        PmmReportUtil.reportPmmAll(91448,
                new ConcurrentHashMap<>(extraMap), null, reportMap, null);
        // onReported runs right after reportPmmAll returns and is skipped whenever report()
        // decided not to upload.
        if (listener != null) {
            listener.onReported();
        }
    }

    /**
     * Adds device, build and user attributes to extraMap as strings, using "1"/"0" for flags. It
     * must run before fillValidStats, which reads the login value defaulted here.
     */
    private void onReady() {
        NullSafeOps.safeMapPut(extraMap, "new_version", UpgradeEventHandler.isChecking + "");
        NullSafeOps.safeMapPut(extraMap, "is_patch_apk", AppInfo.isOffline ? "1" : "0");
        NullSafeOps.safeMapPut(extraMap, "apkArch", DeviceUtils.getApkArch(PddActivityThread.getApplication()));
        NullSafeOps.safeMapPut(extraMap, "isCpu64Bit", DeviceUtils.isCpu64Bit() ? "1" : "0");
        // login defaults to "0" only when the caller did not set it; fillValidStats treats "1" as
        // reason 4 for an invalid run.
        if (!extraMap.containsKey("login")) {
            NullSafeOps.safeMapPut(extraMap, "login", "0");
        }
        // A failing installer lookup is logged and leaves installer_name absent instead of
        // aborting the report; an empty name is sent as "unknown".
        try {
            String installerName = StationBaseUtils.getInstallerName();
            if (!TextUtils.isEmpty(installerName)) {
                extraMap.put("installer_name", installerName);
            } else {
                extraMap.put("installer_name", "unknown");
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        String deviceSerial = DeviceInfoUtils.getDeviceSerial();
        // The serial is sent only on PDA builds; a null serial becomes "" so the key is still
        // present.
        if (AppInfo.isPda()) {
            NullSafeOps.safeMapPut(extraMap, "sn", deviceSerial == null ? "" : deviceSerial);
        }
        NullSafeOps.safeMapPut(extraMap, "is_elder", AppSession.getInstance().getUserInfo().isElderMode() ? "1" : "0");
        NullSafeOps.safeMapPut(extraMap, "device_score", String.valueOf(StartupPrefs.getDeviceScore()));
        NullSafeOps.safeMapPut(extraMap, "is_has_pid", !TextUtils.isEmpty(SecurePrefs.getPddId()) ? "1" : "0");
        // security_patch is added only while this AB flag is on, so consumers must allow for it to
        // be missing.
        if (AbTest.isTrue("ab_cold_start_report_3220", false)) {
            NullSafeOps.safeMapPut(extraMap, "security_patch", SecurityPatchUtils.getSecurityPatch());
        }
        NullSafeOps.safeMapPut(extraMap, "android_version_sdk", Build.VERSION.SDK_INT + "");
        NullSafeOps.safeMapPut(extraMap, "is_low_phone", DeviceUtil2.isLowEndDevice() ? "1" : "0");
        NullSafeOps.safeMapPut(extraMap, "station_code", AppSession.getInstance().getUserInfo().getStationCode());
        // resolution is width x height in pixels, e.g. "1080x2340"; any failure here is logged and
        // the key left out.
        try {
            DisplayMetrics dm = PddActivityThread.getApplication().getResources().getDisplayMetrics();
            extraMap.put("resolution", dm.widthPixels + "x" + dm.heightPixels);
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
        NullSafeOps.safeMapPut(extraMap, "patch_type", AppInfo.networkType);
        NullSafeOps.safeMapPut(extraMap, "patch_version", AppInfo.errorCode + "");
    }

    /**
     * Logs every metric and then every dimension. This runs before the upload check, so an
     * oversized report still reaches the local log.
     */
    private void logReportMaps(Map<String, Long> reportMap) {
        for (Map.Entry<String, Long> entry : reportMap.entrySet()) {
            PLog.i(TAG, "--monitor--, startTimeMap: " + entry.getKey() + ":" + entry.getValue());
        }
        PLog.i(TAG, "--monitor--, --------------------------");
        for (Map.Entry<String, String> entry : extraMap.entrySet()) {// 打印参数
            PLog.i(TAG, "--monitor--, mExtraMap: " + entry.getKey() + ":" + entry.getValue());
        }
    }

    /**
     * Sets is_valid_stats ("1" only when the final code is -1) and invalid_stats_reason. resValue
     * starts at 1 and takes the stage verdict only when the home page became available within
     * 10000 and main activity startup took at most 1000, in the timestamps' units. Each later
     * check then overwrites it, so the highest numbered failing reason wins: a logged-in first
     * start after an upgrade ends with 4. It reads values report() put in reportMap, so it must
     * run after them.
     */
    private void fillValidStats(Map<String, Long> reportMap) {
        // -1为有效，其它值为无效的原因
        int resValue = 1;
        Long appCreateEnd = NullSafeOps.safeMapGet(elapsedRealTimeMap, "app_create_end");
        Long mainActivityCreate = NullSafeOps.safeMapGet(elapsedRealTimeMap, "main_activity_create");
        Long mainActivityVisible = NullSafeOps.safeMapGet(elapsedRealTimeMap, "main_activity_visible");
        // 1，启动阶段时间点缺失则无效
        int stageValue = -1;
        if (appCreateEnd == null || mainActivityCreate == null || mainActivityVisible == null) {
            stageValue = 1;
        }
        // home_page_available here is the offset from process start that report() stored, not the
        // raw timestamp; main_activity_startup_ct comes from addStageDurations.
        Long homeResult = NullSafeOps.safeMapGet(reportMap, "home_page_available");
        Long mainActivityStartupCt = NullSafeOps.safeMapGet(reportMap, "main_activity_startup_ct");
        if (homeResult != null && UnboxGuard.unboxLong(homeResult) <= 10000
                && mainActivityStartupCt != null && UnboxGuard.unboxLong(mainActivityStartupCt) <= 1000) {
            // 首页10s内可见且主页面启动在1s内时，才按阶段时间点判断
            resValue = stageValue;
        }
        // 2，版本改变后的第一次启动
        if (!TextUtils.equals(AppInfo.getBuildCode() + "", StationPrefs.getLastColdStartReportVersion())) {
            // Because the current build code is saved to prefs here, only the first report after a
            // build change gets reason 2; later runs of that build compare equal.
            resValue = 2;
            NullSafeOps.safeMapPut(extraMap, "is_overlay_install_first_cold_start", "1");
            StationPrefs.setLastColdStartReportVersion(AppInfo.getBuildCode() + "");
        } else {
            NullSafeOps.safeMapPut(extraMap, "is_overlay_install_first_cold_start", "0");
        }
        // 3，存在首页请求码则无效
        if (extraMap.containsKey("home_request_code")) {
            resValue = 3;
        }
        // 4，判断是否登录，已登录的不计入有效统计
        if (TextUtils.equals((CharSequence) NullSafeOps.safeMapGet(extraMap, "login"), "1")) {
            resValue = 4;
        }
        // 5，是否为调试包
        if (AppInfo.isDebugEnabled()) {
            resValue = 5;
        }
        // 6，包含指定key的无效
        List<String> invalidKeys = new ArrayList<>();
        Iterator<String> iterator = NullSafeOps.safeListIterator(invalidKeys);
        while (iterator.hasNext()) {
            if (reportMap.containsKey(iterator.next())) {
                resValue = 6;
                break;
            }
        }
        // -1 is the only valid code, so every other value, including the initial 1, reports "0".
        NullSafeOps.safeMapPut(extraMap, "is_valid_stats", resValue == -1 ? "1" : "0");
        NullSafeOps.safeMapPut(extraMap, "invalid_stats_reason", resValue + "");
    }

    public void setListener(ColdStartReportListener listener) {
        this.listener = listener;
    }

    /**
     * Returns after one log line when there are no timestamps or startProcessTime is not positive.
     * Otherwise it fills reportMap from stage durations, then timestamp offsets, then cost values,
     * so on a key clash the later source wins.
     */
    public void report() {
        if (elapsedRealTimeMap == null || elapsedRealTimeMap.isEmpty() || startProcessTime <= 0) {
            PLog.i(TAG, SafeCalls.formatSafely("--monitor--, param invalid, startProcessTime = %s", startProcessTime));
            return;
        }
        // The key limit comes from remote configuration with "300" as the default; a parsed value
        // of zero or below also falls back to 300.
        int maxNum = NumberUtils2.parseInt(Configuration.getInstance().getConfiguration("coldStartUp.app_cold_start_kibana_report_max_num_23100", "300"));
        if (maxNum <= 0) {
            maxNum = 300;
        }
        ConcurrentHashMap<String, Long> reportMap = new ConcurrentHashMap<>();
        boolean needUploadKibana = true;
        // An oversized timestamp map is still computed, enriched and logged; only the upload is
        // skipped.
        if (NullSafeOps.safeMapSize(elapsedRealTimeMap) > maxNum) {
            PLog.i(TAG, "--monitor--, elapsedRealTimeMap.size() = " + NullSafeOps.safeMapSize(elapsedRealTimeMap) + "> maxNum");
            needUploadKibana = false;
        }
        Long homePageVisibleTime = NullSafeOps.safeMapGet(elapsedRealTimeMap, "home_page_available");
        addStageDurations(reportMap);
        // Each timestamp becomes an offset from process start: startProcessTime 1000 and a
        // timestamp of 4000 store 3000. Timestamps earlier than process start are dropped.
        for (Map.Entry<String, Long> entry : elapsedRealTimeMap.entrySet()) {
            String key = entry.getKey();
            long time = UnboxGuard.unboxLong(entry.getValue());
            final long diffTime = time - startProcessTime;
            if (diffTime < 0) {
                PLog.e(TAG, "--monitor--, diffTime < 0, ignore this key = " + key);
                continue;
            }
            // Timestamps later than home page availability are only logged; they are still added
            // to the report.
            if (homePageVisibleTime != null && time > UnboxGuard.unboxLong(homePageVisibleTime)) {
                // is not a home page cold start!
                PLog.e(TAG, "--monitor--, is not home cold start or time > homePageVisible, key = " + key + ", time = " + time);
            }
            NullSafeOps.safeMapPut(reportMap, key, diffTime);
        }
        // Cost values go in unchanged and overwrite a timestamp offset or stage duration that has
        // the same key; negative values are dropped.
        for (Map.Entry<String, Long> entry : costTimeMap.entrySet()) {
            String key = entry.getKey();
            long costTime = UnboxGuard.unboxLong(entry.getValue());
            if (costTime < 0) {
                PLog.e(TAG, "--monitor--, costTime < 0, ignore this key = " + key);
                continue;
            }
            NullSafeOps.safeMapPut(reportMap, key, costTime);
        }
        // onReady must come before fillValidStats, which reads login, and both must come before
        // logReportMaps so the log shows the final dimensions.
        onReady();
        fillValidStats(reportMap);
        logReportMaps(reportMap);
        if (needUploadKibana) {
            uploadReport(reportMap);
        }
    }
}
