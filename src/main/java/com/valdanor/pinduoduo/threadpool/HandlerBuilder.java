/*
 * Creates PddHandler and platform Handler objects through a HandlerFactory that is instantiated
 * lazily, once, from the class chosen in the static initializer. A caller picks a target with
 * generate, generateMain or generateShare, and optionally sets callback, handlerOverride and
 * noLog. build or buildOrigin then passes those settings to the factory method that matches the
 * thread type. The static getMainHandler, getWorkHandler and shareHandler skip the builder and ask
 * the factory directly.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.Looper;

public class HandlerBuilder {
    /**
     * Selects the factory path. Main always uses the main looper, Work passes no looper so the
     * factory supplies its worker thread, and Normal uses the looper given to generate.
     */
    enum ThreadType {
        Main,
        Work,
        Normal
    }

    private static Class<? extends HandlerFactory> creatorClass;
    private static HandlerFactory creator;
    private static Object lock = new Object();

    private final ThreadBiz threadBiz;
    private final ThreadType type;

    /**
     * Defaults to the main looper, but only the Normal type reads it, so the looper-less
     * constructors leave it unused.
     */
    private Looper looper = Looper.getMainLooper();
    private boolean noLog = false;
    Handler.Callback callback;
    private PddHandler.HandlerOverride overrider;

    private HandlerBuilder(ThreadType type, ThreadBiz threadBiz) {
        this.type = type;
        this.threadBiz = threadBiz;
        init();
    }

    private HandlerBuilder(ThreadType type, ThreadBiz threadBiz, Looper looper) {
        this.type = type;
        this.threadBiz = threadBiz;
        this.looper = looper;
        init();
    }

    static {
        // creatorClass must be set before any getCreator call; class initialization runs this
        // block before any static method can be reached.
        initCreatorClass();
    }

    public static HandlerBuilder generate(ThreadBiz threadBiz, Looper looper) {
        return new HandlerBuilder(ThreadType.Normal, threadBiz, looper);
    }

    public static HandlerBuilder generateMain(ThreadBiz threadBiz) {
        return new HandlerBuilder(ThreadType.Main, threadBiz);
    }

    public static HandlerBuilder generateShare(ThreadBiz threadBiz) {
        return new HandlerBuilder(ThreadType.Work, threadBiz);
    }

    @Deprecated
    public static HandlerBuilder generateWork(ThreadBiz threadBiz) {
        return new HandlerBuilder(ThreadType.Work, threadBiz);
    }

    public static PddHandler getMainHandler(ThreadBiz threadBiz) {
        return getCreator().createMainHandler(threadBiz);
    }

    @Deprecated
    public static PddHandler getWorkHandler(ThreadBiz threadBiz) {
        return getCreator().createWorkerHandler(threadBiz);
    }

    public static PddHandler shareHandler(ThreadBiz threadBiz) {
        return getCreator().createWorkerHandler(threadBiz);
    }

    /**
     * Double-checked locking on lock creates the factory only once. Any failure of newInstance,
     * whether an exception or an error, ends in IllegalStateException with creator still null, so
     * the next call tries again.
     */
    private static HandlerFactory getCreator() {
        if (creator == null) {
            synchronized (lock) {
                if (creator == null) {
                    try {
                        creator = creatorClass.newInstance();
                        if (creator != null) {
                            return creator;
                        }
                        throw new IllegalStateException("No implementation found for IHandlerCreator");
                    } catch (Exception e1) {
                        if (creator == null) {
                            throw new IllegalStateException("No implementation found for IHandlerCreator");
                        }
                    } catch (Throwable th) {
                        if (creator == null) {
                            throw new IllegalStateException("No implementation found for IHandlerCreator");
                        }
                        throw th;
                    }
                }
            }
        }
        return creator;
    }

    private static void initCreatorClass() {
        creatorClass = DefaultHandlerFactory.class;
    }

    private void init() {

    }

    /**
     * Example: generate(biz, looper).callback(cb).noLog().build() calls createHandler(biz, looper,
     * cb, true, null). The same chain after generateMain passes the main looper instead, and after
     * generateShare it calls createHandlerWithCallback with no looper.
     */
    public PddHandler build() {
        switch (type){
            case Main:
                return getCreator().createHandler(threadBiz, Looper.getMainLooper(), callback, noLog, overrider);
            case Work:
                return getCreator().createHandlerWithCallback(threadBiz, callback, noLog, overrider);
            default:
                return getCreator().createHandler(threadBiz, looper, callback, noLog, overrider);
        }
    }

    /**
     * Dispatches the same way as build, but also hands the factory threadName and returns a plain
     * Handler instead of a PddHandler.
     */
    public Handler buildOrigin(String threadName) {
        switch (type){
            case Main:
                return getCreator().createLooperNamedHandler(threadBiz, Looper.getMainLooper(), threadName, callback, noLog, overrider);
            case Work:
                return getCreator().createNamedHandler(threadBiz, threadName, callback, noLog, overrider);
            default:
                return getCreator().createLooperNamedHandler(threadBiz, looper, threadName, callback, noLog, overrider);
        }
    }

    /**
     * Each setter returns this for chaining and only takes effect if called before build or
     * buildOrigin, which read the fields at that moment.
     */
    public HandlerBuilder callback(Handler.Callback callback) {
        this.callback = callback;
        return this;
    }

    public HandlerBuilder handlerOverride(PddHandler.HandlerOverride overrider){
        this.overrider = overrider;
        return this;
    }

    public HandlerBuilder noLog(){
        this.noLog = true;
        return this;
    }
}
