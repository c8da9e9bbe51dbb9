/*
 * Native functions that the embedded script runtime calls by name. Each static method reads its
 * arguments from the ExpressionContext through OpDispatcher and does its work against the
 * LegoContext or the host returned by LegoDependency.getHost(). Most methods then push one result,
 * or undefined when the arguments do not fit. The timer methods share state: a lazily created
 * handler on the LegoContext, and a property map in which each scheduled task is stored under its
 * own toString() id, so the clear calls can find it. getFont pushes Typeface user data that
 * measureFont later reads back.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.annotation.SuppressLint;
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
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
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
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.BoolParser;
import com.valdanor.pinduoduo.lego.v8.style.FontStyle;
import com.valdanor.pinduoduo.lego.v8.style.FontStyleConverter;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.view.viewPager.LegoPageCallback;
import com.valdanor.pinduoduo.m2.value.BaseTValue;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;
import com.valdanor.pinduoduo.m2.value.ProxyOps;
import com.valdanor.station.biztools.utils.IntentSender;
import xmg.mobilebase.lego.ops.JSObjectCallback;
import xmg.mobilebase.lego.ops.LegoOpFunctions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M2Functions2 {
    // Warm-up hook: calling it loads the class (LegoV8ContainerFragment.preHeatM2Functions).
    public static void init() {
    }


    /**
     * Process-wide cache for the icon typeface, shared by every LegoContext. It stays null until
     * one load returns non-null, so a failed or null load is retried on the next "iconfont"
     * request.
     */
    private static Typeface iconTypeface;

    /**
     * Builds a Node for the tag name in argument 0 and always pushes it. As a side effect, it
     * registers a component factory for that name on first use.
     */
    public static void registerCustomElement(ExpressionContext t10, LegoContext t11) {
        String t12 = OpDispatcher.getArg(0, t10).getStringValue();
        JsValue t13 = OpDispatcher.getArg(1, t10);
        StyleState t14 = new StyleState(t11, true);
        if (t13 != null) {
            // Script style values from argument 1 are applied only when that argument exists;
            // otherwise the node keeps the freshly built StyleState.
            t14.applyScriptValue(t13, t11);
        }
        Node t15 = new Node(t12, t14);
        // A builder already registered on this context means the class was resolved before, so the
        // reflective lookup below is skipped.
        if (t11.getComponentBuilder(t12) != null) {
            OpDispatcher.pushUserData(t15, t10);
            return;
        }
        try {
            Class<?> t16 = Class.forName(t12);
            // The tag name is treated as a fully qualified class name that must declare a
            // no-argument static createComponentBuilder(). The class object is passed as the
            // receiver, which reflection ignores for a static method.
            BaseCustomComponent.CustomComponentFactory customComponentFactory = (BaseCustomComponent.CustomComponentFactory) t16.getDeclaredMethod("createComponentBuilder").invoke(t16);
            t11.putComponentBuilder(t12, customComponentFactory);

            LegoLog.debug("M2Lib", "createCustomElement %s, register ok", t12);
        } catch (Exception t17) {
            LegoLog.error("M2Lib", "createCustomElement %s, register fail, please check the class exist and proguard-keeped", t12);
            t11.getErrorHandler().report(t11, t11.getContext(), 1002, SafeCalls.formatSafely("createCustomElement %s, register fail, please check the class exist and proguard-keeped", t12));
        }

        OpDispatcher.pushUserData(t15, t10);
    }

    /**
     * Forwards a named action to the custom component held in argument 0's payload and converts
     * its answer back into a script value.
     */
    public static void invokeDomAction(ExpressionContext t10, LegoContext t11) {
        // 组件、方法名、运行时参数
        BaseCustomComponent t12 = (BaseCustomComponent) OpDispatcher.getArg(0, t10).payload;
        String t13 = OpDispatcher.getArg(1, t10).getStringValue();
        List<Parser.Node> t14 = new ArrayList<>();
        // Arguments from index 2 onward are the runtime parameters; for a call with exactly two
        // arguments the list is empty.
        for (int t15 = 2; t15 < OpDispatcher.getArgCount(t10); t15++) {
            t14.add(OpDispatcher.getArg(t15, t10).toParserNode());
        }
        Parser.Node t16 = t12.onDomAction(t13, t14);
        // A null answer from the component becomes undefined rather than a null value.
        if (t16 == null) {
            OpDispatcher.pushUndefined(t10);
        } else {
            OpDispatcher.pushValue(JsValue.fromParserNode(t16), t10);
        }
    }

    /**
     * Pushes the context's router parameters converted from JSON into a script value, or undefined
     * when the context has none.
     */
    public static void getComponentData(ExpressionContext t10, LegoContext t11) {
        JSONObject t12 = t11.getRouterParams();
        if (t12 == null) {
            OpDispatcher.pushUndefined(t10);
            return;
        }
        JsValue t13 = ValueConverter.jsonToValue(t12);
        OpDispatcher.pushValue(t13, t10);
    }

    /**
     * Deletes property argument 1 from object argument 0 and pushes the outcome.
     */
    public static void resolveValue(ExpressionContext t10) {
        JsValue t11 = OpDispatcher.getArg(0, t10);
        JsValue t12 = OpDispatcher.getArg(1, t10);
        // Objects with pendingFlag set go through the proxy delete path, which produces the pushed
        // value itself.
        if (t11.pendingFlag) {
            OpDispatcher.pushValue(ProxyOps.deleteProperty(t11, t12, t10, t11), t10);
            return;
        }
        // The key is normalised with the object's strict-mode flag before deletion, and
        // deleteProperty's boolean is pushed as the result.
        Object t13 = BaseTValue.toPropertyKey(t12, t10, t11.isStrictMode());
        boolean t14 = t11.deleteProperty(t13, t10);
        OpDispatcher.pushBoolean(t14, t10);
    }

    /**
     * Returns a 22-slot list of timing values. Slots that are not filled below stay undefined.
     */
    public static void getLayoutInfo(ExpressionContext t10, LegoContext t11) {
        long t12 = t11.getDataVersion();
        LegoResultCallback t13 = t11.resultCallback;
        long t14 = t13.tag2Time;
        long t15 = t13.transformTime;
        long t16 = t13.execTime;
        long t17 = t13.enableRenderTime;
        long t18 = t13.sliceDrainTime;
        long t19 = t13.layoutTime;
        long t20 = t13.applyPatchTime;
        JsValue[] t21 = new JsValue[22];
        for (int t22 = 0; t22 < 22; t22++) {
            t21[t22] = JsValue.getUndefined();
        }
        // Slot 0 holds the data version, and slots 3 and 9 to 20 hold timings copied from the
        // result callback.
        t21[0] = new JsValue(t12);
        t21[3] = new JsValue(t14);
        t21[9] = new JsValue(t15);
        t21[13] = new JsValue(t16);
        t21[14] = new JsValue(t17);
        t21[15] = new JsValue(t13.renderTime);
        t21[16] = new JsValue(t19);
        t21[17] = new JsValue(t20);
        t21[18] = new JsValue(t18);
        t21[19] = new JsValue(t13.firstFrameTime);
        t21[20] = new JsValue(t13.totalTime);

        // Slot 21 is filled only when both the component registry and its timing map exist;
        // otherwise it stays undefined.
        ComponentInfoProvider t23 = t11.getComponentRegistry();
        if (t23 != null) {
            Map<String, Long> t24 = t23.getTimings();
            if (t24 != null) {
                HashMap<JsValue, JsValue> t25 = new HashMap<>();
                for (Map.Entry<String, Long> t26 : t24.entrySet()) {
                    // Each registry entry becomes a string key with a long value; UnboxGuard
                    // converts the boxed Long.
                    NullSafeOps.safeMapPut(t25, new JsValue(t26.getKey()), new JsValue(UnboxGuard.unboxLong(t26.getValue())));
                }
                t21[21] = JsValue.fromMap(t25);
            }
        }

        // The list value is assembled by hand: type 5, the code the other methods log as a list,
        // with the array above as its storage.
        JsValue t27 = new JsValue();
        t27.type = 5;
        t27.subtype = 21;
        t27.arrayPart = t21;
        t27.arraySize = 21;
        OpDispatcher.pushValue(t27, t10);
    }

    /**
     * Always pushes an empty object. The catch only matters if the conversion throws, in which
     * case it warns and pushes undefined.
     */
    public static void getInstanceCount(ExpressionContext t10, LegoContext t11) {
        try {
            JSONObject t12 = new JSONObject();
            JsValue t13 = ValueConverter.jsonToValue(t12);
            OpDispatcher.pushValue(t13, t10);
        } catch (Exception t14) {
            t14.printStackTrace();
            t10.getEngine().onWarning("获取组件实例计数失败", t14);
            OpDispatcher.pushUndefined(t10);
        }
    }

    /**
     * Resolves a Typeface from a list of family names (argument 0), a style code (argument 1) and
     * a weight flag (argument 2). It pushes the first family that resolves, or undefined if none
     * does.
     */
    public static void getFont(ExpressionContext t10, LegoContext t11) {
        if (OpDispatcher.getArgCount(t10) < 3) {
            OpDispatcher.pushUndefined(t10);
            return;
        }
        JsValue t12 = OpDispatcher.getArg(0, t10);
        JsValue t13 = OpDispatcher.getArg(1, t10);
        JsValue t14 = OpDispatcher.getArg(2, t10);

        // Argument 0 must be a list, type 5, and the other two must be numbers; anything else
        // gives undefined.
        if (t12.type != 5 || !t13.isNumber() || !t14.isNumber()) {
            OpDispatcher.pushUndefined(t10);
            return;
        }

        FontStyle t15 = FontStyleConverter.toFontStyle(t13.toInt());
        int t16 = t14.toInt();
        // Example: a style code that converts to ITALIC with a weight flag that BoolParser treats
        // as true gives ITALIC | BOLD, which is BOLD_ITALIC. A non-italic style with a false flag
        // gives NORMAL.
        int t17 = t15 == FontStyle.ITALIC
                ? Typeface.ITALIC : Typeface.NORMAL;
        if (BoolParser.toBool2(t16)) {
            t17 |= Typeface.BOLD;
        }
        // Families are tried in list order, and the first one that produces a typeface ends the
        // call.
        for (int t18 = 0; t18 < t12.arraySize; t18++) {
            String t19 = ((JsValue) t12.arrayPart[t18]).getStringValue();
            int tFontIndex = -1;
            // The hash only narrows the candidates; the equals check confirms the name, so a
            // different string with the same hash keeps index -1.
            switch (NullSafeOps.safeStringHashCode(t19)) {
                case 1544803905:
                    if (NullSafeOps.safeStringEquals(t19, "default")) {
                        tFontIndex = 0;
                    }
                    break;
                case -1826767928:
                    if (NullSafeOps.safeStringEquals(t19, "walletfont")) {
                        tFontIndex = 2;
                    }
                    break;
                case -737385400:
                    if (NullSafeOps.safeStringEquals(t19, "iconfont")) {
                        tFontIndex = 1;
                    }
                    break;
            }
            switch (tFontIndex) {
                case 0:
                    // "default" always succeeds, applying the computed style to the system default
                    // typeface.
                    OpDispatcher.pushUserData(Typeface.create(Typeface.DEFAULT, t17), t10);
                    return;
                case 1:
                    // The icon typeface is loaded once and cached in the static field. An
                    // exception only prints its stack trace, and the loop then continues with the
                    // next family.
                    if (iconTypeface == null) {
                        try {
                            iconTypeface = LegoDependency.getHost().getIconTypeface(t11.getContext());
                        } catch (Exception t20) {
                            t20.printStackTrace();
                        }
                    }
                    // The icon typeface is pushed as loaded; the computed style is not applied to
                    // it.
                    Typeface t21 = iconTypeface;
                    if (t21 != null) {
                        OpDispatcher.pushUserData(t21, t10);
                        return;
                    }
                    break;
                case 2:
                    // The wallet typeface is asked from the host on every request and is not
                    // cached. Null moves on to the next family.
                    Typeface t22 = LegoDependency.getHost().getPayTypeface(t11.getContext());
                    if (t22 != null) {
                        OpDispatcher.pushUserData(t22, t10);
                        return;
                    }
                    break;
                default:
                    // Any other name is looked up as a system family. A result that is the same
                    // object as the styled default counts as not found, so the loop continues.
                    Typeface t23 = Typeface.create(Typeface.DEFAULT, t17);
                    Typeface t24 = Typeface.create(t19, t17);
                    if (t24 != t23) {
                        OpDispatcher.pushUserData(t24, t10);
                        return;
                    }
                    break;
            }
        }
        // Reached when the list is empty or no family resolved.
        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Measures font metrics for a typeface from getFont (argument 0) at a size (argument 1). It
     * pushes an object with "ascent" and "descent".
     */
    public static void measureFont(ExpressionContext t10, LegoContext t11) {
        if (OpDispatcher.getArgCount(t10) < 2) {
            OpDispatcher.pushUndefined(t10);
            return;
        }
        JsValue t12 = OpDispatcher.getArg(0, t10);
        JsValue t13 = OpDispatcher.getArg(1, t10);
        // Type code 9 is the user-data kind that getFont pushes; its payload is cast straight to
        // Typeface.
        if (t12.type != 9 || !t13.isNumber()) {
            OpDispatcher.pushUndefined(t10);
            return;
        }

        Typeface t14 = (Typeface) t12.payload;
        // The script size is converted to pixels before it is set on the Paint, so the metrics
        // below are in pixels.
        float t15 = RpDpParser.toPixelFloat(t13.toDouble(), t10.getHost());

        Paint t16 = new Paint();
        t16.setTypeface(t14);
        t16.setTextSize(t15);

        // Paint.ascent() is negative (above the baseline) and descent() is positive. Both are
        // converted back out of pixels with the context's conversion setting.
        float t17 = t16.ascent();
        float t18 = t16.descent();

        HashMap<JsValue, JsValue> t19 = new HashMap<>(4);
        NullSafeOps.safeMapPut(t19, new JsValue("ascent"),
                new JsValue(DisplayUtil.convertPx(t11, t17, t10.isEnabled())));
        NullSafeOps.safeMapPut(t19, new JsValue("descent"),
                new JsValue(DisplayUtil.convertPx(t11, t18, t10.isEnabled())));

        JsValue t20 = JsValue.fromMap(t19);
        OpDispatcher.pushValue(t20, t10);
    }

    /**
     * Compiles and evaluates the source string in argument 0 as a named function and pushes the
     * result.
     */
    public static void createFunction(ExpressionContext t10, LegoContext t11) {
        int t12 = OpDispatcher.getArgCount(t10);

        if (t12 == 0) {
            OpDispatcher.pushUndefined(t10);
            return;
        }

        JsValue t13 = OpDispatcher.getArg(0, t10);
        // Only type 2, which the other methods log as a string, is accepted as source; other types
        // give undefined.
        if (t13.type != 2) {
            OpDispatcher.pushUndefined(t10);
            return;
        }
        String t14 = t13.getStringValue();
        JsValue[] t15 = null;

        String t16 = null;
        if (t12 > 1) {
            // Argument 1 supplies the name when it is a number (example: 7 becomes "7") or a
            // string; any other type leaves the name null.
            JsValue t17 = OpDispatcher.getArg(1, t10);
            if (t17.isNumber()) {
                t16 = String.valueOf(t17.toInt());
            } else {
                if (t17.type == 2) {
                    t16 = t17.getStringValue();
                }
            }
            // The value array holds copies of every argument from index 1 on, including the one
            // used as the name. With three arguments it has two entries.
            int t18 = t12 - 1;
            t15 = new JsValue[t18];
            for (int t19 = 0; t19 < t18; t19++) {
                JsValue t20 = OpDispatcher.getArg(t19 + 1, t10);

                t15[t19] = JsValue.duplicate(t20);
            }
        }
        // Without a usable name, one is derived from the source, for example "anonymous@" followed
        // by the source's hash code. The same source therefore always gets the same name.
        if (TextUtils.isEmpty(t16)) {
            t16 = "anonymous@" + NullSafeOps.safeStringHashCode(t14);
        }

        JsValue t21 = t10.evalNamedFunction(t14, t16, t15);
        OpDispatcher.pushValue(t21, t10);
    }

    /**
     * Maps the numeric label in argument 0 to a component name and pushes it as a string.
     */
    public static void loadTemplate(ExpressionContext t10, LegoContext t11) {
        if (OpDispatcher.getArgCount(t10) == 0) {
            // With no arguments, a native error of kind 6 is raised instead of a result.
            ErrorReporter.throwNativeError(t10, 6, "no lib label");
            return;
        }

        JsValue t12 = OpDispatcher.getArg(0, t10);
        int t13 = t12.toInt();
        String t14 = t11.getComponentName(t13);
        // An unknown label, which gives a null or empty name, is also raised as error kind 6, and
        // the label is included in the message.
        if (TextUtils.isEmpty(t14)) {
            ErrorReporter.throwNativeError(t10, 6, "bad template, label=" + t13);
            return;
        }

        OpDispatcher.pushString(t14, t10);
    }

    /**
     * Pushes argument 0 back unchanged.
     */
    public static void passThrough(ExpressionContext t10) {
        JsValue t11 = OpDispatcher.getArg(0, t10);
        OpDispatcher.pushValue(t11, t10);
    }

    /**
     * Formats a list of log entries and writes them through the context logger. Each entry is a
     * list whose first element is shown in brackets and whose other elements follow, separated by
     * spaces.
     */
    public static void printAsyncLog(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = OpDispatcher.getArg(0, t10);
        if (t12.type == 5) {
            final List<StringBuilder> t13 = new ArrayList<>();
            for (int t14 = 0; t14 < t12.arraySize; t14++) {
                JsValue t15 = (JsValue) t12.arrayPart[t14];
                // Entries that are not lists, and empty lists, are skipped. Example: an entry
                // holding 12, "a" and "b" becomes the prefix followed by "[12] a b ".
                if (t15.type == 5 && t15.arraySize > 0) {
                    long t16 = ((JsValue) t15.arrayPart[0]).toLong();
                    StringBuilder t17 = new StringBuilder();
                    t17.append("PDDLEGO-ASYNCLOG:[");
                    t17.append(t16);
                    t17.append("] ");
                    for (int t18 = 1; t18 < t15.arraySize; t18++) {
                        JsValue t19 = (JsValue) t15.arrayPart[t18];
                        t17.append(t19.toString());
                        t17.append(" ");
                    }
                    t13.add(t17);
                }
            }
            // The strings are built on the calling thread, but the logger is called later from the
            // lego handler. Only the finished builders cross threads.
            LegoHandler.runOnLego(new Runnable() {
                @Override
                public void run() {
                    Iterator tArrayListIterator = NullSafeOps.safeListIterator(t13);
                    while (tArrayListIterator.hasNext()) {
                        StringBuilder t18 = (StringBuilder) tArrayListIterator.next();
                        t11.getLogger().info("lego:", t18.toString());
                    }
                }
            });
        }
    }

    /********** 集合 **********/
    public static void getSetSize(ExpressionContext t10) {
        // The payload of argument 0 is cast to a Set; a non-Set payload throws ClassCastException.
        Set<?> t11 = (Set<?>) OpDispatcher.getArg(0, t10).payload;
        OpDispatcher.pushLong(t11.size(), t10);
    }

    /********** 其他 **********/
    public static void getNodeSource(ExpressionContext t10, LegoContext t11) {
        // Pushes the context's trace id as a string.
        OpDispatcher.pushString(t11.getTraceId(), t10);
    }

    /**
     * Clears the context's initial state and pushes undefined.
     */
    public static void disableRafPause(ExpressionContext t10, LegoContext t11) {
        LegoLog.info("M2Lib", "disableRafPause");
        t11.clearInitialState();
        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Pushes whether the component in argument 0 is fully visible on screen, or undefined when the
     * payload is not a BaseComponent.
     */
    public static void checkViewVisibility(ExpressionContext t10) {
        JsValue t11 = OpDispatcher.getArg(0, t10);
        if (!(t11.payload instanceof BaseComponent)) {
            LegoLog.info("M2Lib", "checkViewVisibility, invalid component");
            OpDispatcher.pushUndefined(t10);
            return;
        }
        boolean t12 = isViewOnScreen(((BaseComponent) t11.payload).getView());
        OpDispatcher.pushBoolean(t12, t10);
    }

    /**
     * A view counts as on screen only when it and every View ancestor are shown and its rectangle
     * lies completely inside each ancestor's rectangle. A partly clipped view returns false.
     */
    public static boolean isViewOnScreen(View t10) {
        if (t10 == null) {
            return false;
        }
        if (!isViewShown(t10)) {
            return false;
        }
        // Positions are window coordinates and sizes are measured sizes, so translation is
        // reflected but scaling is not.
        int[] t11 = new int[2];
        t10.getLocationInWindow(t11);
        int t12 = t10.getMeasuredWidth();
        int t13 = t10.getMeasuredHeight();
        ViewParent t14 = t10.getParent();
        // The walk stops at the first parent that is not a View, normally the view root, and
        // reaching it means every check passed.
        while (t14 instanceof View) {
            View t15 = (View) t14;
            if (!isViewShown(t15)) {
                return false;
            }
            int[] t16 = new int[2];
            t15.getLocationInWindow(t16);
            int t17 = t15.getMeasuredWidth();
            int t18 = t15.getMeasuredHeight();
            // Example: a view at x=100 with width 50 inside a parent at x=0 with width 120 ends at
            // 150, which is more than 120, so the method returns false.
            if (NullSafeOps.safeIntArrayGet(t11, 0) < NullSafeOps.safeIntArrayGet(t16, 0)
                    || NullSafeOps.safeIntArrayGet(t11, 0) + t12 > NullSafeOps.safeIntArrayGet(t16, 0) + t17) {
                return false;
            }
            if (NullSafeOps.safeIntArrayGet(t11, 1) < NullSafeOps.safeIntArrayGet(t16, 1)
                    || NullSafeOps.safeIntArrayGet(t11, 1) + t13 > NullSafeOps.safeIntArrayGet(t16, 1) + t18) {
                return false;
            }
            t14 = t15.getParent();
        }
        return true;
    }

    /**
     * Pushes a JSON string describing the component in argument 0 and its descendants, or
     * undefined for a non-component.
     */
    public static void printNodeTree(ExpressionContext t10) {
        JsValue t11 = OpDispatcher.getArg(0, t10);
        if (!(t11.payload instanceof BaseComponent)) {
            LegoLog.info("M2Lib", "printRNodeTree, invalid component");
            OpDispatcher.pushUndefined(t10);
            return;
        }
        JSONObject t12 = nodeToJson((BaseComponent) t11.payload);
        OpDispatcher.pushString(t12.toString(), t10);
    }

    /**
     * Recursively serialises a component into name, measured size, position, attributes and
     * children. Null gives an empty object.
     */
    public static JSONObject nodeToJson(BaseComponent t10) {
        JSONObject t11 = new JSONObject();
        if (t10 == null) {
            return t11;
        }
        // A JSONException stops filling at the failing field, but the partly filled object is
        // still returned.
        try {
            t11.put("name", t10.nodeName());
            t11.put("width", t10.getView().getMeasuredWidth());
            t11.put("height", t10.getView().getMeasuredHeight());
            t11.put("x", t10.getView().getX());
            t11.put("y", t10.getView().getY());
            t11.put("attribute", t10.getOriginNode().getAttributeModel().toString());
            List<BaseComponent> t12 = t10.getChildren();
            // The "children" key is written only when there is at least one child, so leaves have
            // no such key.
            if (t12 != null && !t12.isEmpty()) {
                JSONArray t13 = new JSONArray();
                Iterator tArrayListIterator = NullSafeOps.safeListIterator(t12);
                while (tArrayListIterator.hasNext()) {
                    BaseComponent t14 = (BaseComponent) tArrayListIterator.next();
                    JSONObject t15 = nodeToJson(t14);
                    t13.put(t15);
                }
                t11.put("children", t13);
            }
        } catch (JSONException t16) {
            t16.printStackTrace();
        }
        return t11;
    }

    /**
     * Validates the preload source list in argument 0 and hands the valid sources with the page id
     * in argument 1 to the host. A wrong argument type only logs an error and pushes undefined.
     */
    public static void addVideoPreloadList(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = OpDispatcher.getArg(0, t10);
        if (t12.type != 5) {
            t11.getLogger().error("M2Lib", "addVideoPreloadList list.type != TYPE_LIST, is " + t12.type);
            OpDispatcher.pushUndefined(t10);
            return;
        }
        JsValue t13 = OpDispatcher.getArg(1, t10);
        if (t13.type != 2) {
            t11.getLogger().error("M2Lib", "addVideoPreloadList pageId.type != TYPE_STRING, is " + t13.type);
            OpDispatcher.pushUndefined(t10);
            return;
        }
        List<VideoPreloadSource> t14 = new ArrayList();
        StringBuilder t15 = new StringBuilder();
        t15.append("addVideoPreloadList preloadSources size ").append(t12.arraySize);
        for (int t16 = 0; t16 < t12.arraySize; t16++) {
            JsValue t17 = (JsValue) t12.arrayPart[t16];
            Map<Object, JsValue> t18 = t17.getTableMap();
            JsValue t19 = (JsValue) NullSafeOps.safeMapGet(t18, "url");
            // A source without a string "url" is logged and skipped, and later sources are still
            // processed.
            if (t19 == null || t19.type != 2) {
                t11.getLogger().error("M2Lib", "addVideoPreloadList the " + t16 + " source url is not string, but " + (t19 == null ? "is null" : Integer.valueOf(t19.type)));
            } else {
                JsValue t20 = (JsValue) NullSafeOps.safeMapGet(t18, "type");
                // The "type" must be an integer value; otherwise the source is skipped.
                if (t20 == null || !t20.isIntegerValue()) {
                    t11.getLogger().error("M2Lib", "addVideoPreloadList the " + t16 + " source type is not integer, but " + (t20 == null ? "is null" : Integer.valueOf(t20.type)));
                } else {
                    String t21 = t19.getStringValue();
                    int t22 = t20.toInt();
                    VideoPreloadSource t23 = new VideoPreloadSource();
                    t23.url = t21;
                    t23.type = t22;
                    t15.append("; ").append(t16).append(", url: ").append(t21).append(", type: ").append(t22);

                    // "bitrate" and "offset" are optional. When missing or not an integer, the
                    // message goes to PLog info instead of the error log and the field keeps its
                    // default of 0.
                    JsValue t24 = (JsValue) NullSafeOps.safeMapGet(t18, "bitrate");
                    if (t24 == null || !t24.isIntegerValue()) {
                        PLog.i("M2Lib", "addVideoPreloadList the " + t16 + " source bitrate is not integer, but " + (t24 == null ? "is null" : Integer.valueOf(t24.type)));
                    } else {
                        int t25 = t24.toInt();
                        t23.bitrate = t25;
                        t15.append(", bitrate: ").append(t25);
                    }

                    JsValue t26 = (JsValue) NullSafeOps.safeMapGet(t18, "offset");
                    if (t26 == null || !t26.isIntegerValue()) {
                        PLog.i("M2Lib", "addVideoPreloadList the " + t16 + " source offset is not integer, but " + (t26 == null ? "is null" : Integer.valueOf(t26.type)));
                    } else {
                        int t27 = t26.toInt();
                        t23.offset = t27;
                        t15.append(", offset: ").append(t27);
                    }
                    t14.add(t23);
                }
            }
        }

        // One summary line lists every accepted source with its fields, built up during the loop.
        PLog.i("M2Lib", t15.toString());
        String t28 = t13.getStringValue();
        PLog.i("M2Lib", "addVideoPreloadList pageId: " + t28);
        // The host is called even when no source was accepted, and then receives an empty list.
        LegoDependency.getHost().preloadVideoList(t14, t28);
        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Starts preloading for the page id in argument 0. A non-string id is logged and nothing is
     * sent to the host.
     */
    public static void startVideoPreload(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = OpDispatcher.getArg(0, t10);
        if (t12.type != 2) {
            t11.getLogger().error("M2Lib", "startVideoPreload pageId.type != TYPE_STRING, is " + t12.type);
            OpDispatcher.pushUndefined(t10);
            return;
        }
        String t13 = t12.getStringValue();
        PLog.i("M2Lib", "startVideoPreload pageId: " + t13);
        LegoDependency.getHost().startPreload(t13);
        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Same pattern as startVideoPreload, but asks the host to clear the page's preloads.
     */
    public static void clearVideoPreload(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = OpDispatcher.getArg(0, t10);
        if (t12.type != 2) {
            t11.getLogger().error("M2Lib", "clearVideoPreload pageId.type != TYPE_STRING, is " + t12.type);
            OpDispatcher.pushUndefined(t10);
            return;
        }
        String t13 = t12.getStringValue();
        PLog.i("M2Lib", "clearVideoPreload pageId: " + t13);
        LegoDependency.getHost().clearPreload(t13);
        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Same pattern again, asking the host to stop the page's preloads.
     */
    public static void stopVideoPreload(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = OpDispatcher.getArg(0, t10);
        if (t12.type != 2) {
            t11.getLogger().error("M2Lib", "stopVideoPreload pageId.type != TYPE_STRING, is " + t12.type);
            OpDispatcher.pushUndefined(t10);
            return;
        }
        String t13 = t12.getStringValue();
        PLog.i("M2Lib", "stopVideoPreload pageId: " + t13);
        LegoDependency.getHost().stopPreload(t13);
        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Shown means attached to a window, VISIBLE (not INVISIBLE or GONE), and with non-zero alpha.
     */
    private static boolean isViewShown(View t10) {
        if (!ViewCompat.isAttachedToWindow(t10)) {
            return false;
        }

        if (t10.getVisibility() != View.VISIBLE) {
            return false;
        }

        return t10.getAlpha() != 0.0f;
    }

    public static void noOp() {
    }

    /**
     * Pushes the time elapsed since the data provider's start time, reading the start time as
     * milliseconds of SystemClock.elapsedRealtime.
     */
    public static void getElapsedTime(ExpressionContext t10, LegoContext t11) {
        long t12 = t11.getDataProvider().getStartTime();
        int tVersion = Build.VERSION.SDK_INT;
        if (tVersion >= 17) {
            // From API 17 on, nanosecond precision is used, so the result is a fractional
            // millisecond count. Example: start 1000 and now 1,500,250,000 ns gives (1.50025e9 -
            // 1e9) / 1e6 = 500.25.
            double t13 = ((SystemClock.elapsedRealtimeNanos() - t12 * 1000000.0) / 1000000.0);
            OpDispatcher.pushDouble(t13, t10);
        } else {
            // Older devices only have millisecond resolution and push a whole long.
            long t14 = SystemClock.elapsedRealtime() - t12;
            OpDispatcher.pushLong(t14, t10);
        }
    }

    /**
     * Parses the string in argument 0 as JSON, choosing the parser by the first character. Any
     * failure is raised as native error kind 3 with the script backtrace appended.
     */
    public static void parseJson(ExpressionContext t10, LegoContext t11) {
        if (OpDispatcher.getArgCount(t10) == 0) {
            OpDispatcher.pushUndefined(t10);
            return;
        }

        // An argument of type code 7 gives undefined without parsing.
        if (OpDispatcher.getArg(0, t10).type == 7) {
            OpDispatcher.pushUndefined(t10);
            return;
        }

        try {
            String t12 = OpDispatcher.getArg(0, t10).getStringValue();
            // "{" goes to JSONObject and "[" to JSONArray, and both are converted into script
            // values.
            if (t12.startsWith("{")) {
                JSONObject t13 = new JSONObject(t12);
                OpDispatcher.pushValue(ValueConverter.jsonToValue(t13), t10);
            } else if (t12.startsWith("[")) {
                JSONArray t14 = new JSONArray(t12);
                OpDispatcher.pushValue(ValueConverter.jsonToValue(t14), t10);
            } else if (t12.startsWith("\"")) {
                // A quoted string only has its outer quotes removed; the characters between them
                // are passed on unchanged.
                if (t12.endsWith("\"")) {
                    String t15 = t12.substring(1, t12.length() - 1);
                    OpDispatcher.pushValue(ValueConverter.jsonToValue(t15), t10);
                    return;
                } else {
                    ErrorReporter.throwNativeError(t10, 3, "JSON.parse: Unexpected end of JSON input" + t10.getM2Backtrace());
                }
            } else {
                // Anything else must parse as a number. Whole numbers become longs and others
                // become doubles: "3.0" gives 3 and "2.5" gives 2.5. Text such as "true" throws
                // and is reported through the catch.
                double t16 = Double.parseDouble(t12);
                if (t16 % 1 == 0) {
                    OpDispatcher.pushLong((long)t16, t10);
                } else {
                    OpDispatcher.pushDouble(t16, t10);
                }
            }
        } catch (Exception t17) {
            ErrorReporter.throwNativeError(t10, 3, "JSON.parse:" + NullSafeOps.safeExceptionMessage(t17) + t10.getM2Backtrace());
        }
    }

    /**
     * Serialises argument 0 to a JSON string. Any exception is raised as native error kind 3 with
     * the backtrace.
     */
    public static void stringifyJson(ExpressionContext t10, LegoContext t11) {
        try {
            JsValue t12 = OpDispatcher.getArg(0, t10);
            int t13 = 0;
            // Pretty printing with an indent of 2 is used only when exactly three arguments are
            // given and the third is truthy.
            if (OpDispatcher.getArgCount(t10) == 3) {
                JsValue t14 = OpDispatcher.getArg(2, t10);
                boolean t15 = t14.toBoolean();
                if (t15) {
                    t13 = 2;
                }
            }
            // Only object (6) and list (5) values honour the indent, and their converted form is
            // cast to JSONObject or JSONArray. Type 7 gives undefined.
            switch (t12.type) {
                case 1:
                case 3:
                    Object t16 = ValueConverter.valueToJson(t12, t10);
                    OpDispatcher.pushString(t16.toString(), t10);
                    break;
                case 7:
                    OpDispatcher.pushUndefined(t10);
                    break;
                case 6:
                    Object t17 = ValueConverter.valueToJson(t12, t10);
                    if (t13 != 0) {
                        OpDispatcher.pushString(((JSONObject)t17).toString(t13), t10);
                    } else {
                        OpDispatcher.pushString(((JSONObject)t17).toString(), t10);
                    }
                    break;
                case 5:
                    Object t18 = ValueConverter.valueToJson(t12, t10);
                    if (t13 != 0) {
                        OpDispatcher.pushString(((JSONArray)t18).toString(t13), t10);
                    } else {
                        OpDispatcher.pushString(((JSONArray)t18).toString(), t10);
                    }
                    break;
                case 2:
                    // Strings are wrapped in double quotes directly, without going through the
                    // JSON converter.
                    OpDispatcher.pushString("\"" + t12.getStringValue() + "\"", t10);
                    break;
                case 4:
                    Object t19 = ValueConverter.valueToJson(t12, t10);
                    OpDispatcher.pushString(t19.toString(), t10);
                    break;
                default:
                    Object t20 = ValueConverter.valueToJson(t12, t10);
                    OpDispatcher.pushString(t20.toString(), t10);
            }
        } catch (Exception t21) {
            ErrorReporter.throwNativeError(t10, 3, "JSON.stringify:" + NullSafeOps.safeExceptionMessage(t21) + t10.getM2Backtrace());
        }
    }

    /**
     * Schedules the callback in argument 0 once after a delay and pushes a string id that
     * clearTimeout accepts.
     */
    public static void setTimeout(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = JsValue.duplicate(OpDispatcher.getArg(0, t10));
        long t13 = 0L;
        // The delay is read only when exactly two arguments are given, and fractions are
        // truncated: 16.7 becomes 16. Otherwise the delay is 0.
        if (OpDispatcher.getArgCount(t10) == 2) {
            JsValue t14 = OpDispatcher.getArg(1, t10);
            double t15 = t14.toDouble();
            t13 = Double.valueOf(t15).longValue();
        }

        // The handler is created on first use and then reused by every timer on this context.
        if (t11.handler == null) {
            t11.handler = LegoHandler.createLegoHandler();
        }
        String t16 = t11.getCacheKey();
        TimeoutTask t17 = new TimeoutTask(t10, t12, t16);
        // The task's toString(), its identity string, serves as the timer id and as the property
        // key under which the task is stored for clearTimeout.
        String t18 = t17.toString();
        t11.setProperty(t18, t17);
        // The post is tagged with the context's cache key.
        t11.handler.postDelayed("M2Lib#setTimeOut", t16, t17, t13);

        OpDispatcher.pushString(t18, t10);
    }

    public static void noOpAlt() {
    }

    /**
     * Cancels a timer by the id that setTimeout returned; an unknown id does nothing.
     */
    public static void clearTimeout(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = OpDispatcher.getArg(0, t10);
        String t13 = t12.getStringValue();
        // Without a handler, nothing was ever scheduled on this context, so there is nothing to
        // cancel.
        if (t11.handler == null) {
            OpDispatcher.pushUndefined(t10);
            return;
        }

        // Only a stored Runnable is cancelled and removed, so ids that map to other properties are
        // left alone.
        Object t14 = t11.getProperty(t13);
        if (t14 instanceof Runnable) {
            t11.handler.removeCallbacks((Runnable) t14);
            t11.removeProperty(t13);
        }

        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Like setTimeout, but the task reposts itself every interval until it is cleared or its
     * context is collected.
     */
    public static void setInterval(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = JsValue.duplicate(OpDispatcher.getArg(0, t10));
        long t13 = 0L;
        if (OpDispatcher.getArgCount(t10) == 2) {
            JsValue t14 = OpDispatcher.getArg(1, t10);
            double t15 = t14.toDouble();
            t13 = Double.valueOf(t15).longValue();
        }

        if (t11.handler == null) {
            t11.handler = LegoHandler.createLegoHandler();
        }
        String t16 = t11.getCacheKey();
        // The task is stored once under its id. Because it reposts the same object,
        // clearInterval's removeCallbacks also cancels the next pending run.
        IntervalTask t17 = new IntervalTask(t11, t13, t12, t16);
        String t18 = t17.toString();
        t11.setProperty(t18, t17);
        t11.handler.postDelayed("M2Lib#setInterval", t16, t17, t13);

        OpDispatcher.pushString(t18, t10);
    }

    /**
     * Cancels an interval by id. It follows the same rules as clearTimeout and pushes undefined.
     */
    public static void clearInterval(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = OpDispatcher.getArg(0, t10);
        String t13 = t12.getStringValue();
        if (t11.handler == null) {
            OpDispatcher.pushUndefined(t10);
            return;
        }

        Object t14 = t11.getProperty(t13);
        if (t14 instanceof Runnable) {
            t11.handler.removeCallbacks((Runnable) t14);
            t11.removeProperty(t13);
        }

        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Registers the callback in argument 0 for frame notifications and pushes a positive id, or
     * undefined when registration fails.
     */
    public static void addFrameCallback(ExpressionContext t10, LegoContext t11) {
        // 检查是否使用新的 Op 函数
        boolean tUseNewOp = LegoAbFlags.isUseNewOpFunction6990();

        if (tUseNewOp) {
            // 使用新版 Op 函数
            JsValue t12 = JsValue.duplicate(OpDispatcher.getArg(0, t10));
            int tCallbackId = 0;
            if (t11 != null) {
                // The new path needs a non-null context; otherwise the id stays 0 and undefined is
                // pushed.
                tCallbackId = LegoOpFunctions.registerHandler(t11, new JSObjectCallback(t12));
            }
            // Only ids above zero count as a successful registration.
            if (tCallbackId > 0) {
                OpDispatcher.pushLong(tCallbackId, t10);
            } else {
                OpDispatcher.pushUndefined(t10);
            }
        } else {
            // 降级到旧版（FrameListener）
            if (t11 == null) {
                OpDispatcher.pushUndefined(t10);
                return;
            }

            JsValue t12 = JsValue.duplicate(OpDispatcher.getArg(0, t10));

            {
                // The old path registers a FrameListener through the context. Its cancel() does
                // nothing.
                int tResult = t11.invokeNative(new FrameListener() {
                    @Override
                    public void onFrame(long time) {
                        try {
                            // On each frame, the callback and the frame time are handed to the
                            // script engine's combineValues. Exceptions are printed so that one
                            // bad frame does not end the listener.
                            t11.getScriptEngine().combineValues(t12, new JsValue(time));
                        } catch (Exception t1) {
                            t1.printStackTrace();
                        }
                    }

                    @Override
                    public void cancel() {
                    }
                });
                if (tResult > 0) {
                    OpDispatcher.pushLong(tResult, t10);
                } else {
                    OpDispatcher.pushUndefined(t10);
                }
            }
        }
    }

    /**
     * Converts the integer in argument 0 through the context's native index mapping and pushes the
     * result as a long. A null context gives undefined.
     */
    public static void getComponentProperty(ExpressionContext t10, LegoContext t11) {
        if (t11 == null) {
            OpDispatcher.pushUndefined(t10);
            return;
        }
        JsValue t12 = OpDispatcher.getArg(0, t10);
        int t14 = t12.toInt();

        long t13 = t11.mapNativeIndex(t14);
        OpDispatcher.pushLong(t13, t10);
    }

    /**
     * Pushes an object with "width" and "height" in dp.
     */
    public static void getWindowSize(ExpressionContext t10, LegoContext t11) {
        boolean t12 = t11.isLandscape();
        HashMap<Object, JsValue> t13 = new HashMap<>();
        boolean t14;
        // Without a service config, the screen-size branch is used, as if isShowLoading were true.
        if (t11.getServiceConfig() != null) {
            t14 = t11.getServiceConfig().isShowLoading();
        } else {
            t14 = true;
        }
        if (t14) {
            double t15 = DisplayUtil.getDpWidth(t11);
            double t16 = DisplayUtil.getDpHeight(t11);
            // In landscape, width is forced to the larger side and height to the smaller. Example:
            // 360 by 640 gives width 640 and height 360.
            if (t12) {
                double t17 = Math.max(t15, t16);
                NullSafeOps.safeHashMapPut(t13, "width", new JsValue(t17));
                double t18 = Math.min(t15, t16);
                NullSafeOps.safeHashMapPut(t13, "height", new JsValue(t18));
            } else {
                NullSafeOps.safeHashMapPut(t13, "width", new JsValue(t15));
                NullSafeOps.safeHashMapPut(t13, "height", new JsValue(t16));
            }
        } else {
            // This branch uses the view's size instead of the screen size, with the same
            // orientation rule.
            double t19 = DisplayUtil.getViewWidthDp(t11);
            double t20 = DisplayUtil.getViewHeightDp(t11);
            if (t12) {
                double t21 = Math.max(t19, t20);
                NullSafeOps.safeHashMapPut(t13, "width", new JsValue(t21));
                double t22 = Math.min(t19, t20);
                NullSafeOps.safeHashMapPut(t13, "height", new JsValue(t22));
            } else {
                NullSafeOps.safeHashMapPut(t13, "width", new JsValue(t19));
                NullSafeOps.safeHashMapPut(t13, "height", new JsValue(t20));
            }
        }

        OpDispatcher.pushTable(t13, t10);
    }

    /**
     * Pushes an object whose single "userAgent" key holds the host's user agent string.
     */
    public static void getUserAgent(ExpressionContext t10, LegoContext t11) {
        String t12 = LegoDependency.getHost().getUserAgent();
        HashMap<Object, JsValue> t13 = new HashMap<>();
        NullSafeOps.safeHashMapPut(t13, "userAgent", new JsValue(t12));
        OpDispatcher.pushTable(t13, t10);
    }

    /**
     * Always pushes 0, whatever the arguments.
     */
    public static void getZeroValue(ExpressionContext t10, LegoContext t11) {
        OpDispatcher.pushLong(0L, t10);
    }

    /**
     * Splits the URL string in argument 0 into location-style fields plus a "searchParams"
     * key/value value. An A/B flag picks between two ways of producing the fields.
     */
    public static void parseUrl(ExpressionContext t10, LegoContext t11) {
        if (OpDispatcher.getArgCount(t10) == 0) {
            OpDispatcher.pushUndefined(t10);
            return;
        }
        boolean tUseNew = LegoAbFlags.isUseNewOpFunction7100();
        if (tUseNew) {
            // parseUrl fills parts by position, so this key order must match the order the parts
            // array is written in.
            final String[] keys = { "hash", "hostname", "host", "href", "origin", "pathname", "port", "protocol", "search" };
            final String[] parts = new String[keys.length];
            Uri t1 = LegoOpFunctions.parseUrl(OpDispatcher.getArg(0, t10).getStringValue(), parts);
            HashMap<Object, JsValue> t2 = new HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                NullSafeOps.safeHashMapPut(t2, keys[i], new JsValue(parts[i]));
            }
            List<JsValue> t3 = new ArrayList<>();
            // Query names are added as alternating name and value entries, which fromKeyValueList
            // pairs up. Each name appears once, with the value from UriParamGuard.
            for (String param : t1.getQueryParameterNames()) {
                t3.add(new JsValue(param));
                t3.add(new JsValue(UriParamGuard.getQueryParameterSafe(t1, param)));
            }
            NullSafeOps.safeHashMapPut(t2, "searchParams", JsValue.fromKeyValueList(t3, t10));
            OpDispatcher.pushTable(t2, t10);
            return;
        }
        String t2 = OpDispatcher.getArg(0, t10).getStringValue();
        Uri t3 = Uri.parse(t2);

        // The hash is the encoded fragment prefixed with "#", or empty when there is no fragment.
        String t4 = TextUtils.isEmpty(t3.getEncodedFragment()) ? "" : "#" + t3.getEncodedFragment();

        String t5 = t3.getHost();

        int t6 = t3.getPort();
        // "host" appends ":port" only when the URI has an explicit port; "hostname" below never
        // includes the port.
        t5 = t6 != -1 ? t5 + ":" + t6 : t5;

        String t7 = t3.getScheme();
        // The origin is the scheme, "://" and the host with its port, or empty when there is no
        // scheme.
        String t8 = TextUtils.isEmpty(t7) ? "" : t7 + "://" + t5;

        // An empty path is reported as "/".
        String t9 = TextUtils.isEmpty(t3.getEncodedPath()) ? "/" : t3.getEncodedPath();

        String t10_2 = t3.getEncodedQuery();
        HashMap<Object, JsValue> t11_2 = new HashMap<>();
        NullSafeOps.safeHashMapPut(t11_2,"hash", new JsValue(t4));
        NullSafeOps.safeHashMapPut(t11_2,"host", new JsValue(t5));
        NullSafeOps.safeHashMapPut(t11_2,"hostname", new JsValue(t3.getHost()));
        // For the same reason, href gets a trailing "/" when the path is empty; otherwise it is
        // the input unchanged.
        NullSafeOps.safeHashMapPut(t11_2,"href", new JsValue(TextUtils.isEmpty(t3.getEncodedPath()) ? t2 + "/" : t2));
        NullSafeOps.safeHashMapPut(t11_2,"origin", new JsValue(t8));
        NullSafeOps.safeHashMapPut(t11_2,"pathname", new JsValue(t9));
        // Port, protocol and search all fall back to empty strings; protocol ends with ":" and
        // search starts with "?".
        NullSafeOps.safeHashMapPut(t11_2,"port", new JsValue(t6 != -1 ? String.valueOf(t6) : ""));
        NullSafeOps.safeHashMapPut(t11_2,"protocol", new JsValue(TextUtils.isEmpty(t7) ? "" : t7 + ":"));
        NullSafeOps.safeHashMapPut(t11_2,"search", new JsValue(TextUtils.isEmpty(t10_2) ? "" : "?" + t10_2));
        List<JsValue> t12 = new ArrayList<>();
        for (String t13 : t3.getQueryParameterNames()) {
            t12.add(new JsValue(t13));
            t12.add(new JsValue(UriParamGuard.getQueryParameterSafe(t3, t13)));
        }
        NullSafeOps.safeHashMapPut(t11_2,"searchParams", JsValue.fromKeyValueList(t12, t10));
        OpDispatcher.pushTable(t11_2, t10);
    }

    /**
     * Tells the pager callback in argument 0 to move to page argument 1. The optional third
     * argument defaults to false.
     */
    public static void setViewPagerItem(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = OpDispatcher.getArg(0, t10);
        if (t12.payload instanceof LegoPageCallback) {
            ((LegoPageCallback) t12.payload).onPageChanged(OpDispatcher.getArg(1, t10).toInt(), OpDispatcher.getArgCount(t10) > 2 ? OpDispatcher.getArg(2, t10).toBoolean() : false);
        }

        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Forwards the scroll-state integer in argument 1 to the pager callback in argument 0; other
     * payloads are ignored.
     */
    public static void resetViewPagerItem(ExpressionContext t10, LegoContext t11) {
        JsValue t12 = OpDispatcher.getArg(0, t10);
        if (t12.payload instanceof LegoPageCallback) {
            ((LegoPageCallback) t12.payload).onPageScrollStateChanged(OpDispatcher.getArg(1, t10).toInt());
        }
        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Fetches the host's secure info off the calling thread and then calls the script callback in
     * argument 0 with it on the main thread. Nothing is pushed synchronously.
     */
    public static void callAntiContent(ExpressionContext t10, LegoContext t11) {
        final JsValue t12 = JsValue.duplicate(OpDispatcher.getArg(0, t10));

        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                // The host call runs on the lego handler thread.
                final String t1 = LegoDependency.getHost().getSecureInfo(t11.getContext());
                final JsValue[] t2 = new JsValue[1];
                t2[0] = new JsValue(t1);

                // The callback gets a one-element argument array holding the info string. Failures
                // are logged, not rethrown.
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // 在主线程，不能进行io
                        try {
                            t10.executeFunction(t12, t2);
                        } catch (Exception t2) {
                            t11.getLogger().error("M2Lib", "Lego_antiContentM2[Exception]" + NullSafeOps.safeExceptionMessage(t2));

                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the host to build a signature from the first two arguments and pushes the returned
     * string.
     */
    public static void generateSign(ExpressionContext t10, LegoContext t11) {
        // toString() is used here instead of getStringValue(), so non-string arguments are also
        // turned into text.
        String t12 = OpDispatcher.getArg(0, t10).toString();
        String t13 = OpDispatcher.getArg(1, t10).toString();
        String t14 = LegoDependency.getHost().generateSign(t12, t13);
        OpDispatcher.pushString(t14, t10);
    }

    /********** 图片动画 **********/
    public static void getStartTime(ExpressionContext t10) {
        JsValue t11 = OpDispatcher.getArg(0, t10);
        if (t11.payload instanceof ImageComponent) {
            OpDispatcher.pushLong(((ImageComponent) t11.payload).getNaturalHeight(), t10);
            return;
        }
        OpDispatcher.pushLong(0, t10);
    }

    public static void getEndTime(ExpressionContext t10) {
        JsValue t11 = OpDispatcher.getArg(0, t10);
        if (t11.payload instanceof ImageComponent) {
            OpDispatcher.pushLong(((ImageComponent) t11.payload).getNaturalWidth(), t10);
            return;
        }
        OpDispatcher.pushLong(0, t10);
    }

    public static void pauseAnimation(ExpressionContext t10) {
        JsValue t11 = OpDispatcher.getArg(0, t10);
        if (t11.payload instanceof ImageComponent) {
            ((ImageComponent) t11.payload).startGif();
        }
        OpDispatcher.pushUndefined(t10);
    }

    public static void resumeAnimation(ExpressionContext t10) {
        JsValue t11 = OpDispatcher.getArg(0, t10);
        if (t11.payload instanceof ImageComponent) {
            ((ImageComponent) t11.payload).stopGif();
        }
        OpDispatcher.pushUndefined(t10);
    }

    public static void getAnimationProgress(ExpressionContext t10) {
        JsValue t11 = OpDispatcher.getArg(0, t10);
        if (t11.payload instanceof ImageComponent) {
            OpDispatcher.pushBoolean(((ImageComponent) t11.payload).isGifRunning(), t10);
            return;
        }

        OpDispatcher.pushUndefined(t10);
    }

    /**
     * Pushes the navigation bar height, or 0 when no bar is detected or the context is not an
     * Activity.
     */
    public static void getNavigationBarHeight(ExpressionContext t10, LegoContext t11) {
        if (!(t11.getContext() instanceof Activity)) {
            OpDispatcher.pushLong(0L, t10);
            return;
        }
        Activity t12 = ((Activity) t11.getContext());
        int t13 = Build.VERSION.SDK_INT;
        // v17 以后，可以准确获取navigationbar高度
        if (t13 >= 17) {
            // The bar is taken to be present when the real display size differs from the visible
            // area.
            Display t14 = t12.getWindow().getWindowManager().getDefaultDisplay();
            Point t15 = new Point();
            t14.getRealSize(t15);
            View t16 = t12.getWindow().getDecorView();
            boolean t17;
            // In landscape, the real width is compared with the content view's width. In portrait,
            // the visible frame's bottom is compared with the real height.
            if (Configuration.ORIENTATION_LANDSCAPE == t12.getResources().getConfiguration().orientation) {
                View t18 = t16.findViewById(android.R.id.content);
                t17 = (t15.x != t18.getWidth());
            } else {
                Rect t19 = new Rect();
                t16.getWindowVisibleDisplayFrame(t19);
                t17 = (t19.bottom != t15.y);
            }
            if (!t17) {
                OpDispatcher.pushLong(0L, t10);
                return;
            }
        } else {
            // Before API 17, a permanent menu key or a hardware back key is taken to mean there is
            // no on-screen bar.
            boolean t20 = ViewConfiguration.get(t12).hasPermanentMenuKey();
            // back键
            boolean t21 = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (t20 || t21) {
                OpDispatcher.pushLong(0L, t10);
                return;
            }
        }

        boolean t22 = false;
        // On devices from the manufacturer in this check, both settings being non-zero means
        // gesture navigation with the line hidden, so the height is 0.
        if (NullSafeOps.safeStringEquals("Xiaomi", Build.MANUFACTURER) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean t23 = Settings.Global.getInt(t12.getContentResolver(), "force_fsg_nav_bar", 0) != 0;
            boolean t24 = Settings.Global.getInt(t12.getContentResolver(), "hide_gesture_line", 1) != 0;
            t22 = t23 && t24;
        }
        if (t22) {
            OpDispatcher.pushLong(0L, t10);
            return;
        }

        Resources tResources = t12.getResources();
        int t25 = 0;
        // 获取NavigationBar高度的资源Id
        @SuppressLint("DiscouragedApi") int t26 = tResources.getIdentifier("navigation_bar_height", "dimen", "android");
        // 获取高度值
        if (t26 > 0) {
            // The height comes from the system "navigation_bar_height" dimension; a missing
            // resource gives 0.
            t25 = tResources.getDimensionPixelSize(t26);

            boolean t27;
            // The unit follows getWindowSize's rule: design units when isShowLoading is true or
            // there is no config, dp otherwise.
            if (t11.getServiceConfig() != null) {
                t27 = t11.getServiceConfig().isShowLoading();
            } else {
                t27 = true;
            }
            if (t27) {
                double t28 = DisplayUtil.pxToDesign(t11, t25);
                OpDispatcher.pushDouble(t28, t10);
            } else {
                double t29 = DisplayUtil.pxToDpDouble(t11.getContext(), t25);
                OpDispatcher.pushDouble(t29, t10);
            }
            return;
        }
        OpDispatcher.pushLong(0L, t10);
        return;
    }

    /**
     * Opens the dialer with the number in argument 0 prefilled; ACTION_DIAL does not place the
     * call. It always pushes undefined.
     */
    public static void dialPhone(ExpressionContext t10, LegoContext t11) {
        String t12 = OpDispatcher.getArg(0, t10).getStringValue();
        String t13 = "tel:" + t12;
        Uri t15 = Uri.parse(t13);
        Intent t14 = new Intent(Intent.ACTION_DIAL, t15);
        Context t16 = t11.getContext();
        if (t16 != null) {
            try {
                // The URL is appended to the runtime log only in main-thread-only mode.
                if (t10.isMainThreadOnly()) {
                    t10.m2Runtime.appendLog(t10, "[dial] url:" + t13);
                }
                // Launch failures are caught and printed, and a null Context skips the launch
                // entirely.
                IntentSender.startActivitySafe(t16, t14);
            } catch (Exception t17) {
                t17.printStackTrace();
            }
        }
        OpDispatcher.pushUndefined(t10);
    }

    /**
     * One preload entry built by addVideoPreloadList. Url and type are always set there; bitrate
     * and offset keep 0 unless valid integers were supplied.
     */
    public static class VideoPreloadSource {
        /**
         * 视频链接
         */
        public String url = "";
        /**
         * 格式
         */
        public int type = -1;
        /**
         * 预下载的视频清晰度
         */
        public int bitrate = 0;
        /**
         * 预加载视频的起始点，默认为0
         */
        public int offset = 0;
    }

    // TimeoutTask
    private static class TimeoutTask implements Runnable {
        /**
         * A weak reference, so a pending timeout does not keep the script context alive; the task
         * does nothing if the context has been collected.
         */
        private final WeakReference<ExpressionContext> contextRef;
        private final JsValue callback;
        /**
         * Holds the cache key that setTimeout used to tag the post.
         */
        private final String timerName;

        private TimeoutTask(ExpressionContext context, JsValue callback, String timerName) {
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;
            this.timerName = timerName;
        }

        @Override
        public void run() {
            // A cleared reference means the context is gone, so the callback is skipped.
            ExpressionContext context = contextRef.get();
            if (context == null) {
                LegoLog.info("M2Lib", "M2Lib_setTimeOut returns: context == null");
                return;
            }
            try {
                // The callback runs without arguments; its exceptions are logged and not passed on
                // to the handler.
                context.executeFunction(callback, null);
            } catch (Exception t) {
                LegoLog.error("M2Lib", "M2Lib_setTimeOut error", t);
            } finally {
                try {
                    String t2 = this.toString();
                    if (context.vm != null && context.vm.context != null) {
                        context.vm.context.removeProperty(t2);
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    // IntervalTask
    private static class IntervalTask implements Runnable {
        /**
         * Holds the LegoContext weakly, so a running interval stops once the context is collected.
         */
        private final WeakReference<LegoContext> elementRef;
        private final long interval;
        private final JsValue callback;
        private final String timerName;

        private IntervalTask(LegoContext context, long interval, JsValue callback, String timerName) {
            this.elementRef = new WeakReference<>(context);
            this.interval = interval;
            this.callback = callback;
            this.timerName = timerName;
        }

        @Override
        public void run() {
            LegoContext context = elementRef.get();
            if (context == null) {
                LegoLog.info("M2Lib", "M2Lib_setInterval returns: context == null");
                return;
            }
            // The next run is posted before the callback executes, so a throwing callback does not
            // end the interval. An interval of 0 reposts immediately each time.
            context.handler.postDelayed("M2Lib#setInterval", timerName, this, interval);
            try {
                // The callback runs through the script engine's state with no arguments, and
                // errors are only logged.
                context.getScriptEngine().state.executeFunction(callback, null);
            } catch (Exception t) {
                LegoLog.error("M2Lib", "M2Lib_setInterval error", t);
            }
        }
    }

}
