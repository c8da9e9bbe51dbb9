/*
 * Keeps, per link type, a set of connection-status listeners keyed by handler id, and fans a
 * status change out to every listener of one type. registerListener hands out an id that
 * unregisterListener needs together with the same type, unregisterAllListener drops a type's whole
 * set, and dispatchConnectStatus invokes the set. All state is static and held in concurrent maps,
 * so these methods may be called from different threads without outside locking.
 */
package com.valdanor.basiccomponent.titan.status;

import com.valdanor.basiccomponent.titan.ITitanMultiConnectStatusListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TitanMultiConnectStatusDispather {
    private static final String TAG = "TitanMultiConnectStatusDispather";

    //保存多网络链路
    private static ConcurrentHashMap<Integer /* linkType */, ConcurrentHashMap<Integer /* handlerId */, ITitanMultiConnectStatusListener>> multiConnectHandlers = new ConcurrentHashMap<>();

    //生成多链接handler Id 0,1,2,3,4.....
    private static AtomicInteger handlerIdGen = new AtomicInteger(0);

    /**
     * 注册多网络状态监听
     *
     * @param type     链路类型
     * @param listener 状态监听
     * @return handlerId，listener为空时返回-1
     */
    public static int registerListener(int type, ITitanMultiConnectStatusListener listener) {
        if (listener == null) {
            Logger.error(TAG, "registerListener listener is null:linkType:%s", type);
            return -1;
        }
        // A newly created map is stored with putIfAbsent, so concurrent first registrations for the
        // same type share one map.
        ConcurrentHashMap<Integer /* handlerId */, ITitanMultiConnectStatusListener> tempListeners = SafeCalls.get(multiConnectHandlers, type);
        if (tempListeners == null) {
            tempListeners = new ConcurrentHashMap<>();
            ConcurrentHashMap<Integer /* handlerId */, ITitanMultiConnectStatusListener> existing = multiConnectHandlers.putIfAbsent(type, tempListeners);
            if (existing != null) {
                tempListeners = existing;
            }
        }
        // Ids come from one counter shared by all link types, so they are unique across types and
        // never reused: registering type 1, then type 2, then type 1 again returns 0, 1 and 2.
        int handlerId = handlerIdGen.getAndIncrement();
        SafeCalls.put(tempListeners, handlerId, listener);
        // The inner map is written back on every call; for the map already stored for this type
        // this is a no-op.
        SafeCalls.put(multiConnectHandlers, type, tempListeners);
        Logger.info(TAG, "registerListener linkType:%d,handlerId:%d,listener:%s", type, handlerId, listener);
        return handlerId;
    }

    /**
     * 不需要多网络监听，注销
     *
     * @param type      链路类型
     * @param handlerId 注册时返回的handlerId
     */
    public static void unregisterListener(int type, int handlerId) {
        Logger.info(TAG, "unregisterListener linkType:%d handlerId:%d", type, handlerId);
        ConcurrentHashMap<Integer /* handlerId */, ITitanMultiConnectStatusListener> tempListeners = SafeCalls.get(multiConnectHandlers, type);
        if (tempListeners == null) {
            Logger.info(TAG, "linkType:%d handlerId:%d tempListeners is null", type, handlerId);
            return;
        }
        // An unknown id only logs a warning; the type's map stays stored even when this removal
        // empties it, and dispatch then treats that type as having no listeners.
        if (!tempListeners.containsKey(handlerId)) {
            Logger.warn(TAG, "unregisterListener but listener not match, handlerId:%d", handlerId);
            return;
        }
        tempListeners.remove(handlerId);
    }

    public static void unregisterAllListener(int type) {
        Logger.info(TAG, "unregisterAllListener linkType:%d", type);
        // Drops the whole per-type map, so every id issued for this type becomes unknown to
        // unregisterListener.
        multiConnectHandlers.remove(type);
    }

    //回调多链接状态
    public static boolean dispatchConnectStatus(int type, int status, String linkInfo) {
        ConcurrentHashMap<Integer /* handlerId */, ITitanMultiConnectStatusListener> tempListeners = SafeCalls.get(multiConnectHandlers, type);
        // Returns false both when the type was never registered and when all its listeners have
        // been removed.
        if (tempListeners == null || tempListeners.isEmpty()) {
            Logger.info(TAG, "dispatchConnectStatus linkType:%d is null", type);
            return false;
        }
        Logger.info(TAG, "dispatchConnectStatus linkType:%d status:%d linkInfo:%s", type, status, linkInfo);
        // Listeners run synchronously on the calling thread, in map order rather than registration
        // order; the iterator is weakly consistent, so a listener added or removed during dispatch
        // may or may not be called. An exception from a listener leaves the loop, skipping the
        // remaining listeners and the true result.
        for (Map.Entry<Integer, ITitanMultiConnectStatusListener> entry : tempListeners.entrySet()) {
            ITitanMultiConnectStatusListener listener = entry.getValue();
            if (listener != null) {
                listener.onMultiConnectStatusChange(status, linkInfo);
            }
        }
        return true;
    }
}
