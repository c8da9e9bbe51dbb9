/*
 * Runs crash uploads as an IntentService. onStartCommand may move the service to the foreground,
 * and the base class then hands each intent to onHandleIntent on a worker thread. For the
 * crash-report action, handleCrashIntent loads the crash JSON either inline from the intent or
 * from a file named by the CrashIntent. It asks CrashUploadLimiter whether this crash may be sent
 * and uploads it with HttpUploader, whose callbacks delete the source file, record the upload and,
 * for file-based crashes, report the companion buddy file. Each handled path ends in stopWork.
 */
package com.valdanor.pinduoduo.apm.crash.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.api.ActionCallback;
import com.valdanor.pinduoduo.apm.common.upload.HttpUploader;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.crash.capture.CrashBuilder;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.data.CrashIntent;
import com.valdanor.pinduoduo.apm.crash.data.ProcessVersionInfo;
import com.valdanor.pinduoduo.apm.crash.report.BuddyReportHelper;
import com.valdanor.pinduoduo.apm.crash.report.CrashUploadLimiter;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;

import org.json.JSONObject;

public class CrashReportIntentService extends IntentService {
    public CrashReportIntentService() {
        super("CrashReportIntentService");
    }

    /**
     * Not a stopService call: it passes the current Runtime and exit status 0 to
     * SensitiveApiGuard.exitRuntime, and every caller here only returns after it.
     */
    private void stopWork() {
        SensitiveApiGuard.exitRuntime(Runtime.getRuntime(), 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log2.debug("Papm.Crash.Report.Service", "onCreate.");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Any action other than the crash-report one goes straight to stopWork without reading
            // any extras.
            if (NullSafeOps.safeStringEquals("papm.crash.service.action.crashReport", action)) {
                handleCrashIntent(intent);
            } else {
                stopWork();
            }
        } else {
            stopWork();
        }
    }

    /**
     * Every exit path must reach stopWork, including a thrown exception, which is logged first.
     */
    private void handleCrashIntent(Intent intent) {
        try {
            // The CrashIntent parcel supplies the crash file name, pid, live time and foreground
            // flag used below, so without it nothing can be checked and the service stops.
            final CrashIntent crashIntent = intent.getParcelableExtra("crashIntent");
            if (crashIntent == null) {
                Log2.debug("Papm.Crash.Report.Service", "crash intent is null ");
                stopWork();
                return;
            }

            final boolean hasCrashInfo = intent.getBooleanExtra("hasCrashInfo", false);
            Log2.debug("Papm.Crash.Report.Service", "extraHasCrashInfo: " + hasCrashInfo);

            JSONObject jsonObject = null;
            File crashFile = null;
            String crashInfo;
            // There are two sources. With hasCrashInfo the JSON text travels in the intent, no
            // file exists and crashFile stays null. Otherwise getCrashName is a file path that
            // CrashBuilder.readCrashJson loads, leaving crashFile set for later deletion. An empty
            // string in either source leaves jsonObject null and ends at the check below.
            if (hasCrashInfo) {
                crashInfo = intent.getStringExtra("crashInfo");
                if (!TextUtils.isEmpty(crashInfo)) {
                    // Malformed text throws JSONException here, which the outer catch logs before
                    // stopping.
                    jsonObject = new JSONObject(crashInfo);
                }

            } else {
                crashInfo = crashIntent.getCrashName();
                if (!TextUtils.isEmpty(crashInfo)) {
                    crashFile = new File(crashInfo);
                    jsonObject = CrashBuilder.readCrashJson(crashFile);
                }
            }


            if (jsonObject == null) {
                Log2.debug("Papm.Crash.Report.Service", "read json obj is null ");
                stopWork();
                return;
            }

            // optJSONObject returns null when content, crashInfoBase, appBase or otherData is
            // absent, and the chained call then throws NullPointerException into the catch below.
            // A missing crashTime reads as 0. The value is scaled by 1000, so 1650 becomes
            // 1650000.
            final long crashTime = 1000L * jsonObject.optJSONObject("content").optJSONObject("crashInfoBase").optLong("crashTime");
            final String stackMd5 = jsonObject.optJSONObject("content").optJSONObject("appBase").optJSONObject("otherData").optString("crashStackMd5");

            // The limiter sees the crash time, the process live time and pid, and the stack MD5.
            // The same type code 1, crash time and MD5 go to recordUpload after success, so both
            // calls describe one entry. A refused crash has its file deleted before stopping, and
            // on the inline path crashFile is null.
            if (!CrashUploadLimiter.canUploadFrequent(1, crashTime, crashIntent.getLiveTime(), crashIntent.getPid(), stackMd5)) {
                Log2.debug("Papm.Crash.Report.Service", "uploadCrash can not upload frequent, return. crashTime: " + crashTime + " currentTime: " + CrashPlugin.getElapsedTime());
                FileUtils.deleteFile(crashFile);
                stopWork();
                return;
            }

            // crashFile is reassigned above, so the anonymous callback needs this final copy. On
            // the upload path the callback, not this method, calls stopWork.
            final File srcFile = crashFile;
            final boolean isInForeground = crashIntent.isAppForeground();
            HttpUploader.quickReport(jsonObject, new ActionCallback() {
                @Override
                public void onComplete() {
                    Log2.debug("Papm.Crash.Report.Service", "upload crash success");

                    // The file is deleted and the upload recorded only on success; onFailure
                    // leaves the file in place.
                    FileUtils.deleteFile(srcFile);
                    CrashUploadLimiter.recordUpload(1, crashTime, stackMd5);

                    // Only file-based crashes have a buddy file. Its path is derived from the
                    // crash name and its JSON is parsed as ProcessVersionInfo. It is reported as
                    // CRASH_PARSED or ANR_PARSED only when type is CRASH or ANR; a null result or
                    // any other type is skipped.
                    if (!hasCrashInfo) {
                        final String buddyFilePath = BuddyReportHelper.toBuddyFilePath(crashIntent.getCrashName());
                        ProcessVersionInfo processVersionInfo = JsonFormatUtils.fromJson(
                                FileUtils.readFileAsString(buddyFilePath), ProcessVersionInfo.class);
                        if (processVersionInfo != null && processVersionInfo.type != null &&
                                (NullSafeOps.safeStringEquals(processVersionInfo.type, "CRASH") ||
                                        NullSafeOps.safeStringEquals(processVersionInfo.type, "ANR"))
                        ) {
                            BuddyReportHelper.reportBuddyException(
                                    buddyFilePath,
                                    NullSafeOps.safeStringEquals(processVersionInfo.type, "CRASH")
                                            ? "CRASH_PARSED" : "ANR_PARSED",
                                    false);
                            Log2.debug("Papm.Crash.Report.Service", "report buddy info done.");
                        }
                    }

                    stopWork();
                }

                @Override
                public void onFailure(int errCode, String errMessage) {
                    Log2.debug("Papm.Crash.Report.Service", "upload java crash failed " + errMessage);
                    stopWork();
                }
            }, isInForeground);
        } catch (Throwable e) {
            Log2.debug("Papm.Crash.Report.Service", Log.getStackTraceString(e));
            stopWork();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base call queues the intent for onHandleIntent, and the foreground switch below runs
        // afterward on the main thread.
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // The config's startForeground receives this service only when the starter set
            // isStartForeground.
            if (intent.getBooleanExtra("isStartForeground", false)) {
                CrashPlugin.getInstance().getConfig().startForeground(this);
            }
        } else {
            stopWork();
        }

        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // its process is killed.
        return START_NOT_STICKY;
    }
}
