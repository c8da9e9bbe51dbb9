/*
 * Script-callable helpers that convert a number between design units and pixels, and that set the
 * Propagation flag inside an event environment map.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import java.util.Map;

import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.animation.ViewUtils;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class UtilBridge {

    /**
     * Converts args[0] with toPxFromDesign when the script engine's state is enabled, and
     * otherwise returns it unchanged. A null argument array or a missing engine logs an error and
     * returns undefined.
     */
    public static VMTValue fromDp(VMState vmState, VMTValue[] args) {
        LegoContext context = vmState.getContext();
        if (args == null) {

            context.getLogger().e("CM2Render", "Lego_fromDp args is null");
            return VMTValue.undefined(vmState);
        }

        ExpressionEvaluator expression = context.getScriptEngine();
        if (expression == null) {
            context.getLogger().e("CM2Render", "Lego_fromDp expression is null");
            return VMTValue.undefined(vmState);
        }

        VMTValue value = args[0];
        return VMTValue.fromDouble(
                vmState,
                expression.state.isEnabled()
                        ? DisplayUtil.toPxFromDesign(context, value.asDouble())
                        : value.asDouble()
        );
    }

    /**
     * Mirror of fromDp using toDesignFromPx. When the engine state is disabled, the number passes
     * through as is.
     */
    public static VMTValue toDp(VMState vmState, VMTValue[] args) {
        LegoContext context = vmState.getContext();
        if (args == null) {
            context.getLogger().e("CM2Render", "Lego_toDp args is null");
            return VMTValue.undefined(vmState);
        }

        ExpressionEvaluator expression = context.getScriptEngine();
        if (expression == null) {
            context.getLogger().e("CM2Render", "Lego_toDp expression is null");
            return VMTValue.undefined(vmState);
        }

        VMTValue value = args[0];
        return VMTValue.fromDouble(
                vmState,
                expression.state.isEnabled()
                        ? DisplayUtil.toDesignFromPx(context, value.asDouble())
                        : value.asDouble()
        );
    }

    public static VMTValue convertPx(VMState vmState, VMTValue[] args) {
        if (args.length == 0) {
            return VMTValue.undefined(vmState);
        }
        // Passes the context's alive flag to toPixels along with the number. An empty argument
        // array returns undefined.
        return VMTValue.fromDouble(
                vmState,
                ViewUtils.toPixels(vmState.getContext(), vmState.getContext().isAlive(), args[0].asDouble())
        );
    }

    public static VMTValue stopPropagation(VMState vmState, VMTValue[] args) {
        // args[0] must be a map whose PropagationContainer entry wraps a JSONObject. The flag is
        // written there as Propagation = false.
        Map env = args[0].getMap(vmState);
        // Any failure, such as a missing entry or a value of another type, is swallowed and leaves
        // the flag unchanged.
        try {
            ((JSONObject)((VMTValue) env.get("PropagationContainer")).getObject(vmState)).put("Propagation", false);
        } catch (Exception e) {
        }
        return VMTValue.undefined(vmState);
    }

    public static VMTValue resumePropagation(VMState vmState, VMTValue[] args) {
        // Follows the same path as stopPropagation but writes true, and likewise ignores any
        // failure.
        Map env = args[0].getMap(vmState);
        try {
            ((JSONObject)((VMTValue) env.get("PropagationContainer")).getObject(vmState)).put("Propagation", true);
        } catch (Exception e) {
        }
        return VMTValue.undefined(vmState);
    }

}
