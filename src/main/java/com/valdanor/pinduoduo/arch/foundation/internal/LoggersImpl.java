/*
 * Builds tagged loggers in two layers. An inner logger routes every level and message to a
 * replaceable Logger sink, and an outer logger drops calls whose level is not allowed. The sink
 * and the print policy are fields read on every call, so replaceImpl and replacePrintPolicy also
 * affect loggers handed out earlier. setVisibleAnyway forces all levels through regardless of the
 * policy. JSON logging serializes objects with the Gson supplier given to the constructor.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Loggers;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

public class LoggersImpl implements Loggers {

    private final Environment env;
    private final Supplier<Gson> supplier;
    private final TagLogger defaultLog;
    /**
     * Read without locking on logging threads. volatile lets a setVisibleAnyway call be seen by
     * later log calls on other threads.
     */
    private volatile boolean visitAnyway = false;
    /**
     * The default sink formats only when arguments exist, appends the throwable's stack trace text
     * and prints to logcat at the given level. With a null throwable, Log.getStackTraceString
     * returns an empty string, so the message just gains a trailing newline.
     */
    private Logger impl = (level, t, tag, msg, args) -> {
        String message = msg;
        // With no arguments the message is used as written, so a plain text like 100% is never run
        // through the formatter.
        if (args.length != 0) {
            message = SafeCalls.formatSafely(msg, args);
        }
        message+="\n"+Log.getStackTraceString(t);
        Log.println(level, tag, message);
    };

    /**
     * The default policy lets every level through.
     */
    private PrintPolicy allow = new PrintPolicy() {
        @Override
        public boolean visible(int level) {
            return true;
        }
    };

    public LoggersImpl(Environment env, Supplier<Gson> gsonSupplier) {
        this.env = env;
        this.supplier = gsonSupplier;
        // Runs after the field initializers. The default logger reads impl and allow through this
        // instance on each call rather than holding copies.
        this.defaultLog = tag("default");
    }

    @Override
    public synchronized Loggers replaceImpl(Function<Logger, Logger> overrideFunc) {
        impl = Objects.requireNonNull(
                Objects.requireNonNull(overrideFunc).apply(
                        impl
                )
        );
        return this;
    }

    @Override
    public Loggers setVisibleAnyway(boolean visitAnyway) {

        // Not synchronized; the volatile field carries the value to other threads.
        this.visitAnyway = visitAnyway;
        return this;
    }

    @Override
    public synchronized Loggers replacePrintPolicy(Function<PrintPolicy, PrintPolicy> overrideFunc) {
        allow = Objects.requireNonNull(
                Objects.requireNonNull(overrideFunc).apply(
                        allow
                )
        );
        return this;
    }

    @Override
    public TagLogger defaultLog() {
        return defaultLog;
    }

    @Override
    public TagLogger tag(String tag_) {
        // A null tag is replaced by the text null before it reaches the sink.
        final String tag = tag_ == null?"null":tag_;
        // A fresh outer and inner pair is created on every tag call. The outer layer checks
        // visibility, and the inner layer forwards to impl.
        return new VisibilityTagLogger(new AbstractTagLogger(tag, supplier) {

            @Override
            void log(int level, Throwable t, String tag, String msg, Object... args) {
                // impl is read at call time, so a replaced sink also applies to this logger.
                impl.log(
                        level, t, tag,
                        Objects.requireNonNull(msg), args);
            }
        }) {

            @Override
            boolean allow(int level) {
                // When visitAnyway is set, the policy is not consulted at all.
                return visitAnyway || allow.visible(level);
            }
        };
    }

    /**
     * Maps each level method to an Android Log priority and forwards it to the abstract log with
     * the bound tag. The Object overloads pass no arguments, so the default sink never formats
     * their text.
     */
    static abstract class AbstractTagLogger implements TagLogger {

        private final String tag;
        private final Supplier<Gson> supplier;

        AbstractTagLogger(String tag, Supplier<Gson> supplier) {
            this.tag = tag;
            this.supplier = supplier;
        }

        @Override
        public TagLogger d(String msg, Object... args) {
            log(Log.DEBUG, null, tag, msg, args);
            return this;
        }

        @Override
        public TagLogger d(Object obj) {
            log(Log.DEBUG, null, tag, Objects.toString(obj));
            return this;
        }

        @Override
        public TagLogger i(String msg, Object... args) {
            log(Log.INFO, null, tag, msg, args);
            return this;
        }

        @Override
        public TagLogger i(Object obj) {
            log(Log.INFO, null, tag, Objects.toString(obj));
            return this;
        }

        @Override
        public TagLogger w(String msg, Object... args) {
            log(Log.WARN, null, tag, msg, args);
            return this;
        }

        @Override
        public TagLogger w(Object obj) {
            log(Log.WARN, null, tag, Objects.toString(obj));
            return this;
        }

        @Override
        public TagLogger w(Throwable t, String msg, Object... args) {
            log(Log.WARN, t, tag, msg, args);
            return this;
        }

        @Override
        public TagLogger e(String msg, Object... args) {
            log(Log.ERROR, null, tag, msg, args);
            return this;
        }

        @Override
        public TagLogger e(Object obj) {
            log(Log.ERROR, null, tag, Objects.toString(obj));
            return this;
        }

        @Override
        public TagLogger e(Throwable t, String msg, Object... args) {
            log(Log.ERROR, t, tag, msg, args);
            return this;
        }

        @Override
        public TagLogger wtf(String msg, Object... args) {
            log(Log.ASSERT, null, tag, msg, args);
            return this;
        }

        @Override
        public TagLogger wtf(Object obj) {
            log(Log.ASSERT, null, tag, Objects.toString(obj));
            return this;
        }

        @Override
        public TagLogger wtf(Throwable t, String msg, Object... args) {
            log(Log.ASSERT, t, tag, msg, args);
            return this;
        }

        @Override
        public TagLogger json(Object json) {
            return json(Log.DEBUG, json);
        }

        @Override
        public TagLogger json(int level, Object json) {
            // Runs only after the outer layer has allowed the level, so suppressed JSON calls
            // never invoke Gson. The JSON text is passed with no arguments, so percent signs in it
            // are not treated as format text.
            log(level, null, tag, supplier.get().toJson(json));
            return this;
        }

        abstract void log(int level, Throwable t, String tag, String msg, Object... args);
    }

    /**
     * Every method returns this wrapper, not the delegate, so chained calls keep being filtered.
     */
    static abstract class VisibilityTagLogger implements TagLogger {
        final TagLogger delegate;

        VisibilityTagLogger(TagLogger delegate) {
            this.delegate = delegate;
        }

        @Override
        public TagLogger d(String msg, Object... args) {
            if (allow(Log.DEBUG)) {
                delegate.d(msg, args);
            }
            return this;
        }

        @Override
        public TagLogger d(Object obj) {
            if (allow(Log.DEBUG)) {
                delegate.d(obj);
            }
            return this;
        }

        @Override
        public TagLogger i(String msg, Object... args) {
            if (allow(Log.INFO)) {
                delegate.i(msg, args);
            }
            return this;
        }

        @Override
        public TagLogger i(Object obj) {
            if (allow(Log.INFO)) {
                delegate.i(obj);
            }
            return this;
        }

        @Override
        public TagLogger w(String msg, Object... args) {
            if (allow(Log.WARN)) {
                delegate.w(msg, args);
            }
            return this;
        }

        @Override
        public TagLogger w(Object obj) {
            if (allow(Log.WARN)) {
                delegate.w(obj);
            }
            return this;
        }

        @Override
        public TagLogger w(Throwable t, String msg, Object... args) {
            if (allow(Log.WARN)) {
                delegate.w(t, msg, args);
            }
            return this;
        }

        @Override
        public TagLogger e(String msg, Object... args) {
            if (allow(Log.ERROR)) {
                delegate.e(msg, args);
            }
            return this;
        }

        @Override
        public TagLogger e(Object obj) {
            if (allow(Log.ERROR)) {
                delegate.e(obj);
            }
            return this;
        }

        @Override
        public TagLogger e(Throwable t, String msg, Object... args) {
            if (allow(Log.ERROR)) {
                delegate.e(t, msg, args);
            }
            return this;
        }

        @Override
        public TagLogger wtf(String msg, Object... args) {
            if (allow(Log.ASSERT)) {
                delegate.wtf(msg, args);
            }
            return this;
        }

        @Override
        public TagLogger wtf(Object obj) {
            if (allow(Log.ASSERT)) {
                delegate.wtf(obj);
            }
            return this;
        }

        @Override
        public TagLogger wtf(Throwable t, String msg, Object... args) {
            if (allow(Log.ASSERT)) {
                delegate.wtf(t, msg, args);
            }
            return this;
        }

        @Override
        public TagLogger json(Object json) {
            // The one-argument form is gated as DEBUG, the same level the inner json(Object) logs
            // at.
            if (allow(Log.DEBUG)) {
                delegate.json(json);
            }
            return this;
        }

        @Override
        public TagLogger json(int level, Object json) {
            // The caller's level is checked here. For example, json(Log.ERROR, x) is logged when
            // ERROR is allowed, even if DEBUG is not.
            if (allow(level)) {
                delegate.json(level, json);
            }
            return this;
        }

        abstract boolean allow(int level);
    }
}
