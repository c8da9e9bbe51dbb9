/*
 * Keeps, per message name, a list of ReceiverEntry objects and delivers each JsonMessage to them
 * on the thread that the receiver's Receiver annotation asks for. Registering reads that
 * annotation from the receiver's own onReceive, wraps the receiver in a pooled entry and replaces
 * any earlier entry for the same receiver under that name. Sending looks up the list, runs each
 * entry through postToReceiver, and can then forward the message to other processes. Unregistering
 * recycles the entry and drops the name once its list is empty.
 */
package com.valdanor.pinduoduo.basekit.message;

import android.os.Looper;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.a.RegistrationListener;
import com.valdanor.pinduoduo.basekit.message.c.AsyncHandler;
import com.valdanor.pinduoduo.basekit.message.c.MainThreadHandler;
import com.valdanor.pinduoduo.basekit.message.c.ThreadPoolHandler;
import com.valdanor.pinduoduo.basekit.message.d.ReceiverEntry;
import com.valdanor.pinduoduo.basekit.message.thread.Receiver;
import com.valdanor.pinduoduo.basekit.message.thread.ReceiverMethodHelper;
import com.valdanor.pinduoduo.basekit.message.thread.ThreadMode;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddExecutor;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 提供消息事件的注册、反注册及消息分发能力.
 */
public class MessageCenter2 {

    private static final String TAG = "MessageCenter";

    /**
     * Set by the constructor and used for cross-process forwarding whenever
     * GlobalDispatcherHolder.dispatcher is null.
     */
    private static MultiMessageDispatcher dispatcher;

    /**
     * 单次分发耗时超过该阈值(毫秒)时打印警告日志
     */
    private long slowDispatchThresholdMs = 50;


    /**
     * The singleton is built on the first call, and building it also fetches the
     * MultiMessageDispatcher singleton.
     */
    public static MessageCenter2 getInstance() {
        return MessageCenter2.InstanceHolder.INSTANCE;
    }

    private MessageCenter2() {
        dispatcher = MultiMessageDispatcher.getInstance();
    }

    /**
     * The JVM initialises this holder class once, on first use, so only one instance is created
     * even when several threads race.
     */
    private static class InstanceHolder {
        private static final MessageCenter2 INSTANCE = new MessageCenter2();
    }

    /**
     * 注册消息监听器。注册后，如果该 messageName 有新消息，则 messageReceiver 将会收到。
     *
     * @param messageReceiver 消息接收器
     * @param messageName     要订阅的消息名称
     */
    public synchronized void registerReceiver(final MessageReceiver messageReceiver, String messageName) {
        registerReceiverWithTag(messageReceiver, messageName, null);
    }

    /**
     * 注册同一个 {@link MessageReceiver#onReceive(JsonMessage)} 以接收多个 messageName.
     *
     * @param messageReceiver 消息接收器
     * @param messageNames    要订阅的消息名称
     */
    public void registerReceivers(final MessageReceiver messageReceiver, final List<String> messageNames) {
        // Registers with a null tag.
        registerReceiversWithTag(messageReceiver, messageNames, null);
    }

    /**
     * 注册 MessageReceiver，{@link ReceiverEntry} 用于定义接收器标签。
     *
     * @param messageReceiver 消息接收器
     * @param messageNames    要订阅的消息名称
     * @param tag             用于区分相同接收器的不同订阅
     */
    public void registerReceiversWithTag(final MessageReceiver messageReceiver, final List<String> messageNames, String tag) {
        // Each name goes through registerReceiverWithTag on its own, so a blank name is skipped
        // without stopping the rest.
        if (messageReceiver == null || messageNames == null || NullSafeOps.safeListSize(messageNames) == 0) {

            return;
        }
        Iterator<String> iterator = NullSafeOps.safeListIterator(messageNames);
        while (iterator.hasNext()) {
            registerReceiverWithTag(messageReceiver, iterator.next(), tag);
        }
    }

