/*
 * Native functions that script code in an ExpressionContext calls: each reads its arguments
 * through OpDispatcher.getArg, does one job, and mostly answers through an OpDispatcher.push call.
 * The jobs are URI coding, passing page, metric and error data to the host from
 * LegoDependency.getHost(), loading component libraries and resource files, and turning script
 * values into text for logging. The metric functions catch any Throwable, log it and show a toast,
 * and still return undefined to the script. loadLibrary and loadResource capture the script
 * callback and invoke it later with ctx.executeFunction: loadLibrary through promise handlers,
 * loadResource after hopping to the lego thread and back to the main thread.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.PayloadHelper;
import com.valdanor.pinduoduo.lego.v8.context.ErrorTrackerImpl;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.promise.Promise;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class M2JsBindings {
    /**
     * Has an empty body, and the class keeps no static state to set up.
     */
    public static void init() {
    }

    /**
     * Pushes the first argument with its percent-escapes decoded by Uri.decode, so "a%20b" comes
     * back as "a b".
     */
    public static void replyUriDecoded(final ExpressionContext ctx, final LegoContext bundle) {
        OpDispatcher.pushString(Uri.decode(OpDispatcher.getArg(0, ctx).getStringValue()), ctx);
    }

    /**
     * Runs the same decode-and-push steps as replyUriDecoded.
     */
    public static void replyUriDecodedCopy(final ExpressionContext ctx, final LegoContext bundle) {
        OpDispatcher.pushString(Uri.decode(OpDispatcher.getArg(0, ctx).getStringValue()), ctx);
    }

    public static void replyUriEncoded(final ExpressionContext ctx, final LegoContext bundle) {
        // The allow list leaves the listed reserved characters unescaped, so "a b/c?d" becomes
        // "a%20b/c?d" and the URL structure survives.
        OpDispatcher.pushString(Uri.encode(OpDispatcher.getArg(0, ctx).getStringValue(), ";,/?:@&=+$#"), ctx);
    }

    /**
     * With no allow list, Uri.encode escapes reserved characters too, so "/" becomes "%2F". Values
     * of type 1 are rendered from boolValue as "true" or "false", and every other type goes
     * through toString.
     */
    public static void replyEncodedValue(final ExpressionContext ctx, final LegoContext bundle) {
        JsValue value = OpDispatcher.getArg(0, ctx);
        OpDispatcher.pushString(Uri.encode(value.type == 1 ? String.valueOf(value.boolValue) : value.toString()), ctx);
    }

    /**
     * Argument 0 is read as text and argument 1 as a table; an entry is kept only when its key is
     * a String and its value has type 4, converted with toLong, and any other entry is dropped
     * without notice.
     */
    public static void trackPmmPage(final ExpressionContext ctx, final LegoContext bundle) {
        try {
            String pageSn = OpDispatcher.getArg(0, ctx).getStringValue();
            Map<String, Long> tempTagsMap = new HashMap<>();
            JsValue tags = OpDispatcher.getArg(1, ctx);
            for (Map.Entry<Object, JsValue> entry : tags.getTableMap().entrySet()) {
                Object key_entry = entry.getKey();
                JsValue value_entry = entry.getValue();
                if (key_entry instanceof String && value_entry.type == 4) {
                    tempTagsMap.put((String) key_entry, value_entry.toLong());
                }
            }
            // The JSON text for the log is built only when isMainThreadOnly is true.
            if (ctx.isMainThreadOnly()) {
                ctx.m2Runtime.appendLog(ctx, "[pmmPageTrack] pageSn:" + pageSn + " map:" + new JSONObject(tempTagsMap).toString());
            }
            LegoDependency.getHost().reportCustomEvent(bundle.getContext(), pageSn, tempTagsMap);
        } catch (Throwable e) {
            // A failure here is reported as a log line and a toast with code 1002 instead of
            // reaching the script; undefined is still pushed below.
            LegoLog.error("M2LibEx", "pmmPageTrack fail");
            bundle.getErrorHandler().showToast(bundle, bundle.getContext(), 1002, "pmmPageTrack fail");
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Tells the host that this bundle has finished and returns undefined to the script.
     */
    public static void releasePage(final ExpressionContext ctx, final LegoContext bundle) {
        String pageSn = OpDispatcher.getArg(0, ctx).getStringValue();
        LegoDependency.getHost().notifyFinished(bundle);
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Argument 0 is converted with toInt and passed to the host's onProgress together with the
     * bundle.
     */
    public static void notifyByInt(final ExpressionContext ctx, final LegoContext bundle) {
        int id = OpDispatcher.getArg(0, ctx).toInt();
        LegoDependency.getHost().onProgress(bundle, id);
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Argument 0 is the group id. Argument 1's entries are split by value type into float, long
     * and string maps, argument 2 supplies string tags, and arguments 3 and 4 are optional text
     * values.
     */
    public static void metricPmmCustom(final ExpressionContext ctx, final LegoContext bundle) {
        try {
            long groupId = OpDispatcher.getArg(0, ctx).toLong();
            Map<String, String> tempTagsMap = new HashMap<>();
            Map<String, String> tempExtrasMap = new HashMap<>();
            Map<String, Long> tempLongDataMap = new HashMap<>();
            Map<String, Float> tempFloatDataMap = new HashMap<>();
            JsValue long_double_str = OpDispatcher.getArg(1, ctx);
            for (Map.Entry<Object, JsValue> entry : long_double_str.getTableMap().entrySet()) {
                Object key = entry.getKey();
                JsValue value = entry.getValue();
                // Only String keys are used, so array-style integer keys are skipped in both
                // tables.
                if (!(key instanceof String)) {
                    continue;
                }
                // Type 3 goes to the float map through toFloat, type 4 to the long map through
                // toLong, and type 2 to the extras map. Values of any other type are left out.
                if (value.type == 3) {
                    tempFloatDataMap.put((String) key, value.toFloat());
                } else if (value.type == 4) {
                    tempLongDataMap.put((String) key, value.toLong());
                } else if (value.type == 2) {
                    tempExtrasMap.put((String) key, value.stringValue);
                }
            }
            JsValue str_str = OpDispatcher.getArg(2, ctx);
            for (Map.Entry<Object, JsValue> entry : str_str.getTableMap().entrySet()) {
                Object key_entry = entry.getKey();
                JsValue value_entry = entry.getValue();
                if (key_entry instanceof String && value_entry.type == 2) {
                    tempTagsMap.put((String) key_entry, value_entry.stringValue);
                }
            }
            // An optional argument is read only when the argument count is past its index; for
            // example, with 4 arguments arg3 is set and pageSn stays null.
            int num = OpDispatcher.getArgCount(ctx);
            String arg3 = null;
            if (num > 3) {
                arg3 = OpDispatcher.getArg(3, ctx).getStringValue();
            }

            String pageSn = null;
            if (num > 4) {
                pageSn = OpDispatcher.getArg(4, ctx).getStringValue();
            }

            if (ctx.isMainThreadOnly()) {
                ctx.m2Runtime.appendLog(ctx, "[metricPMMCustom] groupId:" + groupId + " tempTagsMap:" + new JSONObject(tempTagsMap).toString() +
                        " tempExtrasMap:" + new JSONObject(tempExtrasMap).toString() + " tempLongDataMap:" + new JSONObject(tempLongDataMap).toString() +
                        " tempFloatDataMap:" + new JSONObject(tempFloatDataMap).toString());
            }
            LegoDependency.getHost().reportCustomTrack(groupId, tempTagsMap, tempExtrasMap, tempLongDataMap, tempFloatDataMap, arg3, pageSn);
        } catch (Throwable e) {
            LegoLog.error("M2LibEx", "metricPMMCustom fail");
            bundle.getErrorHandler().showToast(bundle, bundle.getContext(), 1002, "metricPMMCustom fail");
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Module and error code come from arguments 0 and 1. The page identifier is argument 2 and the
     * extras table is argument 3.
     */
    public static void metricPmmError(final ExpressionContext ctx, final LegoContext bundle) {
        try {
            int module = OpDispatcher.getArg(0, ctx).toInt();
            int errorCode = OpDispatcher.getArg(1, ctx).toInt();
            Map<String, String> tempExtrasMap = new HashMap<>();
            JsValue arg2 = OpDispatcher.getArg(3, ctx);
            // A type 7 or 10 value, which valueToString renders as undefined or null, skips the
            // table walk, so the script may leave the extras out and an empty map is sent.
            if (arg2.type != 7 && arg2.type != 10) {
                for (Map.Entry<Object, JsValue> entry : arg2.getTableMap().entrySet()) {
                    Object key = entry.getKey();
                    JsValue value = entry.getValue();
                    if (key instanceof String && value.type == 2) {
                        tempExtrasMap.put((String) key, value.stringValue);
                    }
                }
            }
            JsValue arg1 = OpDispatcher.getArg(2, ctx);
            String pageSn = null;
            // Argument 2 is used only when it has type 2; any other type leaves pageSn null.
            if (arg1.type == 2) {
                pageSn = arg1.stringValue;
            }

            if (ctx.isMainThreadOnly()) {
                ctx.m2Runtime.appendLog(ctx, "[metricPMMError] error:" + errorCode + " module:" + module + " tempExtrasMap:" + new JSONObject(tempExtrasMap).toString());
            }
            LegoDependency.getHost().reportErrorWithModule(bundle, errorCode, module, tempExtrasMap, pageSn);
        } catch (Throwable e) {
            LegoLog.error("M2LibEx", "metricPMMError fail");
            bundle.getErrorHandler().showToast(bundle, bundle.getContext(), 1002, "metricPMMError fail");
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * Takes one table of named fields. For module, pageName, pageUrl, bizAppId and bizSide, a
     * missing key falls back to the bundle's error handler when that handler is an
     * ErrorTrackerImpl, and to null otherwise. errorCode, page and errorMsg have no fallback, so
     * {errorCode: 5} sends the tracker's module id with that code.
     */
    public static void metricPmmErrorFromPage(final ExpressionContext ctx, final LegoContext bundle) {
        try {
            Map<Object, JsValue> map = OpDispatcher.getArg(0, ctx).getTableMap();
            PayloadHelper errorHandler = bundle.getErrorHandler();
            ErrorTrackerImpl defaultErrorTracker;
            if (errorHandler instanceof ErrorTrackerImpl) {
                defaultErrorTracker = (ErrorTrackerImpl) errorHandler;
            } else {
                defaultErrorTracker = null;
            }
            // A null result from NullSafeOps.get counts as a missing key and triggers the
            // fallback.
            JsValue moduleValue = (JsValue) NullSafeOps.get(map, "module");
            Integer moduleId = moduleValue != null ? Integer.valueOf(moduleValue.toInt())
                    : defaultErrorTracker != null ? Integer.valueOf(defaultErrorTracker.getModuleId()) : null;
            JsValue pageNameValue = (JsValue) NullSafeOps.get(map, "pageName");
            String pageName = pageNameValue != null ? pageNameValue.getStringValue()
                    : defaultErrorTracker != null ? defaultErrorTracker.getBundleName() : null;
            JsValue errCodeValue = (JsValue) NullSafeOps.get(map, "errorCode");
            Integer errCode = errCodeValue != null ? Integer.valueOf(errCodeValue.toInt()) : null;
            JsValue pageKeyValue = (JsValue) NullSafeOps.get(map, "page");
            String pageKey = pageKeyValue != null ? pageKeyValue.getStringValue() : null;
            JsValue urlValue = (JsValue) NullSafeOps.get(map, "pageUrl");
            String url = urlValue != null ? urlValue.getStringValue()
                    : defaultErrorTracker != null ? defaultErrorTracker.getUrl() : null;
            JsValue errorMsgValue = (JsValue) NullSafeOps.get(map, "errorMsg");
            String errorMsg = errorMsgValue != null ? errorMsgValue.getStringValue() : null;
            JsValue extrasValue = (JsValue) NullSafeOps.get(map, "extrasMap");
            Map<String, String> extrasMap;
            // An absent extrasMap is sent as null. A present one whose values all lack type 2 is
            // sent as an empty map.
            if (extrasValue != null) {
                extrasMap = new HashMap<>();
                for (Map.Entry<Object, JsValue> entry : extrasValue.getTableMap().entrySet()) {
                    Object key = entry.getKey();
                    JsValue value = entry.getValue();
                    if (key instanceof String && value.type == 2) {
                        extrasMap.put((String) key, value.stringValue);
                    }
                }
            } else {
                extrasMap = null;
            }
            JsValue bizAppIdValue = (JsValue) NullSafeOps.get(map, "bizAppId");
            String bizAppId = bizAppIdValue != null ? bizAppIdValue.getStringValue()
                    : defaultErrorTracker != null ? defaultErrorTracker.getAppId() : null;
            JsValue bizSideValue = (JsValue) NullSafeOps.get(map, "bizSide");
            String bizSide = bizSideValue != null ? bizSideValue.getStringValue()
                    : defaultErrorTracker != null ? defaultErrorTracker.getBizSide() : null;
            LegoDependency.getHost().reportErrorDetail(bundle, moduleId, pageName, errCode, pageKey, url, errorMsg, extrasMap, bizAppId, bizSide, null);
        } catch (Throwable e) {
            // Logging and toasting are wrapped in their own try, so a failure inside
            // getErrorHandler or showToast is swallowed and undefined is still pushed.
            try {
                LegoLog.error("M2LibEx", "metricPMMError2 fail");
                bundle.getErrorHandler().showToast(bundle, bundle.getContext(), 1002, "metricPMMError2 fail");
            } catch (Throwable e1) {
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    public static void loadLibrary(final ExpressionContext ctx, final LegoContext bundle) {
        // With fewer than two arguments, or with an index that has no component builder, a native
        // error with code 6 is raised. The method then returns without pushing a result.
        if (OpDispatcher.getArgCount(ctx) < 2) {
            ErrorReporter.throwNativeError(ctx, 6, "no enough args");
            return;
        }
        int i = OpDispatcher.getArg(0, ctx).toInt();
        // The callback is passed through JsValue.duplicate before the promise handlers below
        // capture it.
        JsValue luaValue = JsValue.duplicate(OpDispatcher.getArg(1, ctx));
        Promise promise = bundle.getComponentBuilderAt(i);
        if (promise == null) {
            ErrorReporter.throwNativeError(ctx, 6, "bad lib: " + i);
            return;
        }
        // Success calls the callback as (undefined, text) and failure as (text, undefined).
        // Undefined is pushed right after the handlers are registered, whenever they end up
        // running.
        promise.handle(it -> callbackSuccess(ctx, luaValue, it), err -> callbackFailure(ctx, luaValue, err));
        OpDispatcher.pushUndefined(ctx);
    }

    public static void isLinkedSet(final ExpressionContext ctx) {
        JsValue data = OpDispatcher.getArg(0, ctx);
        // Answers true only for a type 9 value whose payload is a LinkedHashSet; any other set or
        // type gives false.
        if (data.type == 9 && data.payload instanceof LinkedHashSet) {
            OpDispatcher.pushBoolean(true, ctx);
        } else {
            OpDispatcher.pushBoolean(false, ctx);
        }
    }

    public static void getWeakMapSize(final ExpressionContext ctx) {
        JsValue data = OpDispatcher.getArg(0, ctx);
        // The caller must pass a value whose payload is a WeakHashMap. Its size counts only
        // entries whose keys have not yet been cleared.
        WeakHashMap weak = (WeakHashMap) data.payload;
        OpDispatcher.pushLong(weak.size(), ctx);
    }

    /**
     * The three arguments are read on the calling thread. The monitor report and the file read
     * then run on the lego thread, and the callback runs on the main thread. No result is pushed
     * here.
     */
    public static void loadResource(final ExpressionContext ctx, final LegoContext lego) {
        final String componentId = OpDispatcher.getArg(0, ctx).getStringValue();
        final String resourceName = OpDispatcher.getArg(1, ctx).getStringValue();
        final JsValue callback = JsValue.duplicate(OpDispatcher.getArg(2, ctx));
        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                // Reports {"params":{"componentId":id}}. A JSONException is only logged, and the
                // file read still happens.
                try {
                    JSONObject monitor = new JSONObject();
                    JSONObject message = new JSONObject();
                    monitor.put("params", message);
                    message.put("componentId", componentId);
                    lego.getDataProvider().reportJson(monitor);
                } catch (JSONException e) {
                    lego.getLogger().error("M2LibEx", "loadResource monitor[JSONException]" + e.getMessage());
                }
                String value = LegoDependency.getHost().readCompFile(componentId, resourceName);
                final JsValue[] params = new JsValue[1];
                // TextUtils.isEmpty treats null and "" alike, so both reach the callback as
                // undefined rather than as a string.
                if (TextUtils.isEmpty(value)) {
                    params[0] = JsValue.getUndefined();
                } else {
                    params[0] = new JsValue(value);
                }
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ctx.executeFunction(callback, params);
                        } catch (Exception e) {
                            if (lego != null) {
                                lego.getLogger().error("M2LibEx", "loadResource[Exception]" + NullSafeOps.getMessage(e));
                            }
                        }
                    }                    
                });
            }
        });
    }

    /**
     * Produces the text used for logging and recurses into arrays.
     */
    public static String valueToString(JsValue value) {
        switch (value.type) {
        case 1:
            return value.boolValue ? "true" : "false";
        case 2:
            return value.getStringValue();
        case 3:
            // Whole doubles print without a fraction, so 3.0 becomes "3" and 2.5 stays "2.5". NaN
            // and infinities give NaN for % 1, so they print as "NaN" or "Infinity".
            if (value.doubleValue % 1 == 0) {
                return String.valueOf((long)value.doubleValue);
            }
            return String.valueOf(value.doubleValue);
        case 4:
            return String.valueOf(value.longValue);
        case 5:
            // Elements are joined with commas, and the trailing comma is removed only when
            // something was appended. An empty array therefore gives "[]", and two elements 1 and
            // true give "[1,true]".
            StringBuilder arrayText = new StringBuilder();
            for (int i = 0; i < value.arraySize; ++i) {
                arrayText.append(valueToString((JsValue) value.arrayPart[i]));
                arrayText.append(",");
            }
            if (arrayText.length() > 0) {
                arrayText.deleteCharAt(arrayText.length() - 1);
            }
            arrayText.insert(0, "[");
            arrayText.append("]");
            return arrayText.toString();
        case 6:
        case 9:
            // Types 6 and 9 are converted through ValueConverter.valueToJson and printed as that
            // JSON's text.
            Object trans = ValueConverter.valueToJson(value, null);
            return trans.toString();
        case 7:
            return "undefined";
        case 10:
            return "null";
        case 11:
            return value.payload.toString();
        }
        // Any type not listed above falls back to JsValue.toString.
        return value.toString();
    }

    public static void logArgs(final ExpressionContext ctx) {
        String result = "";
        int end = OpDispatcher.getArgCount(ctx);
        for (int i = 0; i < end; i++) {
            JsValue arg = OpDispatcher.getArg(i, ctx);
            String temp = valueToString(arg);
            // Each argument gets a leading space, so the arguments "a" and 1 are logged as " a 1".
            result += " " + temp;
        }
        LegoLog.info("lego:", result);
        OpDispatcher.pushUndefined(ctx);
    }

    private static void callbackSuccess(ExpressionContext ctx, JsValue callback, Object o) {
        // Success calls the callback as (undefined, result); o is cast to String, so the promise
        // must resolve with text.
        ctx.executeFunction(callback, new JsValue[] {
                JsValue.getUndefined(),
                new JsValue((String)o),
            });
    }

    private static void callbackFailure(ExpressionContext ctx, JsValue callback, Object o) {
        // Failure calls the callback as (error, undefined); o is cast to String here as well.
        ctx.executeFunction(callback, new JsValue[] {
            new JsValue((String)o),
            JsValue.getUndefined(),
        });
    }
}
