/*
 * Registers one-shot and repeating timers for the script VM. Each call reads five registers
 * (callback name, function name, data, delay and callback) and hands them to the current context's
 * timer manager. Both functions follow the same steps. Data that does not convert to a JSONObject
 * is replaced by one shared empty object, the callback function is marked retained, and its node
 * is bound to the timer manager before the timer is scheduled.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import org.json.JSONObject;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * 定时器函数
 */
public class TimerFunctions {
    
    /**
     * One instance is shared by every call whose data is not an object, so no new JSONObject is
     * built per call.
     */
    private static final JSONObject emptyJson = new JSONObject();
    
    /**
     * setTimeout(callbackName, funcName, data, time, callback)
     * 注册一次性定时器
     */
    public static VMTValue setTimeout(VMState state, VMTValue[] regs) {
        String callbackName = regs[0].asString();
        String funcName = regs[1].asString();
        Object dataObj = ValueConverter.toJava(state, regs[2]);
        JSONObject data = (dataObj instanceof JSONObject) ? (JSONObject) dataObj : emptyJson;
        long time = regs[3].asLong();
        JSFunction callback = regs[4].getJSFunction(state);
        
        // If the fifth register holds no function, the callback is null, nothing is retained, and
        // the timer is still set with a null callback.
        if (callback != null) callback.setRetained(true);
        
        LegoContext context = state.getContext();
        // The callback node is bound before setTimeout is called, so it is already in place when
        // the timer is created.
        context.getTimerManager().bindCallbackNode(ValueConverter.toNode(state, regs[4]));
        context.getTimerManager().setTimeout(callbackName, funcName, data, time, callback);
        
        return VMTValue.undefined(state);
    }
    
    /**
     * setInterval(callbackName, funcName, data, time, callback)
     * 注册循环定时器
     */
    public static VMTValue setInterval(VMState state, VMTValue[] regs) {
        String callbackName = regs[0].asString();
        String funcName = regs[1].asString();
        Object dataObj = ValueConverter.toJava(state, regs[2]);
        JSONObject data = (dataObj instanceof JSONObject) ? (JSONObject) dataObj : emptyJson;
        long time = regs[3].asLong();
        JSFunction callback = regs[4].getJSFunction(state);
        
        // Same steps as setTimeout; only the final timer-manager call differs.
        if (callback != null) callback.setRetained(true);
        
        LegoContext context = state.getContext();
        context.getTimerManager().bindCallbackNode(ValueConverter.toNode(state, regs[4]));
        context.getTimerManager().setInterval(callbackName, funcName, data, time, callback);
        
        return VMTValue.undefined(state);
    }
}
