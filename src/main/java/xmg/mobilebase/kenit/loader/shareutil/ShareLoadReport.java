/*
 * Sends patch-load and dex2oat telemetry as JSON POST requests to a metrics endpoint. Load events
 * go through loadReport, which is gated by a one-time sampling draw made in initSample. Dex2oat
 * events go through reportDex2oat, which is not sampled. watchdog schedules delayed timeout
 * checks. Every path builds a tags object of string values and an lvalues object of numeric
 * arrays, wraps them in a common envelope with generateParams, and sends it with report on a
 * ShareThreadExecutor task. The class shares static state: the sample draw, and the dex2oat start
 * clocks that reportDex2oatStart sets and the success and fail reports read.
 */
package xmg.mobilebase.kenit.loader.shareutil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONObject;

import xmg.mobilebase.kenit.loader.app.KenitApplication;

public class ShareLoadReport {
    private static final String TAG = "Kenit.ShareLoadReport";

    private static final String EVENT_DEX2OAT_START = "dex2oat_start";
    public static final String EVENT_LOAD_START = "real_load_start";

    public static final String EVENT_LOAD_FAIL = "real_load_fail";
    private static final String EVENT_DEX2OAT_FAIL = "dex2oat_fail";

    public static final String EVENT_LOAD_SUCCESS = "real_load_success";
    private static final String EVENT_DEX2OAT_SUCCESS = "dex2oat_success";

    public static final String EVENT_LOAD_REF = "real_load_ref";

    /**
     * -1 means no draw has happened yet. initSample stores a value in [0, rate), and loadReport
     * reports only when the value is 0. It stays -1 when the rate is not positive or the lookup
     * throws, so the draw is retried on the next call. It is volatile because loadReport reads it
     * outside the lock.
     */
    private static volatile int randomNum = -1;
    /**
     * Uptime and thread CPU time taken at reportDex2oatStart. Both are 0 until then, so a duration
     * computed earlier equals the raw clock value. Thread CPU time only makes a valid difference
     * when start and end run on the same thread.
     */
    private static long dex2oatStartTime, dex2oatStartCpuTime;

