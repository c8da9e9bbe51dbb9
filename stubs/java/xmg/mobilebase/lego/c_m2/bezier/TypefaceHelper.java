package xmg.mobilebase.lego.c_m2.bezier;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import com.valdanor.pinduoduo.lego.v8.node.Node;

/**
 * Stand-in for part of the cm2 VM's op library (the functions OpCaller binds to op numbers).
 * The op library and the native VM (legonative) are not part of this project, so no script ever
 * reaches these ops: each one throws UnsupportedOperationException.
 */
public final class TypefaceHelper {

    private TypefaceHelper() {
    }

    public static VMTValue quoteFontFamily(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 491 not available");
    }

    public static VMTValue setSpanStyle(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 499 not available");
    }

    public static VMTValue setSpanStyle2(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 967 not available");
    }

    public static VMTValue getLayoutDirection(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 989 not available");
    }

    public static VMTValue setFontFamily(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 993 not available");
    }

    public static VMTValue setSpans(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 1065 not available");
    }

    public static VMTValue updateSpanStyle(VMState vm, VMTValue[] args) {
        throw new UnsupportedOperationException("cm2 op 1071 not available");
    }

    public static void applySpanStyle(VMState vm, Node node, Object style) {
        throw new UnsupportedOperationException("cm2 op 499 not available");
    }
}
