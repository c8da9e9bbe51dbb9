/*
 * Script-callable controls for playable components such as animations. Each function takes the
 * component as its first argument and forwards to ComponentBridge only when the wrapped object is
 * one. Commands return undefined. Queries return a value, falling back to false or integer 0 when
 * the object is not a bridge. A null or empty argument array returns undefined from every
 * function, and the functions that need a second argument also return undefined without it.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import com.valdanor.pinduoduo.lego.v8.component.ComponentBridge;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class ViewBindings {

    /**
     * Starts playback. A first argument that is not a ComponentBridge makes this a silent no-op.
     */
    public static VMTValue play(VMState vmState, VMTValue[] args) {
        if (args == null || args.length == 0) {
            return VMTValue.undefined(vmState);
        }
        VMTValue component = args[0];
        Object componentObj = component.getObject(vmState);
        if (componentObj instanceof ComponentBridge) {
            ((ComponentBridge) componentObj).play();
        }
        return VMTValue.undefined(vmState);
    }

    /**
     * Pauses the bridge's playback, with the same guards as play.
     */
    public static VMTValue pause(VMState vmState, VMTValue[] args) {
        if (args == null || args.length == 0) {
            return VMTValue.undefined(vmState);
        }
        VMTValue component = args[0];
        Object componentObj = component.getObject(vmState);
        if (componentObj instanceof ComponentBridge) {
            ((ComponentBridge) componentObj).pause();
        }
        return VMTValue.undefined(vmState);
    }

    /**
     * Resumes playback, with the same guards as play.
     */
    public static VMTValue resume(VMState vmState, VMTValue[] args) {
        if (args == null || args.length == 0) {
            return VMTValue.undefined(vmState);
        }
        VMTValue component = args[0];
        Object componentObj = component.getObject(vmState);
        if (componentObj instanceof ComponentBridge) {
            ((ComponentBridge) componentObj).resume();
        }
        return VMTValue.undefined(vmState);
    }

    /**
     * Arguments are component, event type, optional data (default 0) and optional context. Only
     * fewer than two arguments return undefined.
     */
    public static VMTValue playRange(VMState vmState, VMTValue[] args) {
        if (args == null || args.length < 2) {
            return VMTValue.undefined(vmState);
        }
        VMTValue component = args[0];
        VMTValue eventTypeV = args[1];
        // Missing optional arguments become null here. Data then falls back to 0, and the null
        // context is still handed to ValueConverter.toNode.
        VMTValue dataV = args.length > 2 ? args[2] : null;
        VMTValue ctxV = args.length > 3 ? args[3] : null;

        Object componentObj = component.getObject(vmState);
        if (componentObj instanceof ComponentBridge) {
            // Both numbers are read as ints, and data is passed before the event type. For
            // example, args (c, 2, 5) call playRange(5, 2, ctx).
            int eventType = eventTypeV.asInt();
            int data = dataV != null ? dataV.asInt() : 0;
            ((ComponentBridge) componentObj).playRange(data, eventType, xmg.mobilebase.lego.c_m2.ValueConverter.toNode(vmState, ctxV));
        }
        return VMTValue.undefined(vmState);
    }

    /**
     * Arguments are component, end, optional start (default 0.0) and optional callback. With one
     * argument, undefined is returned.
     */
    public static VMTValue playProgressRange(VMState v8State, VMTValue[] vMTValues) {
        if (null == vMTValues || vMTValues.length < 2) {
            return VMTValue.undefined(v8State);
        }
        VMTValue component = vMTValues[0];
        VMTValue endV = vMTValues[1];
        VMTValue startV = vMTValues.length > 2 ? vMTValues[2] : null;
        VMTValue callbackV = vMTValues.length > 3 ? vMTValues[3] : null;

        if (component.getObject(v8State) instanceof ComponentBridge) {
            double end = endV.asDouble();
            // Script numbers are doubles and are narrowed to float for the bridge. For example,
            // (c, 0.75) plays from 0.0 to 0.75.
            double start = startV != null ? startV.asDouble() : 0.0;

            ((ComponentBridge) component.getObject(v8State)).playProgressRange((float) start, (float) end, xmg.mobilebase.lego.c_m2.ValueConverter.toNode(v8State, callbackV));
        }
        return VMTValue.undefined(v8State);
    }

    public static VMTValue setSource(VMState v8State, VMTValue[] vMTValues) {
        if (null == vMTValues || vMTValues.length < 2) {
            return VMTValue.undefined(v8State);
        }
        VMTValue component = vMTValues[0];
        // A missing second argument returns undefined.
        VMTValue sourceV = vMTValues[1];

        // The second argument is read as a string before being handed to setSource.
        if (component.getObject(v8State) instanceof ComponentBridge) {
            ((ComponentBridge) component.getObject(v8State)).setSource(sourceV.asString());
        }
        return VMTValue.undefined(v8State);
    }

    public static VMTValue stop(VMState v8State, VMTValue[] vMTValues) {
        if (null == vMTValues || 0 == vMTValues.length) {
            return VMTValue.undefined(v8State);
        }
        VMTValue component = vMTValues[0];
        // Stops the component; objects that are not bridges are ignored.
        if (component.getObject(v8State) instanceof ComponentBridge) {
            ((ComponentBridge) component.getObject(v8State)).stop();
        }
        return VMTValue.undefined(v8State);
    }

    public static VMTValue isPlaying(VMState vmState, VMTValue[] args) {
        if (args == null || args.length == 0) {
            return VMTValue.undefined(vmState);
        }
        VMTValue component = args[0];
        Object componentObj = component.getObject(vmState);
        // Returns the bridge's own playing state. Anything else reports false rather than
        // undefined.
        if (componentObj instanceof ComponentBridge) {
            boolean running = ((ComponentBridge) componentObj).isPlaying();
            return VMTValue.fromBoolean(vmState, running);
        }
        return VMTValue.fromBoolean(vmState, false);
    }

    public static VMTValue getProgress(VMState vmState, VMTValue[] args) {
        if (args == null || args.length == 0) {
            return VMTValue.undefined(vmState);
        }
        VMTValue component = args[0];
        Object componentObj = component.getObject(vmState);
        if (componentObj instanceof ComponentBridge) {
            // Progress comes back as a float; an object that is not a bridge yields integer 0.
            return VMTValue.fromFloat(vmState, ((ComponentBridge) componentObj).getProgress());
        }
        return VMTValue.fromInt(vmState, 0);
    }

    public static VMTValue getSpeed(VMState vmState, VMTValue[] args) {
        if (args == null || args.length == 0) {
            return VMTValue.undefined(vmState);
        }
        VMTValue component = args[0];
        Object componentObj = component.getObject(vmState);
        if (componentObj instanceof ComponentBridge) {
            // Speed is returned as a float, with integer 0 for an object that is not a bridge.
            return VMTValue.fromFloat(vmState, ((ComponentBridge) componentObj).getSpeed());
        }
        return VMTValue.fromInt(vmState, 0);
    }

    public static VMTValue getDuration(VMState vmState, VMTValue[] args) {
        if (args == null || args.length == 0) {
            return VMTValue.undefined(vmState);
        }
        VMTValue component = args[0];
        Object componentObj = component.getObject(vmState);
        if (componentObj instanceof ComponentBridge) {
            // Duration comes from the bridge as a long; objects that are not bridges give integer
            // 0.
            return VMTValue.fromLong(vmState, ((ComponentBridge) componentObj).getDuration());
        }
        return VMTValue.fromInt(vmState, 0);
    }

    public static VMTValue reset(VMState vmState, VMTValue[] args) {
        if (args == null || args.length == 0) {
            return VMTValue.undefined(vmState);
        }
        VMTValue component = args[0];
        Object componentObj = component.getObject(vmState);
        // Forwards to reset. Like the other commands, it returns undefined whether or not the
        // object was a bridge.
        if (componentObj instanceof ComponentBridge) {
            ((ComponentBridge) componentObj).reset();
        }
        return VMTValue.undefined(vmState);
    }
}
