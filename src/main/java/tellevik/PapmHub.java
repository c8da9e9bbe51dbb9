package tellevik;

import android.content.Context;
import android.util.Log;

/**
 * Entry of the native crash and ANR capture: the host builds its settings with {@link Builder},
 * calls {@link #initSdk} once and {@link #start} when ready. The capture itself lives in the
 * native library "tellevik"; where it cannot be loaded, initSdk returns an error code and no
 * native capture runs (the host's Java handler still catches Java crashes).
 */
public class PapmHub {

    public static final int OK = 0;
    public static final int ERROR_LOAD_LIBRARY = -1;
    public static final int ERROR_INIT = -2;
    public static final int ERROR_ARGUMENT = -3;

    private static final Logger DEFAULT_LOGGER = new Logger() {
        @Override
        public void debug(String tag, String msg) {
            Log.d(tag, String.valueOf(msg));
        }

        @Override
        public void verbose(String tag, String msg) {
            Log.v(tag, String.valueOf(msg));
        }

        @Override
        public void warn(String tag, String msg, Throwable throwable) {
            Log.w(tag, String.valueOf(msg), throwable);
        }

        @Override
        public void trace(String tag, String msg) {
            Log.v(tag, String.valueOf(msg));
        }

        @Override
        public void error(String tag, String msg, Throwable throwable) {
            Log.e(tag, String.valueOf(msg), throwable);
        }
    };

    private static volatile Logger logger = DEFAULT_LOGGER;
    private static volatile AnrCallback anrCallback;
    private static volatile CrashCallback crashCallback;
    private static volatile CrashCallback anrFileCallback;
    private static volatile Builder settings;
    private static volatile boolean nativeReady;
    private static volatile boolean started;

    /** Settings of the capture. */
    public static class Builder {
        String version = "";
        String tombstoneDir = "";
        String processName = "";
        boolean appExitInfoEnabled;
        boolean compressEnabled;
        long durationLimit;
        Logger logger;
        CustomDataProvider customDataProvider;
        CrashCallback exceptionCallback;
        CrashCallback anrCallback;
        SigquitChecker sigquitChecker;

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder setTombstoneDir(String tombstoneDir) {
            this.tombstoneDir = tombstoneDir;
            return this;
        }

        public Builder setAppExitInfoEnabled(boolean enabled) {
            this.appExitInfoEnabled = enabled;
            return this;
        }

        public Builder setCustomDataProvider(CustomDataProvider provider) {
            this.customDataProvider = provider;
            return this;
        }

        /** Hears of native crash files. */
        public Builder setExceptionCallback(CrashCallback callback) {
            this.exceptionCallback = callback;
            return this;
        }

        public Builder setSigquitChecker(SigquitChecker checker) {
            this.sigquitChecker = checker;
            return this;
        }

        /** Hears of ANR files. */
        public Builder setAnrCallback(CrashCallback callback) {
            this.anrCallback = callback;
            return this;
        }

        public Builder setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        public Builder setCompressEnabled(boolean enabled) {
            this.compressEnabled = enabled;
            return this;
        }

        /** Longest time, in seconds, a dump may take. */
        public Builder setDurationLimit(long seconds) {
            this.durationLimit = seconds;
            return this;
        }
    }

    /** Takes the settings and loads the native capture; 0 when it is ready. */
    public static synchronized int initSdk(Context context, Builder builder) {
        if (context == null || builder == null) {
            return ERROR_ARGUMENT;
        }
        settings = builder;
        if (builder.logger != null) {
            logger = builder.logger;
        }
        crashCallback = builder.exceptionCallback;
        anrFileCallback = builder.anrCallback;
        NativeHandler.getInstance().setCustomDataProvider(builder.customDataProvider);
        NativeHandler.getInstance().setSigquitChecker(builder.sigquitChecker);
        try {
            System.loadLibrary("tellevik");
        } catch (Throwable t) {
            logger.warn("Papm.PapmHub", "load tellevik failed, native capture off", t);
            return ERROR_LOAD_LIBRARY;
        }
        try {
            int ret = nativeInit(builder.version, builder.tombstoneDir, builder.processName,
                    builder.appExitInfoEnabled, builder.compressEnabled, builder.durationLimit);
            nativeReady = ret == 0;
            return nativeReady ? OK : ERROR_INIT;
        } catch (Throwable t) {
            logger.warn("Papm.PapmHub", "native init failed", t);
            return ERROR_INIT;
        }
    }

    /** Starts the native capture when it was loaded; does nothing otherwise or twice. */
    public static synchronized void start() {
        if (!nativeReady || started) {
            return;
        }
        try {
            started = nativeStart() == 0;
        } catch (Throwable t) {
            logger.warn("Papm.PapmHub", "native start failed", t);
        }
    }

    public static boolean isNativeReady() {
        return nativeReady;
    }

    public static void setCrashObserver(AnrCallback callback) {
        anrCallback = callback;
    }

    public static AnrCallback getAnrCallback() {
        return anrCallback;
    }

    public static Logger getLogger() {
        return logger;
    }

    /** Called by the native capture when it has written a crash or ANR file. */
    static void onCrashFileWritten(String path, String content) {
        CrashCallback callback = path != null && path.endsWith(".anr.xcrash") ? anrFileCallback : crashCallback;
        if (callback == null) {
            return;
        }
        try {
            callback.onCrashFile(path, content);
        } catch (Throwable t) {
            logger.warn("Papm.PapmHub", "onCrashFile callback error", t);
        }
    }

    private static native int nativeInit(String version, String tombstoneDir, String processName,
                                         boolean appExitInfoEnabled, boolean compressEnabled, long durationLimit);

    private static native int nativeStart();
}
