/*
 * Routes debug warnings and floating text-view requests to an EventReporter held in the static
 * debugService. Warnings raised outside the main process are not handled locally but broadcast as
 * an intent whose extras carry the fields; in the main process they go straight to the reporter.
 * While debugService is null, warnings and float-view requests are kept in bounded static
 * collections, at most three each, and only when the matching config flag is on. Update requests
 * have no pending path and are dropped when there is no reporter.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.api.EventReporter;
import com.valdanor.station.biztools.utils.IntentSender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DebugUtil {
    /**
     * Keyed by callback, so a repeated request with the same callback replaces the earlier one
     * instead of taking another slot.
     */
    private static ConcurrentHashMap<FloatTextViewCallback, FloatTextRequest> pendingFloatViews = new ConcurrentHashMap<>();
    private static ConcurrentLinkedQueue<WarningRequest> pendingWarnings = new ConcurrentLinkedQueue<>();
    /**
     * volatile, so a reporter assigned on one thread is seen by callers on other threads without
     * locking.
     */
    private static volatile EventReporter debugService;

    public static void requestWarning(String title, Map<String, String> content, String requestType) {
        // Defaults inRhino to true.
        requestWarningWithRhinoFlag(title, content, requestType, true);
    }

    public static void requestWarningWithRhinoFlag(String title, Map<String, String> content, String requestType, boolean inRhino) {
        try {
            // The process check comes first, so in a secondary process the broadcast is sent even
            // when debugService is set.
            if (!PapmContext.getInstance().isMainProcess()) {
                sendRequestToMainProcess(title, content, requestType, inRhino);
                return;
            }

            if (debugService != null) {
                debugService.report(title, content, requestType, inRhino);
            } else {
                ApmConfig config = PapmContext.getInstance().getConfig();
                // Pending warnings are kept only when the config exists and isAnrEnabled returns
                // true; otherwise the warning is dropped.
                if (config == null || !config.isAnrEnabled())
                    return;

                // Once three warnings are pending, further ones are dropped rather than queued.
                if (pendingWarnings.size() >= 3)
                    return;

                WarningRequest request = new WarningRequest(title, content, requestType, inRhino);
                pendingWarnings.add(request);
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.DebugUtil", "requestWarning error:", e);
        }
    }

    private static void sendRequestToMainProcess(String title, Map<String, String> content, String requestType, boolean inRhino) {
        try {
            Intent intentReqShowWarning = new Intent("com.valdanor.pinduoduo.REQUEST_SHOW_WARNING");
            intentReqShowWarning.putExtra("title", title);
            // content travels as a JSON string and the request time as "yyyy-MM-dd HH:mm:ss" text;
            // process name and pid identify the sending process.
            intentReqShowWarning.putExtra("content", JsonFormatUtils.toJson(content));
            intentReqShowWarning.putExtra("request_time", CommonUtil.formatDateTime(System.currentTimeMillis()));
            intentReqShowWarning.putExtra("in_rhino", inRhino);
            intentReqShowWarning.putExtra("request_type", requestType);
            intentReqShowWarning.putExtra("process_name", PapmContext.getInstance().getProcessName());
            intentReqShowWarning.putExtra("pid", android.os.Process.myPid());

            Application application = PapmContext.getInstance().getApplication();
            // Without an Application nothing is sent and nothing is logged.
            if (application != null) {
                IntentSender.sendBroadcastSafe(application, intentReqShowWarning, "com.valdanor.pinduoduo.apm.common.utils.DebugUtil", "sendRequestToMainProcess");
            }

        } catch (Exception e) {
            Log2.warnWithCause("Papm.DebugUtil", "sendRequestToMainProcess error!", e);
        }
    }

    public static void requestFloatTextView(String msg, FloatTextViewCallback callback) {
        // Defaults: text size 20, cyan text on black, alpha 0.7 and delay 99.
        requestShowFloatTextView(msg, 20.0f, Color.CYAN, Color.BLACK, 0.7f, 99, callback);
    }

    public static void requestShowFloatTextView(String msg, float textSize, int textColor, int bgColor,
                                                float alpha, int delayTime, FloatTextViewCallback callback) {
        // A null callback returns at once; the callback receives the order id and is also the map
        // key, which ConcurrentHashMap cannot hold as null.
        if (callback == null)
            return;

        try {
            if (debugService != null) {
                long orderId = debugService.recordCost(msg, textSize, textColor, bgColor, alpha, delayTime);
                // The id from recordCost is handed to the callback synchronously, within this
                // call.
                callback.floatTextViewAdded(orderId);
            } else {
                ApmConfig config = PapmContext.getInstance().getConfig();
                // Pending float views depend on isFileCleanEnabled, not on the ANR flag used for
                // warnings.
                if (config == null || !config.isFileCleanEnabled())
                    return;

                if (pendingFloatViews.size() >= 3)
                    return;

                FloatTextRequest request = new FloatTextRequest(msg, textSize, textColor, bgColor, alpha, delayTime);
                pendingFloatViews.put(callback, request);
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.DebugUtil", "requestShowFloatTextView error:", e);
        }
    }

    public static void requestUpdateFloatTextView(long viewId, String msg) {
        try {
            if (debugService != null) {
                // Without a reporter the update is discarded and not kept for later.
                debugService.reportTime(viewId, msg);
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.DebugUtil", "requestUpdateFloatTextView error:", e);
        }
    }


    /**
     * Holds a warning's arguments while no reporter exists; the content map is stored by
     * reference.
     */
    private static class WarningRequest {
        String title;
        Map<String, String> content;
        String requestType;
        boolean inRhino;

        public WarningRequest(String title, Map<String, String> content, String requestType, boolean inRhino) {
            this.title = title;
            this.content = content;
            this.requestType = requestType;
            this.inRhino = inRhino;
        }
    }

    /**
     * Holds a float-view request's arguments while no reporter exists; duration receives the
     * delayTime argument.
     */
    private static class FloatTextRequest {
        String text;
        float textSize;
        int textColor;
        int backgroundColor;
        float alpha;
        int duration;

        public FloatTextRequest(String text, float textSize, int textColor,
                                int backgroundColor, float alpha, int duration) {
            this.text = text;
            this.textSize = textSize;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.alpha = alpha;
            this.duration = duration;
        }
    }

    public interface FloatTextViewCallback {
        void floatTextViewAdded(long orderId);
    }
}
