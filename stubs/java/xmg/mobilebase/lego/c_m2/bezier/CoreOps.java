package xmg.mobilebase.lego.c_m2.bezier;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Stand-in for part of the cm2 VM's op library (the functions OpCaller binds to op numbers).
 * The op library and the native VM (legonative) are not part of this project, so no script ever
 * reaches these ops: each one throws UnsupportedOperationException.
 */
public final class CoreOps {

    private CoreOps() {
    }

    public static VMTValue dispatch(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 2 not available");
    }
}
