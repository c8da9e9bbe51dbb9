/*
 * Keeps a process-wide registry of multicast handlers grouped by business type and fans each
 * incoming message out to every handler of that type. registerHandler returns a numeric id, which
 * unregisterHandler needs together with the same bizType; unregisterAllHandlers drops a whole
 * group. dispatchMessage does not call handlers inline. It posts each call to the main thread or
 * to the push handler thread, as each delegate asks, so it can return before any handler has run.
 */
package com.valdanor.basiccomponent.titan.multicast;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.push.TitanMulticastHandlerDelegate;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MulticastDispatcher {
    static private final String TAG = "TitanMulticastDispatcher";
    /**
     * Outer key is bizType, inner key is handler id; both levels are ConcurrentHashMap so dispatch
     * can read while registration and removal write.
     */
    static private ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate>>
            handlersByBizType = new ConcurrentHashMap<>();
    /**
     * One counter serves all bizTypes and starts at 0, so each id is handed out once and is unique
     * across groups.
     */
    static private AtomicInteger handlerIdSeq = new AtomicInteger(0);

    /**
     * @param bizType 业务ID
     * @param handler 组播消息处理器
     * @return >= 0 表示有效句柄，用于后续注销
     */
    public static int registerHandler(int bizType, TitanMulticastHandlerDelegate handler) {
        // A null delegate, or one wrapping no handler, is refused with -1; ids handed out
        // otherwise are >= 0.
        if (handler == null || handler.getTitanMulticastHandler() == null) {
            Logger.e(TAG, "registerHandler handler null ,bizType:%d", bizType);
            return -1;
        }
        // putIfAbsent makes sure registrations for a new bizType at the same moment share one map.
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> tmpHandlers = (ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate>) NullSafeOps.safeConcurrentMapGet(handlersByBizType, bizType);
        if (tmpHandlers == null) {
            ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> newHandlers = new ConcurrentHashMap<>();
            // If another thread created the group first, putIfAbsent returns that map and this
            // handler joins it; the new map is dropped.
            tmpHandlers = handlersByBizType.putIfAbsent(bizType, newHandlers);
            if (tmpHandlers == null) {
                tmpHandlers = newHandlers;
            }
        }
        int handlerId = handlerIdSeq.getAndIncrement();
        NullSafeOps.safeConcurrentMapPut(tmpHandlers, handlerId, handler);
        handlersByBizType.putIfAbsent(bizType, tmpHandlers);
        Logger.i(TAG, "registerHandler  done bizType:%d, handlerId:%d,dispatchInMain:%s, handler:%s",
                bizType, handlerId, handler.isDispatchInMainThread(), handler.getTitanMulticastHandler());
        return handlerId;
    }

    /**
     * Removes the whole group with its inner map; a later registration for this bizType starts a
     * fresh map.
     */
    public static void unregisterAllHandlers(int bizType) {
        Logger.i(TAG, "unregisterAllHandler bizType:%d", bizType);
        if (handlersByBizType.containsKey(bizType)) {
            handlersByBizType.remove(bizType);
            Logger.i(TAG, "unregisterAllHandler bizType:%d  done!", bizType);
        }
    }

    public static void unregisterHandler(int bizType, int handlerId) {
        Logger.i(TAG, "unregisterHandler bizType:%d,handlerId:%d", bizType, handlerId);
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> tmpHandlers = (ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate>) NullSafeOps.safeConcurrentMapGet(handlersByBizType, bizType);
        if (tmpHandlers == null) {
            Logger.i(TAG, "bizType:%d tmpHandlers is null", bizType);
            return;
        }
        // An id not in this group, including one registered under another bizType, is only logged.
        if (!tmpHandlers.containsKey(handlerId)) {
            Logger.i(TAG, "unregisterHandler but handler not match ,handlerId:%d,tmpHandlers.size:%d", handlerId, tmpHandlers.size());
            return;
        }
        // The emptied inner map stays registered; dispatchMessage then sees size 0 and returns
        // false.
        tmpHandlers.remove(handlerId);
    }

    /**
     * Returns false for a null message or a missing or empty group, otherwise true once posting is
     * done; the handlers' own boolean results never reach here.
     */
    public static boolean dispatchMessage(int bizType, String groupid, TitanMulticastMsg msg) {
        if (msg == null){
            Logger.e(TAG, "msg is null, bizType:%d", bizType);
            return false;
        }
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> tmpHandlers = (ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate>) NullSafeOps.safeConcurrentMapGet(handlersByBizType, bizType);
        if (tmpHandlers == null || tmpHandlers.size() <= 0 ) {
            Logger.w(TAG, "handleMessage bizType:%d, msg:%s, handler is null", bizType, msg);
            return false;
        }
        Logger.i(TAG, "handleMessage bizType:%d, groupId:%s,msg:%s", bizType, groupid, msg);
        // Iteration over a ConcurrentHashMap is weakly consistent, so handlers added or removed
        // during the loop may or may not get this message.
        for (Map.Entry<Integer, TitanMulticastHandlerDelegate> entry : tmpHandlers.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                int handlerId = entry.getKey();
                TitanMulticastHandlerDelegate handler = entry.getValue();
                Logger.i(TAG, "handleMessage handlerId:%d, handler:%s", handlerId, handler);
                if (handler instanceof TitanMulticastHandlerDelegate) {
                    // The same msg object is passed to every posted runnable.
                    if (handler.isDispatchInMainThread()) {
                        ThreadRegistry.dispatchInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.handleMessage(msg);
                            }
                        });
                    } else {
                        ThreadRegistry.dispatchInPushHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.handleMessage(msg);
                            }
                        });
                    }
                } else {
                    // not support
                    Logger.e(TAG, "invalid handler type");
                }
            } else {
                Logger.e(TAG, "invalid handler in map");
            }

        }
        return true;
    }
}
