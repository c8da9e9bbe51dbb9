/*
 * Builds upload parameters from the current session and clock, and resolves the log directory used
 * by the initialiser and the upload manager. Run as a Runnable, it submits one upload of freshly
 * generated info.
 */
package com.valdanor.station.appinit.xlog;

import android.app.Application;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.router.ModuleService;
import com.valdanor.station.functional.DateTimeUtil;

import java.io.File;
import java.util.UUID;

public class XlogUtil implements ModuleService, Runnable {
    /**
     * Appended to the app's files directory: a files directory of /x/files gives /x/files/xLog.
     */
    public static final String LOGPATH = File.separator + "xLog";

    public static XlogUploadInfo generateUploadInfo() {
        XlogUploadInfo info = new XlogUploadInfo();
        // The clock is read twice, so near midnight the timestamp and the date string can fall on
        // different days.
        info.setTimestamp(TimeStamp.getRealLocalTimeV2());
        info.setUuid(UUID.randomUUID().toString());
        info.setUserId(AppSession.getInstance().getUserInfo().getUserId());
        info.setDate(DateTimeUtil.formatTime(TimeStamp.getRealLocalTimeV2(), "yyyy-MM-dd"));
        info.setLog_level("2");
        info.setPddid(AppSession.getInstance().getPddId());
        return info;
    }

    public static String getLogPath(Application application) {
        return application.getFilesDir() + LOGPATH;
    }

    @Override
    public void run() {
        XlogUploadManager.getInstance().upload(generateUploadInfo());
    }
}
