/*
 * Runs Runnables and Messages on a small set of Android looper threads: the main thread, one
 * default background thread started at class load, an optional custom thread, and a push-dispatch
 * thread started on first use. Loopers are kept in a registry keyed by integer id. attachHandler
 * looks an id up and falls back to the default background looper when the id is absent. So
 * attaching to the custom id before createCustomThread has run gives a handler on the background
 * thread. The dispatch methods post at once, or with a delay when the delay is positive.
 */
package com.valdanor.basiccomponent.titan.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

public class ThreadRegistry {

    /**
     * Id of the default background looper; it is also the fallback for any id not found in
     * threadLoops.
     */
    public static final int REGISTRY_ID_DEFAULT_BACKGROUND = 1;
    public static final int REGISTRY_ID_MAIN = 0;
    /**
     * Registry id of the single custom thread; createCustomThread always returns it, so repeated
     * calls share one thread.
     */
    private static final int DEFAULT_CUSTOM_REGISTRY_ID = 11;
    /**
     * Guards the one-time custom thread creation and every read of threadLoops. SparseArray is not
     * thread-safe, and createCustomThread appends to it after class load.
     */
    private static final Object createCustomThreadLock = new Object();
    /**
     * Volatile so the unlocked fast-path check in createCustomThread sees a write made by another
     * thread.
     */
    private static volatile boolean hasCreateCustomThread;
    private static Handler pushDispatchHandler;
    private static final Object pushDispatchHandlerlock = new Object();

    private static final Handler defaultBackgroundHandler;
    private static final Handler mainHandler;
    private static final SparseArray<Looper> threadLoops;

    static {
        // Runs once at class load, so the background looper is registered before any dispatch or
        // attach. HandlerThread.getLooper blocks until the new thread has prepared its looper.
        threadLoops = new SparseArray<>();
        mainHandler = new Handler(Looper.getMainLooper());
        threadLoops.append(REGISTRY_ID_MAIN, Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("Network" + '#' + "default");
        thread.start();
        Looper looper = thread.getLooper();
        defaultBackgroundHandler = new Handler(looper);
        threadLoops.append(REGISTRY_ID_DEFAULT_BACKGROUND, looper);
    }

    public interface Callback {

        void handleMessage(Message message);
    }

    /**
     * Returns a new Handler on each call, bound to the registered looper. An unknown id, such as
     * 11 before createCustomThread has run, yields a handler on the default background thread.
     */
    public static Handler attachHandler(int registryId) {
        SparseArray<Looper> sparseArray = threadLoops;
        Looper looper;
        synchronized (createCustomThreadLock) {
            looper = sparseArray.get(registryId);
            if (looper == null) {
                looper = sparseArray.get(REGISTRY_ID_DEFAULT_BACKGROUND);
            }
        }
        return new Handler(looper);
    }

    /**
     * Same lookup and fallback, but each message is passed to the callback on the looper's thread
     * instead of to Handler's default handling.
     */
    public static Handler attachHandler(int registryId, Callback callback) {
        SparseArray<Looper> sparseArray = threadLoops;
        Looper looper;
        synchronized (createCustomThreadLock) {
            looper = sparseArray.get(registryId);

            if (looper == null) {
                looper = sparseArray.get(REGISTRY_ID_DEFAULT_BACKGROUND);
            }
        }

        return new Handler(looper) {
            @Override
            public void handleMessage(Message message) {
                callback.handleMessage(message);
            }
        };
    }

    /**
     * Handler.removeCallbacks only removes entries posted through this same handler. Work posted
     * via dispatchToBackgroundThread is cancelled, but work posted through a handler from
     * attachHandler(1) is not.
     */
    public static void cancelPendingBackgroundRunnable(Runnable runnable) {
        defaultBackgroundHandler.removeCallbacks(runnable);
    }

    /**
     * return registryId
     */
    public static int createCustomThread() {
        // The flag check skips the lock after the first call. The second check inside the lock
        // stops two racing callers from each starting a thread.
        if (!hasCreateCustomThread) {
            synchronized (createCustomThreadLock) {
                if (!hasCreateCustomThread) {
                    HandlerThread thread = new HandlerThread("Network" + '#' + "titan" + DEFAULT_CUSTOM_REGISTRY_ID);
                    thread.start();
                    threadLoops.append(DEFAULT_CUSTOM_REGISTRY_ID, thread.getLooper());
                    // Set only after the looper is registered, so a caller that sees true finds
                    // the id in threadLoops.
                    hasCreateCustomThread = true;
                }
            }
        }
        return DEFAULT_CUSTOM_REGISTRY_ID;
    }

    public static void dispatchInMainThread(Runnable runnable) {
        dispatchInMainThread(runnable, 0);
    }

    /**
     * A delay of zero or less posts immediately; for example, -5 behaves like 0.
     */
    public static void dispatchInMainThread(Runnable runnable, long delayMillis) {
        if (delayMillis <= 0) {
            mainHandler.post(runnable);
        } else {
            mainHandler.postDelayed(runnable, delayMillis);
        }
    }

    public static void dispatchInPushHandlerThread(Runnable runnable) {
        dispatchInPushHandlerThread(runnable, 0);
    }

    public static void dispatchInPushHandlerThread(Runnable runnable, long delayMillis) {
        if (delayMillis <= 0) {
            getPushDispatchHandler().post(runnable);
        } else {
            getPushDispatchHandler().postDelayed(runnable, delayMillis);
        }
    }

    public static void dispatchToBackgroundThread(Runnable runnable) {
        dispatchToBackgroundThread(runnable, 0);
    }

    public static void dispatchToBackgroundThread(Runnable runnable, long delayMillis) {
        if (delayMillis <= 0) {
            defaultBackgroundHandler.post(runnable);
        } else {
            defaultBackgroundHandler.postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Its looper is never added to threadLoops, so attachHandler cannot reach this thread; it is
     * used only through dispatchInPushHandlerThread.
     */
    private static Handler getPushDispatchHandler() {
        if (pushDispatchHandler == null) {
            synchronized (pushDispatchHandlerlock) {
                if (pushDispatchHandler == null) {
                    HandlerThread thread = new HandlerThread("Network" + '#' + "pushDispatchThread");
                    thread.start();
                    Looper looper = thread.getLooper();
                    pushDispatchHandler = new Handler(looper);
                }
            }
        }
        return pushDispatchHandler;
    }
}
