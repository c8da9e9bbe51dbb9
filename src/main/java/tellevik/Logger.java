package tellevik;

/**
 * Where the crash-capture library writes its log; the host gives one to {@link PapmHub}.
 */
public interface Logger {

    void debug(String tag, String msg);

    void verbose(String tag, String msg);

    void warn(String tag, String msg, Throwable throwable);

    void trace(String tag, String msg);

    void error(String tag, String msg, Throwable throwable);

    default void info(String tag, String msg) {
        debug(tag, msg);
    }

    default void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    default void warnWithThrowable(String tag, String msg, Throwable throwable) {
        warn(tag, msg, throwable);
    }

    default void error(String tag, String msg) {
        error(tag, msg, null);
    }

    default void errorWithThrowable(String tag, String msg, Throwable throwable) {
        error(tag, msg, throwable);
    }
}