    /**
     * Returns at once after the sampling check, and all lookups and the network call run on the
     * executor. A patchVersion of 0 or less sends nothing. The intent supplies the sequence, the
     * timings and the oat flag when it is present; otherwise the sequence comes from shared
     * preferences and the timings are 0.
     */
    public static void loadReport(final Context context, final String event, final long patchVersion, final Intent intent) {
        initSample();

        // With a sample rate of 100, nextInt(100) yields 0 to 99, so about one process in 100
        // reports. With a rate of 1 the draw is always 0 and every load is reported.
        if (randomNum == 0 && patchVersion > 0) {
            ShareThreadExecutor.execute(() -> {
                try {
                    int patchSeq = 0;
                    if (intent != null) {
                        patchSeq = ShareIntentUtil.getIntExtra(intent, "intent_patch_seq", 0);
                    } else {
                        patchSeq = ShareKenitInternals.getPatchSeqWithSharedPreferences(context);
                    }
                    // Success stores the loaded sequence as current and failure resets it to 0,
                    // while start and ref events leave it alone. This bookkeeping runs only in
                    // sampled processes, because it sits inside the sampled task.
                    if (EVENT_LOAD_SUCCESS.equals(event)) {
                        ShareKenitInternals.setCurrentPatchSeq(context, patchSeq);
                    } else if (EVENT_LOAD_FAIL.equals(event)) {
                        ShareKenitInternals.setCurrentPatchSeq(context, 0);
                    }

                    JSONObject tags = new JSONObject();
                    tags.put("custom_event", event);
                    tags.put("custom_patch_version", String.valueOf(patchVersion));
                    tags.put("custom_download_patch_version", String.valueOf(ShareKenitInternals.getDownloadPatchVersion(context)));
                    if (patchSeq > 0) {
                        tags.put("custom_patch_seq", String.valueOf(patchSeq));
                    }
                    KenitApplication kenitApplication = KenitApplication.getInstance();
                    String processName = ShareKenitInternals.getProcessName(kenitApplication);
                    tags.put("custom_process_name", processName);
                    tags.put("custom_os_version", String.valueOf(Build.VERSION.SDK_INT));
                    tags.put("custom_manufacturer", Build.MANUFACTURER);
                    tags.put("custom_first_load", String.valueOf(patchVersion != ShareKenitInternals.getLastReportPatchVersion(kenitApplication, processName)));
                    tags.put("custom_has_dex2oat", String.valueOf(intent != null && intent.getBooleanExtra("intent_patch_oat_file_exist", false)));
                    if (EVENT_LOAD_FAIL.equals(event)) {
                        tags.put("custom_error_type", errorCodeToType(ShareIntentUtil.getIntentReturnCode(intent)));
                    }

                    JSONObject lvalues = new JSONObject();
                    // Start events carry no timings. All other events send cost_time and
                    // cpu_cost_time as one-element arrays, and each has the same shape as in
                    // reportDex2oat.
                    if (!EVENT_LOAD_START.equals(event)) {
                        long costTime = intent != null ? ShareIntentUtil.getIntentPatchCostTime(intent) : 0;
                        lvalues.put("cost_time", new JSONObject().put("values", new JSONArray().put(costTime)));

                        long cpuCostTime = intent != null ? ShareIntentUtil.getIntentPatchCpuCostTime(intent) : 0;
                        lvalues.put("cpu_cost_time", new JSONObject().put("values", new JSONArray().put(cpuCostTime)));

                        // Written only after a non-start event, so the first-load flag stays true
                        // until a result for this version has been reported.
                        ShareKenitInternals.setLastReportPatchVersion(kenitApplication, processName, patchVersion);
                    }

                    report(generateParams(tags, lvalues));
                } catch (Exception e) {
                    ShareKenitLog.e(TAG, "[loadReport] exception: %s", Log.getStackTraceString(e));
                }
            });
        }
    }

    /**
     * Maps a loader return code to a label for the error tag. Codes missing from the list, such as
     * -26, -27 or any positive value, give "unknown". -10000 is also the code that watchdog treats
     * as a load still pending after its delay.
     */
    public static String errorCodeToType(int errorCode) {
        switch (errorCode) {
            case -1:
                return "load_disable";
            case -2:
                return "patch_directory_not_exist";
            case -3:
                return "patch_info_not_exist";
            case -4:
                return "patch_info_corrupted";
            case -5:
                return "patch_info_blank";
            case -6:
                return "patch_version_directory_not_exist";
            case -7:
                return "patch_version_file_not_exist";
            case -8:
                return "patch_package_check_fail";
            case -9:
                return "patch_version_dex_directory_not_exist";
            case -10:
                return "patch_version_dex_file_not_exist";
            case -11:
                return "patch_version_dex_opt_file_not_exist";
            case -12:
                return "patch_version_dex_classloader_null";
            case -13:
                return "patch_version_dex_md5_mismatch";
            case -14:
                return "patch_version_dex_load_exception";
            case -15:
                return "patch_get_ota_instruction_set_exception";
            case -16:
                return "patch_ota_interpret_only_exception";
            case -17:
                return "patch_version_lib_directory_not_exist";
            case -18:
                return "patch_version_lib_file_not_exist";
            case -19:
                return "patch_rewrite_patch_info_fail";
            case -20:
                return "patch_unknown_exception";
            case -21:
                return "patch_version_resource_directory_not_exist";
            case -22:
                return "patch_version_resource_file_not_exist";
            case -23:
                return "patch_version_resource_load_exception";
            case -24:
                return "patch_version_resource_md5_mismatch";
            case -25:
                return "patch_uncaught_exception";
            case -30:
                return "patch_only_main";
            case -29:
                return "patch_check_oat_elf_failed";
            case -28:
                return "patch_bail_hack_failure";
            case -10000:
                return "get_intent_fail";
            default:
                return "unknown";
        }
    }

