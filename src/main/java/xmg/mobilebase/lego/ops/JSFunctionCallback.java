/*
 * Adapts a JSFunction to the EventHandler interface. A long or a JSONObject is converted to a VM
 * value, and the function is then called with it. release frees the function through its onSuccess
 * hook. Both call methods do nothing when the context has no VM state.
 */
package xmg.mobilebase.lego.ops;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;
import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import com.valdanor.el.v8.core.ExpressionEvaluator;

public class JSFunctionCallback implements EventHandler {
    private final JSFunction callback;

    public JSFunctionCallback(JSFunction callback) {
        this.callback = callback;
    }

    @Override
    public void callWithLong(LegoContext context, long value) throws CallJSException {
        if (context.getVmState() == null) {
            return;
        }
        callJs(context, VMTValue.fromLong(context.getVmState(), value));
    }

    @Override
    public void callWithJson(LegoContext context, JSONObject value) throws CallJSException {
        if (context.getVmState() == null) {
            return;
        }
        callJs(context, ValueConverter.fromJava(context.getVmState(), value));
    }

    @Override
    public void release(LegoContext context) {
        if (callback != null && context.getVmState() != null) {
            // For a JSFunction, onSuccess releases the native function if its VM state is still
            // reachable, and clears the stored pointer either way.
            callback.onSuccess(context.getVmState());
        }
    }

    public void callJs(LegoContext context, JsValue value) throws CallJSException {
        // With the flag on, the call goes through the evaluator, which gets the state and callback
        // without the null checks that the direct path makes.
        if (LegoAbFlags.isReportCallFunctionError()) {
            ExpressionEvaluator.executeVoidFunction(context.getVmState(), callback, (VMTValue) value);
        } else {
            if (context.getVmState() != null && callback != null) {
                context.getVmState().callVoidJSFunction(callback, (VMTValue) value);
            }
        }
    }
}
