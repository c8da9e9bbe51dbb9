/*
 * Holds the report and upload host names in static volatile fields, which start at built-in
 * defaults and are overwritten from a JSON configuration entry. The lazily created singleton reads
 * that entry once in its constructor and then registers a listener, so both the first read and
 * later changes go through updateConfig. A field that is missing or empty in the JSON keeps its
 * previous value, and a parse error is logged without changing either host. The getters return
 * whatever the static fields hold at the time of the call.
 */
package com.valdanor.pinduoduo.xlog;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

public class XlogHostManager {

    private static final String XLOG_REPORT_HOST_KEY_CONFIG = "xlog.xlog_report_host_config";
    private static final String XLOG_REPORT_HOST_DEFAULT_CONFIG = "{\n"
            + "\"xlogReportHost\":\"apm.example\",\n"
            + "\"logUploadHost\":\"log.example\"\n"
            + "}";
    private static final String TAG = "XlogHostManager";
    /**
     * Double-checked locking needs this field to be volatile, so another thread never sees a
     * partly constructed instance.
     */
    private static volatile XlogHostManager instance;
    /**
     * The hosts are static, so every caller shares them, and they keep these defaults until the
     * configuration supplies a non-empty value.
     */
    private static volatile String reportHost = "apm.example";
    private static volatile String uploadHost = "log.example";

    public static XlogHostManager getInstance() {
        if (instance == null) {
            synchronized (XlogHostManager.class) {
                if (instance == null) {
                    instance = new XlogHostManager();
                }
            }
        }
        return instance;
    }

    private XlogHostManager() {
        // The built-in JSON is passed as the fallback value for the configuration key.
        final String config = Configuration.getInstance().getConfiguration(XLOG_REPORT_HOST_KEY_CONFIG, XLOG_REPORT_HOST_DEFAULT_CONFIG);
        // The init flag only affects the log line, so the first read and later changes are handled
        // the same way.
        updateConfig(config, true);
        registerConfigListener();
    }

    private void registerConfigListener() {
        Configuration.getInstance().registerListener(XLOG_REPORT_HOST_KEY_CONFIG, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldConfig, String config) {
                updateConfig(config, false);
            }
        });
    }

    /**
     * Each host is updated on its own: a config of {"xlogReportHost":"a"} changes reportHost to
     * "a" and leaves uploadHost as it was. Catching Throwable stops a malformed config from
     * escaping the constructor or the listener callback.
     */
    private void updateConfig(String config, boolean init) {
        try {
            if (!TextUtils.isEmpty(config)) {
                XlogHostModel xlogHostModel = JSONFormatUtils.fromJson(config, XlogHostModel.class);
                if (xlogHostModel != null) {
                    if (!TextUtils.isEmpty(xlogHostModel.xlogReportHost)) {
                        reportHost = xlogHostModel.xlogReportHost;
                    }
                    if (!TextUtils.isEmpty(xlogHostModel.logUploadHost)) {
                        uploadHost = xlogHostModel.logUploadHost;
                    }
                }
                Logger.i(TAG, "updateConfig:%s ,init:%s", config, init);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "updateConfig error:%s", SafeCalls.getMessage(e));
        }
    }

    /**
     * Gson fills these fields from JSON keys with the same names; an absent key leaves the field
     * null.
     */
    public static class XlogHostModel {
        @SerializedName("xlogReportHost")
        String xlogReportHost;
        @SerializedName("logUploadHost")
        String logUploadHost;
    }

    public String getReportHost() {
        return reportHost;
    }

    public String getUploadHost() {
        return uploadHost;
    }
}