    /**
     * 注册 MessageReceiver，{@link ReceiverEntry} 中的 tag 用于区分相同的接收器。
     *
     * @param messageReceiver 要注册的消息接收器对象，为 null 时直接返回
     * @param messageName     要订阅的消息名称
     * @param tag             用于区分相同接收器的不同消息订阅
     */
    public synchronized void registerReceiverWithTag(final MessageReceiver messageReceiver, String messageName, String tag) {
        // Locking makes the lookup, the removal of an old entry and the add happen as one step
        // against other registrations.
        if (messageReceiver == null || TextUtils.isEmpty(messageName)) {

            return;
        }
        // The annotation may be null, for example when onReceive is not declared on the receiver's
        // own class. In that case isWeakRef gives true and getThreadMode gives
        // ReceiverEntry.DEFAULT_THREAD_MODE.
        Receiver receiverAnnotation = getReceiverAnnotation(messageReceiver);

        // Entries come from a pool and go back to it through recycle in deleteReceiverIfExists.
        ReceiverEntry receiverEntry = ReceiverEntry.obtain();
        receiverEntry.init(messageReceiver, isWeakRef(receiverAnnotation), getThreadMode(receiverAnnotation));

        List<ReceiverEntry> list = NullSafeOps.safeMapGet(receiverMap, messageName);
        receiverEntry.tag = tag;
        // Registering the same receiver instance again removes its old entry first, so no second
        // entry is added. The new entry, with the new tag and the current annotation settings,
        // goes to the end of the list.
        if (list != null) {
            deleteReceiverIfExists(messageReceiver, list);
        } else {
            // A copy-on-write list lets dispatch iterate a snapshot while receivers register or
            // unregister, even from inside onReceive.
            list = new CopyOnWriteArrayList<>();
            NullSafeOps.safeMapPut(receiverMap, messageName, list);
        }
        list.add(receiverEntry);
        if (registrationListener != null) {
            registrationListener.dispatch(messageName, receiverEntry, NullSafeOps.safeListSize(list));
        }
    }

    /**
     * 取消注册此接收器对所有消息的注册
     *
     * @param messageReceiver 要取消注册的消息接收器对象，为 null 时直接返回
     */
    public void unregisterAll(final MessageReceiver messageReceiver) {
        if (messageReceiver == null) {

            return;
        }
        // The key set is copied first, because unregisterReceiver may remove names from
        // receiverMap during the loop.
        Set<String> messageNames = receiverMap.keySet();
        Iterator<String> iterator = new HashSet(messageNames).iterator();
        while (iterator.hasNext()) {
            unregisterReceiver(messageReceiver, iterator.next());
        }
    }

    /**
     * 取消注册 MessageCenter2 的 {@link MessageReceiver}
     *
     * @param messageReceiver 要取消注册的消息接收器对象，为 null 时直接返回
     * @param messageName     要取消注册的消息名称
     */
    public void unregisterReceiver(final MessageReceiver messageReceiver, String messageName) {
        if (messageReceiver == null || TextUtils.isEmpty(messageName)) {

            return;
        }
        // No list means the receiver was never registered for this name, so there is nothing to
        // remove.
        List<ReceiverEntry> receiverList = NullSafeOps.safeMapGet(receiverMap, messageName);
        if (receiverList == null) {

            return;
        }
        removeReceiverList(messageName, messageReceiver, receiverList);
    }

    /**
     * 取消注册此接收器对指定消息列表的注册
     *
     * @param messageReceiver 要取消注册的消息接收器对象，为 null 时直接返回
     * @param messageNames    要取消注册的消息名称列表
     */
    public void unregisterReceivers(final MessageReceiver messageReceiver, List<String> messageNames) {
        if (messageReceiver == null || messageNames == null || NullSafeOps.safeListSize(messageNames) == 0) {

            return;
        }
        Iterator<String> iterator = NullSafeOps.safeListIterator(messageNames);
        while (iterator.hasNext()) {
            unregisterReceiver(messageReceiver, iterator.next());
        }
    }

    //======================================以下为分发逻辑===================================//
    private final Map<String, List<ReceiverEntry>> receiverMap = new ConcurrentHashMap<>();

    /**
     * 发送消息，并通知当前进程内所有相关的 messageReceivers 的 {@link MessageReceiver#onReceive(JsonMessage)}.
     *
     * @param message 要分发的消息对象，为 null 时忽略
     */
    public synchronized void sendMessage(JsonMessage message) {
        // The instance lock is held during local delivery, so POSTING receivers run with it held;
        // sendMessageOptionally does not take the lock.
        dispatchMessage(message, false, false);
    }

    /**
     * 发送消息并选择是否同时转发到其它进程.
     * {@link #sendMessage(JsonMessage)}
     *
     * @param message      {@link #sendMessage(JsonMessage)}
     * @param crossProcess true 则同时转发到其它进程; false 则只在当前进程分发
     */
    public void sendMessageOptionally(JsonMessage message, boolean crossProcess) {
        dispatchMessage(message, false, crossProcess);
    }

