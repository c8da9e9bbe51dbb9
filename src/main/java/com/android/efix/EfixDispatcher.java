package com.android.efix;

/**
 * Dispatches an instrumented method by method id (the argument forms of {@link EfixPatchProxy}).
 */
public class EfixDispatcher {

    public static EfixResult dispatchNoArgs(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new EfixResult());
    }

    public static EfixResult dispatchOneArg(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new EfixResult());
    }

    public static EfixResult dispatchTwoArgs(Object... argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new EfixResult());
    }
}
