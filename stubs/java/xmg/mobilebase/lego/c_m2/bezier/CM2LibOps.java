package xmg.mobilebase.lego.c_m2.bezier;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Stand-in for cm2 VM ops that OpCaller binds to CM2Lib members the project does not hold.
 * The op library and the native VM (legonative) are not part of this project, so no script ever
 * reaches these ops: each one throws UnsupportedOperationException. Named after the holder so a
 * later session can match each op to its CM2Lib method.
 */
public final class CM2LibOps {

    private CM2LibOps() {
    }

    public static VMTValue legoReport(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 319 not available");
    }
}
