package cc.dorteza.ipcinvoker;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import cc.dorteza.ipcinvoker.annotation.Singleton;
import cc.dorteza.ipcinvoker.util.IPCLog;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The IPC invoker: runs a task class ({@link d_2}) in a target process and hands its result to a
 * callback. A task for this process runs here, on an IPC worker thread; this build has one process
 * only, so another process can't be reached and the call fails (the callback, where the caller
 * gave a default result, gets that).
 */
public class l {

    private static final String TAG = "IPC.IPCInvoker";

    private static final Map<Class<?>, d_2> singletons = new ConcurrentHashMap<>();

    private static volatile ScheduledExecutorService worker;
    private static volatile Handler mainHandler;
    private static volatile Context context;

    /** Sets the invoker up in this process (once). */
    public static void a() {
        if (context != null) {
            return;
        }
        synchronized (l.class) {
            if (context == null) {
                context = j_2.b();
                IPCLog.info(TAG, "setup IPCInvoker in process %s", j_2.f());
            }
        }
    }

    /**
     * Runs the task in the target process; the callback (may be null) gets what the task answers.
     *
     * @return whether the task was started
     */
    public static boolean b(String process, Object data, Class<? extends d_2> taskClass, g_2 callback) {
        return invoke(process, data, taskClass, callback, false, 0L, false, null);
    }

    /**
     * Connects to the IPC service of the target process; the connection hears of it on the main
     * thread.
     *
     * @return whether the connection is being made
     */
    public static boolean d(final String process, final ServiceConnection connection) {
        a();
        if (connection == null) {
            return false;
        }
        if (!j_2.e(process)) {
            IPCLog.error(TAG, "connect to process %s failed, it is not reachable from %s", process, j_2.f());
            return false;
        }
        final ComponentName name = new ComponentName(context.getPackageName(), BaseIPCService.class.getName());
        main().post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(name, new Binder());
            }
        });
        return true;
    }

    /**
     * @param uiThread        whether the callback runs on the main thread
     * @param timeoutMs       when above 0, the callback gets the default result if the task has not
     *                        answered by then (a later answer is dropped)
     * @param defaultOnFailure whether a call that can't be made still calls back, with the default
     */
    static boolean invoke(String process, final Object data, Class<? extends d_2> taskClass, g_2 callback,
                          boolean uiThread, long timeoutMs, boolean defaultOnFailure, final Object defaultResult) {
        a();
        final Reply reply = new Reply(callback, uiThread);
        if (taskClass == null) {
            IPCLog.error(TAG, "invoke failed, task class is null");
            return false;
        }
        if (!j_2.e(process)) {
            IPCLog.error(TAG, "invoke %s failed, process %s is not reachable from %s",
                    taskClass.getName(), process, j_2.f());
            if (defaultOnFailure) {
                reply.fail(defaultResult);
            }
            return false;
        }
        final d_2 task = newTask(taskClass);
        if (task == null) {
            if (defaultOnFailure) {
                reply.fail(defaultResult);
            }
            return false;
        }
        if (timeoutMs > 0) {
            worker().schedule(new Runnable() {
                @Override
                public void run() {
                    if (reply.fail(defaultResult)) {
                        IPCLog.warn(TAG, "invoke %s timed out", task.getClass().getName());
                    }
                }
            }, timeoutMs, TimeUnit.MILLISECONDS);
        }
        worker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.a(data, reply);
                } catch (Throwable e) {
                    IPCLog.error(TAG, "invoke %s failed: %s", task.getClass().getName(), e);
                    reply.fail(defaultResult);
                }
            }
        });
        return true;
    }

    private static d_2 newTask(Class<? extends d_2> taskClass) {
        boolean singleton = taskClass.isAnnotationPresent(Singleton.class);
        if (singleton) {
            d_2 task = singletons.get(taskClass);
            if (task != null) {
                return task;
            }
        }
        try {
            Constructor<? extends d_2> constructor = taskClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            d_2 task = constructor.newInstance();
            if (singleton) {
                d_2 previous = singletons.putIfAbsent(taskClass, task);
                if (previous != null) {
                    task = previous;
                }
            }
            return task;
        } catch (Exception e) {
            IPCLog.error(TAG, "create task %s failed: %s", taskClass.getName(), e);
            return null;
        }
    }

    private static ScheduledExecutorService worker() {
        if (worker == null) {
            synchronized (l.class) {
                if (worker == null) {
                    final AtomicInteger count = new AtomicInteger();
                    worker = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, "IPCInvoker#Worker-" + count.incrementAndGet());
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
                }
            }
        }
        return worker;
    }

    private static Handler main() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Passes the task's answers to the caller's callback, on the thread asked for. Once the call has
     * failed or timed out, answers are dropped.
     */
    private static final class Reply implements g_2<Object> {
        private static final int PENDING = 0, ANSWERED = 1, FAILED = 2;

        private final g_2 callback;
        private final boolean uiThread;
        private final AtomicInteger state = new AtomicInteger(PENDING);

        Reply(g_2 callback, boolean uiThread) {
            this.callback = callback;
            this.uiThread = uiThread;
        }

        @Override
        public void onCallback(Object data) {
            if (!state.compareAndSet(PENDING, ANSWERED) && state.get() == FAILED) {
                return;
            }
            deliver(data);
        }

        /** @return whether the default went out (only while nothing has been answered) */
        boolean fail(Object defaultResult) {
            if (!state.compareAndSet(PENDING, FAILED)) {
                return false;
            }
            deliver(defaultResult);
            return true;
        }

        @SuppressWarnings("unchecked")
        private void deliver(final Object data) {
            if (callback == null) {
                return;
            }
            if (uiThread && !j_2.j()) {
                main().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCallback(data);
                    }
                });
            } else {
                callback.onCallback(data);
            }
        }
    }
}
