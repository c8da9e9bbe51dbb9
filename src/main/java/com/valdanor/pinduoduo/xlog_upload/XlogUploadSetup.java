package com.valdanor.pinduoduo.xlog_upload;

import android.app.Application;

/**
 * Settings of the log uploader, set once by the host at start ({@link #init}), and the entry of
 * upload requests ({@link #newRequestBuilder}).
 */
public class XlogUploadSetup {

    /** Why logs are uploaded. */
    public enum UploadScene {
        /** The user asked for it in the app. */
        USER,
        /** The server asked for it by a command. */
        COMMAND
    }

    static volatile boolean initialized;
    static Application application;
    /** The hosts logs are uploaded to and results reported to. */
    static volatile UploadTarget hostProvider;
    /** Most upload attempts of one request. */
    static int maxPendingFiles = 3;
    /** The app id the upload results are reported under. */
    static int retryTimes;
    static String appVersion = "";
    /** Written to the log when a file starts to upload. */
    static final String beginUploadMarker = "xlog upload begin";
    /** Folder the log files are in. */
    static String fileDir = "";
    /** Storage bucket the log files go into. */
    static final String logNamePrefix = "xlog";
    static volatile XlogUploadObserver defaultConfig = XlogUploadObserver.NOOP;
    private static volatile XlogUploadSettings helper = XlogUploadSettings.DEFAULT;

    static XlogUploadSettings getHelper() {
        return helper;
    }

    /** Starts the settings of the uploader: the app, its report id and the hosts. */
    public static Builder init(Application app, int appId, UploadTarget hosts) {
        return new Builder(app, appId, hosts);
    }

    /** A new upload request under the task id (a random one when null). */
    public static XlogUploadRequest.Builder newRequestBuilder(String taskId) {
        return new XlogUploadRequest.Builder(taskId);
    }

    public static class Builder {
        private final Application app;
        private final int appId;
        private final UploadTarget hosts;
        private String logDir = "";
        private String version = "";
        private XlogUploadSettings settings = XlogUploadSettings.DEFAULT;

        Builder(Application app, int appId, UploadTarget hosts) {
            this.app = app;
            this.appId = appId;
            this.hosts = hosts;
        }

        public Builder setLogDir(String logDir) {
            this.logDir = logDir;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.version = appVersion;
            return this;
        }

        public Builder setSettings(XlogUploadSettings settings) {
            if (settings != null) {
                this.settings = settings;
            }
            return this;
        }

        /** Puts the settings in force; uploads are refused until then. */
        public void apply() {
            application = app;
            retryTimes = appId;
            hostProvider = hosts;
            fileDir = logDir == null ? "" : logDir;
            appVersion = version == null ? "" : version;
            helper = settings;
            initialized = app != null && hosts != null;
        }
    }
}
