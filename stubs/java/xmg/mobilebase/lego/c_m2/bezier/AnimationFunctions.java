package xmg.mobilebase.lego.c_m2.bezier;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Stand-in for part of the cm2 VM's op library (the functions OpCaller binds to op numbers).
 * The op library and the native VM (legonative) are not part of this project, so no script ever
 * reaches these ops: each one throws UnsupportedOperationException.
 */
public final class AnimationFunctions {

    private AnimationFunctions() {
    }

    public static VMTValue compose(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 492 not available");
    }

    public static VMTValue compress(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 493 not available");
    }

    public static VMTValue transform(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 494 not available");
    }

    public static VMTValue copyFileFromAssets(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 495 not available");
    }

    public static VMTValue reverseFile(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 496 not available");
    }

    public static VMTValue changeAudioSpeed(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 497 not available");
    }

    public static VMTValue reverseAudio(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 498 not available");
    }
}
