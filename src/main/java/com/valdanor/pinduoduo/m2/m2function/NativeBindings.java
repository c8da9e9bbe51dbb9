/*
 * Bridges script calls to a ComponentBridge. Each static handler takes the ExpressionContext and a
 * LegoContext, which none of the shown handlers read. Argument 0 is the receiver: if its payload
 * is a ComponentBridge, the matching bridge method is called with the remaining arguments
 * converted as needed. Exactly one value is always pushed as the call's result. A call with too
 * few arguments yields undefined. A receiver that is not a bridge yields undefined for the action
 * handlers, false for the boolean query and 0 for the numeric queries.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.component.ComponentBridge;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class NativeBindings {
    /**
     * 传递0参数
     */
    public static void invokeMethodA(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) == 0){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        Object object = self.payload;
        // A receiver whose payload is not a ComponentBridge is skipped without an error, and the
        // result is still undefined.
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            componentBridge.play();
        }
        OpDispatcher.pushUndefined(e);
    }

    /**
     * 传递0参数
     */
    public static void invokeMethodB(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) == 0){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            componentBridge.pause();
        }
        OpDispatcher.pushUndefined(e);
    }


    public static void invokeMethodD(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) == 0){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            componentBridge.resume();
        }
        OpDispatcher.pushUndefined(e);
    }

    /**
     * 传递三个参数
     */
    public static void invokeWithThreeArgs(ExpressionContext e, LegoContext context){
        // Needs the receiver plus at least one argument; a call with fewer pushes undefined and
        // touches nothing.
        if(OpDispatcher.getArgCount(e) < 2){
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        JsValue arg1 = OpDispatcher.getArg(1, e);
        JsValue arg2 = null;
        JsValue arg3 = null;
        int argCount = OpDispatcher.getArgCount(e);
        // Arguments 2 and 3 are optional and stay null when not passed; later arguments are
        // ignored.
        if(argCount > 2){
            arg2 = OpDispatcher.getArg(2, e);
        }
        if(argCount > 3){
            arg3 = OpDispatcher.getArg(3, e);
        }
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            int code = arg1.toInt();
            int index = 0;
            if(arg2 != null){
                index = arg2.toInt();
            }
            // Argument 2 becomes the first parameter and argument 1 the second. For example,
            // (self, 5) calls playRange(0, 5, null) and (self, 5, 2, cb) calls playRange(2, 5,
            // cb); arg3 is passed through unconverted and may be null.
            componentBridge.playRange(index, code, arg3);
        }
        OpDispatcher.pushUndefined(e);
    }

    /**
     * 传递三个参数
     */
    public static void invokeWithFloats(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) < 2){
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        JsValue arg1 = OpDispatcher.getArg(1, e);
        JsValue arg2 = null;
        JsValue arg3 = null;
        int argCount = OpDispatcher.getArgCount(e);
        if(argCount > 2){
            arg2 = OpDispatcher.getArg(2, e);
        }
        if(argCount > 3){
            arg3 = OpDispatcher.getArg(3, e);
        }
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            // As in invokeWithThreeArgs, argument 1 feeds the second bridge parameter and argument
            // 2 the first, with 0 as the default for the first.
            double y = arg1.toDouble();
            double x = 0;
            if(arg2 != null){
                x = arg2.toDouble();
            }
            // Both values are narrowed from double to float. For example, (self, 0.8) calls
            // playProgressRange(0f, 0.8f, null).
            componentBridge.playProgressRange((float)x, (float)y, arg3);
        }
        OpDispatcher.pushUndefined(e);
    }

    public static void invokeWithIntArg(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) < 2){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        JsValue arg1 = OpDispatcher.getArg(1, e);
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            // Argument 1 is passed on as its string value, and any further arguments are ignored.
            componentBridge.setSource(arg1.getStringValue());
        }
        OpDispatcher.pushUndefined(e);
    }

    public static void invokeMethodC(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) == 0){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            componentBridge.stop();
        }
        OpDispatcher.pushUndefined(e);
    }


    public static void returnBooleanResult(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) == 0){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            // Pushes the bridge's isPlaying result; a non-bridge receiver gives false instead of
            // undefined.
            boolean ret = componentBridge.isPlaying();
            OpDispatcher.pushBoolean(ret, e);
        } else {
            OpDispatcher.pushBoolean(false, e);
        }
    }

    public static void returnLongResult(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) == 0){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            // The bridge's progress is pushed as a double, but a non-bridge receiver pushes the
            // long 0, so the result's numeric kind depends on the receiver.
            double ret = componentBridge.getProgress();
            OpDispatcher.pushDouble(ret, e);
        } else {
            OpDispatcher.pushLong(0, e);
        }
    }

    public static void returnLongResultJ(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) == 0){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            // Same shape as returnLongResult: a double from getMaxFrame for a bridge, and a long 0
            // otherwise.
            double ret = componentBridge.getMaxFrame();
            OpDispatcher.pushDouble(ret, e);
        } else {
            OpDispatcher.pushLong(0, e);
        }
    }

    public static void invokeMethodK(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) == 0){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            componentBridge.reset();
        }
        OpDispatcher.pushUndefined(e);
    }

    public static void returnLongResultL(ExpressionContext e, LegoContext context){
        if(OpDispatcher.getArgCount(e) == 0){
            //参数个数不正确：返回undefined
            OpDispatcher.pushUndefined(e);
            return;
        }
        JsValue self = OpDispatcher.getArg(0, e);
        Object object = self.payload;
        if(object instanceof ComponentBridge){
            ComponentBridge componentBridge = (ComponentBridge) object;
            // getDuration is pushed as a long, so both branches here push a long.
            long ret = componentBridge.getDuration();
            OpDispatcher.pushLong(ret, e);
        } else {
            OpDispatcher.pushLong(0, e);
        }
    }
}
