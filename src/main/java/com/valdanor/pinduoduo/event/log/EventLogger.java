/*
 * Static logging facade for the event module. Each call goes to one delegate, created on first use
 * from the loggerClass on EventHub's handler. If that class is absent or cannot be instantiated, a
 * StubFactory stub is used instead.
 */
package com.valdanor.pinduoduo.event.log;

import com.valdanor.pinduoduo.event.EventHub;
import com.valdanor.pinduoduo.event.stub.StubFactory;

public class EventLogger {

    /**
     * Set once under the class lock, then reused for every call.
     */
    private static EventLogDelegate delegate;

    private EventLogger() {

    }

    public static void info(String tag, String msg) {
        getDelegate().info(tag, msg);
    }

    public static void infof(String tag, String msg, Object... args) {
        getDelegate().infof(tag, msg, args);
    }

    public static void warn(String tag, String msg) {
        getDelegate().warn(tag, msg);
    }
    public static void warnf(String tag, String msg, Object... args) {
        getDelegate().warnf(tag, msg, args);
    }
    public static void error(String tag, Throwable throwable) {
        getDelegate().error(tag, throwable);
    }


    /**
     * 1. 使用外部提供的代理，如果提供了的话。当然这里还是允许抛⼀异常，则使用下方 2
     * 2. 使用被依赖的代理（自己实现的代理），
     */
    private static EventLogDelegate getDelegate() {
        if (delegate != null) {
            return delegate;
        }
        synchronized (EventLogger.class) {
            if (delegate == null) {
                // 外部提供的代理
                Class<? extends EventLogDelegate> delegateClass = EventHub.getHandler().loggerClass;
                if (delegateClass != null) {
                    try {
                        // Reflection needs an accessible no-arg constructor. Any exception is
                        // printed to stderr, and the stub is used instead.
                        delegate = delegateClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 被依赖的代理
                if (delegate == null) {
                    // This fallback means getDelegate never returns null, so the static methods
                    // need no null checks.
                    delegate = StubFactory.createStub(EventLogDelegate.class);
                }
            }
        }
        return delegate;
    }
}
