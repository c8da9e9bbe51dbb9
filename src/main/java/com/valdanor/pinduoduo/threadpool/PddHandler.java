/*
 * Wraps one platform Handler, created in the constructor, and forwards every post, send, obtain,
 * remove and query call to it, dropping any tag or methodTag argument. The constructor decides
 * which handler is wrapped: either a plain Handler, or a CompatHandler that takes a
 * Handler.Callback and an optional HandlerOverride. The deprecated constructors adapt two older
 * listener interfaces into a Handler.Callback, one of them held weakly. HandlerOverride lets
 * outside code intercept dispatchMessage and handleMessage and still reach the base behavior
 * through the IHandler super-call methods.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class PddHandler {

    /**
     * Assigned once by whichever constructor runs. All public methods act on it, and
     * getOriginHandler exposes it for Handler APIs this class does not wrap.
     */
    final Handler originHandler;

    /**
     * Wraps a plain Handler with no callback. Sent messages therefore reach only the empty default
     * Handler.handleMessage, while posted Runnables still run.
     */
    PddHandler(ThreadBiz threadBiz, Looper looper, boolean isNoLog) {
        originHandler = createOriginHandler(looper, isNoLog);
    }

    @Deprecated
    PddHandler(ThreadBiz threadBiz, Looper looper, RunnableOverride runnableOverride) {
        this(threadBiz, looper, runnableOverride, false);
    }

    @Deprecated
    PddHandler(ThreadBiz threadBiz, Looper looper, RunnableOverride runnableOverride, boolean isNoLog) {
        // WeakCallback does not keep runnableOverride alive, so the caller must hold its own
        // reference; otherwise messages stop reaching it once it is collected.
        originHandler = createHandler(looper, new WeakCallback(runnableOverride), isNoLog, null);
    }

    @Deprecated
    PddHandler(ThreadBiz threadBiz, Looper looper, HandlerCallbackOverride callbackOverride) {
        this(threadBiz, looper, callbackOverride, false);
    }

    @Deprecated
    PddHandler(ThreadBiz threadBiz, Looper looper, HandlerCallbackOverride callbackOverride, boolean isNoLog) {
        originHandler = createHandler(looper, new CallbackAdapter(callbackOverride), isNoLog, null);
    }

    PddHandler(ThreadBiz threadBiz, Looper looper) {
        this(threadBiz, looper, false);
    }

    /**
     * callback and overrider may each be null; with both null the CompatHandler acts as a plain
     * Handler on the given looper.
     */
    PddHandler(ThreadBiz threadBiz, Looper looper, Handler.Callback callback, boolean isNoLog, HandlerOverride overrider) {
        originHandler = createHandler(looper, callback, isNoLog, overrider);
    }

    /**
     * This method and createHandler are called from constructors, so a package subclass's override
     * runs before that subclass's own fields are assigned.
     */
    Handler createOriginHandler(Looper looper, boolean isNoLog) {
        return new Handler(looper);
    }

    Handler createHandler(Looper looper, Handler.Callback callback, boolean isNoLog, PddHandler.HandlerOverride handlerOverride) {
        return new CompatHandler(looper, callback, isNoLog, handlerOverride);
    }

    public Looper getLooper() {
        return originHandler.getLooper();
    }

    public Handler getOriginHandler() {
        return originHandler;
    }

    public boolean hasMessages(int what) {
        return originHandler.hasMessages(what);
    }

    public boolean hasMessages(int what, Object object) {
        return originHandler.hasMessages(what, object);
    }

    /**
     * Message.obtain with this handler sets the message target, so sendToTarget later delivers the
     * message here. tag is not used by any obtainMessage overload.
     */
    public Message obtainMessage(String tag) {
        return Message.obtain(originHandler);
    }

    public Message obtainMessage(String tag, int what) {
        return Message.obtain(originHandler, what);
    }

    public Message obtainMessage(String tag, int what, int arg1, int arg2) {
        return Message.obtain(originHandler, what, arg1, arg2);
    }

    public Message obtainMessage(String tag, int what, int arg1, int arg2, Object obj) {
        return Message.obtain(originHandler, what, arg1, arg2, obj);
    }

    public Message obtainMessage(String tag, int what, Object obj) {
        return Message.obtain(originHandler, what, obj);
    }

    public Message obtainMessage(String tag, Runnable runnable) {
        return Message.obtain(originHandler, runnable);
    }

    /**
     * Returns false when the runnable could not be queued, for example because the looper is
     * exiting.
     */
    public boolean post(String tag, Runnable runnable) {
        return originHandler.post(runnable);
    }

    public boolean post(String tag, String methodTag, Runnable runnable) {
        return originHandler.post(runnable);
    }

    public boolean postAtFrontOfQueue(String tag, Runnable runnable) {
        return originHandler.postAtFrontOfQueue(runnable);
    }

    /**
     * uptimeMillis is on the SystemClock.uptimeMillis time base, not wall-clock time. The token
     * overload lets removeCallbacks(r, token) target only this posting.
     */
    public boolean postAtTime(String tag, Runnable runnable, long uptimeMillis) {
        return originHandler.postAtTime(runnable, uptimeMillis);
    }

    public boolean postAtTime(String tag, Runnable runnable, Object object, long uptimeMillis) {
        return originHandler.postAtTime(runnable, object, uptimeMillis);
    }

    public boolean postDelayed(String tag, Runnable runnable, long delayMillis) {
        return originHandler.postDelayed(runnable, delayMillis);
    }

    public boolean postDelayed(String tag, Runnable runnable, Object object, long delayMillis) {
        return originHandler.postDelayed(runnable, object, delayMillis);
    }

    public boolean postDelayed(String tag, String methodTag, Runnable runnable, long delayMillis) {
        return originHandler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        originHandler.removeCallbacks(r);
    }

    public void removeCallbacks(Runnable r, Object token) {
        originHandler.removeCallbacks(r, token);
    }

    /**
     * A null token removes every pending callback and message on the wrapped handler.
     */
    public void removeCallbacksAndMessages(Object token) {
        originHandler.removeCallbacksAndMessages(token);
    }

    public void removeMessages(int what) {
        originHandler.removeMessages(what);
    }

    public void removeMessages(int what, Object object) {
        originHandler.removeMessages(what, object);
    }

    /**
     * The send overloads differ only in the unused tag and methodTag, and each returns the
     * underlying Handler result unchanged.
     */
    public boolean sendEmptyMessage(String tag, int what) {
        return originHandler.sendEmptyMessage(what);
    }

    public boolean sendEmptyMessage(String tag, String methodTag, int what) {
        return originHandler.sendEmptyMessage(what);
    }

    public boolean sendEmptyMessageAtTime(String tag, int what, long uptimeMillis) {
        return originHandler.sendEmptyMessageAtTime(what, uptimeMillis);
    }

    public boolean sendEmptyMessageAtTime(String tag, String methodTag, int what, long uptimeMillis) {
        return originHandler.sendEmptyMessageAtTime(what, uptimeMillis);
    }

    public boolean sendEmptyMessageDelayed(String tag, int what, long delayMillis) {
        return originHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public boolean sendEmptyMessageDelayed(String tag, String methodTag, int what, long delayMillis) {
        return originHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public boolean sendMessage(String tag, Message msg) {
        return originHandler.sendMessage(msg);
    }

    public boolean sendMessage(String tag, String methodTag, Message msg) {
        return originHandler.sendMessage(msg);
    }

    public boolean sendMessageAtFrontOfQueue(String tag, Message msg) {
        return originHandler.sendMessageAtFrontOfQueue(msg);
    }

    public boolean sendMessageAtFrontOfQueue(String tag, String methodTag, Message msg) {
        return originHandler.sendMessageAtFrontOfQueue(msg);
    }

    public boolean sendMessageAtTime(String tag, Message msg, long uptimeMillis) {
        return originHandler.sendMessageAtTime(msg, uptimeMillis);
    }

    public boolean sendMessageAtTime(String tag, String methodTag, Message msg, long uptimeMillis) {
        return originHandler.sendMessageAtTime(msg, uptimeMillis);
    }

    public boolean sendMessageDelayed(String tag, Message msg, long delayMillis) {
        return originHandler.sendMessageDelayed(msg, delayMillis);
    }

    public boolean sendMessageDelayed(String tag, String methodTag, Message msg, long delayMillis) {
        return originHandler.sendMessageDelayed(msg, delayMillis);
    }

    public interface HandlerCallbackOverride {
        void handleMessage(Message msg);
    }

    /**
     * Adapts the older interface to Handler.Callback. Returning true tells Handler.dispatchMessage
     * the message is handled, so neither CompatHandler.handleMessage nor handleMessageOverride is
     * reached for sent messages. Posted Runnables bypass the callback entirely.
     */
    static class CallbackAdapter implements Handler.Callback {
        private final HandlerCallbackOverride target;

        CallbackAdapter(HandlerCallbackOverride target) {
            this.target = target;
        }

        @Override
        public boolean handleMessage(Message msg) {
            target.handleMessage(msg);
            return true;
        }
    }

    public interface RunnableOverride {
        void onMessage(Message msg);
    }

    /**
     * Holds the target weakly. Once the target is collected, messages are still reported as
     * handled but go nowhere.
     */
    static class WeakCallback implements Handler.Callback {
        private final WeakReference<RunnableOverride> listenerRef;

        WeakCallback(RunnableOverride target) {
            listenerRef = new WeakReference<>(target);
        }

        @Override
        public boolean handleMessage(Message msg) {
            RunnableOverride target = listenerRef.get();
            if (target != null) {
                target.onMessage(msg);
            }
            return true;
        }
    }

    /**
     * Subclass this and override either method to intercept. Calling the matching IHandler
     * super-call keeps the normal behavior, and leaving it out suppresses it. Example: a
     * dispatchMessageOverride that logs and then calls handler.dispatchMessageSuperCall(msg) adds
     * logging around normal dispatch.
     */
    public static class HandlerOverride {
        public void dispatchMessageOverride(IHandler handler, Message msg) {
            handler.dispatchMessageSuperCall(msg);
        }
        public void handleMessageOverride(IHandler handler, Message msg) {
            handler.handleMessageSuperCall(msg);
        }
        public interface IHandler {
            void dispatchMessageSuperCall(Message msg);
            void handleMessageSuperCall(Message msg);
        }
    }

    /**
     * Routes dispatchMessage and handleMessage through overrideHandler when it is set; with null
     * it behaves as a plain Handler with the given callback.
     */
    static class CompatHandler extends Handler implements HandlerOverride.IHandler {
        private HandlerOverride overrideHandler;

        public CompatHandler(Looper looper, Callback callback, boolean isNoLog, HandlerOverride handlerOverride) {
            super(looper, callback);
            this.overrideHandler = handlerOverride;
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (overrideHandler != null) {
                overrideHandler.dispatchMessageOverride(this, msg);
            } else {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (overrideHandler != null) {
                overrideHandler.handleMessageOverride(this, msg);
            } else {
                super.handleMessage(msg);
            }
        }

        /**
         * These super-call methods give HandlerOverride a path to the base Handler code. Calling
         * dispatchMessage or handleMessage instead would re-enter the override and recurse without
         * end.
         */
        @Override
        public void dispatchMessageSuperCall(Message msg) {
            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessageSuperCall(Message msg) {
            super.handleMessage(msg);
        }
    }

}
