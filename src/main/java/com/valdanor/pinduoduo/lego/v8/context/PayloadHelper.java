/*
 * Declares hooks for logging, event tracking, toasts, error reports and error pages, used with a
 * LegoContext and a host Android context. The report and reportError defaults only forward to
 * showToast or reportErrorWithExtras. The static addLegoExtraInfo fills a report map with Lego
 * page fields.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface PayloadHelper {
    void logDebug(String msg);

    void logWarning(String msg);

    void trackEvent(String action, int level, String code, String data);

    void showToast(LegoContext ctx, Context hostContext, int type, String msg);

    void reportErrorWithExtras(LegoContext ctx, Context hostContext, int level, String code, Map<String, String> extras);

    void showErrorPage(Context hostContext, int level, String message);

    /** Reports an error (the same as showToast). */
    default void report(LegoContext ctx, Context hostContext, int type, String msg) {
        showToast(ctx, hostContext, type, msg);
    }

    /** Reports an error (the same as showToast). */
    default void reportError(LegoContext ctx, Context hostContext, int type, String msg) {
        showToast(ctx, hostContext, type, msg);
    }

    /** Reports an error with extra fields (the same as reportErrorWithExtras). */
    default void reportError(LegoContext ctx, Context hostContext, int type, String msg, Map<String, String> extras) {
        reportErrorWithExtras(ctx, hostContext, type, msg, extras);
    }

    /**
     * Writes into the given map and returns that same map, creating a new HashMap only when
     * payload is null. The API base URL is added even when ctx is null.
     */
    static Map<String, String> addLegoExtraInfo(Map<String, String> payload, LegoContext ctx) {
        if (payload == null) {
            payload = new HashMap<>();
        }

        NullSafeOps.safeMapPut(payload, "lego_ssr_api_domain", LegoDependency.getHost().getApiBaseUrl());
        // With a context, the map also gets stackType, stackExt as a JSON string holding ldsApi
        // and bundleVersion, and stack.
        if (ctx != null) {
            NullSafeOps.safeMapPut(payload, "stackType", "Lego");
            JSONObject stackExt = new JSONObject();
            try {
                stackExt.put("ldsApi", ctx.getPageUrl());
                stackExt.put("bundleVersion", ctx.getDataVersion());
            } catch (JSONException ex2) {
                // After a JSONException, stackExt is still added with whatever fields were put
                // before the failure.
                ctx.getLogger().error("ILegoErrorTracker", "addLegoExtraInfoToPayload: stackExt JSONException: ", ex2);
            }

            NullSafeOps.safeMapPut(payload, "stackExt", stackExt.toString());

            // Uses the script call stack once the engine is ready, and the engine stack before
            // that.
            if (ctx.isEngineReady()) {
                NullSafeOps.safeMapPut(payload, "stack", ctx.getCallStack());
            } else {
                NullSafeOps.safeMapPut(payload, "stack", ctx.getEngineStack());
            }
        }

        return payload;
    }
}