    /**
     * A null message or blank name is ignored. Cross-process forwarding below runs even when there
     * are no local receivers.
     */
    private void dispatchMessage(JsonMessage msg, boolean inverse, boolean crossProcess) {
        if (msg == null) {

            return;
        }
        String messageName = msg.name;
        if (TextUtils.isEmpty(messageName)) {

            return;
        }
        List<ReceiverEntry> receiverList = NullSafeOps.safeMapGet(receiverMap, messageName);

        // The thread is checked once per send, so every entry sees the same isMain value.
        boolean isMain = isMainThread();
        if (receiverList != null && !receiverList.isEmpty()) {
            if (inverse) {
                dispatchMessageInverse(msg, true, crossProcess);
            } else {
                // Entries are visited in registration order, oldest first.
                Iterator<ReceiverEntry> iterator = NullSafeOps.safeListIterator(receiverList);
                while (iterator.hasNext()) {
                    postToReceiver(iterator.next(), msg, isMain);
                }
            }
        }
        // A non-null GlobalDispatcherHolder.dispatcher takes precedence over the
        // MultiMessageDispatcher singleton.
        if (crossProcess) {
            if (GlobalDispatcherHolder.dispatcher == null) {
                dispatcher.dispatchToDispatcher(msg);
            } else {
                GlobalDispatcherHolder.dispatcher.dispatchToDispatcher(msg);
            }
        }
    }

    /**
     * The map key is removed only if the list is now empty and the map still points at this same
     * list. Suppose one unregister empties list L and removes the name, and a register then
     * creates L2. A later unregister that had looked up L will see L2 in the map and leave it
     * alone.
     */
    private synchronized void removeReceiverList(String messageName, MessageReceiver messageReceiver, List<ReceiverEntry> receiverList) {
        deleteReceiverIfExists(messageReceiver, receiverList);
        if (NullSafeOps.safeListSize(receiverList) == 0 && NullSafeOps.safeMapGet(receiverMap, messageName) == receiverList) {
            receiverMap.remove(messageName);
        }
    }

    /**
     * Both unregistering and re-registering go through here, so a receiver never keeps a stale
     * entry under a name.
     */
    private void deleteReceiverIfExists(MessageReceiver messageReceiver, List<ReceiverEntry> receiverList) {
        if (messageReceiver == null || receiverList == null) {
            Logger.i(TAG, "[deleteReceiverIfExists] receiver or receiverList is null");
            return;
        }
        // Matching is by receiver identity; see findReceiverEntry.
        ReceiverEntry targetEntry = findReceiverEntry(messageReceiver, receiverList);
        if (targetEntry != null) {
            // The entry is recycled after removal, since entries come from ReceiverEntry.obtain
            // and may be reused.
            receiverList.remove(targetEntry);
            targetEntry.recycle();
        }
    }

    /**
     * Compares the calling thread's Looper with the main Looper; a thread without a Looper gets
     * null and counts as not main.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private RegistrationListener registrationListener;

    /**
     * These are created lazily, on first use, by the synchronized getters below.
     */
    private ThreadPoolHandler workerHandler;
    private MainThreadHandler mainHandler;
    private AsyncHandler asyncHandler;
    private PddExecutor ioExecutor;


    /**
     * 投递到主线程执行的 Handler，懒加载
     */
    private synchronized ThreadPoolHandler getWorkerHandler() {

        // The handler is built with workerHandler as its callback, so the object must exist before
        // the handler is built and attached. MAIN and MAIN_ORDERED receivers use it.
        if (workerHandler == null) {
            workerHandler = new ThreadPoolHandler(10);
            workerHandler.setHandler(HandlerBuilder.generateMain(ThreadBiz.HX)
                    .callback(workerHandler)
                    .build());
        }
        return workerHandler;
    }

    private synchronized MainThreadHandler getMainHandler() {

        if (mainHandler == null) {
            // Used for BACKGROUND receivers when the sender is on the main thread.
            mainHandler = new MainThreadHandler(this);
        }
        return mainHandler;
    }

    private synchronized AsyncHandler getAsyncHandler() {

        if (asyncHandler == null) {
            // Used for every ASYNC receiver.
            asyncHandler = new AsyncHandler(this);
        }
        return asyncHandler;
    }

    /**
     * getDeclaredMethod searches only the receiver's concrete class. If onReceive is inherited
     * from a superclass, the lookup throws, is logged, and null is returned, so the defaults
     * apply.
     */
    private Receiver getReceiverAnnotation(MessageReceiver messageReceiver) {
        Receiver receiverAnnotation = null;
        Method onReceiveMethod = ReceiverMethodHelper.getReceiverMethod();
        try {
            receiverAnnotation = messageReceiver.getClass()
                    .getDeclaredMethod(onReceiveMethod.getName(), onReceiveMethod.getParameterTypes())
                    .getAnnotation(Receiver.class);
        } catch (Exception e) {
            Logger.w(TAG, "[getReceiverAnnotation] get receiver annotation failed, messageReceiver:" + messageReceiver.getClass().getName());
        }
        return receiverAnnotation;
    }

    /**
     * With no annotation, the entry's default mode is used.
     */
    private ThreadMode getThreadMode(Receiver annotation) {
        if (annotation == null) {
            return ReceiverEntry.DEFAULT_THREAD_MODE;
        }
        return annotation.threadMode();
    }

