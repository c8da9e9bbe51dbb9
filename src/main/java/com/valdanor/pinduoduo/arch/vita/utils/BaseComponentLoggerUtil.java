/*
 * Hands out tagged loggers that work whether or not Foundation has been initialized. When it is
 * ready, getLogger returns the real tag logger straight away. Otherwise it returns a placeholder
 * that checks again on every log call, and once Foundation is ready it fetches and keeps the real
 * logger through getLogger. Until then the placeholder drops each message and returns itself, so
 * nothing logged before initialization is kept or replayed.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.Loggers;

public class BaseComponentLoggerUtil {
    /**
     * 获取TagLogger，Foundation未初始化时返回延迟初始化的logger
     */
    public synchronized static Loggers.TagLogger getLogger(final String tag) {
        if (Foundation.isInited()) {
            Loggers.TagLogger tagLogger = Foundation.instance().logger().tag(tag);
            // Written once for each real logger created, so a placeholder that switches over also
            // emits this line on its first call after initialization.
            tagLogger.i("tagLogger create success");
            return tagLogger;
        }

        return getDefaultLogger(tag);
    }

    private static Loggers.TagLogger getDefaultLogger(final String tag) {
        return new Loggers.TagLogger() {
            // Volatile so that the unlocked null check in initAgain sees a logger that another
            // thread set under the lock; it is never cleared once set.
            private volatile Loggers.TagLogger realLogger;

            // The fast path skips locking once the real logger exists; otherwise the lock stops
            // two threads from both fetching it. If Foundation is still not ready, the field stays
            // null and the next call tries again.
            private void initAgain(String tag) {
                if(realLogger != null) {
                    return;
                }

                synchronized (this) {
                    if(Foundation.isInited()) {
                        // Holds this placeholder's lock while getLogger also takes the class lock,
                        // since getLogger is synchronized static.
                        realLogger = getLogger(tag);
                        return;
                    }
                }
            }


            @Override
            public Loggers.TagLogger d(String format, Object... args) {
                initAgain(tag);
                // Once switched, the real logger's return value is passed back, so calls chained
                // on it bypass the placeholder; before that the message is dropped.
                return realLogger == null ? this : realLogger.d(format, args);
            }

            @Override
            public Loggers.TagLogger d(Object message) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.d(message);
            }

            @Override
            public Loggers.TagLogger i(String format, Object... args) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.i(format, args);
            }

            @Override
            public Loggers.TagLogger i(Object message) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.i(message);
            }

            @Override
            public Loggers.TagLogger w(String format, Object... args) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.w(format, args);
            }

            @Override
            public Loggers.TagLogger w(Object message) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.w(message);
            }

            @Override
            public Loggers.TagLogger w(Throwable throwable, String format, Object... args) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.w(throwable, format, args);
            }

            @Override
            public Loggers.TagLogger e(String format, Object... args) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.e(format, args);
            }

            @Override
            public Loggers.TagLogger e(Object message) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.e(message);
            }

            @Override
            public Loggers.TagLogger e(Throwable throwable, String format, Object... args) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.e(throwable, format, args);
            }

            @Override
            public Loggers.TagLogger wtf(String format, Object... args) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.wtf(format, args);
            }

            @Override
            public Loggers.TagLogger wtf(Object message) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.wtf(message);
            }

            @Override
            public Loggers.TagLogger wtf(Throwable throwable, String format, Object... args) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.wtf(throwable, format, args);
            }

            @Override
            public Loggers.TagLogger json(Object json) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.json(json);
            }

            @Override
            public Loggers.TagLogger json(int priority, Object json) {
                initAgain(tag);
                return realLogger == null ? this : realLogger.json(priority, json);
            }
        };
    }
}
