/*
 * Implements the native functions that the script VM calls, each taking the running VMState and
 * its argument values and returning a VMTValue. Timers share one pattern. setTimeout and
 * setInterval wrap the callback in a Runnable task, store it in the context's property map under
 * the task's hash code, and post it on context.handler, which is created on first use. The
 * matching clear function looks that id up, cancels the post, drops the property and releases the
 * held function on the UI thread. Idle tasks and animation frames follow similar
 * register-and-cancel pairs, and the remaining functions bridge to the host
 * (LegoDependency.getHost()), to components or to the platform. Most functions index args
 * directly, so callers must pass the arguments each function reads.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.BaseCustomComponent;
import com.valdanor.pinduoduo.lego.v8.component.ImageComponent;
import com.valdanor.pinduoduo.lego.v8.context.ComponentInfoProvider;
import com.valdanor.pinduoduo.lego.v8.context.FrameListener;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoResultCallback;
import com.valdanor.pinduoduo.lego.v8.style.BoolParser;
import com.valdanor.pinduoduo.lego.v8.style.FontStyle;
import com.valdanor.pinduoduo.lego.v8.style.FontStyleConverter;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.view.viewPager.LegoPageCallback;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.m2.m2function.M2Functions2;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.LegoRuntimeException;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.extras.ExtrasIdleTask;
import xmg.mobilebase.lego.ops.JSFunctionCallback;
import xmg.mobilebase.lego.ops.LegoOpFunctions;

public class CM2Lib {
    /**
     * Cached once for the whole process and shared by every context; loadFont fills it on the
     * first "iconfont" request and retries on later calls while the host still returns null or
     * throws.
     */
    private static Typeface iconTypeface;

    /**
     * Cancels a timer by the id that setTimeout returned. A null args array, a context that never
     * created a handler, or an id whose property is not a Runnable all return undefined without
     * doing anything.
     */
    public static VMTValue clearTimeout(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2Lib", "clearTimeOut args is null");
            return VMTValue.undefined(state);
        }
        int callbackId = args[0].asInt();
        if (context.handler == null) {
            return VMTValue.undefined(state);
        }
        // A TimeoutTask removes its own property in the finally block of run(), so clearing a
        // timeout that has already fired finds nothing here and does not release the function a
        // second time.
        Object timeoutHandler = context.getProperty(callbackId);
        if (!(timeoutHandler instanceof Runnable)) {
            return VMTValue.undefined(state);
        }
        // The pending post is removed before the property is dropped. The function is released on
        // the UI thread only after both steps, so a queued run() can no longer reach it.
        context.handler.removeCallbacks((Runnable) timeoutHandler);
        context.removeProperty(callbackId);
        if (timeoutHandler instanceof TimeoutTask) {
            LegoDependency.getHost().runOnUiThread("clearTimeOut", () -> invokeTimeoutCallback(timeoutHandler, state));
        }
        return VMTValue.undefined(state);
    }

    /**
     * Registers a repeating callback and returns its numeric id for clearInterval. The first
     * argument is converted to a parser node rather than a JSFunction, because IntervalTask
     * evaluates the node through the script engine on each tick.
     */
    public static VMTValue setInterval(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2Lib", "setInterval args is null");
            return VMTValue.undefined(state);
        }

        Parser.Node node = ValueConverter.toNode(state, args[0]);
        long timeOut = 0;
        // The delay is read only when exactly two arguments are passed; otherwise it stays 0 and
        // the task reposts itself with no delay. A fractional delay such as 16.7 is truncated to
        // 16 milliseconds by longValue().
        if (args.length == 2) {
            timeOut = Double.valueOf(args[1].asDouble()).longValue();
        }
        // The handler is created lazily and then kept on the context, so it is shared by later
        // setTimeout and setInterval calls.
        if (context.handler == null) {
            context.handler = LegoHandler.createLegoHandler();
        }
        String uuid = context.getCacheKey();
        IntervalTask interval = new IntervalTask(state, timeOut, node, uuid);
        // The task's identity hash code doubles as the id handed to the script. clearInterval
        // looks the task up again through the same property key.
        int callbackId = interval.hashCode();
        context.setProperty(callbackId, interval);
        // The cache key is passed as the post's tag and is also kept in the task, so each repost
        // uses the same tag.
        context.handler.postDelayed("CM2Lib#setInterval", uuid, interval, timeOut);
        return VMTValue.fromInt(state, callbackId);
    }

    /**
     * Stops a repeating task. Once the post is removed and the property dropped, the task cannot
     * reschedule itself, because only a running task posts its next tick.
     */
    public static VMTValue clearInterval(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2Lib", "clearInterval args is null");
            return VMTValue.undefined(state);
        }
        int callbackId = args[0].asInt();
        if (context.handler == null) {
            return VMTValue.undefined(state);
        }
        // An id that belongs to a timeout also passes the Runnable check here and is cancelled,
        // but its function is released only when the object is an IntervalTask.
        Object intervalHandler = context.getProperty(callbackId);
        if (!(intervalHandler instanceof Runnable)) {
            return VMTValue.undefined(state);
        }
        context.handler.removeCallbacks((Runnable) intervalHandler);
        context.removeProperty(callbackId);
        // Release the callback held by the interval.
        if (intervalHandler instanceof IntervalTask) {
            LegoDependency.getHost().runOnUiThread("clearInterval", () -> invokeIntervalCallback(intervalHandler, state));
        }
        return VMTValue.undefined(state);
    }

    /**
     * Schedules a callback for the next frame and returns a positive id, or undefined when
     * registration yields 0 or less. A feature flag chooses between the op-function registry and
     * the older FrameListener path.
     */
    public static VMTValue requestAnimationFrame(VMState state, VMTValue[] args) {
        if (LegoAbFlags.isUseNewOpFunction6990()) {
            int fd = LegoOpFunctions.registerHandler(state.getContext(), new JSFunctionCallback(args[0].getJSFunction(state)));
            if (fd > 0) {
                return VMTValue.fromInt(state, fd);
            } else {
                return VMTValue.undefined(state);
            }
        }

        // The older path hands a FrameListener to the context. The listener's onFrame passes the
        // frame time in nanoseconds to the script function, and cancel() releases that function.
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2Lib", "requestAnimationFrame args is null");
            return VMTValue.undefined(state);
        }
        JSFunction fun = args[0].getJSFunction(state);
        int result = context.invokeNative(new FrameListener() {
            @Override
            public void onFrame(long frameTimeNanos) {
                if (fun == null) {
                    state.getContext().getLogger().e("CM2Lib", "requestAnimationFrame fun.getJSFunction() == null");
                    return;
                }
                try {
                    // With the flag on, the call goes through the context's script engine and is
                    // skipped when no engine is set. Otherwise the VM state calls the function
                    // directly. In both cases exceptions are printed and swallowed, so one failing
                    // frame does not affect the caller.
                    if (LegoAbFlags.isReportFunctionWithState()) {
                        if (context.getScriptEngine() != null) {
                            context.getScriptEngine().executeVoidFunction(state, fun, VMTValue.fromLong(state, frameTimeNanos));
                        }
                    } else {
                        state.callVoidJSFunction(fun, VMTValue.fromLong(state, frameTimeNanos));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void cancel() {
                if (fun != null) {
                    fun.release(state);
                }
            }
        });

        if (result > 0) {
            return VMTValue.fromInt(state, result);
        }
        return VMTValue.undefined(state);
    }

    /**
     * Hands the id to the context's mapNativeIndex and returns that method's int result unchanged.
     */
    public static VMTValue cancelAnimationFrame(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2Lib", "cancelAnimationFrame args is null");
            return VMTValue.undefined(state);
        }
        int callbackId = args[0].asInt();
        int result = context.mapNativeIndex(callbackId);
        return VMTValue.fromInt(state, result);
    }

    /**
     * Returns the navigation bar height in script units, or 0 when the context is not an Activity
     * or the checks below decide that no bar is shown. The unit is design units when the service
     * config's isShowLoading() is true (also the default when there is no config), and dp
     * otherwise.
     */
    public static VMTValue getNavigationBarHeight(VMState state, VMTValue[] args) {
        if (state.getContext().getContext() instanceof Activity) {
            Activity activity = (Activity) state.getContext().getContext();
            int navigationHeight = 0;
            // On API 17 and above, presence is inferred from geometry. In landscape, a content
            // view narrower than the real display width means a bar takes the side. In portrait, a
            // visible frame whose bottom is not the real display height means a bar takes the
            // bottom.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Display d = activity.getWindow().getWindowManager().getDefaultDisplay();

                Point realDisplaySize = new Point();
                d.getRealSize(realDisplaySize);

                View decorView = activity.getWindow().getDecorView();
                boolean isNavigationBarExist;
                int orientation = activity.getResources().getConfiguration().orientation;
                if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                    int visibleWidthLandscape = decorView.findViewById(android.R.id.content).getWidth();
                    isNavigationBarExist = realDisplaySize.x != visibleWidthLandscape;
                } else {
                    Rect visibleFrame = new Rect();
                    decorView.getWindowVisibleDisplayFrame(visibleFrame);
                    isNavigationBarExist = visibleFrame.bottom != realDisplaySize.y;
                }
                if (!isNavigationBarExist) {
                    return VMTValue.fromInt(state, navigationHeight);
                }
            } else {
                // Below API 17, a permanent menu key or a hardware back key is taken to mean there
                // is no on-screen bar.
                ViewConfiguration config = ViewConfiguration.get(activity);
                boolean hasMenuKey = config.hasPermanentMenuKey();
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                if (hasMenuKey || hasBackKey) {
                    return VMTValue.fromInt(state, navigationHeight);
                }
            }

            // For the single manufacturer named in the check, two global settings are read. When
            // both are nonzero (the second defaults to 1 if unset), the result is 0. The
            // non-short-circuit & evaluates both reads every time.
            if ("Xiaomi".equals(Build.MANUFACTURER) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                boolean hasSoftNavi = Settings.Global.getInt(activity.getContentResolver(),
                        "force_fsg_nav_bar", 0) != 0;
                boolean hasNavVisible = Settings.Global.getInt(activity.getContentResolver(), "hide_gesture_line", 1) != 0;
                if (hasSoftNavi & hasNavVisible) {
                    return VMTValue.fromInt(state, navigationHeight);
                }
            }

            // The height comes from the system dimen resource. A lookup that yields id 0 means the
            // resource does not exist, and the result is 0.
            Resources res = activity.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationHeight = res.getDimensionPixelSize(resourceId);
                boolean designMode = true;
                if (state.getContext().getServiceConfig() != null) {
                    designMode = state.getContext().getServiceConfig().isShowLoading();
                }
                if (designMode) {
                    return VMTValue.fromDouble(state, DisplayUtil.pxToDesign(state.getContext(), navigationHeight));
                } else {
                    return VMTValue.fromDouble(state, DisplayUtil.pxToDpDouble(state.getContext().getContext(), navigationHeight));
                }
            }
            return VMTValue.fromInt(state, 0);
        }
        return VMTValue.fromInt(state, 0);
    }

    /**
     * Opens the system dialer with "tel:" plus the first argument as text. Nothing is dialed
     * directly. Failures to start the activity are printed and ignored, and the call always
     * returns undefined.
     */
    public static VMTValue dialPhone(VMState state, VMTValue[] args) {
        String num = args[0].asString();
        String url = "tel:" + num;
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse(url));
        Context context = state.getContext().getContext();
        if (context != null) {
            try {
                if (state.isDebug()) {
                    state.getLogs().appendLog(state, "[dial] url:" + url);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return VMTValue.undefined(state);
    }

    /**
     * Builds a Node for a custom component class from the class name and optional props. The first
     * time a class name is seen in a context, it also registers that class's builder factory.
     */
    public static VMTValue createCustomElement(VMState state, VMTValue[] args) {
        String className = args[0].asString();
        VMTValue props = args[1];
        LegoContext context = state.getContext();
        StyleState style = new StyleState(context, true);
        if (props != null) {
            style.applyVMValue(state, props, context);
        }
        Node node = new Node(className, style);
        // Registration is done by reflection: the static createComponentBuilder method is invoked
        // and its factory is stored under the class name, so later calls in the same context skip
        // the lookup.
        if (context.getComponentBuilder(className) == null) {
            try {
                Class cls = Class.forName(className);
                BaseCustomComponent.CustomComponentFactory factory  = (BaseCustomComponent.CustomComponentFactory)
                        cls.getDeclaredMethod("createComponentBuilder").invoke(cls);
                context.putComponentBuilder(className, factory);
                LegoLog.debug("CM2Lib", "createCustomElement %s, register ok", className);
            } catch (Exception e) {
                LegoLog.error("CM2Lib", "createCustomElement %s, register fail, please check the class exist and proguard-keeped", className);
                context.getErrorHandler().reportError(context,
                        context.getContext(),
                        1002,
                        String.format("createCustomElement %s, register fail, please check the class exist and proguard-keeped", className));
            }
        }
        return VMTValue.fromJavaObject(state, node);
    }

    /**
     * Returns the router parameters as a script object, or undefined when the context has none.
     */
    public static VMTValue getExtraData(VMState state, VMTValue[] args) {
        JSONObject routerParams = state.getContext().getRouterParams();
        if (routerParams == null) {
            return VMTValue.undefined(state);
        }
        return ValueConverter.fromJava(state, routerParams);
    }

    /**
     * Packs timing metrics into a fixed-length array. Slots without a metric stay undefined, so
     * the script reads each value by position.
     */
    public static VMTValue getPerfMetrics(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        long dataVersion = context.getDataVersion();
        LegoResultCallback metric = context.resultCallback;
        long dataTag2time = metric.tag2Time;
        long transformTime = metric.transformTime;
        long execTime = metric.execTime;
        long layoutTime = metric.layoutTime;
        long applyPatchTime = metric.applyPatchTime;
        long enableRenderTime = metric.enableRenderTime;
        long sliceDrainTime = metric.sliceDrainTime;

        int count = 22;
        VMTValue[] result = new VMTValue[count];
        for (int i = 0; i < count; i++) {
            result[i] = VMTValue.undefined(state);
        }
        // The filled slots are: 0 data version, 3 tag-to-time, 9 transform, 13 execute, 14 layout,
        // 15 render, 16 enable-render, 17 slice drain, 18 apply patch, 19 first frame, 20 total.
        result[0] = VMTValue.fromLong(state, dataVersion);
        result[3] = VMTValue.fromLong(state, dataTag2time);
        result[9] = VMTValue.fromLong(state, transformTime);
        result[13] = VMTValue.fromLong(state, execTime);
        result[14] = VMTValue.fromLong(state, layoutTime);
        result[15] = VMTValue.fromLong(state, metric.renderTime);

        result[16] = VMTValue.fromLong(state, enableRenderTime);
        result[17] = VMTValue.fromLong(state, sliceDrainTime);
        result[18] = VMTValue.fromLong(state, applyPatchTime);
        result[19] = VMTValue.fromLong(state, metric.firstFrameTime);
        result[20] = VMTValue.fromLong(state, metric.totalTime);
        // Slot 21 holds a map from component name to its timing. It is filled only when both the
        // registry and its timings are present, and stays undefined otherwise.
        ComponentInfoProvider componentInfoProvider = context.getComponentRegistry();
        if (componentInfoProvider != null) {
            Map<String, Long> componentCost = componentInfoProvider.getTimings();
            if (componentCost != null) {
                Map<String, VMTValue> map = state.getObjectPool().obtainMap();
                for (Map.Entry<String, Long> entry : componentCost.entrySet()) {
                    map.put(entry.getKey(), VMTValue.fromLong(state, entry.getValue()));
                }
                result[21] = VMTValue.fromMap(state, map);
            }
        }

        return VMTValue.fromArray(state, result);
    }

    /**
     * Returns a new empty JSONObject converted through ValueConverter. Undefined is returned only
     * if that conversion throws.
     */
    public static VMTValue newJsonObject(VMState state, VMTValue[] args) {
        try {
            JSONObject jsonObject = new JSONObject();
            return ValueConverter.fromJava(state, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VMTValue.undefined(state);
    }

    /**
     * Resolves a Typeface from an array of family names, a style number and a weight number.
     * Families are tried in order and the first that resolves is returned. Undefined is returned
     * for fewer than three arguments, wrong argument types, or when no family resolves.
     */
    public static VMTValue loadFont(VMState state, VMTValue[] args) {
        if (ValueConverter.lengthOf(args) < 3) {
            return VMTValue.undefined(state);
        }
        VMTValue typeface = args[0];
        VMTValue fontStyle = args[1];
        VMTValue fontWeight = args[2];
        if (!(typeface.isArray() && fontStyle.isNumber() && fontWeight.isNumber())) {
            return VMTValue.undefined(state);
        }
        FontStyle style = FontStyleConverter.toFontStyle(fontStyle.asInt());
        int weight = fontWeight.asInt();
        // Style flags are combined with bitwise OR. An italic style and a weight that
        // BoolParser.toBool2 treats as true give ITALIC | BOLD, which equals Typeface.BOLD_ITALIC
        // (3).
        int flag = 0;
        if (style == FontStyle.ITALIC) {
            flag |= Typeface.ITALIC;
        }
        if (BoolParser.toBool2(weight)) {
            flag |= Typeface.BOLD;
        }
        VMTValue[] fontFamilies = typeface.getArray(state);
        Typeface familyTypeface;
        for (int index = 0, size = ValueConverter.lengthOf(fontFamilies); index < size; index ++) {
            String fontFamilyName = fontFamilies[index].asString();
            switch (fontFamilyName) {
                // "default" always resolves and returns immediately, so any names after it are
                // never tried.
                case "default":
                    familyTypeface = Typeface.DEFAULT;
                    return VMTValue.fromJavaObject(state, Typeface.create(familyTypeface, flag));
                // The icon and wallet typefaces come from the host and are returned as they are,
                // without the italic or bold flags. Only the icon typeface is cached.
                case "iconfont":
                    if (iconTypeface == null) {
                        try {
                            iconTypeface = LegoDependency.getHost().getIconTypeface(state.getContext().getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (iconTypeface != null) {
                        return VMTValue.fromJavaObject(state, iconTypeface);
                    }
                    break;
                case "walletfont":
                    familyTypeface = LegoDependency.getHost().getPayTypeface(state.getContext().getContext());
                    if (familyTypeface != null) {
                        return VMTValue.fromJavaObject(state, familyTypeface);
                    }
                    break;
                // For any other name, the created typeface is compared by reference with the
                // default typeface in the same style. A different object is taken to mean the
                // named family exists; the same object means it does not, and the loop moves to
                // the next name.
                default:
                    Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, flag);
                    familyTypeface = Typeface.create(fontFamilyName, flag);
                    if (familyTypeface != defaultTypeface) {
                        return VMTValue.fromJavaObject(state, familyTypeface);
                    }
                    break;
            }
        }
        return VMTValue.undefined(state);
    }

    /**
     * Returns a map with the font's ascent and descent at the given size. Paint reports ascent as
     * a negative offset above the baseline, so the "ascent" value is negative.
     */
    public static VMTValue measureText(VMState state, VMTValue[] args) {
        if (ValueConverter.lengthOf(args) < 2) {
            return VMTValue.undefined(state);
        }
        VMTValue typeface = args[0];
        VMTValue fontSize = args[1];
        if (!(typeface.isJavaObject() && fontSize.isNumber())) {
            return VMTValue.undefined(state);
        }
        Typeface familyTypeface = (Typeface) typeface.getObject(state);
        // The same isAlive() flag picks the unit in RpDpParser.toPixelFloat below, so the metrics
        // come back in the unit the font size came in.
        boolean isDesignMode = state.getContext().isAlive();
        float pixel = RpDpParser.toPixelFloat(fontSize.asDouble(), state.getContext());
        Paint paint = new Paint();
        paint.setTypeface(familyTypeface);
        paint.setTextSize(pixel);
        float ascent = paint.ascent();
        float descent = paint.descent();
        Map<String, VMTValue> map = state.getObjectPool().obtainMap();
        map.put("ascent", VMTValue.fromDouble(state, DisplayUtil.convertPx(state.getContext(), ascent, isDesignMode)));
        map.put("descent", VMTValue.fromDouble(state, DisplayUtil.convertPx(state.getContext(), descent, isDesignMode)));
        return VMTValue.fromMap(state, map);
    }

    /**
     * Returns the first argument copied by VMTValue.copy with its flag set to true.
     */
    public static VMTValue toDisplayString(VMState state, VMTValue[] args) {
        return args[0].copy(state, true);
    }

    /**
     * Formats batched log entries and writes them to the context logger on the Lego thread. Each
     * entry is an array whose first element is a timestamp; later elements are appended with
     * trailing spaces. For example, an entry of time 123 followed by "a" yields
     * "LEGO-ASYNCLOG:[123] a ".
     */
    public static VMTValue printAsyncLog(VMState state, VMTValue[] args) {
        VMTValue logs = args[0];
        if (logs.isArray()) {
            final List<StringBuilder> logLines = new ArrayList<>();
            VMTValue[] values = logs.getArray(state);
            for (int i = 0; i < values.length; i++) {
                VMTValue value = values[i];
                // Entries that are not arrays, or are empty arrays, are skipped without any
                // message.
                if (value.isArray() && value.size(state) > 0) {
                    VMTValue[] lines = value.getArray(state);
                    StringBuilder logLine = new StringBuilder();
                    long time = lines[0].asLong();
                    logLine.append("LEGO-ASYNCLOG:[").append(time).append("] ");
                    for (int j = 1; j < lines.length; j++) {
                        VMTValue v = lines[j];
                        short type = v.getType();
                        // Elements with type code 2 are appended via asInt and those with type
                        // code 4 via asDouble; any other type is appended via asString.
                        logLine.append(
                                type == 2 ? v.asInt()
                                        : type == 4 ? v.asDouble()
                                        : v.asString()
                        );
                        logLine.append(" ");
                    }
                    logLines.add(logLine);
                }
            }
            // The strings are built on the calling thread before the post, so the posted runnable
            // only reads finished StringBuilders and never touches VM values.
            LegoHandler.runOnLego(new Runnable() {
                @Override
                public void run() {
                    for (StringBuilder logLine : logLines) {
                        state.getContext().getLogger().i("lego:", logLine.toString());
                    }
                }
            });
        }
        return VMTValue.undefined(state);
    }

    /**
     * Forwards a page change to a LegoPageCallback. The first argument is the callback object, the
     * second the page index, and the optional third a boolean that defaults to false. Any other
     * object is ignored.
     */
    public static VMTValue scrollViewPager(VMState state, VMTValue[] args) {
        VMTValue object = args[0];
        if (object.getObject(state) instanceof LegoPageCallback) {
            ((LegoPageCallback) object.getObject(state)).onPageChanged(args[1].asInt(), args.length > 2 ? args[2].asBoolean() : false);
        }
        return VMTValue.undefined(state);
    }

    /**
     * Maps a numeric label to its template name and asks the context to load that component if it
     * is not loaded yet. The load request is made before the empty-name check, so it also happens
     * for a label that then throws.
     */
    public static VMTValue getTemplateByLabel(VMState state, VMTValue[] args) {
        if (ValueConverter.lengthOf(args) == 0) {
            throw LegoRuntimeException.create("no lib label");
        }
        int label = args[0].asInt();
        String templateName = state.getContext().getComponentName(label);
        state.getContext().loadComponentIfAbsent(label);
        if (TextUtils.isEmpty(templateName)) {
            throw LegoRuntimeException.create("bad template, label=" + label);
        }
        return VMTValue.fromString(state, templateName);
    }

    /**
     * Returns the host user agent after the host's encodeString transform; getUserAgent below
     * returns it unencoded, inside a map.
     */
    public static VMTValue getEncodedUserAgent(VMState state, VMTValue[] args) {
        return VMTValue.fromString(state, LegoDependency.getHost().encodeString(LegoDependency.getHost().getUserAgent()));
    }

    /**
     * Runs on the UI thread after clearInterval has cancelled the post, so the release cannot race
     * a pending tick on that thread.
     */
    private static void invokeIntervalCallback(Object handler, VMState state) {
        ((IntervalTask) handler).invokeCallback(state);
    }

    private static void invokeTimeoutCallback(Object handler, VMState state) {
        ((TimeoutTask) handler).invokeCallback(state);
    }

    /**
     * Called from clearIdleTask after the task has been taken off every list it was registered in.
     */
    private static void invokeIdleCallback(ExtrasIdleTask handler, VMState state) {
        handler.runCallback(state);
    }

    /**
     * Asks the host to stop video preloading for a page id. The id must carry type code -2, which
     * the log message calls the string type; any other type is logged and ignored.
     */
    public static VMTValue stopVideoPreload(VMState state, VMTValue[] args) {
        VMTValue pageId = args[0];
        if (pageId.getType() != -2) {
            state.getContext().getLogger().e("CM2Lib", "stopVideoPreload pageId.type != TYPE_STRING, is " + pageId.getType());
            return VMTValue.undefined(state);
        }
        String pageIdString = pageId.asString();
        PLog.i("CM2Lib", "stopVideoPreload pageId: " + pageIdString);
        LegoDependency.getHost().stopPreload(pageIdString);
        return VMTValue.undefined(state);
    }

    /**
     * Same argument check as stopVideoPreload, but it asks the host to clear the preloads of that
     * page.
     */
    public static VMTValue clearVideoPreload(VMState state, VMTValue[] args) {
        VMTValue pageId = args[0];
        if (pageId.getType() != -2) {
            state.getContext().getLogger().e("CM2Lib", "clearVideoPreload pageId.type != TYPE_STRING, is " + pageId.getType());
            return VMTValue.undefined(state);
        }
        String pageIdString = pageId.asString();
        PLog.i("CM2Lib", "clearVideoPreload pageId: " + pageIdString);
        LegoDependency.getHost().clearPreload(pageIdString);
        return VMTValue.undefined(state);
    }

    /**
     * Same argument check as stopVideoPreload, but it asks the host to start preloading for that
     * page.
     */
    public static VMTValue startVideoPreload(VMState state, VMTValue[] args) {
        VMTValue pageId = args[0];
        if (pageId.getType() != -2) {
            state.getContext().getLogger().e("CM2Lib", "startVideoPreload pageId.type != TYPE_STRING, is " + pageId.getType());
            return VMTValue.undefined(state);
        }
        String pageIdString = pageId.asString();
        PLog.i("CM2Lib", "startVideoPreload pageId: " + pageIdString);
        LegoDependency.getHost().startPreload(pageIdString);
        return VMTValue.undefined(state);
    }

    /**
     * Converts a list of source maps into VideoPreloadSource objects and hands them to the host
     * with a page id. The list must be an array and the page id must carry type code -2; otherwise
     * the call logs and returns undefined.
     */
    public static VMTValue addVideoPreloadList(VMState state, VMTValue[] args) {
        VMTValue list = args[0];
        LegoContext context = state.getContext();
        if (!list.isArray()) {
            context.getLogger().e("CM2Lib", "addVideoPreloadList list.type != TYPE_LIST, is " + list.getType());
            return VMTValue.undefined(state);
        }
        VMTValue pageId = args[1];
        if (pageId.getType() != -2) {
            context.getLogger().e("CM2Lib", "addVideoPreloadList pageId.type != TYPE_STRING, is " + pageId.getType());
            return VMTValue.undefined(state);
        }
        VMTValue[] valueArray = list.getArray(state);
        List<M2Functions2.VideoPreloadSource> preloadSources = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("addVideoPreloadList preloadSources size ").append(valueArray.length);
        for (int index = 0; index < valueArray.length; index++) {
            VMTValue value = valueArray[index];
            Map<String, VMTValue> map = value.getMap(state);
            VMTValue urlValue = map.get("url");
            // A source whose "url" is missing or not of type code -2, or whose "type" is missing
            // or not a number, is logged and skipped. The rest of the list is still processed.
            if (!(urlValue != null && urlValue.getType() == -2)) {
                context.getLogger().e("CM2Lib", "addVideoPreloadList the " + index + " source url is not string, but " + (urlValue == null ? "is null" : urlValue.getType()));
                continue;
            }
            VMTValue typeValue = map.get("type");
            if (!(typeValue != null && typeValue.isNumber())) {
                context.getLogger().e("CM2Lib", "addVideoPreloadList the " + index + " source type is not integer, but " + (typeValue == null ? "is null" : typeValue.getType()));
                continue;
            }
            String url = urlValue.asString();
            int type = typeValue.asInt();
            M2Functions2.VideoPreloadSource preloadSource = new M2Functions2.VideoPreloadSource();
            preloadSource.url = url;
            preloadSource.type = type;
            stringBuilder.append("; ").append(index).append(", url: ").append(url).append(", type: ").append(type);
            // "bitrate" and "offset" are optional. When either is missing or not a number, it is
            // only logged at info level and that field of the source is left unset.
            VMTValue bitrateValue = map.get("bitrate");
            if (bitrateValue != null && bitrateValue.isNumber()) {
                int bitrate = bitrateValue.asInt();
                preloadSource.bitrate = bitrate;
                stringBuilder.append(", bitrate: ").append(bitrate);
            } else {
                PLog.i("CM2Lib", "addVideoPreloadList the " + index + " source bitrate is not integer, but " + (bitrateValue == null ? "is null" : bitrateValue.getType()));
            }
            VMTValue offsetValue = map.get("offset");
            if (offsetValue != null && offsetValue.isNumber()) {
                int offset = offsetValue.asInt();
                preloadSource.offset = offset;
                stringBuilder.append(", offset: ").append(offset);
            } else {
                PLog.i("CM2Lib", "addVideoPreloadList the " + index + " source offset is not integer, but " + (offsetValue == null ? "is null" : offsetValue.getType()));
            }
            preloadSources.add(preloadSource);
        }
        PLog.i("CM2Lib", stringBuilder.toString());
        String pageIdString = pageId.asString();
        PLog.i("CM2Lib", "addVideoPreloadList pageId: " + pageIdString);
        // The host receives only the sources that passed validation, so the list may be empty even
        // when the input had entries.
        LegoDependency.getHost().preloadVideoList(preloadSources, pageIdString);
        return VMTValue.undefined(state);
    }

    /**
     * Forwards an int to the callback's onPageScrollStateChanged. Any object that is not a
     * LegoPageCallback is ignored.
     */
    public static VMTValue selectViewPagerItem(VMState state, VMTValue[] args) {
        VMTValue object = args[0];
        if (object.getObject(state) instanceof LegoPageCallback) {
            ((LegoPageCallback) object.getObject(state)).onPageScrollStateChanged(args[1].asInt());
        }
        return VMTValue.undefined(state);
    }

    /**
     * Serializes a component's tree through M2Functions2.nodeToJson and returns the JSON text, or
     * undefined when the argument is not a BaseComponent.
     */
    public static VMTValue printRNodeTree(VMState state, VMTValue[] args) {
        VMTValue object = args[0];
        if (!(object.getObject(state) instanceof BaseComponent)) {
            LegoLog.info("CM2Lib", "printRNodeTree, invalid component");
            return VMTValue.undefined(state);
        }
        JSONObject jsonObject = M2Functions2.nodeToJson((BaseComponent) object.getObject(state));
        return VMTValue.fromString(state, jsonObject.toString());
    }

    /**
     * Returns whether M2Functions2 considers the component's view to be on screen, or undefined
     * when the argument is not a BaseComponent.
     */
    public static VMTValue checkViewVisibility(VMState state, VMTValue[] args) {
        VMTValue object = args[0];
        if (!(object.getObject(state) instanceof BaseComponent)) {
            LegoLog.info("CM2Lib", "checkViewVisibility, invalid component");
            return VMTValue.undefined(state);
        }
        boolean isOnscreen = M2Functions2.isViewOnScreen(((BaseComponent) object.getObject(state)).getView());
        return VMTValue.fromBoolean(state, isOnscreen);
    }

    /**
     * Clears the context's initial state and returns undefined.
     */
    public static VMTValue disableRafPause(VMState state, VMTValue[] args) {
        LegoLog.info("CM2Lib", "disableRafPause");
        state.getContext().clearInitialState();
        return VMTValue.undefined(state);
    }

    /**
     * Returns the context's trace id as a string.
     */
    public static VMTValue getRafPauseState(VMState state, VMTValue[] args) {
        return VMTValue.fromString(state, state.getContext().getTraceId());
    }

    /**
     * Accepts any arguments and always returns undefined.
     */
    public static VMTValue noOp(VMState state, VMTValue[] args) {
        return VMTValue.undefined(state);
    }

    /**
     * Returns the window size as a map with width and height. Design units are used when the
     * service config's isShowLoading() is true or there is no config; screen dp are used
     * otherwise.
     */
    public static VMTValue getWindowSize(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        boolean designMode = true;

        if (context.getServiceConfig() != null) {
            designMode = context.getServiceConfig().isShowLoading();
        }
        Map<String, VMTValue> result = state.getObjectPool().obtainMap();
        boolean landscape = context.isLandscape();
        double orignWidth = 0;
        double orignHeight = 0;
        if (designMode) {
            orignWidth = DisplayUtil.getDpWidth(context);
            orignHeight = DisplayUtil.getDpHeight(context);
        } else {
            orignWidth = DisplayUtil.getScreenWidthDp(context.getContext());
            orignHeight =  DisplayUtil.getScreenHeightDp(context.getContext());
        }
        // In landscape the larger side is always reported as width. For example, values of 375 and
        // 812 give width 812 and height 375 even if the source reported them the other way round.
        result.put("width", VMTValue.fromDouble(state, landscape ? Math.max(orignWidth, orignHeight): orignWidth));
        result.put("height", VMTValue.fromDouble(state, landscape ? Math.min(orignWidth, orignHeight): orignHeight));
        return VMTValue.fromMap(state, result);
    }

    /**
     * Wraps the raw host user agent in a map under the key "userAgent".
     */
    public static VMTValue getUserAgent(VMState state, VMTValue[] args) {
        String userAgent = LegoDependency.getHost().getUserAgent();
        Map<String, VMTValue> map = state.getObjectPool().obtainMap();
        map.put("userAgent", VMTValue.fromString(state, userAgent));
        return VMTValue.fromMap(state, map);
    }

    /**
     * Always returns the integer 0, whatever the arguments.
     */
    public static VMTValue getZeroValue(VMState state, VMTValue[] args) {
        return VMTValue.fromInt(state, 0);
    }

    /**
     * Returns the time since the data provider's start time, in milliseconds. The start time is
     * treated as milliseconds, and both readings share the elapsed-realtime clock.
     */
    public static VMTValue getElapsedTime(VMState state, VMTValue[] args) {
        long start = state.getContext().getDataProvider().getStartTime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and above, the start is scaled to nanoseconds, subtracted from
            // elapsedRealtimeNanos and scaled back, which keeps a fraction. For example,
            // 5,000,000,000 ns now and a start of 4000 ms give (5e9 − 4e9) / 1e6 = 1000.0. Older
            // versions return a whole-millisecond long.
            return VMTValue.fromDouble(state, (SystemClock.elapsedRealtimeNanos() - start * 1000000.0) / 1000000.0);
        } else {
            return VMTValue.fromLong(state, SystemClock.elapsedRealtime() - start);
        }
    }

    /**
     * Splits a URL string into named parts, like a browser URL object, and adds a searchParams map
     * of query names to values. Undefined is returned when no argument is passed.
     */
    public static VMTValue parseUrl(VMState state, VMTValue[] args) {
        if (args.length == 0) {
            return VMTValue.undefined(state);
        }
        // With the flag on, LegoOpFunctions.parseUrl fills nine string slots. Slot i is published
        // under partNames[i], so the order in which that function fills the array decides which
        // text ends up under which key.
        if (LegoAbFlags.isUseNewOpFunction7100()) {
            String url = args[0].asString();
            String[] parts = new String[9];
            Uri uri = LegoOpFunctions.parseUrl(url, parts);
            Map<String, VMTValue> result = state.getObjectPool().obtainMap();
            String[] partNames = new String[]{"hash", "hostname", "host", "href", "origin", "pathname", "port", "protocol", "search"};
            for (int i = 0; i < parts.length; i++) {
                result.put(partNames[i], VMTValue.fromString(state, parts[i]));
            }

            Map<String, VMTValue> searchParamsMap = state.getObjectPool().obtainMap();
            Set<String> params = uri.getQueryParameterNames();
            for (String item : params) {
                searchParamsMap.put(item, VMTValue.fromString(state, uri.getQueryParameter(item)));
            }
            result.put("searchParams", VMTValue.fromMap(state, searchParamsMap));
            return VMTValue.fromMap(state, result);
        }

        String url = args[0].asString();
        Uri uri = Uri.parse(url);
        String fragment = "";
        if (!TextUtils.isEmpty(uri.getEncodedFragment())) {
            fragment  = "#" + uri.getEncodedFragment();
        }
        String host = uri.getHost();
        int port = uri.getPort();
        String hostName = host;
        // Uri.getPort() returns -1 when the URL has no port. In that case "host" equals "hostname"
        // and "port" is the empty string.
        if (port != -1) {
            hostName = host + ":" + port;
        }

        String scheme = uri.getScheme();
        String origin = "";
        // Without a scheme, origin and protocol are empty strings, since there is nothing to put
        // before "://".
        if (!TextUtils.isEmpty(scheme)) {
            origin = scheme + "://" + hostName;
        }

        String pathname = "/";
        if (!TextUtils.isEmpty(uri.getEncodedPath())) {
            pathname = uri.getEncodedPath();
        }
        String search = uri.getEncodedQuery();

        Map<String, VMTValue> result = state.getObjectPool().obtainMap();
        // populate url components
        result.put("hash", VMTValue.fromString(state, fragment));
        result.put("host", VMTValue.fromString(state, hostName));
        result.put("hostname", VMTValue.fromString(state, host));
        // When the path is empty, pathname becomes "/" and href gets a trailing "/", so the two
        // stay consistent with each other.
        if (TextUtils.isEmpty(uri.getEncodedPath())) {
            url += "/";
        }
        result.put("href", VMTValue.fromString(state, url));

        result.put("origin", VMTValue.fromString(state, origin));

        result.put("pathname", VMTValue.fromString(state, pathname));
        result.put("port", VMTValue.fromString(state, port != -1 ? String.valueOf(port) : ""));

        result.put("protocol", VMTValue.fromString(state, TextUtils.isEmpty(scheme) ? "" : scheme + ":"));
        result.put("search", VMTValue.fromString(state, TextUtils.isEmpty(search) ? "" : "?" + search));

        // populate searchParams
        Map<String, VMTValue> searchParamsMap = state.getObjectPool().obtainMap();
        Set<String> params = uri.getQueryParameterNames();
        // When a query name repeats, getQueryParameter keeps only its first value, so each name
        // maps to a single string.
        for (String item : params) {
            searchParamsMap.put(item, VMTValue.fromString(state, uri.getQueryParameter(item)));
        }
        result.put("searchParams", VMTValue.fromMap(state, searchParamsMap));
        return VMTValue.fromMap(state, result);
    }

    /**
     * Looks up a host configuration value by a key and a name taken from the first two arguments,
     * and returns it as a string.
     */
    public static VMTValue getPreference(VMState state, VMTValue[] args) {
        String key = args[0].asString();
        String name = args[1].asString();
        String result = LegoDependency.getHost().getConfig(key, name);
        return VMTValue.fromString(state, result);
    }

    /**
     * For an ImageComponent, this calls startGif; any other object, or no arguments, is ignored.
     * The result is always undefined.
     */
    public static VMTValue disposeComponent(VMState state, VMTValue[] args) {
        if (args != null && args.length != 0) {
            Object component = args[0].getObject(state);
            if (component instanceof ImageComponent) {
                ((ImageComponent) component).startGif();
            }
            return VMTValue.undefined(state);
        } else {
            return VMTValue.undefined(state);
        }
    }

    /**
     * For an ImageComponent, this calls stopGif; any other object, or no arguments, is ignored.
     * The result is always undefined.
     */
    public static VMTValue pauseComponent(VMState state, VMTValue[] args) {
        if (args != null && args.length != 0) {
            Object component = args[0].getObject(state);
            if (component instanceof ImageComponent) {
                ((ImageComponent) component).stopGif();
            }
            return VMTValue.undefined(state);
        } else {
            return VMTValue.undefined(state);
        }
    }

    /**
     * Returns whether an ImageComponent's GIF is running, and undefined for any other argument or
     * for no arguments.
     */
    public static VMTValue getComponentFlag(VMState state, VMTValue[] args) {
        if (args != null && args.length != 0) {
            Object component = args[0].getObject(state);
            if (component instanceof ImageComponent) {
                return VMTValue.fromBoolean(state, ((ImageComponent) component).isGifRunning());
            }
            return VMTValue.undefined(state);
        } else {
            return VMTValue.undefined(state);
        }
    }

    /**
     * Returns an ImageComponent's natural height, and 0 for any other object.
     */
    public static VMTValue getComponentHeight(VMState state, VMTValue[] args) {
        VMTValue component = args[0];
        if (component.getObject(state) instanceof ImageComponent) {
            return VMTValue.fromInt(state, ((ImageComponent) component.getObject(state)).getNaturalHeight());
        }
        return VMTValue.fromInt(state, 0);
    }

    /**
     * Returns an ImageComponent's natural width, and 0 for any other object.
     */
    public static VMTValue getComponentWidth(VMState state, VMTValue[] args) {
        VMTValue component = args[0];
        if (component.getObject(state) instanceof ImageComponent) {
            return VMTValue.fromInt(state, ((ImageComponent) component.getObject(state)).getNaturalWidth());
        }
        return VMTValue.fromInt(state, 0);
    }

    /**
     * Sends a named action to a custom component and converts its result back into a VM value. The
     * first argument must hold a BaseCustomComponent because the cast is unchecked, the second is
     * the action name, and every argument from index 2 on is passed as a parser node.
     */
    public static VMTValue callComponentAction(VMState state, VMTValue[] args) {
        BaseCustomComponent customComponent = (BaseCustomComponent) args[0].getObject(state);
        String event = args[1].asString();
        List<Parser.Node> componentArgs = new ArrayList<>();
        Parser.Node componentResult;
        for (int i = 2; i < args.length; ++i) {
            componentArgs.add(ValueConverter.toNode(state, args[i]));
        }
        componentResult = customComponent.onDomAction(event, componentArgs);
        // A null result from onDomAction becomes undefined for the script.
        if (componentResult == null) {
            return VMTValue.undefined(state);
        }
        return ValueConverter.toVMTValue(state, componentResult);
    }

    /**
     * Fetches the device id asynchronously. The host is queried on the Lego thread, and the script
     * callback then runs on the main thread with the id as its only argument. The call itself
     * returns undefined at once, before the id is known.
     */
    public static VMTValue getDeviceId(VMState state, VMTValue[] args) {
        final JSFunction function = args[0].getJSFunction(state);
        final LegoContext context = state.getContext();
        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                final String deviceId = LegoDependency.getHost().getDeviceId(context.getContext());
                // Exceptions thrown by the callback are logged with their message and are not
                // passed on.
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            VMTValue[] args = new VMTValue[] {
                                    VMTValue.fromString(state, deviceId)
                            };
                            state.callVoidJSFunction(function, args);
                        } catch (Exception e) {
                            context.getLogger().e("CM2Lib", "Lego_antiContentM2[Exception]" + e.getMessage());
                        }
                    }
                });
            }
        });
        return VMTValue.undefined(state);
    }

    /**
     * Registers a callback to run when the main thread is idle and returns its id. The task is
     * recorded in three places: the property map under its hash code, the context's idle-task
     * list, and the main idle handlers. clearIdleTask undoes all three.
     */
    public static VMTValue setIdleTask(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2Lib", "idleTask args is null");
            return VMTValue.undefined(state);
        }
        JSFunction jsFunction = args[0].getJSFunction(state);
        String uuid = context.getCacheKey();
        ExtrasIdleTask idleTask = new ExtrasIdleTask(ThreadBiz.Lego, "OpCaller#idleTask", state, jsFunction, uuid);
        int callbackId = idleTask.hashCode();
        context.setProperty(callbackId, idleTask);
        context.addIdleTask(idleTask);
        ThreadPool.getInstance().addMainIdleHandler(idleTask);
        return VMTValue.fromInt(state, callbackId);
    }

    /**
     * Cancels an idle task by id. Ids that do not map to an ExtrasIdleTask return undefined
     * without doing anything. Otherwise all three registrations are removed before the task's
     * runCallback runs on the UI thread.
     */
    public static VMTValue clearIdleTask(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2Lib", "clearIdleTask args is null");
            return VMTValue.undefined(state);
        }
        int callbackId = args[0].asInt();
        Object idleTaskHandler = context.getProperty(callbackId);
        if (!(idleTaskHandler instanceof ExtrasIdleTask)) {
            return VMTValue.undefined(state);
        }
        ExtrasIdleTask idleTask = (ExtrasIdleTask) idleTaskHandler;
        ThreadPool.getInstance().removeMainIdleHandler(idleTask);
        context.removeProperty(callbackId);
        context.removeIdleTask(idleTask);
        LegoDependency.getHost().runOnUiThread("clearIdleTask", () -> invokeIdleCallback(idleTask, state));
        return VMTValue.undefined(state);
    }

    /**
     * Registers a one-shot callback after a delay and returns its id for clearTimeout. The delay
     * rules are the same as in setInterval: it is read only when exactly two arguments are passed,
     * and otherwise it is 0.
     */
    public static VMTValue setTimeout(VMState state, VMTValue[] args) {
        LegoContext context = state.getContext();
        if (args == null) {
            context.getLogger().e("CM2Lib", "setTimeOut args is null");
            return VMTValue.undefined(state);
        }
        JSFunction jsFunction = args[0].getJSFunction(state);
        long timeOut = 0;
        if (args.length == 2) {
            timeOut = Double.valueOf(args[1].asDouble()).longValue();
        }
        if (context.handler == null) {
            context.handler = LegoHandler.createLegoHandler();
        }
        String uuid = context.getCacheKey();
        TimeoutTask timeoutTask = new TimeoutTask(state, jsFunction, uuid);
        int callbackId = timeoutTask.hashCode();
        // The property entry lets clearTimeout find the task, and run() removes the entry again
        // once the task has fired.
        context.setProperty(callbackId, timeoutTask);
        context.handler.postDelayed("CM2Lib#setTimeOut", uuid, timeoutTask, timeOut);
        return VMTValue.fromInt(state, callbackId);
    }

    /**
     * A self-rescheduling Runnable behind setInterval. Each run posts the next tick before
     * evaluating the node, so a node that throws still keeps repeating. The loop ends only when
     * clearInterval removes the post, or when the VM state is collected or released.
     */
    public static class IntervalTask implements Runnable {
        /**
         * Held weakly so that pending posts on the handler do not keep the VM state alive. Once
         * the state is gone, run() stops reposting.
         */
        private final WeakReference<VMState> stateRef;
        private final long timeOut;
        private final Parser.Node node;
        private final String uuid;

        public IntervalTask(VMState state, long timeOut, Parser.Node node, String uuid) {
            this.stateRef = new WeakReference<>(state);
            this.timeOut = timeOut;
            this.node = node;
            this.uuid = uuid;
        }

        /**
         * Releases the JSFunction only when the node's userData holds one. Nodes without a
         * function are left alone.
         */
        public void invokeCallback(VMState state) {
            if (node != null && node.userData instanceof JSFunction) {
                ((JSFunction) node.userData).release(state);
            }
        }

        @Override
        public void run() {
            VMState state = stateRef.get();
            if (state == null || state.released()) {
                LegoLog.info("CM2Lib", "CM2Lib_setInterval returns: context == null");
            } else {
                // Reposting happens before the null-node check and before evaluation, so the next
                // tick is already queued even when this run logs an error or throws.
                state.getContext().handler.postDelayed("CM2Lib#setInterval", uuid, this, timeOut);
                try {
                    if (node == null) {
                        state.getContext().getLogger().e("CM2Lib", "ExtrasSetIntervalRunnable ast.getJSFunction() == null");
                        return;
                    } else {
                        state.getContext().getScriptEngine().evaluateNode(node);
                    }
                } catch (Exception e) {
                    LegoLog.error("CM2Lib", "CM2Lib_setInterval error", e);
                }
            }
        }
    }

    /**
     * A one-shot Runnable behind setTimeout that calls the function once. Its finally block then
     * removes the task's property and releases the function, which makes a later clearTimeout with
     * the same id a no-op.
     */
    public static class TimeoutTask implements Runnable {
        private final WeakReference<VMState> stateRef;
        private final JSFunction function;
        private final String uuid;

        public TimeoutTask(VMState state, JSFunction function, String uuid) {
            this.stateRef = new WeakReference<>(state);
            this.function = function;
            this.uuid = uuid;
        }

        /**
         * Releases the held JS function.
         */
        public void invokeCallback(VMState state) {
            if (function != null) {
                function.release(state);
            }
        }

        @Override
        public void run() {
            // When the state has been collected or released, run returns before the finally block,
            // so the property and the function are not cleaned up on that path.
            VMState state = stateRef.get();
            if (state == null || state.released()) {
                LegoLog.info("CM2Lib", "CM2Lib_setTimeOut returns: context == null");
                return;
            }
            try {
                if (function == null) {
                    state.getContext().getLogger().e("CM2Lib", "ExtrasSetTimeOutRunnable1 ast.getJSFunction() == null");
                } else {
                    // The same flag as in requestAnimationFrame picks the call path, here
                    // ExpressionEvaluator.executeVoidFunction versus a direct call on the state.
                    // Exceptions from either path are logged and do not stop the cleanup.
                    if (LegoAbFlags.isReportFunctionWithState()) {
                        ExpressionEvaluator.executeVoidFunction(state, function);
                    } else {
                        state.callVoidJSFunction(function);
                    }
                }
            } catch (Exception e) {
                LegoLog.error("CM2Lib", "M2Lib_setTimeOut error", e);
            } finally {
                // Cleanup runs after both success and failure. The id comes from hashCode(),
                // matching the key setTimeout stored. Exceptions from the cleanup itself are
                // caught, so run never throws past this point.
                try {
                    state.getContext().removeProperty(hashCode());
                    function.release(state);
                } catch (Exception e) {
                    // ignored
                }
            }
        }

    }
}
