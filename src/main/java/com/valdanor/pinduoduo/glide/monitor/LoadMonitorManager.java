package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.load.callback.StringCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.LogTime;
import com.valdanor.core.log.Logger;

/**
 * Follows each image load from its start to its result: records the URL actually loaded and the
 * time taken in the load's record, and logs the outcome. Verbose mode also logs each start;
 * reporting can be turned off, and then results are not logged.
 */
public class LoadMonitorManager {
    private static final String TAG = "Image.LoadMonitorManager";

    private static final LoadMonitorManager INSTANCE = new LoadMonitorManager();

    private volatile boolean reportEnabled = true;
    private volatile boolean verboseEnabled;

    private LoadMonitorManager() {
    }

    public static LoadMonitorManager getInstance() {
        return INSTANCE;
    }

    public void setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    public void setVerboseEnabled(boolean verboseEnabled) {
        this.verboseEnabled = verboseEnabled;
    }

    /**
     * Marks the start of a load. A record is optional: loads without one are only logged.
     */
    public void setLoadUrl(String url, long loadId, String pageSn, StringCallback record) {
        if (record != null) {
            record.url = url;
            record.startTime = LogTime.getLogTime();
        }
        if (verboseEnabled) {
            Logger.i(TAG, "load start, loadId:" + loadId + ", pageSn:" + pageSn + ", url:" + url);
        }
    }

    public void reportLoadSuccess(Target target, boolean isFirstResource, StringCallback record) {
        if (record == null) {
            return;
        }
        record.totalCost = (long) LogTime.getElapsedMillis(record.startTime);
        if (reportEnabled) {
            Logger.i(TAG, "load success, first:" + isFirstResource + ", record:" + ImageLoadRecord.fromBusinessOptions(record));
        }
    }

    public void reportLoadFailure(Exception e, Target target, StringCallback record) {
        if (record == null) {
            return;
        }
        record.totalCost = (long) LogTime.getElapsedMillis(record.startTime);
        if (reportEnabled) {
            Logger.w(TAG, "load failed, e:" + e + ", record:" + ImageLoadRecord.fromBusinessOptions(record));
        }
    }
}
