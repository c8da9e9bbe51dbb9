/*
 * Lazily created singleton that holds the report and upload host names. Both start with built-in
 * defaults. The constructor then overwrites them from the JSON config entry
 * "xlog.xlog_report_host_config" and registers a listener that reapplies each new value. The hosts
 * are static volatile fields, so every caller reads whatever the latest config update wrote.
 */
package com.valdanor.pinduoduo.xlog_upload;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

public class XlogHostManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile XlogHostManager instance;
    private static volatile String reportHost = "report.logs.example";
    private static volatile String uploadHost = "upload.logs.example";

    private XlogHostManager() {
        // The second argument to getConfiguration is the fallback JSON, carrying the same hosts as
        // the field defaults; true marks this as the initial load in the log.
        updateConfig(Configuration.getInstance().getConfiguration("xlog.xlog_report_host_config", "{\n" +
                "\"xlogReportHost\":\"report.logs.example\",\n" +
                "\"logUploadHost\":\"upload.logs.example\"\n" +
                "}"), true);
        // Every later change to the key comes through here; only the new value is used.
        Configuration.getInstance().registerListener("xlog.xlog_report_host_config", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String val, String newVal) {
                updateConfig(newVal, false);
            }
        });
    }

    public static XlogHostManager getInstance() {
        if (null == instance) {
            synchronized (XlogHostManager.class) {
                if (null == instance) {
                    instance = new XlogHostManager();
                }
            }
        }
        return instance;
    }

    /**
     * Parses the JSON into XlogHostModel and copies each host only when it is non-empty, so a
     * missing or blank field keeps the previous value. An empty input string is ignored without
     * logging. Any parse error is caught and logged, leaving both hosts unchanged.
     */
    private void updateConfig(String val, boolean isInit) {
        try {
            if (!TextUtils.isEmpty(val)) {
                XlogHostModel model = JSONFormatUtils.fromJson(val, XlogHostModel.class);
                if (null != model) {
                    if (!TextUtils.isEmpty(model.xlogReportHost)) {
                        reportHost = model.xlogReportHost;
                    }
                    if (!TextUtils.isEmpty(model.logUploadHost)) {
                        uploadHost = model.logUploadHost;
                    }
                }
                Logger.i("XlogHostManager", "updateConfig:%s ,init:%s", val, isInit);
            }
        } catch (Throwable e) {
            Logger.e("XlogHostManager", "updateConfig error:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public String getReportHost() {
        return reportHost;
    }

    public String getUploadHost() {
        return uploadHost;
    }

    /**
     * Gson target for the config JSON; the field names match the keys in the default config
     * string.
     */
    public static class XlogHostModel {
        @SerializedName("xlogReportHost")
        String xlogReportHost;

        @SerializedName("logUploadHost")
        String logUploadHost;
    }
}
