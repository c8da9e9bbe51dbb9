/*
 * Implements popup functions called from script: each reads its arguments from the
 * ExpressionContext through OpDispatcher and pushes undefined as its result. showPopup renders a
 * Node into a component and shows it in the LoadingDialog held on the LegoContext, reusing that
 * one dialog across calls. dismissPopup and updateDimAmount act on the same dialog, and only while
 * it is showing.
 */
package com.valdanor.pinduoduo.lego.v8.view.popup;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoManagerImpl;
import com.valdanor.pinduoduo.lego.v8.context.ViewRenderer;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import org.json.JSONObject;

public class PopupHandler {

    public static void showPopup(ExpressionContext ec, final LegoContext c) {
        JsValue node0 = OpDispatcher.getArg(0, ec);
        // Argument 0 must carry a Node payload; otherwise the call is logged and returns undefined
        // without showing anything.
        if (!(node0.payload instanceof Node)) {
            c.getLogger().e("LegoV8.pop", "node0.objectValue is not Node : " + node0.payload);
            OpDispatcher.pushUndefined(ec);
            return;
        }
        // Optional arguments by position: 1 is the dismiss interceptor, 2 the dim amount (default
        // 0), 3 the config; with three arguments the amount is read but no config.
        int s = OpDispatcher.getArgCount(ec);
        float amount = 0;
        if (s > 2) {
            amount = (float) OpDispatcher.getArg(2, ec).toDouble();
        }
        JSONObject config = null;
        if (s > 3) {
            // Argument 3 must convert to a JSON object, since the result is cast.
            config = (JSONObject) ValueConverter.valueToJson(OpDispatcher.getArg(3, ec), null);
        }
        JsValue dismissInterceptor = null;
        if (s > 1) {
            dismissInterceptor = OpDispatcher.getArg(1, ec);
        }
        doShowPopup(c, (Node) node0.payload, amount, config, dismissInterceptor == null ? null : JsValue.duplicate(dismissInterceptor));
        OpDispatcher.pushUndefined(ec);
    }

    public static void dismissPopup(ExpressionContext ec, LegoContext c) {
        LoadingDialog dialog = c.getLoadingDialog();
        if (dialog != null && dialog.isShowing() && !isContextInvalid(c.getContext())) {
            // Goes through dismiss, so an installed interceptor can still keep the popup open.
            dialog.dismiss();
        }
        OpDispatcher.pushUndefined(ec);
    }

    public static void updateDimAmount(ExpressionContext ec, LegoContext c) {
        float dimAmount = (float) OpDispatcher.getArg(0, ec).toDouble();
        LoadingDialog dialog = c.getLoadingDialog();
        // Ignored when nothing is showing; the amount is not kept for a later popup.
        if (dialog != null && dialog.isShowing()) {
            dialog.setDimAmount(dimAmount);
        }
        OpDispatcher.pushUndefined(ec);
    }

    private static void doShowPopup(final LegoContext c, Node node, float dimAmount, JSONObject config, final Object dismissInterceptor) {
        ViewRenderer lm = new LegoManagerImpl();
        lm.attach(c);
        final BaseComponent ret = lm.createView(node);
        LoadingDialog dialog = c.getLoadingDialog();
        if (dialog == null) {
            dialog = new LoadingDialog(c.getContext(), dimAmount);
            c.setLoadingDialog(dialog);
        } else {
            dialog.setDimAmount(dimAmount);
        }
        // Without a config the previous overlay settings stay, and they reach the window only when
        // the dialog is first created.
        if (config != null) {
            dialog.setOverlayStatusBar(config.optBoolean("overlay_status_bar", true));
            dialog.setOverlayNavigationBar(config.optBoolean("overlay_navigation_bar", true));
        }
        if (dismissInterceptor != null) {
            dialog.setDismissInterceptor(new LoadingDialog.Predicate() {

                @Override
                public boolean intercept() {
                    try {
                        // The interceptor is evaluated against an empty JSON object on each
                        // dismiss attempt. A true result blocks dismissal, and any exception falls
                        // through to false, so the dialog closes.
                        if (dismissInterceptor instanceof Parser.Node) {
                            Parser.Node res = (Parser.Node) c.getScriptEngine().evaluateNodeWithJson((Parser.Node) dismissInterceptor, new JSONObject());
                            return res.toBool();
                        } else {
                            JsValue res = c.getScriptEngine().applyJsonToValue((JsValue) dismissInterceptor, new JSONObject());
                            return res.toBoolean();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            // Clearing it keeps an earlier popup's interceptor from blocking this one.
            dialog.setDismissInterceptor(null);
        }
        dialog.setComponent(ret);
        // The component is set even when showing is skipped for an invalid context.
        if (!isContextInvalid(c.getContext())) {
            dialog.show();
        }
    }

    private static boolean isContextInvalid(Context context) {
        // Contexts that are not activities are never treated as invalid; a finishing activity
        // always is.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            PLog.i("PopupHandler", "activity is finishing do not show popup");
            return true;
        }
        // A destroyed activity counts only on API 17 and later, and only when the host's
        // flow-control switch for this key is on, which defaults to off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                (context instanceof Activity) && ((Activity) context).isDestroyed()
                && LegoDependency.getHost().isFlowControl("ab_lego_fix_popup_6390", false)) {
            PLog.i("PopupHandler", "activity is destroyed do not show popup");
            return true;
        }
        return false;
    }
}