    /**
     * Being synchronized means concurrent first callers make only one draw. Once randomNum is 0 or
     * more, each later call returns at once.
     */
    private synchronized static void initSample() {
        if (randomNum >= 0) {
            return;
        }
        try {
            KenitApplication kenitApplication = KenitApplication.getInstance();
            int patchLoadSampleRate = ShareKenitInternals.getPatchLoadSampleRate(kenitApplication);
            // nextInt throws for a bound of 0 or less, so such rates return early and leave
            // sampling off for now.
            if (patchLoadSampleRate <= 0) {
                return;
            }
            randomNum = new Random().nextInt(patchLoadSampleRate);
        } catch (Exception e) {
            ShareKenitLog.e(TAG, "[initSample] exception: %s", Log.getStackTraceString(e));
        }
    }

    /**
     * Builds the envelope: app version, report time, a random number and its checksum, fixed
     * routing fields, and a single data entry that holds the tags and lvalues. If a step throws,
     * the partly filled object is still serialized and returned.
     */
    private static String generateParams(JSONObject tags, JSONObject lvalues) {
        JSONObject paramsJson = new JSONObject();
        try {
            KenitApplication kenitApplication = KenitApplication.getInstance();
            PackageInfo packageInfo = kenitApplication.getPackageManager().getPackageInfo(kenitApplication.getPackageName(), 0);
            paramsJson.put("version", packageInfo.versionCode);

            long time = System.currentTimeMillis();
            paramsJson.put("report_time_ms", time);
            // The random number is in [0, 999999]. The CRC32 is taken over the text "time-rand";
            // for example, time 1234 and rand 56 hash the bytes of "1234-56". Those characters are
            // ASCII, so the default charset does not change the bytes.
            int rd = new Random().nextInt(1000_000);
            paramsJson.put("rand_num", rd);
            String checksumStr = time + "-" + rd;
            byte[] checksumByte = checksumStr.getBytes();
            Checksum checksum = new CRC32();
            checksum.update(checksumByte);
            paramsJson.put("crc32", checksum.getValue());

            // Fixed routing constants for the metrics service; they are not derived from the
            // event.
            paramsJson.put("biz_side", "examplebiz");
            paramsJson.put("app", "3");
            paramsJson.put("level", 2);

            JSONObject dataJson = new JSONObject();
            dataJson.put("category", 4);
            dataJson.put("type", 400);
            dataJson.put("id_raw_value", "91107");
            dataJson.put("api_ratio", 1);
            dataJson.put("timestamp", time);
            // Empty or null objects are left out; reportTimeout passes null lvalues, so its
            // entries have no lvalues key.
            if (tags != null && tags.length() > 0) {
                dataJson.put("tags", tags);
            }
            if (lvalues != null && lvalues.length() > 0) {
                dataJson.put("lvalues", lvalues);
            }
            JSONArray datasJson = new JSONArray().put(dataJson);
            paramsJson.put("datas", datasJson);
        } catch (Exception e) {
            ShareKenitLog.e(TAG, "[generateParams] exception: %s", Log.getStackTraceString(e));
        }
        return paramsJson.toString();
    }

