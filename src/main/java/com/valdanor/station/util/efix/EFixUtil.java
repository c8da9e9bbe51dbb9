/*
 * Two helpers around patch handling. eFixApplyReport sends a one-time custom report that carries
 * the patch version; a boolean flag in the EFixConfig store guards it, and the report itself is
 * built and sent on an IO thread. tryInstallEFix runs only when its AbTest key is on (default
 * off). It unwraps a quoted JSON string, passes it to EfixWrapperImpl.scanInstall and then shows a
 * toast.
 */
package com.valdanor.station.util.efix;

import android.app.Activity;
import android.text.TextUtils;

import com.android.efix.load.EfixWrapperImpl;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.report.ReportManager;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class EFixUtil {

    private static final String TAG = "EFixUtil";

    public static void eFixApplyReport(String patchVersion) {
        Logger.i(TAG, "EFix: test base");
        // Once the flag is stored, every later call returns here, so the report goes out at most
        // once per key; the key embeds AppInfo.errorCode, so a different errorCode gets a fresh
        // flag.
        if (EFixConfig.getInstance().getBoolean(KEY_APPLY_FIX, false)) {
            Logger.i(TAG, "EFix has report");
            return;
        }
        // 自定义事件上报
        Map<String, String> customEventMap = new HashMap<>();
        NullSafeOps.safeMapPut(customEventMap, "custom_event", "station_biz");

        Map<String, String> eventKeyMap = new HashMap<>();
        NullSafeOps.safeMapPut(eventKeyMap, "event_key", patchVersion);

        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "eFixApplyReport", () -> {
            CustomReport customReport = new CustomReport.CustomReportBuilder()
                    // 上报id
                    .setReportId(STATION_EFIX_GROUP_ID)
                    // 标签，用于对事件的分组
                    .setTags(customEventMap)
                    .setExtras(eventKeyMap).build();
            ReportManager.getInstance().report(customReport);
            Logger.i(TAG, "Efix test_base report to pmm");
        });
        // The flag is written right after the task is queued, without waiting for the report to
        // finish.
        EFixConfig.getInstance().putBoolean(KEY_APPLY_FIX, true);
    }

    private final static String KEY_APPLY_FIX = "key_base_efix_has_apply_fix" + AppInfo.errorCode;

    private static final long STATION_EFIX_GROUP_ID = 92251L;


    public static void tryInstallEFix(String patchJson, Activity context) {
        if (AbTest.isTrue("ab_try_install_efix_52200", false) && !TextUtils.isEmpty(patchJson) && patchJson.contains("patch_version")) {
            // Drops the first and last character and strips every backslash, e.g.
            // "{\"patch_version\":1}" with its outer quotes becomes {"patch_version":1}.
            String json = patchJson.substring(1, patchJson.length() - 1).replace("\\", "");
            try {
                EfixWrapperImpl efixWrapper = new EfixWrapperImpl();
                efixWrapper.scanInstall(json, null);
                ToastUtil.showWithContext(context, "efix apply maybe success");
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }
    }
}
