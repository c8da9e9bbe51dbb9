/*
 * Keeps two registries of push handlers, one for text and one for binary payloads, each mapping
 * bizType to a map of handler id to delegate. Registration returns an id from a per-registry
 * counter, and callers pass that id back to remove a single handler. A native TitanPushBizInfo is
 * converted and offered first to the text handlers, then to every binary handler. Each handler is
 * posted to the main thread or the push handler thread, as its delegate asks. Return values tell
 * whether any handler was registered, not what the handlers returned.
 */
package com.valdanor.basiccomponent.titan.push;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TitanPushDispatcher {
    private static final String logTag = "TitanPushDispatcher";

    /**
     * bizType to (handler id to delegate); both levels are concurrent maps because registration
     * and dispatch can run on different threads.
     */
    private static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanPushHandlerDelegate>> pushHandlers = new ConcurrentHashMap<>();
    /**
     * Text ids come from this counter and binary ids from a separate one, so the same number can
     * name one text handler and one binary handler.
     */
    private static AtomicInteger handlerIdGenerator = new AtomicInteger(0);
    private static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate>> binaryPushHandlers = new ConcurrentHashMap<>();
    private static AtomicInteger binaryHandlerIdGenerator = new AtomicInteger(0);

    /**
     * Returns the new handler id, or -1 when the delegate or the handler it wraps is null; nothing
     * is stored in that case.
     */
    public static int registerBinaryHandler(int bizType, TitanPushBinaryHandlerDelegate handlerDelegate) {
        if (handlerDelegate == null || handlerDelegate.getTitanPushBinaryHandler() == null) {
            Logger.e(logTag, "registerBinaryHandler handler null, bizType:%d", bizType);
            return -1;
        }
        // The per-type map is created with putIfAbsent, so concurrent first registrations for one
        // bizType share a single map.
        ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate> tmpHandlers = (ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate>) NullSafeOps.safeConcurrentMapGet(binaryPushHandlers, bizType);
        if (tmpHandlers == null) {
            tmpHandlers = new ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate>();
            ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate> existing = binaryPushHandlers.putIfAbsent(bizType, tmpHandlers);
            if (existing != null) {
                tmpHandlers = existing;
            }
        }

        // The counter starts at 0, so the first id is 0 and -1 is left free to mean failure; the
        // counter only wraps to negative values after Integer.MAX_VALUE registrations.
        int handlerId = binaryHandlerIdGenerator.getAndIncrement();
        NullSafeOps.safeConcurrentMapPut(tmpHandlers, handlerId, handlerDelegate);
        // Puts the inner map under bizType again; if unregisterAllBinaryHandlers removed it after
        // the lookup above, this restores it so the new handler still receives messages.
        NullSafeOps.safeConcurrentMapPut(binaryPushHandlers, bizType, tmpHandlers);

        Logger.i(logTag, "registerBinaryHandler bizType:%d, handler:%s," +
                "dispatchInMain:%s, handlerId:%d", bizType, handlerDelegate.getTitanPushBinaryHandler(), handlerDelegate.isDispatchInMainThread(), handlerId);

        return handlerId;
    }

    /**
     * Same scheme as registerBinaryHandler, but for text handlers: returns an id drawn from
     * handlerIdGenerator, or -1 for a null delegate or wrapped handler.
     */
    public static int registerHandler(int bizType, TitanPushHandlerDelegate handlerDelegate) {
        if (handlerDelegate == null || handlerDelegate.getTitanPushHandler() == null) {
            Logger.e(logTag, "registerHandler handler null, bizType:%d", bizType);
            return -1;
        }
        ConcurrentHashMap<Integer, TitanPushHandlerDelegate> tmpHandlers = (ConcurrentHashMap<Integer, TitanPushHandlerDelegate>) NullSafeOps.safeConcurrentMapGet(pushHandlers, bizType);
        if (tmpHandlers == null) {
            tmpHandlers = new ConcurrentHashMap<Integer, TitanPushHandlerDelegate>();
            ConcurrentHashMap<Integer, TitanPushHandlerDelegate> existing = pushHandlers.putIfAbsent(bizType, tmpHandlers);
            if (existing != null) {
                tmpHandlers = existing;
            }
        }

        int handlerId = handlerIdGenerator.getAndIncrement();
        NullSafeOps.safeConcurrentMapPut(tmpHandlers, handlerId, handlerDelegate);
        NullSafeOps.safeConcurrentMapPut(pushHandlers, bizType, tmpHandlers);

        Logger.i(logTag, "registerHandler bizType:%d, handler:%s," +
                "dispatchInMain:%s, handlerId:%d", bizType, handlerDelegate.getTitanPushHandler(), handlerDelegate.isDispatchInMainThread(), handlerId);

        return handlerId;
    }

    /**
     * Drops the whole text map for bizType, so ids issued for it become unknown; binary handlers
     * for the same bizType are untouched.
     */
    public static void unregisterAllHandlers(int bizType) {
        Logger.i(logTag, "unregisterAllHandler bizType:%d", bizType);
        pushHandlers.remove(bizType);
    }

    /**
     * An unknown bizType or handler id is only logged and nothing is thrown, so calling this twice
     * with one id is harmless.
     */
    public static void unregisterHandler(int bizType, int handlerId) {
        Logger.i(logTag, "unregisterHandler bizType:%d, handlerId:%d", bizType, handlerId);
        ConcurrentHashMap<Integer, TitanPushHandlerDelegate> tmpHandlers = (ConcurrentHashMap<Integer, TitanPushHandlerDelegate>) NullSafeOps.safeConcurrentMapGet(pushHandlers, bizType);
        if (tmpHandlers == null) {
            Logger.i(logTag, "bizType:%d, tmpHandlers is null", bizType);
            return;
        }

        // An empty inner map stays under its bizType after the last removal; dispatch treats it
        // the same as no map, because it checks the size.
        if (tmpHandlers.containsKey(handlerId)) {
            tmpHandlers.remove(handlerId);
        } else {
            Logger.w(logTag, "unregisterHandler but handler not match, handlerId:%d, tmpHandlers.size:%d", handlerId, tmpHandlers.size());
        }
    }

    /**
     * Clears only the binary registry for bizType; text handlers stay registered.
     */
    public static void unregisterAllBinaryHandlers(int bizType) {
        Logger.i(logTag, "unregisterAllBinaryHandler bizType:%d", bizType);
        binaryPushHandlers.remove(bizType);
    }

    /**
     * Same lookup as unregisterHandler, against the binary registry; a miss is logged as a
     * warning.
     */
    public static void unregisterBinaryHandler(int bizType, int handlerId) {
        Logger.i(logTag, "unregisterBinaryHandler bizType:%d, handlerId:%d", bizType, handlerId);
        ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate> tmpHandlers = (ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate>) NullSafeOps.safeConcurrentMapGet(binaryPushHandlers, bizType);
        if (tmpHandlers == null) {
            Logger.i(logTag, "bizType:%d, tmpHandlers is null", bizType);
            return;
        }

        if (tmpHandlers.containsKey(handlerId)) {
            tmpHandlers.remove(handlerId);
        } else {
            Logger.w(logTag, "unregisterBinaryHandler but handler not match, handlerId:%d, tmpHandlers.size:%d", handlerId, tmpHandlers.size());
        }
    }

    /**
     * Entry point for a native push: converts it once and hands the result to the text overload,
     * then posts every binary handler for bizType. Returns true if either registry had at least
     * one handler. Example: bizType 14 with no text handler and two binary handlers posts two
     * runnables and returns true; with neither registered, it returns false.
     */
    public static boolean handleMessage(final int bizType, final TitanPushBizInfo msg) {
        if (msg == null) {
            Logger.e(logTag, "msg is null, bizType:%d", bizType);
            return false;
        }

        // Text handlers are posted before binary ones, but both run asynchronously, possibly on
        // different threads, so this call does not fix the order in which they run.
        boolean handled = TitanPushDispatcher.handleMessage(bizType, TitanUtil.TitanPushBizInfo2PushMessage(bizType, msg));

        boolean binaryHandled = false;
        ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate> tmpHandlers = (ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate>) NullSafeOps.safeConcurrentMapGet(binaryPushHandlers, bizType);
        if (tmpHandlers != null && tmpHandlers.size() > 0) {
            // binary handlers present: the message counts as handled
            binaryHandled = true;
            Logger.i(logTag, "binary handleMessage bizType:%d, msg:%s", bizType, msg);

            // ConcurrentHashMap iteration does not fail if handlers are added or removed
            // meanwhile; such a change may or may not be seen in this pass.
            for (Map.Entry<Integer, TitanPushBinaryHandlerDelegate> entry : tmpHandlers.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    Logger.e(logTag, "invalid handler in map");
                    continue;
                }
                Logger.i(logTag, "binary handleMessage handlerId:%d", entry.getKey());

                final Object obj = entry.getValue();
                if (obj instanceof TitanPushBinaryHandlerDelegate) {
                    final TitanPushBinaryHandlerDelegate handler = (TitanPushBinaryHandlerDelegate) obj;
                    if (handler.isDispatchInMainThread()) {
                        ThreadRegistry.dispatchInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The binary message is built inside the runnable on the target
                                // thread, once for each handler.
                                handler.handleMessage(TitanUtil.TitanPushBizInfo2PushBinaryMessage(bizType, msg));
                            }
                        });
                    } else {
                        ThreadRegistry.dispatchInPushHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.handleMessage(TitanUtil.TitanPushBizInfo2PushBinaryMessage(bizType, msg));
                            }
                        });
                    }
                } else {
                    Logger.e(logTag, "binary invalid handler type");
                    continue;
                }

            }
        } else {
            // With no binary handlers, the result depends only on the text dispatch above.
            Logger.w(logTag, "binary handleMessage bizType:%d, msg:%s, handler is null", bizType, msg);
        }

        // The two flags are combined only after both groups have been posted, so the text result
        // never skips the binary dispatch.
        return handled || binaryHandled;
    }

    /**
     * Posts every text handler for bizType and returns without waiting, so the handlers' own
     * boolean results never reach the caller.
     */
    public static boolean handleMessage(final int bizType, final TitanPushMessage msg) {
        if (msg == null) {
            Logger.e(logTag, "msg is null, bizType:%d", bizType);
            return false;
        }

        final ConcurrentHashMap<Integer, TitanPushHandlerDelegate> tmpHandlers = (ConcurrentHashMap<Integer, TitanPushHandlerDelegate>) NullSafeOps.safeConcurrentMapGet(pushHandlers, bizType);
        if (tmpHandlers != null && tmpHandlers.size() > 0) {
            Logger.i(logTag, "handleMessage bizType:%d, msg:%s", bizType, msg);
            for (Map.Entry<Integer, TitanPushHandlerDelegate> entry : tmpHandlers.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    Logger.e(logTag, "invalid handler in map");
                    continue;
                }

                final Object obj = entry.getValue();
                Logger.i(logTag, "handleMessage handlerId:%d, handler:%s", entry.getKey(), obj);
                if (obj instanceof TitanPushHandlerDelegate) {
                    final TitanPushHandlerDelegate handler = (TitanPushHandlerDelegate) obj;
                    // The flag is read at dispatch time, so changing it on a registered delegate
                    // affects the messages that follow.
                    if (handler.isDispatchInMainThread()) {
                        ThreadRegistry.dispatchInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Every handler receives the same msg instance, so a handler that
                                // changes its public fields affects what the others see.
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
                    Logger.e(logTag, "invalid handler type");
                    continue;
                }

            }
            // True means at least one handler was posted, even if each one later returns false.
            return true;
        } else {
            Logger.w(logTag, "handleMessage bizType:%d, msg:%s, handler is null", bizType, msg);
            // False here covers both an unknown bizType and a map emptied by unregisterHandler.
            return false;
        }
    }
}
