package com.android.efix;

/**
 * Dispatches an instrumented method by method id in the short form some callers use: the method's
 * arguments, then the receiver when there is one, and last the method id.
 */
public class g {

    public static h c(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new h());
    }

    public static h d(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new h());
    }

    public static h e(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new h());
    }

    public static h f(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new h());
    }

    public static h h(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new h());
    }

    public static h j(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new h());
    }

    public static h k(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new h());
    }

    public static h l(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new h());
    }
}
