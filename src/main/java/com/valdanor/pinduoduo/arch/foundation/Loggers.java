/*
 * Declares a tag-based logging facade. Callers get a TagLogger either by tag or as the default
 * one, and each of its methods carries a priority level. Output goes through a replaceable Logger,
 * and a replaceable PrintPolicy decides by priority whether a message is shown. Both replace
 * methods receive the current object, return its substitute, and return the Loggers for chaining.
 */
package com.valdanor.pinduoduo.arch.foundation;

import com.valdanor.pinduoduo.arch.foundation.function.Function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("WeakerAccess")
public interface Loggers {


    String DEFAULT = "default";

    /**
     * These values equal the android.util.Log priorities, so they can be handed straight to Log;
     * WTF maps to ASSERT, the highest of them.
     */
    int DEBUG = android.util.Log.DEBUG;
    int INFO = android.util.Log.INFO;
    int WARN = android.util.Log.WARN;
    int ERROR = android.util.Log.ERROR;
    int WTF = android.util.Log.ASSERT;

    /**
     * With SOURCE retention only lint and IDE checks see this, so at runtime any int is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Level {}

    interface TagLogger {
        TagLogger d(Object anything);
        TagLogger d(String format, Object... args);
        TagLogger e(Object anything);
        TagLogger e(String format, Object... args);
        TagLogger e(Throwable error, String format, Object... args);
        TagLogger i(Object anything);
        TagLogger i(String format, Object... args);
        TagLogger w(Object anything);
        TagLogger w(String format, Object... args);
        TagLogger w(Throwable error, String format, Object... args);
        TagLogger wtf(Object anything);
        TagLogger wtf(String format, Object... args);
        TagLogger wtf(Throwable error, String format, Object... args);
        TagLogger json(Object any);
        TagLogger json(int jsonIndent, Object any);
    }

    interface Logger {
        int log(@Level int level, Throwable throwable, String tag, String format, Object... args);
    }

    /**
     * Interface which decides whether it should print log or not.
     * <p/>
     */
    interface PrintPolicy {
        /**
         * If this returns {@code true} the log will be printed, otherwise not.
         *  @param priority one of the {@link Level} values
         */

        boolean visible(@Level int priority);
    }

    Loggers replacePrintPolicy(Function<PrintPolicy, PrintPolicy> function);

    Loggers replaceImpl(Function<Logger, Logger> function);

    TagLogger defaultLog();

    TagLogger tag(String tag);

    Loggers setVisibleAnyway(boolean visible);
}
