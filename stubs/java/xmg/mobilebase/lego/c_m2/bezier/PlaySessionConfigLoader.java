package xmg.mobilebase.lego.c_m2.bezier;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Stand-in for part of the cm2 VM's op library (the functions OpCaller binds to op numbers).
 * The op library and the native VM (legonative) are not part of this project, so no script ever
 * reaches these ops: each one throws UnsupportedOperationException.
 */
public final class PlaySessionConfigLoader {

    private PlaySessionConfigLoader() {
    }

    public static VMTValue addPlaySession(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 697 not available");
    }

    public static VMTValue isFaceOverlapping(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 698 not available");
    }

    public static VMTValue getFaceDetectionSticker(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 699 not available");
    }

    public static VMTValue createHumanFaceSticker(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 700 not available");
    }

    public static VMTValue createBodyStickerFilter(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 701 not available");
    }

    public static VMTValue removePlaySession(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 702 not available");
    }
}
