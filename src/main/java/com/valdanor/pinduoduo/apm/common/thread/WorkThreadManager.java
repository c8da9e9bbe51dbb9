package com.valdanor.pinduoduo.apm.common.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.EnumMap;
import java.util.Map;

/**
 * The apm modules' threads: one shared worker thread for short tasks, and one dedicated thread
 * per {@link WorkerType} for the monitors that keep their own message loop.
 */
public class WorkThreadManager {

    public enum WorkerType {
        Worker, Caton, Leak
    }

    private static final WorkThreadManager INSTANCE = new WorkThreadManager();

    private final Map<WorkerType, HandlerThread> threads = new EnumMap<>(WorkerType.class);
    private volatile PddHandler workHandler;
    private volatile PddHandler mainHandler;

    public static WorkThreadManager getInstance() {
        return INSTANCE;
    }

    /** The started thread of this type, made on first use. */
    public HandlerThread obtainThread(WorkerType type) {
        synchronized (threads) {
            HandlerThread thread = threads.get(type);
            if (thread == null || !thread.isAlive()) {
                thread = new HandlerThread("Papm#" + type.name());
                thread.start();
                threads.put(type, thread);
            }
            return thread;
        }
    }

    /** Handler of the shared worker thread. */
    public PddHandler getWorkHandler() {
        if (workHandler == null) {
            synchronized (this) {
                if (workHandler == null) {
                    workHandler = newHandler2(obtainThread(WorkerType.Worker).getLooper());
                }
            }
        }
        return workHandler;
    }

    public PddHandler getMainHandler2() {
        if (mainHandler == null) {
            synchronized (this) {
                if (mainHandler == null) {
                    mainHandler = HandlerBuilder.generateMain(ThreadBiz.Papm).build();
                }
            }
        }
        return mainHandler;
    }

    public PddHandler newHandler2(Looper looper) {
        return HandlerBuilder.generate(ThreadBiz.Papm, looper).build();
    }

    /** A handler on the looper whose messages all go to the override. */
    public PddHandler newHandlerWithCallback(Looper looper, final PddHandler.HandlerCallbackOverride override) {
        return HandlerBuilder.generate(ThreadBiz.Papm, looper).callback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                override.handleMessage(msg);
                return true;
            }
        }).build();
    }

    /** Runs the task on the worker thread, after what is already queued. */
    public void executeTask(Runnable task) {
        getWorkHandler().post("Papm#executeTask", task);
    }

    public void postTask(Runnable task) {
        getWorkHandler().post("Papm#postTask", task);
    }

    public void postDelayedTask(Runnable task, long delayMillis) {
        getWorkHandler().postDelayed("Papm#postDelayedTask", task, delayMillis);
    }
}
