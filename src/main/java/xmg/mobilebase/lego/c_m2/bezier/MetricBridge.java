/*
 * Script-callable static functions that hand metrics, error reports, page tracking, resource reads
 * and library-load callbacks to the host from LegoDependency. The reporting functions copy script
 * maps into plain Java maps, keeping only entries whose value type code fits each field, and in
 * debug mode echo the payload to the log buffer. They turn any thrown error into an error log and
 * a toast with code 1002. loadResource and bindNativeCallback return undefined at once and deliver
 * their result later to a script function or a parsed callback node.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.text.TextUtils;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.ErrorTrackerImpl;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.PayloadHelper;
import com.valdanor.pinduoduo.lego.v8.utils.promise.Promise;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.LegoRuntimeException;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class MetricBridge {
    /**
     * Passes the first argument as a string to the host's setTag with the current context; with no
     * arguments, the index access throws out of this method.
     */
    public static VMTValue setStringOption(VMState thiz, VMTValue[] arguments) {
        LegoDependency.getHost().setTag(thiz.getContext(), arguments[0].asString());
        return VMTValue.undefined(thiz);
    }

    /**
     * Passes the first argument as an int to the host's onProgress with the current context.
     */
    public static VMTValue setIntOption(VMState thiz, VMTValue[] arguments) {
        LegoDependency.getHost().onProgress(thiz.getContext(), arguments[0].asInt());
        return VMTValue.undefined(thiz);
    }

    /**
     * Arguments are a group id, a map of values, a map of tags and two optional strings passed as
     * the host's last two parameters. Values of type code 4 go to floatData, 2 to longData and -2
     * to extras; other types and null keys are dropped. Tags keep only type -2 entries.
     */
    public static VMTValue reportCustomMetric(final VMState thiz, VMTValue[] arguments) {
        try {
            long groupId = arguments[0].asLong();
            Map tags = new HashMap();
            Map extras = new HashMap();
            Map longData = new HashMap();
            Map floatData = new HashMap();
            for (Map.Entry<String, VMTValue> entry : arguments[1].getMap(thiz).entrySet()) {
                String key = entry.getKey();
                VMTValue value = entry.getValue();
                if (key != null) {
                    short type = value.getType();
                    if (type == 4) {
                        floatData.put(key, Float.valueOf(value.asFloat()));
                    } else if (type == 2) {
                        longData.put(key, Long.valueOf(value.asLong()));
                    } else if (type == -2) {
                        extras.put(key, value.asString());
                    }
                }
            }
            for (Map.Entry<String, VMTValue> entry : arguments[2].getMap(thiz).entrySet()) {
                String key = entry.getKey();
                VMTValue value = entry.getValue();
                if (key != null && value.getType() == -2) {
                    tags.put(key, value.asString());
                }
            }
            String firstOption = arguments.length > 3 ? arguments[3].asString() : null;
            String secondOption = arguments.length > 4 ? arguments[4].asString() : null;
            // The JSON echo is built only in debug mode, where appendLog also stores it in the
            // buffer.
            if (thiz.isDebug()) {
                thiz.getLogs().appendLog(thiz, "[metricPMMCustom] groupId:" + groupId + " tempTagsMap:" + new JSONObject(tags).toString() + " tempExtrasMap:" + new JSONObject(extras).toString() + " tempLongDataMap:" + new JSONObject(longData).toString() + " tempFloatDataMap:" + new JSONObject(floatData).toString());
            }
            LegoDependency.getHost().reportCustomTrack(groupId, tags, extras, longData, floatData, firstOption, secondOption);
        } catch (Throwable e) {
            LegoLog.error("M2LibEx", "metricPMMCustom fail");
            LegoContext context = thiz.getContext();
            context.getErrorHandler().showToast(context, context.getContext(), 1002, "metricPMMCustom fail");
        }
        return VMTValue.undefined(thiz);
    }

    /**
     * Arguments in order are module, error code, message and extras map. The message is passed
     * only when the third argument has type code -2, and null otherwise. The fourth argument is
     * always read, so fewer than four arguments lands in the catch block.
     */
    public static VMTValue reportMetricError(VMState thiz, VMTValue[] arguments) {
        try {
            int module = arguments[0].asInt();
            int errorCode = arguments[1].asInt();
            Map extras = new HashMap();
            // With a type code of 0 or 1 the extras map stays empty instead of being read as a
            // map.
            if (!(arguments[3].getType() == 0 || arguments[3].getType() == 1)) {
                for (Map.Entry<String, VMTValue> entry : arguments[3].getMap(thiz).entrySet()) {
                    String key = entry.getKey();
                    VMTValue value = entry.getValue();
                    if (key != null && value.getType() == -2) {
                        extras.put(key, value.asString());
                    }
                }
            }
            String message = arguments[2].getType() == -2 ? arguments[2].asString() : null;
            if (thiz.isDebug()) {
                thiz.getLogs().appendLog(thiz, "[metricPMMError] error:" + errorCode + " module:" + module + " tempExtrasMap:" + new JSONObject(extras).toString());
            }
            LegoDependency.getHost().reportErrorWithModule(thiz.getContext(), errorCode, module, extras, message);
        } catch (Throwable e) {
            LegoLog.error("M2LibEx", "metricPMMError fail");
            LegoContext context = thiz.getContext();
            context.getErrorHandler().showToast(context, context.getContext(), 1002, "metricPMMError fail");
        }
        return VMTValue.undefined(thiz);
    }

    /**
     * Sends the page id, plus only the entries of type code 2 read as longs, to the host's
     * reportCustomEvent with the Android context.
     */
    public static VMTValue trackPage(VMState thiz, VMTValue[] arguments) {
        try {
            String pageSn = arguments[0].asString();
            Map data = new HashMap();
            for (Map.Entry<String, VMTValue> entry : arguments[1].getMap(thiz).entrySet()) {
                String key = entry.getKey();
                VMTValue value = entry.getValue();
                if (key != null && value.getType() == 2) {
                    data.put(key, Long.valueOf(value.asLong()));
                }
            }
            if (thiz.isDebug()) {
                thiz.getLogs().appendLog(thiz, "[pmmPageTrack] pageSn:" + pageSn + " map:" + new JSONObject(data).toString());
            }
            LegoDependency.getHost().reportCustomEvent(thiz.getContext().getContext(), pageSn, data);
        } catch (Throwable e) {
            LegoLog.error("M2LibEx", "pmmPageTrack fail");
            LegoContext context = thiz.getContext();
            context.getErrorHandler().showToast(context, context.getContext(), 1002, "pmmPageTrack fail");
        }
        return VMTValue.undefined(thiz);
    }

    /**
     * Arguments are a component id, a resource key and a script callback. On the Lego handler, it
     * first reports a JSON request of the form {"params":{"componentId":...}} to the data
     * provider. It then reads the file through the host and posts the callback to the main thread.
     * A JSON error is only logged, and the read still happens.
     */
    public static VMTValue loadResource(final VMState thiz, VMTValue[] arguments) {
        final String componentId = arguments[0].asString();
        final String resourceKey = arguments[1].asString();
        final JSFunction callback = arguments[2].getJSFunction(thiz);
        final LegoContext context = thiz.getContext();
        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject();
                    JSONObject params = new JSONObject();
                    request.put("params", params);
                    params.put("componentId", componentId);
                    context.getDataProvider().reportJson(request);
                } catch (JSONException exception) {
                    context.getLogger().e("M2LibEx", "loadResource monitor[JSONException]" + exception.getMessage());
                }
                final String resource = LegoDependency.getHost().readCompFile(componentId, resourceKey);
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        VMTValue[] callbackArgs = new VMTValue[1];
                        // A null or empty result is delivered as undefined, any other text as a
                        // string.
                        callbackArgs[0] = TextUtils.isEmpty(resource) ? VMTValue.undefined(thiz) : VMTValue.fromString(thiz, resource);
                        try {
                            thiz.callVoidJSFunction(callback, callbackArgs);
                        } catch (Exception exception) {
                            if (context != null) {
                                context.getLogger().e("M2LibEx", "loadResource[Exception]" + exception.getMessage());
                            }
                        }
                    }
                });
            }
        });
        return VMTValue.undefined(thiz);
    }

    /**
     * Takes one map argument. module, pageName, pageUrl, bizAppId and bizSide fall back to the
     * ErrorTrackerImpl values when the key is absent and the error handler is of that type,
     * otherwise to null. errorCode, page and errorMsg have no fallback. extras is null without
     * extrasMap, else only its string-typed entries.
     */
    public static VMTValue reportMetricErrorWithExtras(VMState thiz, VMTValue[] arguments) {
        LegoContext context = thiz.getContext();
        try {
            Map<String, VMTValue> params = arguments[0].getMap(thiz);
            PayloadHelper errorHandler = context.getErrorHandler();
            ErrorTrackerImpl errorTracker = errorHandler instanceof ErrorTrackerImpl ? (ErrorTrackerImpl) errorHandler : null;
            VMTValue moduleValue = params.get("module");
            Integer module = moduleValue != null ? Integer.valueOf(moduleValue.asInt()) : errorTracker != null ? Integer.valueOf(errorTracker.getModuleId()) : null;
            VMTValue pageNameValue = params.get("pageName");
            String pageName = pageNameValue != null ? pageNameValue.asString() : errorTracker != null ? errorTracker.getBundleName() : null;
            VMTValue errorCodeValue = params.get("errorCode");
            Integer errorCode = errorCodeValue != null ? Integer.valueOf(errorCodeValue.asInt()) : null;
            VMTValue pageValue = params.get("page");
            String page = pageValue != null ? pageValue.asString() : null;
            VMTValue pageUrlValue = params.get("pageUrl");
            String pageUrl = pageUrlValue != null ? pageUrlValue.asString() : errorTracker != null ? errorTracker.getUrl() : null;
            VMTValue errorMsgValue = params.get("errorMsg");
            String errorMsg = errorMsgValue != null ? errorMsgValue.asString() : null;
            VMTValue extrasValue = params.get("extrasMap");
            Map<String, String> extras;
            if (extrasValue != null) {
                extras = new HashMap<>();
                for (Map.Entry<String, VMTValue> entry : extrasValue.getMap(thiz).entrySet()) {
                    String key = entry.getKey();
                    VMTValue value = entry.getValue();
                    if (key != null && value.getType() == -2) {
                        extras.put(key, value.asString());
                    }
                }
            } else {
                extras = null;
            }
            VMTValue bizAppIdValue = params.get("bizAppId");
            String bizAppId = bizAppIdValue != null ? bizAppIdValue.asString() : errorTracker != null ? errorTracker.getAppId() : null;
            VMTValue bizSideValue = params.get("bizSide");
            String bizSide = bizSideValue != null ? bizSideValue.asString() : errorTracker != null ? errorTracker.getBizSide() : null;
            LegoDependency.getHost().reportErrorDetail(thiz.getContext(), module, pageName, errorCode, page, pageUrl, errorMsg, extras, bizAppId, bizSide, null);
        } catch (Throwable e) {
            // Wrapped again so that a failure while logging or showing the toast is swallowed too.
            try {
                LegoLog.error("M2LibEx", "metricPMMError2 fail");
                context.getErrorHandler().showToast(context, context.getContext(), 1002, "metricPMMError2 fail");
            } catch (Throwable ignored) {
            }
        }
        return VMTValue.undefined(thiz);
    }

    /**
     * Arguments are a library id and a callback converted to a parser node; too few arguments or
     * an unknown id throw a LegoRuntimeException to the caller. When the library's promise
     * settles, the node is evaluated error-first. Success passes (undefined, value) after the
     * component loads, and failure passes (message, undefined).
     */
    public static VMTValue bindNativeCallback(VMState thiz, VMTValue[] arguments) {
        if (ValueConverter.lengthOf(arguments) < 2) {
            throw LegoRuntimeException.create("no enough args");
        }
        final int libId = arguments[0].asInt();
        final Parser.Node node = ValueConverter.toNode(thiz, arguments[1]);
        final LegoContext context = thiz.getContext();
        Promise component = context.getComponentBuilderAt(libId);
        if (component == null) {
            throw LegoRuntimeException.create("bad lib: " + libId);
        }
        component.handle(obj -> resolveCallback(thiz, libId, context, node, obj), obj -> rejectCallback(context, node, obj));
        return VMTValue.undefined(thiz);
    }

    /**
     * The rejection value is cast to String; any exception, including one from that cast, is
     * ignored.
     */
    private static void rejectCallback(LegoContext context, Parser.Node node, Object obj) {
        try {
            context.getScriptEngine().evaluateNodeWithList(node, Arrays.asList(new Parser.Node[]{new Parser.Node((String) obj), Parser.Node.undefinedNode()}));
        } catch (Exception ignored) {
        }
    }

    /**
     * If loading the component throws, the callback gets the exception message through
     * rejectCallback and the success call is skipped.
     */
    private static void resolveCallback(VMState vmState, int libId, LegoContext context, Parser.Node node, Object obj) {
        try {
            vmState.getContext().loadComponentIfAbsent(libId);
        } catch (Exception exception) {
            context.getLogger().e("M2LibEx", "bindNativeCallback load[Exception]" + exception.getMessage());
            rejectCallback(context, node, String.valueOf(exception.getMessage()));
            return;
        }
        try {
            context.getScriptEngine().evaluateNodeWithList(node, Arrays.asList(new Parser.Node[]{Parser.Node.undefinedNode(), new Parser.Node((String) obj)}));
        } catch (Exception exception) {
            context.getLogger().e("M2LibEx", "bindNativeCallback callback[Exception]" + exception.getMessage());
        }
    }
}
