/*
 * Lets script code show, dismiss and re-dim a popup dialog built from a view node. pop checks and
 * unpacks the script arguments and hands them to showPopup. showPopup renders the node into a
 * component and places it in the LoadingDialog stored on the LegoContext, creating and storing
 * that dialog when none exists yet. dismissPopup and updatePopupAlpha read the dialog held by the
 * context and do nothing unless it is currently showing.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.app.Activity;
import android.content.Context;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoManagerImpl;
import com.valdanor.pinduoduo.lego.v8.context.ViewRenderer;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.view.popup.LoadingDialog;
import com.valdanor.pinduoduo.m2.value.JsValue;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class PopupBridge {

    /**
     * Arguments are node, optional dismiss predicate, optional dim amount (default 0) and optional
     * dialog config object. For example (node, p, 0.6) shows the node with dim 0.6 and no config.
     * A first argument that does not wrap a Node logs an error and shows nothing.
     */
    public static VMTValue pop(VMState v8State, VMTValue[] vMTValues) {
        VMTValue target = vMTValues[0];
        if (!(target.getObject(v8State) instanceof Node)) {
            v8State.getContext().getLogger().e("LegoV8.pop", "node0.objectValue is not Node : " + target.getObject(v8State) );
            return VMTValue.undefined(v8State);
        }
        Node node = (Node) target.getObject(v8State);
        float alpha = 0.0f;
        JSONObject dialogConfig = null;
        Object predicate = null;

        int size = vMTValues.length;
        if (size > 2) {
            alpha = (float) vMTValues[2].asDouble();
        }

        if (size > 3) {
            // The converted fourth argument must be a JSONObject for this cast to succeed.
            dialogConfig = (JSONObject) xmg.mobilebase.lego.c_m2.ValueConverter.toJava(v8State, vMTValues[3]);
        }

        VMTValue predicateV = vMTValues.length > 1 ? vMTValues[1] : null;
        if (null != predicateV) {
            predicate = xmg.mobilebase.lego.c_m2.ValueConverter.toNode(v8State, predicateV);
        }

        showPopup(v8State.getContext(), node, alpha, dialogConfig, predicate);
        return VMTValue.undefined(v8State);
    }

    public static VMTValue dismissPopup(VMState v8State, VMTValue[] vMTValues) {
        LoadingDialog dialog = v8State.getContext().getLoadingDialog();
        if (null != dialog && dialog.isShowing()) {
            // A context that is not an Activity counts as not finishing, so the dismiss goes
            // ahead.
            if (!isFinishing(v8State.getContext().getContext())) {
                dialog.dismiss();
            }
        }
        return VMTValue.undefined(v8State);
    }

    public static VMTValue updatePopupAlpha(VMState v8State, VMTValue[] vMTValues) {
        float f = (float) vMTValues[0].asDouble();

        LoadingDialog dialog = v8State.getContext().getLoadingDialog();
        // With no dialog, or one that is hidden, the new dim amount is dropped rather than stored.
        if (null != dialog && dialog.isShowing()) {
            dialog.setDimAmount(f);
        }
        return VMTValue.undefined(v8State);
    }

    private static boolean isFinishing(Context context) {
        return context instanceof Activity && ((Activity)context).isFinishing();
    }

    private static void showPopup(final LegoContext context, Node node, float alpha, JSONObject dialogConfig, Object predicate) {
        // A new renderer is created and attached for each popup, and is used only to build the
        // component from the node.
        ViewRenderer viewRenderer = new LegoManagerImpl();
        viewRenderer.attach(context);
        BaseComponent baseComponent = viewRenderer.createView(node);

        LoadingDialog dialog = context.getLoadingDialog();
        // The dialog is kept on the context and reused across pops. Alpha goes into the
        // constructor the first time and through setDimAmount afterwards.
        if (dialog == null) {
            dialog = new LoadingDialog(context.getContext(), alpha);
            context.setLoadingDialog(dialog);
        } else {
            dialog.setDimAmount(alpha);
        }

        if (dialogConfig != null) {
            // Keys absent from the config default to true. Without a config, the dialog's current
            // overlay settings are left unchanged.
            dialog.setOverlayStatusBar(dialogConfig.optBoolean("overlay_status_bar",true));
            dialog.setOverlayNavigationBar(dialogConfig.optBoolean("overlay_navigation_bar",true));
        }

        final Object tempPredicate = predicate;
        if (predicate != null) {
            dialog.setDismissInterceptor(new LoadingDialog.Predicate() {
                @Override
                public boolean intercept() {
                    // Starts false, so an evaluation that throws yields false after its stack
                    // trace is printed.
                    boolean result = false;
                    try {
                        // A parsed expression node is evaluated directly; anything else is assumed
                        // to be a script function value.
                        if (tempPredicate instanceof Parser.Node) {
                            result = ((Parser.Node) context.getScriptEngine().evaluateNodeWithJson((Parser.Node) tempPredicate, new JSONObject())).toBool();
                        } else {
                            result = context.getScriptEngine().applyJsonToValue((JsValue) tempPredicate, new JSONObject()).toBoolean();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }
            });
        } else {
            // Clearing matters because the dialog is reused; otherwise an interceptor set by an
            // earlier pop would stay in place.
            dialog.setDismissInterceptor(null);
        }
        dialog.setComponent(baseComponent);

        if (!isFinishing(context.getContext())) {
            dialog.show();
        }
    }
}
