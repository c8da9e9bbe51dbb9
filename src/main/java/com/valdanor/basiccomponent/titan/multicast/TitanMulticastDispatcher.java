/*
 * Routes multicast messages to handlers grouped by an integer business id. registerHandler files a
 * delegate under its bizId with an id from one counter shared by all bizIds. unregisterHandler
 * drops one delegate, and unregisterAllHandler drops a whole bizId. handleMessage looks up the
 * bizId and posts one task per delegate, either to the main thread or to the push handler thread,
 * depending on that delegate's own flag.
 */
package com.valdanor.basiccomponent.titan.multicast;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.push.TitanMulticastHandlerDelegate;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按bizId分发组播消息
 */
public class TitanMulticastDispatcher {
    private static final String TAG = "TitanMulticastDispatcher";
    /**
     * Maps bizId to an inner map of handler id to delegate; an inner map emptied by
     * unregisterHandler stays until unregisterAllHandler removes it.
     */
    private static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate>> bizMulticastHandlers = new ConcurrentHashMap<>();
    private static AtomicInteger handlerIdGen = new AtomicInteger(0);

    /**
     * 注册组播处理器
     *
     * @param bizId   bizId
     * @param handler handler
     * @return handlerId，失败时为-1
     */
    public static int registerHandler(final int bizId, TitanMulticastHandlerDelegate handler) {
        // A delegate that wraps no handler is refused like a null one, so every stored delegate
        // had a handler when it was registered.
        if (handler == null || handler.getTitanMulticastHandler() == null) {
            com.valdanor.core.log.Logger.error(TAG, "registerHandler handler null ,bizType:%d", bizId);
            return -1;
        }
        // A missing inner map is installed atomically, so concurrent first registrations for one
        // bizId share the same inner map.
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> tmpHandlers = SafeCalls.get(bizMulticastHandlers, bizId);
        if (tmpHandlers == null) {
            ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> newHandlers = new ConcurrentHashMap<>();
            tmpHandlers = bizMulticastHandlers.putIfAbsent(bizId, newHandlers);
            if (tmpHandlers == null) {
                tmpHandlers = newHandlers;
            }
        }
        // Ids continue across bizIds: on a fresh counter, registering under bizId 5 and then under
        // bizId 7 yields 0 and then 1.
        int handlerId = handlerIdGen.getAndIncrement();
        SafeCalls.put(tmpHandlers, handlerId, handler);
        // Puts the inner map back under bizId, so if unregisterAllHandler removed the entry after
        // the lookup above, the new handler is still reachable by handleMessage.
        SafeCalls.put(bizMulticastHandlers, bizId, tmpHandlers);
        com.valdanor.core.log.Logger.info(TAG, "registerHandler  done bizType:%d, handlerId:%d,dispatchInMain:%s, handler:%s", bizId, handlerId, handler.isDispatchInMainThread(), handler.getTitanMulticastHandler());
        return handlerId;
    }

    public static void unregisterAllHandler(int bizId) {
        com.valdanor.core.log.Logger.info(TAG, "unregisterAllHandler bizType:%d", bizId);
        // Removing the inner map drops every handler id in it. A later registerHandler for this
        // bizId starts a new inner map, and tasks already posted by handleMessage still run.
        if (bizMulticastHandlers.containsKey(bizId)) {
            bizMulticastHandlers.remove(bizId);
            com.valdanor.core.log.Logger.info(TAG, "unregisterAllHandler bizType:%d  done!", bizId);
        }
    }

    public static void unregisterHandler(int bizId, int handlerId) {
        com.valdanor.core.log.Logger.info(TAG, "unregisterHandler bizType:%d,handlerId:%d", bizId, handlerId);
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> tmpHandlers = SafeCalls.get(bizMulticastHandlers, bizId);
        if (tmpHandlers == null) {
            com.valdanor.core.log.Logger.info(TAG, "bizType:%d tmpHandlers is null", bizId);
            return;
        }
        if (!tmpHandlers.containsKey(handlerId)) {
            com.valdanor.core.log.Logger.info(TAG, "unregisterHandler but handler not match ,handlerId:%d,tmpHandlers.size:%d", handlerId, tmpHandlers.size());
            return;
        }

        tmpHandlers.remove(handlerId);

    }

    /**
     * 处理接收到的组播消息
     *
     * @param msg 组播数据
     */
    public static boolean handleMessage(int bizId, String groupId, final TitanMulticastMsg msg) {
        if (msg == null) {
            com.valdanor.core.log.Logger.error(TAG, "msg is null, bizType:%d", bizId);
            return false;
        }
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> tmpHandlers = SafeCalls.get(bizMulticastHandlers, bizId);
        // An inner map emptied by unregisterHandler counts as having no handler, so this returns
        // false just as for an unknown bizId.
        if (tmpHandlers == null || tmpHandlers.size() <= 0) {
            com.valdanor.core.log.Logger.warn(TAG, "handleMessage bizType:%d, msg:%s, handler is null", bizId, msg);
            return false;
        }
        com.valdanor.core.log.Logger.info(TAG, "handleMessage bizType:%d, groupId:%s,msg:%s",  bizId, groupId, msg);
        // Iteration is weakly consistent, so a delegate added or removed during the loop may or
        // may not get this message, and no delivery order is promised; groupId is only logged.
        for (Map.Entry<Integer, TitanMulticastHandlerDelegate> entry : tmpHandlers.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                com.valdanor.core.log.Logger.error(TAG, "invalid handler in map");
                continue;
            }

            final TitanMulticastHandlerDelegate titanMulticastHandlerDelegate = entry.getValue();
            com.valdanor.core.log.Logger.info(TAG, "handleMessage handlerId:%d, handler:%s", entry.getKey(), titanMulticastHandlerDelegate);
            if (titanMulticastHandlerDelegate instanceof TitanMulticastHandlerDelegate) {
                // The thread is chosen per delegate when the message is dispatched, and every task
                // receives the same msg object.
                if (titanMulticastHandlerDelegate.isDispatchInMainThread()) {
                    ThreadRegistry.dispatchInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            titanMulticastHandlerDelegate.handleMessage(msg);
                        }
                    });
                } else {
                    ThreadRegistry.dispatchInPushHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            titanMulticastHandlerDelegate.handleMessage(msg);
                        }
                    });
                }
            } else {
                com.valdanor.core.log.Logger.error(TAG, "invalid handler type");
            }
        }
        // True means tasks were posted, not that any delegate has handled the message.
        return true;

    }
}