    /**
     * With no annotation, the receiver is marked weakRef true.
     */
    private boolean isWeakRef(Receiver annotation) {
        if (annotation == null) {
            return true;
        }
        return annotation.weakRef();
    }

    /**
     * 以反向顺序分发消息
     *
     * @param msg 要分发的消息
     */
    private void dispatchMessageInverse(JsonMessage msg, boolean inverse, boolean crossProcess) {
        // A null message or blank name is ignored here too.
        if (msg == null) {

            return;
        }
        String messageName = msg.name;
        if (TextUtils.isEmpty(messageName)) {

            return;
        }
        List<ReceiverEntry> receiverList = NullSafeOps.safeMapGet(receiverMap, messageName);

        boolean isMain = isMainThread();
        if (null != receiverList) {
            // Walks the list from newest to oldest.
            for (int i = NullSafeOps.safeListSize(receiverList) - 1; i >= 0; i--) {
                ReceiverEntry receiverEntry = NullSafeOps.safeListGet(receiverList, i);
                if (receiverEntry != null) {
                    postToReceiver(receiverEntry, msg, isMain);

                    // With inverse true, only the newest non-null entry is posted to; for entries
                    // [A, B, C], only C receives the message. The loop stops even when C's
                    // receiver is null.
                    if (inverse) {
                        break;
                    }
                }
            }
        }

        // Same forwarding choice as in dispatchMessage.
        if (crossProcess) {
            if (GlobalDispatcherHolder.dispatcher == null) {
                dispatcher.dispatchToDispatcher(msg);
            } else {
                GlobalDispatcherHolder.dispatcher.dispatchToDispatcher(msg);
            }
        }
    }

    /**
     * The timing covers only work done on the calling thread; for queued modes it measures just
     * the enqueue.
     */
    private void postToReceiver(final ReceiverEntry entry, final JsonMessage msg, final boolean isMain) {
        long startTime = System.currentTimeMillis();
        MessageReceiver messageReceiver = entry.getReceiver();
        // The entry stays in the list; only this delivery is skipped.
        if (messageReceiver == null) {
            Logger.i(TAG, "[postToReceiver] messageReceiver is null, name:"
                    + msg.name + " message0:" + msg);
            return;
        }

        ThreadMode threadMode = entry.getThreadMode();
        switch (threadMode) {
            // Runs on the sender's thread.
            case POSTING:
                messageReceiver.onReceive(msg);
                break;
            // Runs inline on the main thread; from any other thread it is queued on the worker
            // handler.
            case MAIN:
                if (isMain) {
                    messageReceiver.onReceive(msg);
                } else {
                    getWorkerHandler().enqueue(messageReceiver, msg);
                }
                break;
            // Always queued, even when the sender is already on the main thread.
            case MAIN_ORDERED:
                getWorkerHandler().enqueue(messageReceiver, msg);
                break;
            // From the main thread it is queued on the main handler; from any other thread it runs
            // inline.
            case BACKGROUND:
                if (isMain) {
                    getMainHandler().enqueue(messageReceiver, msg);
                } else {
                    messageReceiver.onReceive(msg);
                }
                break;
            // Always queued on the async handler.
            case ASYNC:
                getAsyncHandler().enqueue(messageReceiver, msg);
                break;
            // An unknown mode returns before the timing check.
            default:
                Logger.e(TAG, "Unknown thread mode" + threadMode);
                return;
        }
        long takenMs = System.currentTimeMillis() - startTime;
        // The check is strictly greater than, so with the 50 ms threshold a 51 ms delivery warns
        // and a 50 ms one does not.
        if (takenMs > slowDispatchThresholdMs) {
            Logger.w(TAG, "please check sendMessageInverse : " + msg.name + " , data : " + msg.data);
        }
    }

    /**
     * The IO executor is fetched from ThreadPool once and then cached.
     */
    public synchronized PddExecutor getIoExecutor() {
        if (ioExecutor == null) {
            ioExecutor = ThreadPool.getInstance().getIoExecutor();
        }
        return ioExecutor;
    }

    /**
     * Compares receivers with == rather than equals and returns the first match. Entries whose
     * receiver is null never match.
     */
    public ReceiverEntry findReceiverEntry(MessageReceiver messageReceiver, List<ReceiverEntry> receiverEntryList) {
        Iterator<ReceiverEntry> iterator = NullSafeOps.safeListIterator(receiverEntryList);
        while (iterator.hasNext()) {
            ReceiverEntry receiverEntry = iterator.next();
            MessageReceiver innerReceiver = receiverEntry.getReceiver();
            if (innerReceiver != null && innerReceiver == messageReceiver) {

                return receiverEntry;
            }
        }

        return null;
    }

}
