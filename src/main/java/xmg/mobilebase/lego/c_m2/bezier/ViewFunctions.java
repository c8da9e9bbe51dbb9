/*
 * Lets scripts read and change native views wrapped in LegoViewBridge. Each method takes the view
 * from args[0], unwraps it with getObject, and acts only when the result is a LegoViewBridge. For
 * any other value the call does nothing and returns undefined.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import com.valdanor.pinduoduo.lego.v8.view.bridge.LegoViewBridge;

/**
 * Native view access function group.
 * Provides reads/writes to LegoViewBridge native view objects.
 */
public class ViewFunctions {

    // ---- View property access ----

    public static VMTValue getViewProperty(VMState vm, VMTValue[] args) {
        // Get view enabled state
        VMTValue view = args[0];
        // args[0] is read without checking the length, so an empty argument array throws instead
        // of returning undefined.
        if (view.getObject(vm) instanceof LegoViewBridge) {
            LegoViewBridge viewBridge = (LegoViewBridge) view.getObject(vm);
            // The result comes from isEnabled, not from a property named by the caller.
            return VMTValue.fromBoolean(vm, viewBridge.isEnabled());
        }
        return VMTValue.undefined(vm);
    }

    public static VMTValue clearViewState(VMState vm, VMTValue[] args) {
        // Refresh view
        VMTValue view = args[0];
        if (view.getObject(vm) instanceof LegoViewBridge) {
            LegoViewBridge viewBridge = (LegoViewBridge) view.getObject(vm);
            // This calls refresh() on the bridge, and the script always receives undefined.
            viewBridge.refresh();
        }
        return VMTValue.undefined(vm);
    }

    public static VMTValue getViewText(VMState vm, VMTValue[] args) {
        // Get view tag
        VMTValue view = args[0];
        if (view.getObject(vm) instanceof LegoViewBridge) {
            LegoViewBridge viewBridge = (LegoViewBridge) view.getObject(vm);
            // The result is the bridge tag, not any displayed text.
            return VMTValue.fromString(vm, viewBridge.getTag());
        }
        return VMTValue.undefined(vm);
    }

    public static VMTValue setViewProperty(VMState vm, VMTValue[] args) {
        // Set view size
        VMTValue view = args[0];
        if (view.getObject(vm) instanceof LegoViewBridge) {
            LegoViewBridge viewBridge = (LegoViewBridge) view.getObject(vm);
            // With fewer than three arguments the size is left unchanged and undefined is still
            // returned. The width and height are converted with asInt, so fractional values are
            // truncated.
            if (args.length >= 3) {
                VMTValue widthValue = args[1];
                VMTValue heightValue = args[2];
                viewBridge.setSize(widthValue.asInt(), heightValue.asInt());
            }
        }
        return VMTValue.undefined(vm);
    }

    public static VMTValue resetView(VMState vm, VMTValue[] args) {
        // Flush view
        VMTValue view = args[0];
        if (view.getObject(vm) instanceof LegoViewBridge) {
            LegoViewBridge viewBridge = (LegoViewBridge) view.getObject(vm);
            // This calls flush() on the bridge, and the script always receives undefined.
            viewBridge.flush();
        }
        return VMTValue.undefined(vm);
    }

    public static VMTValue getViewStyle(VMState vm, VMTValue[] args) {
        // Get view style
        VMTValue view = args[0];
        if (view.getObject(vm) instanceof LegoViewBridge) {
            LegoViewBridge viewBridge = (LegoViewBridge) view.getObject(vm);
            // The style object is converted into VM values by ValueConverter.fromJava, the same
            // conversion getViewData uses.
            return ValueConverter.fromJava(vm, viewBridge.getStyle());
        }
        return VMTValue.undefined(vm);
    }

    public static VMTValue getViewData(VMState vm, VMTValue[] args) {
        // Get view data
        VMTValue view = args[0];
        if (view.getObject(vm) instanceof LegoViewBridge) {
            LegoViewBridge viewBridge = (LegoViewBridge) view.getObject(vm);
            return ValueConverter.fromJava(vm, viewBridge.getData());
        }
        return VMTValue.undefined(vm);
    }
}
