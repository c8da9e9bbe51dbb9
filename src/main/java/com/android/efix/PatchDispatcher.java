package com.android.efix;

/**
 * Dispatches an instrumented method through its class's redirect field, or by method id through the
 * loaded patch (the argument forms of {@link EfixPatchProxy}).
 */
public class PatchDispatcher {

    public static PatchResult dispatch(Object[] args, Object receiver, PatchRedirect redirect, boolean isStatic, int method) {
        return dispatchRedirect(args, receiver, redirect, isStatic, method);
    }

    /**
     * An unset redirect, or one that does not cover this method, leaves the original method to run.
     */
    static PatchResult dispatchRedirect(Object[] args, Object receiver, PatchRedirect redirect, boolean isStatic, int method) {
        if (redirect == null || !redirect.isSupported(method)) {
            return EfixPatchProxy.DEFAULT_RESULT;
        }
        Object[] packed = args;
        if (!isStatic) {
            packed = java.util.Arrays.copyOf(args, args.length + 1);
            packed[args.length] = receiver;
        }
        return EfixPatchProxy.invokePatch(redirect, packed, method);
    }

    public static PatchResult dispatchNoArgs(Object... argsAndMethod) {
        return EfixPatchProxy.invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchOneArg(Object... argsAndMethod) {
        return EfixPatchProxy.invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchThreeArgs(Object... argsAndMethod) {
        return EfixPatchProxy.invokePacked(argsAndMethod);
    }
}
