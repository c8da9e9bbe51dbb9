/*
 * Watches foreground and background switches in the main process and reports the long link's state
 * at those moments, using a persisted flag that outlives the process. Going to background reports
 * at once, stores flag 1 and schedules a timer message after backgroundTimeThresholdMs. If the
 * timer fires, the app stayed in background that long, so it reports again and clears the flag.
 * Returning to foreground cancels any pending timer and clears the flag. On init, a check posted
 * to the same handler reports once if the flag is still 1 from an earlier process. All of this
 * runs on monitorHandler, one message at a time in posting order.
 */
package com.valdanor.basiccomponent.titan.profiler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;

import java.util.HashMap;
import java.util.Map;

public class LongLinkBackGroundStatusMonitor {
    public static int reportBizCode = 10060;
    private static final String TAG = "LongLinkBackGroundStatusMonitor";

    /**
     * Default is 2 minutes (120000 ms); init may replace it from configuration.
     */
    private static long backgroundTimeThresholdMs = 2 * 60 * 1000; //2分钟
    private static boolean isForeground = false;
    /**
     * Set at every switch, to background as well as to foreground, so after going to background it
     * holds when that happened.
     */
    private static long lastOnForegroundTimestamp = 0L;
    private static int errorCode = 90056;

    private static final int MSG_BACKGROUND_TIMER_CHECK = 1;
    /**
     * Only the timer message is acted on; it arrives only if no foreground switch removed it
     * within the threshold.
     */
    private static Handler monitorHandler = ThreadRegistry.attachHandler(MSG_BACKGROUND_TIMER_CHECK, new ThreadRegistry.Callback() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case MSG_BACKGROUND_TIMER_CHECK:
                    reportStatus(MSG_BACKGROUND_TIMER_CHECK, null);
                    //停留后台上报一次
                    setBackgroundReportStatus(0);
                    break;
                default:
                    Logger.i(TAG, "msg.what:%d", msg.what);
            }
        }
    });
    private static final int REPORT_TYPE_BACKGROUND = 2;
    private static final int REPORT_TYPE_FOREGROUND = 3;
    private static final int REPORT_TYPE_PROCESS_START = 4;


    /**
     * The key is a base picked by reportType plus the mapped link status (0 to 4): 20 for the
     * timer, 0 for background, 10 for foreground, 30 for process start, 10000 otherwise. Example:
     * the timer fires while Titan.getLonglinkStatus() returns 51, which maps to 3, giving 23.
     */
    private static int computeReportKey(int reportType) {

        int defaultKey = 10000;
        switch (reportType) {
            case MSG_BACKGROUND_TIMER_CHECK:
                // 后台停留超时
                defaultKey = 20;
                break;
            case REPORT_TYPE_BACKGROUND:
                defaultKey = 0;
                break;
            case REPORT_TYPE_FOREGROUND:
                defaultKey = 10;
                break;
            case REPORT_TYPE_PROCESS_START:
                defaultKey = 30;
                break;
            default:
                break;
        }
        return defaultKey + getLonglinkReportStatus();
    }

    /**
     * Until statusStore is set here, flag writes are skipped and reads give 0.
     */
    public static void init() {
        startTimestamp = System.currentTimeMillis();
        final String backgroundTimeThresholdStr = Configuration.getInstance().getConfiguration(
                "Titan.longlink_background_report_threshold_ms", "");
        statusStore = StoreManager.getInstance().getStore("LongLinkBackGroundStatusMonitor", true);

        if (!TextUtils.isEmpty(backgroundTimeThresholdStr)) {
            long backgroundTimeThresholdMsTmp;
            // A non-empty setting replaces the threshold, with 2 * 60 * 1000 passed as the parse
            // default; an empty setting keeps the current value.
            backgroundTimeThresholdMsTmp = NumberUtils2.parseLong(backgroundTimeThresholdStr, 2 * 60 * 1000L);
            backgroundTimeThresholdMs = backgroundTimeThresholdMsTmp;
        }
        Logger.i(TAG, "init backgroundTimeThreshold:%d", backgroundTimeThresholdMs);
        // Posted rather than called, so it runs after any switch messages already queued on this
        // handler.
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                // 冷启动检测上一次上报任务
                processStartCheck();
            }
        });
    }

    private static long startTimestamp = 0L;

    /**
     * A non-null extraInfo would be written into directly; every caller shown passes null, so a
     * fresh map is used.
     */
    private static void reportStatus(int reportType, Map<String, String> extraInfo) {
        int reportKey = computeReportKey(reportType);
        Map<String, String> information = (extraInfo == null) ? new HashMap<String, String>() : extraInfo;
        NullSafeOps.safeMapPut(information, "reportKey", "" + reportKey);
        NullSafeOps.safeMapPut(information, "longlinkStatus", Titan.getLonglinkStatus() + "");
        NullSafeOps.safeMapPut(information, "lastOnForegroundTimestamp", lastOnForegroundTimestamp + "");
        NullSafeOps.safeMapPut(information, "curForeground", isForeground + "");
        NullSafeOps.safeMapPut(information, "now", System.currentTimeMillis() + "");
        Logger.i(TAG, "reportKey:%d, extraInfo:%s", reportKey, information);
        Titan.getReporter().titanSceneReport(4, 1,
                null, information, null, null);
    }


    private static StoreFactory.Store statusStore;
    private static final String STATUS_KEY = "background_longlink_report_status";

    // 0 没有上报， 1 待上报
    private static void setBackgroundReportStatus(long status) {
        if (statusStore != null) {
            statusStore.putLong(STATUS_KEY, status);
            long getData = statusStore.getLong(STATUS_KEY, -1);
            if (getData != status) {
                Logger.i(TAG, "setBackgroundLongLinkReportStatus wait:%d, getData:%d", status, getData);
            }
        }
    }

    public static void onForegroundChanged(final Context appContext, final boolean foreground) {
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "onForeground:%b, curForeground:%b, longlinkStatus:%d", foreground, isForeground, Titan.getLonglinkStatus());
                // 仅主进程上报
                if (appContext == null) {
                    Logger.w(TAG, "context is null, return");
                    return;
                }
                if (!isMainProcess(appContext)) {
                    Logger.w(TAG, "isMainProcess false, return");
                    return;
                }

                long now = System.currentTimeMillis();

                if (foreground) {
                    if (!isForeground) {
                        // 后台->前台
                        if (monitorHandler.hasMessages(MSG_BACKGROUND_TIMER_CHECK)) {
                            monitorHandler.removeMessages(MSG_BACKGROUND_TIMER_CHECK);
                            setBackgroundReportStatus(0);
                        }
                        // The timestamp holds when background began, so only short stays report.
                        // With a 120000 ms threshold, coming back after 30000 ms sends key 10 plus
                        // status. Coming back after 150000 ms sends nothing, since the timer has
                        // already reported.
                        if ((System.currentTimeMillis() - lastOnForegroundTimestamp) < backgroundTimeThresholdMs) {
                            reportStatus(REPORT_TYPE_FOREGROUND, null);
                        }
                    }
                } else {
                    // 前台->后台 开始计时
                    if (monitorHandler.hasMessages(MSG_BACKGROUND_TIMER_CHECK)) {
                        Logger.i(TAG, "has BACKGROUND_TIMER_CHECK msg, lastOnForegroundTimestamp:%d, now:%d, remove", lastOnForegroundTimestamp, now);
                        monitorHandler.removeMessages(MSG_BACKGROUND_TIMER_CHECK);
                    }
                    // 发送后台定时检测任务
                    monitorHandler.sendEmptyMessageDelayed(MSG_BACKGROUND_TIMER_CHECK, backgroundTimeThresholdMs);
                    // Flag 1 is stored before the report, so a process killed while in background
                    // leaves it for processStartCheck to find.
                    setBackgroundReportStatus(1);
                    reportStatus(REPORT_TYPE_BACKGROUND, null);
                }

                isForeground = foreground;
                lastOnForegroundTimestamp = now;
            }
        });
    }


    /**
     * This counts as the main process when the current process name equals the package name.
     */
    private static boolean isMainProcess(final Context appContext) {
        String processName = ProcessUtils.currentProcessName();
        return NullSafeOps.safeStringEquals(NullSafeOps.safeGetPackageName(appContext), processName);
    }


    private static void processStartCheck() {
        // Skips when the app is not in foreground and its last switch was at most 5000 ms ago, so
        // a 1 this process has just stored is not reported as left over. At first start the
        // timestamp is 0, so the check goes ahead.
        if (!isForeground && (System.currentTimeMillis() - lastOnForegroundTimestamp) <= 5 * 1000) {
            Logger.i(TAG, "processStartCheck curForeground:%s, lastOnForegroundTimestamp:%d",
                    isForeground, lastOnForegroundTimestamp);

        } else {
            if (1 == getBackgroundReportStatus()) {
                reportStatus(REPORT_TYPE_PROCESS_START, null);
                setBackgroundReportStatus(0);
            }

        }
    }

    private static long getBackgroundReportStatus() {
        long result = 0;
        if (statusStore != null) {
            result = statusStore.getLong(STATUS_KEY, 0);
            if (result != 0) {
                Logger.i(TAG, "getBackgroundLongLinkReportStatus ret:%d", result);
            }
        }
        return result;
    }

    /**
     * Statuses 0 to 4 are added to report-key bases spaced 10 apart, so keys from different report
     * types never overlap.
     */
    private enum LongLinkReportStatus {
        LONG_LINK_UNKNOW(0),
        LONG_LINK_DISCONNECTED(1),
        LONG_LINK_CONNECTED(2),
        LONG_LINK_SESSION_SUCC(3),
        LONG_LINK_SESSION_FAILED(4);
        int status;

        LongLinkReportStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return this.status;
        }
    }

    private static int getLonglinkReportStatus() {

        int ret = Titan.getLonglinkStatus();
        // 将长链状态映射为上报状态
        LongLinkReportStatus linkReportStatus = LongLinkReportStatus.LONG_LINK_UNKNOW;
        // -1 and 6 map to DISCONNECTED, 4 and 50 to CONNECTED, 51 and 52 to SESSION_SUCC, and 53
        // and 54 to SESSION_FAILED; any other value stays UNKNOW (0).
        switch (ret) {
            case -1:
                linkReportStatus = LongLinkReportStatus.LONG_LINK_DISCONNECTED;
                break;
            case 4:
                linkReportStatus = LongLinkReportStatus.LONG_LINK_CONNECTED;
                break;
            case 6:
                linkReportStatus = LongLinkReportStatus.LONG_LINK_DISCONNECTED;
                break;
            case 50:
                linkReportStatus = LongLinkReportStatus.LONG_LINK_CONNECTED;
                break;
            case 51:
            case 52:
                linkReportStatus = LongLinkReportStatus.LONG_LINK_SESSION_SUCC;
                break;
            case 53:
            case 54:
                linkReportStatus = LongLinkReportStatus.LONG_LINK_SESSION_FAILED;
                break;
            default:
                break;
        }
        return linkReportStatus.getStatus();
    }

}
