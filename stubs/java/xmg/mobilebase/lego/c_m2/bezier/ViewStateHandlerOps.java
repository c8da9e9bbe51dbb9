package xmg.mobilebase.lego.c_m2.bezier;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Stand-in for cm2 VM ops that OpCaller binds to ViewStateHandler members the project does not hold.
 * The op library and the native VM (legonative) are not part of this project, so no script ever
 * reaches these ops: each one throws UnsupportedOperationException. Named after the holder so a
 * later session can match each op to its ViewStateHandler method.
 */
public final class ViewStateHandlerOps {

    private ViewStateHandlerOps() {
    }

    public static VMTValue requestLayout(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 1054 not available");
    }
}
