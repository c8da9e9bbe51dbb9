/*
 * Script accessors for state views that go through LegoViewBridge: reading its tag or enabled
 * flag, setting its property, flushing it and refreshing it. Only invalidate and refresh accept a
 * null or empty argument array. The other functions read args[0], and setProperty also reads
 * args[1], without checking the length.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import com.valdanor.pinduoduo.lego.v8.view.bridge.LegoViewBridge;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Script functions for state views; a first argument that is not a LegoViewBridge is ignored.
 */
public class ViewStateHandler {

    /**
     * Returns the bridge's tag as a string.
     */
    public static VMTValue getProperty(VMState state, VMTValue[] args) {
        if (args[0].getObject(state) instanceof LegoViewBridge) {
            return VMTValue.fromString(state, ((LegoViewBridge)args[0].getObject(state)).getTag());
        } else {
            return VMTValue.undefined(state);
        }
    }

    /**
     * Calls flush on the bridge; a null or empty array is a no-op.
     */
    public static VMTValue invalidate(VMState state, VMTValue[] args) {
        if (args != null && args.length > 0) {
            if (args[0].getObject(state) instanceof LegoViewBridge) {
                ((LegoViewBridge) args[0].getObject(state)).flush();
            }
        }
        return VMTValue.undefined(state);
    }

    /**
     * Same guards as invalidate, but calls refresh.
     */
    public static VMTValue refresh(VMState state, VMTValue[] args) {
        if (args != null && args.length > 0) {
            if (args[0].getObject(state) instanceof LegoViewBridge) {
                ((LegoViewBridge) args[0].getObject(state)).refresh();
            }
        }
        return VMTValue.undefined(state);
    }

    /**
     * Gives false, not undefined, for a non-bridge target.
     */
    public static VMTValue isEnabled(VMState state, VMTValue[] args) {
        VMTValue domValue = args[0];
        if (domValue.getObject(state) instanceof LegoViewBridge) {
            return VMTValue.fromBoolean(state, ((LegoViewBridge)domValue.getObject(state)).isEnabled());
        } else {
            return VMTValue.fromBoolean(state, false);
        }
    }

    /**
     * args[1] is read as a boolean and passed to the bridge's setProperty; both arguments are
     * required.
     */
    public static VMTValue setProperty(VMState state, VMTValue[] args) {
        VMTValue domValue = args[0];
        VMTValue disabledValue = args[1];
        if (domValue.getObject(state) instanceof LegoViewBridge) {
            ((LegoViewBridge)domValue.getObject(state)).setProperty(disabledValue.asBoolean());
        }
        return VMTValue.undefined(state);
    }
}
