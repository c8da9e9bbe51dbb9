/*
 * Relays Titan push messages to the web page that asked for them. register builds a handler for a
 * biz type, registers it with Titan and, once that succeeds, stores it in a static registry under
 * the id Titan returned. handleMessage turns each push into a push_receiver call on the
 * registering page's host. Entries leave the registry four ways: the page's unregister call, a
 * handler finding its own page destroyed, the activity-destroyed lifecycle hook, and the sweep run
 * before each register. Every path removes the entry from the registry before unregistering it
 * from Titan.
 */
package com.valdanor.station.web.module;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.StationBridgeUtil;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.annotation.JsInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSBridgeTitanPush implements JsApiModule {

    public static final String TAG = "PDDTitanPush";
    /**
     * Static, so handlers registered from different pages and module instances share one table. It
     * is keyed by the positive id Titan returned, and an entry is added only after Titan
     * registration succeeds.
     */
    private static final Map<Integer, TitanMessageHandler> sHandlerRegistry = new ConcurrentHashMap<>();
    /**
     * Volatile so the unlocked first check in installLifecycleHookIfNeeded sees a true written
     * inside the lock.
     */
    private static volatile boolean sLifecycleHookInstalled = false;
    /**
     * The page this module instance serves. Handlers copy it at register time, and unregister
     * compares against it by identity.
     */
    private JsApiContext mJsApiContext;

    /**
     * One instance per successful register call. It keeps the registering page's context so pushes
     * go back to that page and cleanup can tell which page owns it.
     */
    private static class TitanMessageHandler implements ITitanPushHandler {
        private JsApiContext context;
        private int bizType;
        private String receiverName;
        /**
         * Stays -1 until register receives Titan's id. While it is not positive,
         * unregisterIfRegistered does nothing.
         */
        private int handlerId = -1;

        TitanMessageHandler(JsApiContext context, int bizType, String receiverName) {
            this.context = context;
            this.bizType = bizType;
            this.receiverName = receiverName;
        }

        void setHandlerId(int handlerId) {
            this.handlerId = handlerId;
        }

        /**
         * 仍由自身占用该 handlerId 时，从 registry 移除并注销 Titan 监听
         */
        private void unregisterIfRegistered() {
            try {
                if (handlerId > 0) {
                    // remove returns the value that was mapped. The identity check means a handler
                    // never unregisters an id now held by another handler, and it does not
                    // unregister from Titan again if another cleanup path already removed the
                    // entry.
                    if (sHandlerRegistry.remove(handlerId) == TitanMessageHandler.this) {
                        Titan.unregisterTitanPushHandler(bizType, handlerId);
                        PLog.i(TAG, "auto unregister on handleMessage, bizType:%d, handlerId:%d",
                                bizType, handlerId);
                    }
                }
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }

        @Override
        public boolean handleMessage(TitanPushMessage message) {
            // With an empty receiverName there is no page callback to address, so the message is
            // reported as unhandled.
            if (null == message || TextUtils.isEmpty(receiverName)) {
                PLog.i(TAG, "titanPushMessage or onMessage is null");
                return false;
            }

            // isContextDestroyed also returns true for a null context, so context is non-null past
            // this check. A gone page makes the handler remove itself instead of calling into it.
            if (isContextDestroyed(context)) {
                PLog.i(TAG, "handleMessage skip, context destroyed, auto unregister, "
                                + "bizType:%d, handlerId:%d",
                        bizType, handlerId);
                unregisterIfRegistered();
                return false;
            }

            PLog.i(TAG,
                    "handleMessage, bizType:%d, subBizType:%d, msgId:%s, body:%s, context:%s",
                    message.bizType, message.subBizType, message.msgId, message.msgBody,
                    (null == context ? "0" : "1"));

            try {
                // Strips the prefix to get the page's callback identifier. For example,
                // "__aimi_function_cb7" becomes "cb7"; a name without the prefix is used
                // unchanged.
                String callbackId = receiverName.replace("__aimi_function_", "");
                JSONObject payload = new JSONObject();
                payload.put("sub_type", message.subBizType);
                payload.put("msg_id", message.msgId);
                payload.put("payload", message.msgBody);

                // The reply nests as {identifier, name:"push_receiver",
                // response:{result:[{sub_type, msg_id, payload}]}}, with one message per array.
                JSONArray resultArray = new JSONArray();
                resultArray.put(payload);
                JSONObject result = new JSONObject();
                result.put("result", resultArray);

                JSONObject reply = new JSONObject();
                reply.put("identifier", callbackId);
                reply.put("name", "push_receiver");
                reply.put("response", result);
                // ConsumerUtil.acceptIfNonNull receives the possibly null context, so delivery goes
                // through it and is not called directly on context.
                ConsumerUtil.acceptIfNonNull(context, ctx -> deliverResponse(reply, ctx));
                // true tells Titan the message was handled. A JSON exception falls through to
                // false.
                return true;
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
            return false;
        }

        private static void deliverResponse(JSONObject payload, JsApiContext context) {
            context.host.handleJsCall(payload);
        }
    }

    /**
     * Activity 销毁时，清理该页面注册的 handler
     */
    private static void cleanupHandlersForActivity(Activity activity) {
        // Runs for every destroyed activity in the app, so it returns at once when nothing is
        // registered.
        if (null == activity || sHandlerRegistry.isEmpty()) {
            return;
        }

        // Ids are collected first and then removed through removeHandlers, which also unregisters
        // each from Titan. Matching is by activity identity, so only handlers registered from that
        // exact activity are removed.
        List<Integer> staleHandlerIds = new ArrayList<>();
        for (Map.Entry<Integer, TitanMessageHandler> entry : sHandlerRegistry.entrySet()) {
            TitanMessageHandler handler = entry.getValue();
            if (null == handler || null == handler.context) {
                continue;
            }
            if (handler.context.activity == activity) {
                staleHandlerIds.add(entry.getKey());
            }
        }
        removeHandlers(staleHandlerIds, "activity destroyed");
    }

    /**
     * 判断 context 是否已销毁，context 为空视为已销毁
     */
    private static boolean isContextDestroyed(JsApiContext context) {
        if (null == context) {
            return true;
        }
        try {
            // A context with no activity counts as alive, and an exception while querying the
            // activity also gives false. Such handlers stay until they are removed some other way.
            if (null != context.activity) {
                return context.activity.isFinishing() || context.activity.isDestroyed();
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Registry 兜底清理：移除上下文已销毁的 handler
     */
    private static void cleanupDestroyedHandlers() {
        if (sHandlerRegistry.isEmpty()) {
            return;
        }

        // Unlike the per-activity cleanup, this also catches handlers whose activity is only
        // finishing, and any handler with a null context.
        List<Integer> staleHandlerIds = new ArrayList<>();
        for (Map.Entry<Integer, TitanMessageHandler> entry : sHandlerRegistry.entrySet()) {
            TitanMessageHandler handler = entry.getValue();
            if (null != handler && isContextDestroyed(handler.context)) {
                staleHandlerIds.add(entry.getKey());
            }
        }
        removeHandlers(staleHandlerIds, "stale handler");
    }

    /**
     * 注册 Activity 监听（只注册一次）
     */
    private static void installLifecycleHookIfNeeded(JsApiContext context) {
        // Double-checked: the volatile read skips the lock once the hook is installed. The second
        // read inside the lock stops two callers from adding two callbacks.
        if (sLifecycleHookInstalled) {
            return;
        }
        synchronized (JSBridgeTitanPush.class) {
            if (sLifecycleHookInstalled) {
                return;
            }
            try {
                Activity activity = context.activity;
                if (null == activity) {
                    return;
                }
                // The callbacks go on the Application, so they see every activity's destruction,
                // not only this page's.
                Application application = activity.getApplication();
                if (null == application) {
                    return;
                }
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        cleanupHandlersForActivity(activity);
                    }
                });
                // Set only after the callbacks were added. A missing activity or application, or
                // an exception, leaves the flag false, so the next register tries again.
                sLifecycleHookInstalled = true;
                PLog.i(TAG, "activity lifecycle hook installed");
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }
    }

    private static void removeHandlers(List<Integer> handlerIds, String contextTag) {
        Iterator iterator = NullSafeOps.safeListIterator(handlerIds);
        while (iterator.hasNext()) {
            Integer handlerId = (Integer) iterator.next();
            // Removing from the registry first means only the caller that gets the handler back
            // unregisters it. Ids already gone are skipped.
            TitanMessageHandler handler = sHandlerRegistry.remove(handlerId);
            if (null == handler) {
                continue;
            }
            try {
                // A Titan failure is only logged. The registry entry is already gone and is not
                // restored.
                Titan.unregisterTitanPushHandler(handler.bizType, handlerId);
                PLog.i(TAG, "auto unregister on %s, bizType:%d, receiverId:%d",
                        contextTag, handler.bizType, handlerId);
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }
    }

    @JsInterface
    public void register(String params, JsApiCallback callback) {
        PLog.i(TAG, "register: " + params);
        try {
            if (TextUtils.isEmpty(params) || null == mJsApiContext) {
                StationBridgeUtil.sendFailure(callback, 60003, "params or context is empty");
                return;
            }

            if (isContextDestroyed(mJsApiContext)) {
                PLog.i(TAG, "registerTitanPush skip, context destroyed");
                StationBridgeUtil.sendFailure(callback, 60003, "context destroyed");
                return;
            }

            // Expects params such as {"biz_type":5,"push_receiver":"__aimi_function_cb7"}. A
            // missing biz_type becomes -1 and fails the positive check below.
            JSONObject jsonParams = new JSONObject(params);
            int bizType = jsonParams.optInt("biz_type", -1);
            String receiverName = jsonParams.optString("push_receiver");

            if (bizType <= 0 || TextUtils.isEmpty(receiverName)) {
                StationBridgeUtil.sendFailure(callback, 60003, "bizType or push_receiver is empty");
                return;
            }

            // Order matters here: the hook is installed and stale entries are swept before a new
            // handler is added.
            installLifecycleHookIfNeeded(mJsApiContext);
            // 注册前，清理已销毁的页面残留 handler
            cleanupDestroyedHandlers();

            // 注册 handler，H5 来消息时取出其中的数据给 H5
            TitanMessageHandler handler = new TitanMessageHandler(mJsApiContext, bizType, receiverName);
            // A non-positive id is treated as failure, and the handler is then never stored.
            int handlerId = Titan.registerTitanPushHandler(bizType, handler);
            if (handlerId <= 0) {
                PLog.i(TAG, "registerTitanPushHandler failed, bizType:%d, handlerId:%d", bizType, handlerId);
                StationBridgeUtil.sendFailure(callback, 60000, "registerTitanPushHandler failed");
                return;
            }

            // The id is set before the handler enters the registry, so any handler found there
            // knows its own id.
            handler.setHandlerId(handlerId);
            sHandlerRegistry.put(handlerId, handler);
            JSONObject retObject = new JSONObject();
            // The page gets the id back as receiver_id and must pass it to unregister, together
            // with the same biz_type.
            retObject.put("receiver_id", handlerId);
            StationBridgeUtil.sendSuccess(callback, retObject);
            PLog.i(TAG,
                    "registerTitanPushHandler success, bizType:%d, receiver_id:%d, registrySize:%d",
                    bizType, handlerId, sHandlerRegistry.size());
        } catch (Exception e) {
            PLog.e(TAG, e);
            StationBridgeUtil.sendFailure(callback, 60000, NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Only the page that registered a receiver may remove it. Both biz_type and the exact
     * JsApiContext instance must match the stored handler.
     */
    @JsInterface
    public void unregister(String params, JsApiCallback callback) {
        PLog.i(TAG, "unregister: " + params);
        try {
            if (TextUtils.isEmpty(params) || null == mJsApiContext) {
                StationBridgeUtil.sendFailure(callback, 60003, "params or context is empty");
                return;
            }
            JSONObject jsonParams = new JSONObject(params);
            int bizType = jsonParams.optInt("biz_type", -1);
            // A missing receiver_id becomes -1. Only positive ids are stored, so it always ends in
            // "not found".
            int receiverId = jsonParams.optInt("receiver_id", -1);

            TitanMessageHandler handler = (TitanMessageHandler) NullSafeOps.safeMapGet(sHandlerRegistry, receiverId);
            if (null == handler) {
                PLog.i(TAG, "unregister rejected, receiverId:%d not found (never registered or already cleaned)",
                        receiverId);
                StationBridgeUtil.sendFailure(callback, 60003, "receiver_id not found or already unregistered");
                return;
            }

            if (handler.bizType != bizType || handler.context != mJsApiContext) {
                PLog.i(TAG, "unregister rejected, receiverId:%d not owned by current page", receiverId);
                StationBridgeUtil.sendFailure(callback, 60003, "receiver not owned by current page");
                return;
            }

            // Between the lookup and here, another path may have removed the entry. remove's
            // return value confirms this call still owns it before Titan is told.
            if (sHandlerRegistry.remove(receiverId) != handler) {
                PLog.i(TAG, "unregister rejected, receiverId:%d already cleaned", receiverId);
                StationBridgeUtil.sendFailure(callback, 60003, "receiver_id not found or already unregistered");
                return;
            }

            // bizType equals handler.bizType here, because of the ownership check above.
            Titan.unregisterTitanPushHandler(bizType, receiverId);
            StationBridgeUtil.sendSuccess(callback, new JSONObject());
            PLog.i(TAG,
                    "unregisterTitanPushHandler success, bizType:%d, receiverId:%d, registrySize:%d",
                    bizType, receiverId, sHandlerRegistry.size());
        } catch (Exception e) {
            PLog.e(TAG, e);
            StationBridgeUtil.sendFailure(callback, 60000, NullSafeOps.safeExceptionMessage(e));
        }
    }

    @Override
    public void setContext(JsApiContext context) {
        // Until this is called, register and unregister fail with "params or context is empty".
        mJsApiContext = context;
    }
}
