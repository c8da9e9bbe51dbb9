/*
 * Script functions that hand names to the DebugRegistry. registerName and unregisterName open and
 * close a named UI test suite for the context's Android Context. bindView records a view under a
 * name. Each function pushes undefined.
 */
package com.valdanor.pinduoduo.lego.v8.animation;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class ViewNameBinder {


    public static void registerName(ExpressionContext exp, LegoContext context) {
        String name = OpDispatcher.getArg(0, exp).getStringValue();
        DebugRegistry.getInstance().startUITestSuite(context.getContext(), name);
        OpDispatcher.pushUndefined(exp);
    }

    public static void unregisterName(ExpressionContext exp, LegoContext context) {
        String name = OpDispatcher.getArg(0, exp).getStringValue();
        DebugRegistry.getInstance().endUITestSuite(context.getContext(), name);
        OpDispatcher.pushUndefined(exp);
    }

    /**
     * A component payload records that component's view. A value of type 7 records the Activity's
     * content view, and only when the context is an Activity. Anything else records nothing, but
     * undefined is still pushed.
     */
    public static void bindView(ExpressionContext exp, LegoContext context) {
        JsValue id = OpDispatcher.getArg(0, exp);
        JsValue name = OpDispatcher.getArg(1, exp);
        if (id.payload instanceof BaseComponent) {
            BaseComponent component = (BaseComponent) id.payload;
            View view = component.getView();
            DebugRegistry.getInstance().snapRecord(view, name.getStringValue(), context.getContext());
        } else if (id.type == 7) {
            Context c = context.getContext();
            if (c instanceof Activity) {
                View view = (((Activity) c).getWindow()).getDecorView().findViewById(android.R.id.content);
                if (view != null) {
                    DebugRegistry.getInstance().snapRecord(view, name.getStringValue(), context.getContext());
                }
            }
        }
        OpDispatcher.pushUndefined(exp);

    }
}
