/*
 * Routes unicast push messages to handlers registered under an integer action id. It keeps two
 * separate registries: one for handlers that take the whole UnicastMessage and one for deprecated
 * handlers that take only the body string. Registering and removing edit per-id copy-on-write
 * lists held in concurrent maps, so dispatch can iterate a list while other threads change it.
 * Both handleMessage and handleMessageText call every new-style handler for the id first, then
 * every old-style one, and report whether any ran.
 */
package com.valdanor.basiccomponent.titan.push;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TitanUnicastActionProvider {
    private static final String TAG = "TitanUnicastActionProvider";

    /**
     * Maps an action id to the old-style handlers, which receive only msgBody. An id is absent
     * until its first registration, and again after an unregister with a null handler.
     */
    private static ConcurrentHashMap<Integer, CopyOnWriteArrayList<ITitanUnicastActionHandler>> oldHandlers = new ConcurrentHashMap<>();
    /**
     * Uses the same keying for handlers that receive the full UnicastMessage; dispatch runs these
     * before the old-style ones.
     */
    private static ConcurrentHashMap<Integer, CopyOnWriteArrayList<ITitanUnicastActionNewHandler>> newHandlers = new ConcurrentHashMap<>();


    /**
     * Appends without checking for duplicates. The same handler registered twice for one id runs
     * twice per message and needs two unregister calls to be removed. A null handler is logged and
     * ignored.
     */
    @Deprecated
    public static void registerHandler(int actionId, ITitanUnicastActionHandler handler) {
        if (handler == null) {
            Logger.e(TAG, "registerHandler handler null");
            return;
        }
        Logger.i(TAG, "registerHandler actionId:%d, handler:%s", actionId, handler);
        // Two threads registering the first handler for the same id at once share whichever list
        // reached the map first.
        CopyOnWriteArrayList<ITitanUnicastActionHandler> tmpHandlers = (CopyOnWriteArrayList<ITitanUnicastActionHandler>) NullSafeOps.safeConcurrentMapGet(oldHandlers, actionId);
        if (tmpHandlers == null) {
            CopyOnWriteArrayList<ITitanUnicastActionHandler> created = new CopyOnWriteArrayList<>();
            tmpHandlers = oldHandlers.putIfAbsent(actionId, created);
            if (tmpHandlers == null)
                tmpHandlers = created;
        }
        tmpHandlers.add(handler);
        NullSafeOps.safeConcurrentMapPut(oldHandlers, actionId, tmpHandlers);
    }

    /**
     * Mirrors registerHandler for the new-style registry, with the same duplicate, null and
     * first-registration handling. Its log lines reuse the registerHandler wording.
     */
    public static void registerNewHandler(int actionId, ITitanUnicastActionNewHandler handler) {
        if (handler == null) {
            Logger.e(TAG, "registerHandler handler null");
            return;
        }
        Logger.i(TAG, "registerHandler actionId:%d, handler:%s", actionId, handler);
        CopyOnWriteArrayList<ITitanUnicastActionNewHandler> tmpHandlers = (CopyOnWriteArrayList<ITitanUnicastActionNewHandler>) NullSafeOps.safeConcurrentMapGet(newHandlers, actionId);
        if (tmpHandlers == null) {
            CopyOnWriteArrayList<ITitanUnicastActionNewHandler> created = new CopyOnWriteArrayList<>();
            tmpHandlers = newHandlers.putIfAbsent(actionId, created);
            if (tmpHandlers == null)
                tmpHandlers = created;
        }
        tmpHandlers.add(handler);
        NullSafeOps.safeConcurrentMapPut(newHandlers, actionId, tmpHandlers);
    }

    /**
     * Returns false without dispatching when msg is null or its body is empty, even if handlers
     * exist. Otherwise handled turns true as soon as any handler is called, whatever that handler
     * does. For example, one new-style and two old-style handlers mean three calls and a true
     * result. A handler that throws stops the remaining calls, and the exception reaches the
     * caller.
     */
    public static boolean handleMessage(int actionId, UnicastMessage msg) {
        if (msg == null || TextUtils.isEmpty(msg.msgBody)) {
            Logger.e(TAG, "msg is empty, actionId:%d", actionId);
            return false;
        }

        boolean handled = false;
        Logger.i(TAG, "handlers handleMessage actionId:%d, unicast msg:%s", actionId, msg);

        CopyOnWriteArrayList<ITitanUnicastActionNewHandler> newTmpHandlers = (CopyOnWriteArrayList<ITitanUnicastActionNewHandler>) NullSafeOps.safeConcurrentMapGet(newHandlers, actionId);
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a handler that registers or
        // unregisters during dispatch does not change who receives this message.
        if(newTmpHandlers != null){
            for (ITitanUnicastActionNewHandler handler :
                    newTmpHandlers) {
                Logger.i(TAG, "new handlers handleMessage handler:%s", handler);
                handler.handleAction(msg);
                handled = true;
            }
        }

        CopyOnWriteArrayList<ITitanUnicastActionHandler> oldTmpHandlers = (CopyOnWriteArrayList<ITitanUnicastActionHandler>) NullSafeOps.safeConcurrentMapGet(oldHandlers, actionId);
        if(oldTmpHandlers != null){
            for (ITitanUnicastActionHandler handler :
                    oldTmpHandlers) {
                Logger.i(TAG, "old handlers handleMessage handler:%s", handler);
                // Old-style handlers get only the body string; subType and the message's other
                // fields are not passed on.
                handler.handleAction(msg.msgBody);
                handled = true;
            }
        }


        if (!handled)
            Logger.e(TAG, "actionId:%d, msg:%s has no handlers", actionId, msg);
        return handled;
    }

    /**
     * Serves callers that hold only a body string. New-style handlers still receive a
     * UnicastMessage, built around that string with subType 0.
     */
    @Deprecated
    public static boolean handleMessageText(int actionId, String message) {
        if (TextUtils.isEmpty(message)) {
            Logger.e(TAG, "msg is empty, actionId:%d", actionId);
            return false;
        }

        boolean handled = false;
        Logger.i(TAG, "handlers handleMessage actionId:%d, msg:%s", actionId, message);

        CopyOnWriteArrayList<ITitanUnicastActionNewHandler> newTmpHandlers = (CopyOnWriteArrayList<ITitanUnicastActionNewHandler>) NullSafeOps.safeConcurrentMapGet(newHandlers, actionId);
        if(newTmpHandlers != null){
            for (ITitanUnicastActionNewHandler handler :
                    newTmpHandlers) {
                Logger.i(TAG, "new handlers handleMessage handler:%s", handler);
                // Each handler gets a fresh UnicastMessage, so changes one handler makes to its
                // message are not seen by the next.
                UnicastMessage msg = new UnicastMessage();
                msg.subType = 0;
                msg.msgBody = message;
                handler.handleAction(msg);
                handled = true;
            }
        }

        CopyOnWriteArrayList<ITitanUnicastActionHandler> oldTmpHandlers = (CopyOnWriteArrayList<ITitanUnicastActionHandler>) NullSafeOps.safeConcurrentMapGet(oldHandlers, actionId);
        if(oldTmpHandlers != null){
            for (ITitanUnicastActionHandler handler :
                    oldTmpHandlers) {
                Logger.i(TAG, "old handlers handleMessage handler:%s", handler);
                handler.handleAction(message);
                handled = true;
            }
        }

        if (!handled)
            Logger.e(TAG, "actionId:%d, msg:%s has no handlers", actionId, message);
        return handled;
    }

    /**
     * A null handler drops the id's whole entry, removing every old-style handler under it.
     * Otherwise only the first matching occurrence is removed. The list stays in the map even when
     * it becomes empty, and dispatch treats that the same as no handlers.
     */
    @Deprecated
    public static void unregisterHandler(int actionId, ITitanUnicastActionHandler handler) {
        Logger.i(TAG, "unregisterHandler actionId:%d, handler:%s", actionId, handler == null ? "null" : handler);
        if (handler == null) {
            oldHandlers.remove(actionId);
            return;
        }
        CopyOnWriteArrayList<ITitanUnicastActionHandler> tmpHandlers = (CopyOnWriteArrayList<ITitanUnicastActionHandler>) NullSafeOps.safeConcurrentMapGet(oldHandlers, actionId);
        if (tmpHandlers == null) {
            Logger.i(TAG, "actionId:%d, tmpHandlers is null", actionId);
            return;
        }
        if (!tmpHandlers.contains(handler)) {
            Logger.w(TAG, "unregisterHandler but handler not match, handler:%s, tmpHandlers.size:%d", handler,NullSafeOps.safeCopyOnWriteListSize(tmpHandlers));
            return;
        }
        tmpHandlers.remove(handler);
    }

    /**
     * Uses the same removal rules as unregisterHandler, applied only to the new-style registry. A
     * null handler here leaves the id's old-style handlers in place.
     */
    public static void unregisterNewHandler(int actionId, ITitanUnicastActionNewHandler handler) {
        Logger.i(TAG, "unregisterHandler actionId:%d, handler:%s", actionId, handler == null ? "null" : handler);
        if (handler == null) {
            newHandlers.remove(actionId);
            return;
        }
        CopyOnWriteArrayList<ITitanUnicastActionNewHandler> tmpHandlers = (CopyOnWriteArrayList<ITitanUnicastActionNewHandler>) NullSafeOps.safeConcurrentMapGet(newHandlers, actionId);
        if (tmpHandlers == null) {
            Logger.i(TAG, "actionId:%d, tmpHandlers is null", actionId);
            return;
        }
        if (!tmpHandlers.contains(handler)) {
            Logger.w(TAG, "unregisterHandler but handler not match, handler:%s, tmpHandlers.size:%d", handler,NullSafeOps.safeCopyOnWriteListSize(tmpHandlers));
            return;
        }
        tmpHandlers.remove(handler);
    }
}