    /**
     * Blocking HTTP POST with 5-second connect and read timeouts, so callers run it on executor
     * threads. A non-200 response or an exception is only logged: there is no retry and no result
     * for the caller.
     */
    private static void report(String params) {
        OutputStream postOutputStream = null;
        HttpURLConnection connection = null;
        try {
            String url = "https://metrics.example/api/pmm/defined";
            URL postUrl = new URL(url);
            connection = (HttpURLConnection) postUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.connect();
            postOutputStream = connection.getOutputStream();
            postOutputStream.write(params.getBytes());
            // Reading the response code waits for the server's reply to the body written above.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                ShareKenitLog.e(TAG, "[report] network error! code: %s", responseCode);
            }
            connection.disconnect();
        } catch (Exception e) {
            ShareKenitLog.e(TAG, "[report] exception: %s", Log.getStackTraceString(e));
        } finally {
            // The stream is flushed, closed and the connection disconnected on both the success
            // and the failure path, and a failure while closing is logged without being thrown.
            if (postOutputStream != null) {
                try {
                    postOutputStream.flush();
                    postOutputStream.close();
                } catch (Exception closeException) {
                    ShareKenitLog.e(TAG, "[report] close stream exception: %s", Log.getStackTraceString(closeException));
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the executor and skips sending when the stored patch version is 0 or less. Durations
     * of 0 or less are left out of lvalues, so the start event, which passes 0 and 0, sends tags
     * only. The error tag is added only when errorType is non-empty.
     */
    private static void reportDex2oat(final String event, final boolean hasInterrupt, final String errorType, final long costTime, final long cpuCostTime) {
        ShareThreadExecutor.execute(() -> {
            try {
                KenitApplication kenitApplication = KenitApplication.getInstance();
                long patchVersion = ShareKenitInternals.getPatchVersion(kenitApplication);
                if (patchVersion <= 0) {
                    return;
                }
                JSONObject tags = new JSONObject();
                tags.put("custom_event", event);
                tags.put("custom_patch_version", String.valueOf(patchVersion));
                tags.put("custom_download_patch_version", String.valueOf(ShareKenitInternals.getDownloadPatchVersion(kenitApplication)));
                int patchSeq = ShareKenitInternals.getPatchSeqWithSharedPreferences(kenitApplication);
                if (patchSeq > 0) {
                    tags.put("custom_patch_seq", String.valueOf(patchSeq));
                }
                tags.put("custom_process_name", ShareKenitInternals.getProcessName(kenitApplication));
                tags.put("custom_os_version", String.valueOf(Build.VERSION.SDK_INT));
                tags.put("custom_manufacturer", Build.MANUFACTURER);
                tags.put("custom_has_interrupt", String.valueOf(hasInterrupt));
                if (!TextUtils.isEmpty(errorType)) {
                    tags.put("custom_error_type", errorType);
                }

                JSONObject lvalues = new JSONObject();
                if (costTime > 0) {
                    lvalues.put("cost_time", new JSONObject().put("values", new JSONArray().put(costTime)));
                }
                if (cpuCostTime > 0) {
                    lvalues.put("cpu_cost_time", new JSONObject().put("values", new JSONArray().put(cpuCostTime)));
                }

                report(generateParams(tags, lvalues));
            } catch (Exception e) {
                ShareKenitLog.e(TAG, "[reportDex2oat] exception: %s", Log.getStackTraceString(e));
            }
        });
    }

    /**
     * Durations measure from the clocks captured in reportDex2oatStart.
     */
    public static void reportDex2oatFail(String errorType) {
        reportDex2oat(EVENT_DEX2OAT_FAIL, false, errorType, SystemClock.uptimeMillis() - dex2oatStartTime, SystemClock.currentThreadTimeMillis() - dex2oatStartCpuTime);
    }

    /**
     * hasInterrupt is true when an earlier start stored this same patch version. For example,
     * stored 7 and current 7 gives true, while stored 0 or 6 gives false. The current version is
     * then stored, so a later start for it will be flagged.
     */
    public static void reportDex2oatStart() {
        try {
            KenitApplication kenitApplication = KenitApplication.getInstance();
            long patchVersion = ShareKenitInternals.getPatchVersion(kenitApplication);
            long lastDex2oatVersion = ShareKenitInternals.getLastDex2oatVersion(kenitApplication);
            reportDex2oat(EVENT_DEX2OAT_START, lastDex2oatVersion > 0 && patchVersion == lastDex2oatVersion, null, 0, 0);
            ShareKenitInternals.setLastDex2oatVersion(kenitApplication, patchVersion);

            // The clocks are taken after the start report is queued and the version is saved, so
            // that work is not counted in the durations.
            dex2oatStartTime = SystemClock.uptimeMillis();
            dex2oatStartCpuTime = SystemClock.currentThreadTimeMillis();
        } catch (Exception e) {
            ShareKenitLog.e(TAG, "[reportDex2oatStart] exception: %s", Log.getStackTraceString(e));
        }
    }

    /**
     * The try/catch also guards calls made before the executor is reached.
     */
    public static void reportDex2oatSuccess() {
        try{
            reportDex2oat(EVENT_DEX2OAT_SUCCESS, false, null, SystemClock.uptimeMillis() - dex2oatStartTime, SystemClock.currentThreadTimeMillis() - dex2oatStartCpuTime);
        } catch (Exception e) {
            ShareKenitLog.e(TAG, "[reportDex2oatSuccess] exception: %s", Log.getStackTraceString(e));
        }
    }

    /**
     * Runs on the thread that calls it, which is a delayed executor task in watchdog. A null
     * intent throws when the oat flag is read; the exception is caught and logged, and nothing is
     * sent.
     */
    private static void reportTimeout(String event, long patchVersion, Intent intent) {
        try {
            KenitApplication application = KenitApplication.getInstance();
            JSONObject tags = new JSONObject();
            tags.put("custom_event", event);
            tags.put("custom_patch_version", String.valueOf(patchVersion));
            tags.put("custom_download_patch_version", String.valueOf(ShareKenitInternals.getDownloadPatchVersion(application)));
            int patchSeq = ShareIntentUtil.getIntExtra(intent, "intent_patch_seq", 0);
            if (patchSeq > 0) {
                tags.put("custom_patch_seq", String.valueOf(patchSeq));
            }
            tags.put("custom_os_version", String.valueOf(Build.VERSION.SDK_INT));
            tags.put("custom_manufacturer", Build.MANUFACTURER);
            // Records whether the app was in the background when the timeout fired.
            tags.put("custom_background", String.valueOf(ShareKenitBackGroundManager.getInstance().onBackGround()));
            tags.put("custom_has_dex2oat", String.valueOf(intent.getBooleanExtra("intent_patch_oat_file_exist", false)));

            report(generateParams(tags, null));
        } catch (Exception e) {
            ShareKenitLog.e(TAG, "[reportTimeout] exception: %s", Log.getStackTraceString(e));
        }
    }

    /**
     * Only the main process schedules checks. If the process check throws, the exception is logged
     * and the checks are still scheduled. The two delayed tasks read the intent after 10 and 15
     * seconds, so they see any return code or page state set in the meantime.
     */
    public static void watchdog(long patchVersion, Intent intent) {
        try {
            KenitApplication application = KenitApplication.getInstance();
            boolean mainProcess = ShareKenitInternals.isInMainProcess(application);
            if (!mainProcess) {
                return;
            }
        } catch (Exception e) {
            ShareKenitLog.e(TAG, "[watchdog] exception: %s", Log.getStackTraceString(e));
        }

        ShareThreadExecutor.execute(() -> {
            try {
                // 是否load超时
                int returnCode = ShareIntentUtil.getIntentReturnCode(intent);
                // A return code still at -10000 after 10 seconds means the load result was never
                // recorded, so a load_timeout is sent.
                if (returnCode == -10000) {
                    reportTimeout("load_timeout", patchVersion, intent);
                }
            } catch (Exception e) {
                ShareKenitLog.e(TAG, "[loadTimeout] exception: %s", Log.getStackTraceString(e));
            }
        }, 1000 * 10);

        ShareThreadExecutor.execute(() -> {
            try {
                // 是否页面超时
                boolean pageReady = ShareKenitInternals.isPageReady();
                // If the page is not ready 15 seconds after the call, a page_timeout is sent with
                // the same patch fields.
                if (!pageReady) {
                    reportTimeout("page_timeout", patchVersion, intent);
                }
            } catch (Exception e) {
                ShareKenitLog.e(TAG, "[pageTimeout] exception: %s", Log.getStackTraceString(e));
            }
        }, 1000 * 15);
    }
}
