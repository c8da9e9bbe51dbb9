/*
 * Carries JsonMessage objects between processes. Outgoing, dispatchToDispatcher encodes the
 * message with MessageBundleCodec and passes it to l.b together with the process name from init
 * and IpcDispatchReceiver. That receiver hands the event to an IpcEventChannelAdapter and replies
 * with IPCVoid. Incoming, the callback that init installs feeds each event to handleIpcEvent,
 * which filters it and then re-sends it on the main thread to this process's MessageCenter2 only.
 * init must run first so dispatcherProcess is set.
 */
package com.valdanor.pinduoduo.basekit.message;

import android.app.PddActivityThread;
import android.text.TextUtils;

import cc.dorteza.ipcinvoker.annotation.Singleton;
import cc.dorteza.ipcinvoker.event.c;
import cc.dorteza.ipcinvoker.event.d;
import cc.dorteza.ipcinvoker.g_2;
import cc.dorteza.ipcinvoker.l;
import cc.dorteza.ipcinvoker.type.IPCVoid;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * The dispatcher used to dispatch message, can has multi instances in different process,
 * they will send message to each other.
 */
public class MultiMessageDispatcher implements ProcessDispatcher {

    /**
     * volatile so that the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private volatile static MultiMessageDispatcher instance;
    private static String dispatcherProcess;
    private static final String DEFAULT_TASK = "MultiMessageDispatcher#onNotify";
    private static final String TAG = "MultiMessageDispatcher";
    private static final PddHandler mainHandler =
            ThreadPool.getInstance().newMainHandler(ThreadBiz.HX);
    private static String defaultDispatcherProcess = "com.valdanor.pinduoduo:titan";
    private c<Event2> ipcEventChannel;

    private MultiMessageDispatcher() {
        // nothing
    }

    /**
     * The lock is taken only while instance is still null, so later calls read the field without
     * locking.
     */
    public static MultiMessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MultiMessageDispatcher.class) {
                if (instance == null) {
                    instance = new MultiMessageDispatcher();
                }
            }
        }
        return instance;
    }

    private volatile boolean initialized;

    /**
     * The flag is set under the class lock, so only the first call sets up the channel; later
     * calls, even with another process name, return at once.
     */
    public void init(String dispatcherProcess) {
        if (initialized) {

            return;
        }
        synchronized (MultiMessageDispatcher.class) {
            if (initialized) {
                return;
            }
            initialized = true;
        }
        Logger.i(TAG, "[init] dispatcherProcess:" +dispatcherProcess);
        this.dispatcherProcess = dispatcherProcess;
        ipcEventChannel = new c<>(dispatcherProcess, IpcEventChannelAdapter.class);
        // The callback casts each incoming object to Event2 and hands it to handleIpcEvent.
        ipcEventChannel.b(new d() {

            @Override
            public void onCallback(Object o) {
                onEvent((Event2) o);
            }

            public void onEvent(final Event2 event) {
                handleIpcEvent(event);
            }
        });

    }

    private void handleIpcEvent(final Event2 event) {
        // Only events built by MessageBundleCodec.toBundle carry this name; anything else is
        // ignored.
        if (null == event || !TextUtils.equals(event.getName(), "MULTI_MESSAGE_CENTER_KEY")) {

            return;
        }
        if (null == event.getData()) {

            return;
        }
        String currentProcessName = PddActivityThread.currentProcessName();
        String eventProcess = event.getData().getString("MSG_PROCESS");

        // Events are dropped when either process name is unknown or when they came from this
        // process. An event from "app" reaching "app" is dropped; one reaching "app:titan" is
        // delivered.
        if (TextUtils.isEmpty(currentProcessName)
                || TextUtils.isEmpty(eventProcess)
                || TextUtils.equals(currentProcessName, eventProcess)) {
            Logger.i(TAG, "don't dispatch this event : " + event.getData() + " , currentProcessName : "
                    + currentProcessName + " , eventProcess : " + eventProcess);

            return;
        }
        Logger.i(TAG, "ipc event " +
                        "onCallback(currentProcess: %s, eventProcess: %s, event: %s)",
                currentProcessName,
                eventProcess,
                event.getData());
        // 切换到主线程，仅在当前进程内分发
        mainHandler.post(DEFAULT_TASK, new Runnable() {

            @Override
            public void run() {
                // The event is decoded on the main thread, inside the posted task.
                JsonMessage message = MessageBundleCodec.fromBundle(event);

                // crossProcess is false so the received message is not forwarded back out, which
                // would loop between processes.
                MessageCenter2.getInstance().sendMessageOptionally(
                        message, false);
            }
        });
    }

    /**
     * Dispatch message from local process to the dispatcher process
     * 转发消息至 Dispatcher 进程
     *
     * @param message the message to be sent
     */
    @Override
    public void dispatchToDispatcher(final JsonMessage message) {
        try {

            // toBundle stamps the current process name, which lets receiving processes skip their
            // own copies.
            final Event2 event = MessageBundleCodec.toBundle(message);
            Logger.i(TAG, "sendMessageToOtherProcess(%s) to dispatcher process", message.name);
            l.b(dispatcherProcess, event, IpcDispatchReceiver.class, new g_2() {

                @Override
                public void onCallback(Object o) {
                    onResult((IPCVoid) o);
                }

                public void onResult(IPCVoid result) {
                    Logger.i(TAG, "sendMessageToOtherProcess(%s) to dispatcher process, onCallback",
                            message.name);
                }
            });
        } catch (Throwable e) {
            // Any failure is logged and swallowed, so the message is not forwarded and the caller
            // sees no exception.
            Logger.i(TAG, "sendMessageToOtherProcess fail, message name : " + message.name);
        }
    }

    @Singleton
    private static final class IpcDispatchReceiver
            implements cc.dorteza.ipcinvoker.d_2 {

        private final IpcEventChannelAdapter eventHandler = new IpcEventChannelAdapter();

        @Override
        public void a(Object o, g_2 callback) {
            handle((Event2) o, callback);
        }

        /**
         * After passing the event to the adapter, it replies with IPCVoid at once, which triggers
         * the sender's callback log.
         */
        public void handle(Event2 arg, g_2<IPCVoid> callback) {
            eventHandler.b(arg);
            callback.onCallback(IPCVoid.getInstance());
        }
    }


    /**
     * Fixes the type parameter to Event2; this same class is given to the channel built in init
     * and is instantiated in IpcDispatchReceiver.
     */
    private static final class IpcEventChannelAdapter extends
            cc.dorteza.ipcinvoker.event.a_2<Event2> {
    }
}
