/*
 * Keeps handlers for custom packet headers, grouped by a business key, and passes each incoming
 * header map to them. registerHandler files a handler under its key with an id from one counter.
 * unregisterHandler removes the handler again by key and id. handleCustomHeaders looks up the key
 * and queues one background task per handler. All state sits in static concurrent maps, so
 * registration, removal and dispatch may run on different threads.
 */
package com.valdanor.basiccomponent.titan.customheader;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TitanCustomHeaderDispather {
    private static final String TAG = "TitanCustomHeaderDispather";
    //handler的自增id
    private static AtomicInteger handlerIdGen = new AtomicInteger(0);
    
    //收到自定义包头的回调
    private static ConcurrentHashMap<String, ConcurrentHashMap<Integer, TitanCustomHeaderHandler>> bizCustomHeaderHandlers = new ConcurrentHashMap<>();

    /**
     * 注册回调
     *
     * @param handler 回调handler
     * @return handlerId, handlerId是在回调中唯一的一个标志，主要是给反注册时使用
     */
    public static int registerHandler(String bizKey, TitanCustomHeaderHandler handler) {
        if (TextUtils.isEmpty(bizKey) || handler == null) {
            Logger.error(TAG, "registerHandler handler null or keys is null");
            return -1;
        }
        // The inner map for a new bizKey is installed with putIfAbsent, so concurrent first
        // registrations for the same bizKey all share one inner map.
        ConcurrentHashMap<Integer, TitanCustomHeaderHandler> bizKeyHandlers = SafeCalls.get(bizCustomHeaderHandlers, bizKey);
        if (bizKeyHandlers == null) {
            bizKeyHandlers = new ConcurrentHashMap<>();
            ConcurrentHashMap<Integer, TitanCustomHeaderHandler> existing = bizCustomHeaderHandlers.putIfAbsent(bizKey, bizKeyHandlers);
            if (existing != null) {
                bizKeyHandlers = existing;
            }
        }
        int handlerId = handlerIdGen.getAndIncrement();
        SafeCalls.put(bizKeyHandlers, handlerId, handler);
        SafeCalls.put(bizCustomHeaderHandlers, bizKey, bizKeyHandlers);
        Logger.info(TAG, "registerHandler handlerId:%d key:%s", handlerId, bizKey);
        return handlerId;
    }

    /**
     * 反注册
     *
     * @param bizKey    key
     * @param handlerId 回到里面的handlerId
     */
    public static void unregisterHandler(String bizKey, int handlerId) {
        if (TextUtils.isEmpty(bizKey)) {
            Logger.error(TAG, "unregisterHandler keys is null return!");
            return;
        }
       ConcurrentHashMap<Integer, TitanCustomHeaderHandler> bizKeyHandlers = SafeCalls.get(bizCustomHeaderHandlers, bizKey);
        // An id matches only under the key it was registered with; unregistering id 1 under key A
        // when it was registered under B only logs below, and the emptied inner map stays in
        // place.
        if (bizKeyHandlers != null && bizKeyHandlers.containsKey(handlerId)) {
            bizKeyHandlers.remove(handlerId);
            Logger.info(TAG, "unregisterHandler handlerId:%d handlerKeys:%s", handlerId, bizKey);

        } else {
            Logger.info(TAG, "unregisterHandler but handler not match: handlerKeys:%s handlerId:%d", bizKey, handlerId);
        }
    }

    /**
     * Returns true as soon as at least one handler is registered for key, before any of them has
     * run, and false for a null map, an empty key or no handlers; handler outcomes never reach the
     * caller.
     */
    public static boolean handleCustomHeaders(String key, final Map<String, String> maps) {
        if (maps == null || TextUtils.isEmpty(key)) {
            Logger.error(TAG, "map is null or key is null don not dispatcher");
            return false;
        }
        final ConcurrentHashMap<Integer, TitanCustomHeaderHandler> bizKeyHandlers = SafeCalls.get(bizCustomHeaderHandlers, key);

        if (bizKeyHandlers != null && bizKeyHandlers.size() > 0) {
            // ConcurrentHashMap iteration is weakly consistent, so a handler added or removed
            // while this loop runs may or may not get this map, and no order among handlers is
            // promised.
            for (Map.Entry<Integer, TitanCustomHeaderHandler> entry : bizKeyHandlers.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    Logger.error(TAG, "invalid handler in map");
                    continue;
                }
                final Integer handlerId = entry.getKey();
                final TitanCustomHeaderHandler handler = entry.getValue();
                if (handler instanceof TitanCustomHeaderHandler) {
                    // Each handler gets its own task, and every task receives the same Map object
                    // that was passed in, so a handler that changes it can affect the others.
                    ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(TAG, "handleCustomHeaders handleId:%d key:%s maps:%s", handlerId, key, maps.toString());
                            handler.handleCustomeHeaders(maps);
                        }
                    });
                } else {
                    Logger.error(TAG, "invalid handler type ");
                }
            }
            return true;
        } else {
            Logger.error(TAG, "key:%s ,not find handler", key);
            return false;
        }

    }
}
