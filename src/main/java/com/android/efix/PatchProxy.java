package com.android.efix;

/**
 * Dispatches an instrumented method by method id (the argument forms of {@link EfixPatchProxy}):
 * the method's arguments, then the receiver when there is one, and last the method id.
 */
public class PatchProxy {

    private static PatchProxyResult route(Object[] argsAndMethod) {
        return PatchResult.copy(EfixPatchProxy.invokePacked(argsAndMethod), new PatchProxyResult());
    }

    public static PatchProxyResult proxy(Object... argsAndMethod) {
        return route(argsAndMethod);
    }

    public static PatchProxyResult proxyStatic(Object... argsAndMethod) {
        return route(argsAndMethod);
    }

    public static PatchProxyResult proxyWithArg(Object... argsAndMethod) {
        return route(argsAndMethod);
    }

    public static PatchProxyResult proxyOneArg(Object... argsAndMethod) {
        return route(argsAndMethod);
    }

    public static PatchProxyResult proxyTwoArgs(Object... argsAndMethod) {
        return route(argsAndMethod);
    }

    public static PatchProxyResult proxyThreeArgs(Object... argsAndMethod) {
        return route(argsAndMethod);
    }

    public static PatchProxyResult proxyFourArgs(Object... argsAndMethod) {
        return route(argsAndMethod);
    }

    public static PatchProxyResult proxyFiveArgs(Object... argsAndMethod) {
        return route(argsAndMethod);
    }
}
