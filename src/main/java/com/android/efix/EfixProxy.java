package com.android.efix;

/**
 * Dispatches an instrumented method through its class's redirect field.
 */
public class EfixProxy {

    public static EfixResult dispatch(Object[] args, Object receiver, PatchRedirect redirect, boolean isStatic, int method) {
        return PatchResult.copy(PatchDispatcher.dispatchRedirect(args, receiver, redirect, isStatic, method), new EfixResult());
    }

    public static ProxyResult proxy(Object[] args, Object receiver, PatchRedirect redirect, boolean isStatic, int method) {
        return PatchResult.copy(PatchDispatcher.dispatchRedirect(args, receiver, redirect, isStatic, method), new ProxyResult());
    }
}
