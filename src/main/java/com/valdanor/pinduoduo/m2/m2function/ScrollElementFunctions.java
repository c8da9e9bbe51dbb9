/*
 * Bridges script scroll calls onto native Android views. Each function takes the target element
 * from argument 0 and reads its options. It converts distances with RpDpParser.toPixels against
 * the context host, then hands off to RegexUtils scroll helpers or, in scrollTo, to a
 * DimensionCallback. Every function logs a tag on entry and pushes undefined on every path,
 * including when the payload is not a supported type, so scripts never get a result back.
 * scrollIntoView works from any BaseComponent by finding its scroll parent, while scrollBy and
 * scrollTo act only on ScrollComponent payloads or vertical and horizontal scroll nodes (scrollTo
 * also accepts a DimensionCallback).
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.regexp.RegexUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.HorizontalScrollNode;
import com.valdanor.pinduoduo.lego.v8.component.ScrollComponent;
import com.valdanor.pinduoduo.lego.v8.component.VerticalScrollNode;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class ScrollElementFunctions {
    // Warm-up hook: calling it loads the class (LegoV8ContainerFragment.preHeatM2Functions).
    public static void init() {
    }


    /**
     * Scrolls the nearest scroll parent so that the element's view is shown. The optional second
     * argument is an options table with behavior and align keys.
     */
    public static void scrollIntoView(ExpressionContext context, LegoContext legoContext) {
        legoContext.getLogger().infoFormat("M2Scroll", 151201, "ScrollDOMElement_scrollIntoView");
        JsValue element = OpDispatcher.getArg(0, context);
        int argCount = OpDispatcher.getArgCount(context);
        // With no options table these defaults apply: an instant scroll and an empty align string.
        boolean isSmooth = false;
        String align = "";
        if (argCount >= 2) {
            JsValue option = OpDispatcher.getArg(1, context);
            JsValue behaviorValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "behavior");
            String behavior;
            if (behaviorValue != null) {
                behavior = behaviorValue.getStringValue();
            }
            else {
                behavior = "";
            }
            JsValue alignValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "align");
            if (alignValue != null) {
                align = alignValue.getStringValue();
            }
            // Only behavior equal to "smooth" makes the scroll smooth; "auto", a missing key and
            // any other string all leave isSmooth false. For example, {behavior: "smooth", align:
            // "center"} passes true and "center" on to scrollToView.
            boolean isAuto = NullSafeOps.safeStringEquals(behavior, "auto");
            if (!isAuto) {
                boolean isSmoothL = NullSafeOps.safeStringEquals(behavior, "smooth");
                if (isSmoothL) {
                    isSmooth = true;
                }
            }
        }
        // Payloads that are not a BaseComponent are skipped silently and still return undefined.
        Object elementObj = element.payload;
        if ((elementObj instanceof BaseComponent)) {
            BaseComponent baseComponent = (BaseComponent)elementObj;
            // The scroll is skipped when no scroll parent is found or when the parent is not a
            // View.
            ViewParent parent = RegexUtils.findScrollParent(baseComponent, legoContext);
            if ((parent != null) && ((parent instanceof View))) {
                RegexUtils.scrollToView(baseComponent.getView(), (ViewGroup)parent, isSmooth, align);
            }
        }
        OpDispatcher.pushUndefined(context);
    }

    /**
     * Scrolls relative to the current position; the script arguments are (element, dx, dy,
     * smooth).
     */
    public static void scrollBy(ExpressionContext context, LegoContext legoContext) {
        legoContext.getLogger().infoFormat("M2Scroll", 151202, "ScrollDOMElement_scrollBy");
        JsValue element = OpDispatcher.getArg(0, context);
        Object elementObj = element.payload;
        if ((elementObj instanceof ScrollComponent)) {
            ScrollComponent scrollComponent = (ScrollComponent)elementObj;
            int scrollX = 0;
            int scrollY = 0;
            // Both offsets are read only when at least three arguments are given, so a
            // two-argument call scrolls by 0, 0. Each offset is taken as an int through toInt
            // before pixel conversion.
            if (OpDispatcher.getArgCount(context) >= 3) {
                int scrollXId = OpDispatcher.getArg(1, context).toInt();
                scrollX = RpDpParser.toPixels(scrollXId, context.getHost());
                int scrollYId = OpDispatcher.getArg(2, context).toInt();
                scrollY = RpDpParser.toPixels(scrollYId, context.getHost());
            }
            // Smooth is the default here, unlike in scrollTo. A fourth argument of 0 turns it off
            // and any other number keeps it on, so scrollBy(el, 10, 20) scrolls smoothly.
            boolean isSmooth = true;
            if (OpDispatcher.getArgCount(context) >= 4) {
                int smoothId = OpDispatcher.getArg(3, context).toInt();
                isSmooth = smoothId != 0;
            }
            RegexUtils.scrollBy(scrollComponent.getScrollView(), scrollX, scrollY, isSmooth);
        }
        else if (((elementObj instanceof VerticalScrollNode)) ||
                ((elementObj instanceof HorizontalScrollNode))) {
            BaseComponent baseComponent = (BaseComponent)elementObj;
            int scrollX = 0;
            int scrollY = 0;
            if (OpDispatcher.getArgCount(context) >= 3) {
                int scrollXId = OpDispatcher.getArg(1, context).toInt();
                scrollX = RpDpParser.toPixels(scrollXId, context.getHost());
                int scrollYId = OpDispatcher.getArg(2, context).toInt();
                scrollY = RpDpParser.toPixels(scrollYId, context.getHost());
            }
            boolean isSmooth = true;
            if (OpDispatcher.getArgCount(context) >= 4) {
                int smoothId = OpDispatcher.getArg(3, context).toInt();
                isSmooth = smoothId != 0;
            }
            RegexUtils.scrollBy((ViewGroup)baseComponent.getView(), scrollX, scrollY, isSmooth);
        }
        OpDispatcher.pushUndefined(context);
    }

    /**
     * Scrolls to an absolute position given by an options table in argument 1, with x, y and
     * behavior keys.
     */
    public static void scrollTo(ExpressionContext context, LegoContext legoContext) {
        legoContext.getLogger().infoFormat("M2Scroll", 151203, "ScrollDOMElement_scrollTo");
        JsValue element = OpDispatcher.getArg(0, context);
        Object elementObj = element.payload;
        if ((elementObj instanceof ScrollComponent)) {
            ScrollComponent scrollComponent = (ScrollComponent)elementObj;
            JsValue option = OpDispatcher.getArg(1, context);
            JsValue behaviorValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "behavior");
            String behavior;
            if (behaviorValue != null) {
                behavior = behaviorValue.getStringValue();
            }
            else {
                behavior = "";
            }
            // Coordinates are read as doubles and converted to pixels. A missing x or y key stays
            // 0, so {y: 100} scrolls to the left edge at the converted 100.
            int left = 0;
            JsValue leftValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "x");
            if (leftValue != null) {
                double leftDouble = leftValue.toDouble();
                left = RpDpParser.toPixels(leftDouble, context.getHost());
            }
            int top = 0;
            JsValue topValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "y");
            if (topValue != null) {
                double topDouble = topValue.toDouble();
                top = RpDpParser.toPixels(topDouble, context.getHost());
            }
            // Instant is the default here; only behavior "smooth" animates.
            boolean isSmooth = NullSafeOps.safeStringEquals(behavior, "smooth");
            RegexUtils.scrollTo(scrollComponent.getScrollView(), left, top, isSmooth);
        }
        else if (((elementObj instanceof VerticalScrollNode)) ||
                ((elementObj instanceof HorizontalScrollNode))) {
            BaseComponent baseComponent = (BaseComponent)elementObj;
            JsValue option = OpDispatcher.getArg(1, context);
            JsValue behaviorValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "behavior");
            String behavior;
            if (behaviorValue != null) {
                behavior = behaviorValue.getStringValue();
            }
            else {
                behavior = "";
            }
            int left = 0;
            JsValue leftValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "x");
            if (leftValue != null) {
                double leftDouble = leftValue.toDouble();
                left = RpDpParser.toPixels(leftDouble, context.getHost());
            }
            int top = 0;
            JsValue topValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "y");
            if (topValue != null) {
                double topDouble = topValue.toDouble();
                top = RpDpParser.toPixels(topDouble, context.getHost());
            }
            boolean isSmooth = NullSafeOps.safeStringEquals(behavior, "smooth");
            RegexUtils.scrollTo((ViewGroup)baseComponent.getView(), left, top, isSmooth);
        }
        else if ((elementObj instanceof DimensionCallback)) {
            DimensionCallback dimensionCallback = (DimensionCallback)elementObj;
            JsValue option = OpDispatcher.getArg(1, context);
            JsValue behaviorValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "behavior");
            String behavior;
            if (behaviorValue != null) {
                behavior = behaviorValue.getStringValue();
            }
            else {
                behavior = "";
            }
            int left = 0;
            JsValue leftValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "x");
            if (leftValue != null) {
                double leftDouble = leftValue.toDouble();
                left = RpDpParser.toPixels(leftDouble, context.getHost());
            }
            int top = 0;
            JsValue topValue = (JsValue)NullSafeOps.safeMapGet(option.getTableMap(), "y");
            if (topValue != null) {
                double topDouble = topValue.toDouble();
                top = RpDpParser.toPixels(topDouble, context.getHost());
            }
            boolean isSmooth = NullSafeOps.safeStringEquals(behavior, "smooth");
            dimensionCallback.onDimensions(left, top, isSmooth);
        }
        // Unsupported payloads reach this point without any scroll.
        OpDispatcher.pushUndefined(context);
    }
}
