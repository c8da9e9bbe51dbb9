/*
 * Each static method carries out one reflection operation for script code running in an
 * ExpressionContext. It reads its arguments by position with OpDispatcher.getArg, calls the
 * matching NativeReflectDispatch method and pushes the single result back with
 * OpDispatcher.pushValue. Two methods first ask ProxyOps.isProxy and let a proxy trap answer
 * before the native call. Four others branch on the target's pendingFlag and send flagged values
 * to ProxyOps instead of NativeReflectDispatch. Optional trailing arguments are read only when
 * getArgCount shows them and are otherwise passed as null.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.NativeReflectDispatch;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;
import com.valdanor.pinduoduo.m2.value.ProxyOps;

/* bridge，负责调用NativeReflectDispatch里的对应方法 */
public class M2Bridge {
    // Warm-up hook: calling it loads the class (LegoV8ContainerFragment.preHeatM2Functions).
    public static void init() {
    }

    /**
     * Reads no arguments; it pushes the object returned by createReflectObject.
     */
    public static void callSingle(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue o1 = NativeReflectDispatch.createReflectObject(V8);
        OpDispatcher.pushValue(o1, V8);
    }

    /**
     * All three arguments are read without a count check before being handed to reflectApply.
     */
    public static void callTriple(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue a2 = OpDispatcher.getArg(1, V8); JsValue a3 = OpDispatcher.getArg(2, V8);
        JsValue o1 = NativeReflectDispatch.reflectApply(V8, a1, a2, a3);
        OpDispatcher.pushValue(o1, V8);
    }

    /**
     * The third argument is optional: with only two arguments getArgCount is 2, a3 stays null, and
     * the call becomes reflectConstruct(V8, a1, a2, null).
     */
    public static void callTripleOptional(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue a2 = OpDispatcher.getArg(1, V8); JsValue a3 = OpDispatcher.getArgCount(V8) > 2 ? OpDispatcher.getArg(2, V8) : null;
        JsValue o1 = NativeReflectDispatch.reflectConstruct(V8, a1, a2, a3);
        OpDispatcher.pushValue(o1, V8);
    }

    /**
     * All three arguments are required here and go unchanged to reflectSet.
     */
    public static void callTripleRequired(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue a2 = OpDispatcher.getArg(1, V8); JsValue a3 = OpDispatcher.getArg(2, V8);
        JsValue o1 = NativeReflectDispatch.reflectSet(V8, a1, a2, a3);
        OpDispatcher.pushValue(o1, V8);
    }

    /**
     * Two arguments, target and key, are passed to reflectGet.
     */
    public static void callPair(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue a2 = OpDispatcher.getArg(1, V8);
        JsValue o1 = NativeReflectDispatch.reflectGet(V8, a1, a2);
        OpDispatcher.pushValue(o1, V8);
    }

    /**
     * Same optional third-argument rule as callTripleOptional, applied to reflectDeleteProperty.
     */
    public static void callPairOptional(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue a2 = OpDispatcher.getArg(1, V8); JsValue a3 = OpDispatcher.getArgCount(V8) > 2 ? OpDispatcher.getArg(2, V8) : null;
        JsValue o1 = NativeReflectDispatch.reflectDeleteProperty(V8, a1, a2, a3);
        OpDispatcher.pushValue(o1, V8);
    }

    /**
     * Only the fourth argument is optional: a call with three arguments gives getArgCount 3, so a4
     * is null when reflectDefineProperty runs.
     */
    public static void callQuad(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue a2 = OpDispatcher.getArg(1, V8); JsValue a3 = OpDispatcher.getArg(2, V8); JsValue a4 = OpDispatcher.getArgCount(V8) > 3 ? OpDispatcher.getArg(3, V8) : null;
        JsValue o1 = NativeReflectDispatch.reflectDefineProperty(V8, a1, a2, a3, a4);
        OpDispatcher.pushValue(o1, V8);
    }

    /**
     * For a proxy target, hasW is asked first; if its trap produced an answer, that answer is
     * pushed, otherwise the check continues on trap.target.
     */
    public static void callPairOrGroup(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue a2 = OpDispatcher.getArg(1, V8); JsValue target = a1;
        if (ProxyOps.isProxy(target, V8)) {
            ProxyOps.TrapResult trap = ProxyOps.hasW(target, a2, V8);
            // The early return is needed so the native reflectHas does not run and push a second
            // value onto the stack.
            if (trap.trapped) { OpDispatcher.pushValue(trap.result, V8); return; }
            target = trap.target;
        }
        JsValue o1 = NativeReflectDispatch.reflectHas(V8, target, a2);
        OpDispatcher.pushValue(o1, V8);
    }

    /**
     * Routing uses pendingFlag rather than isProxy; flagged targets go to
     * getOwnPropertyDescriptorOf with null as its last argument.
     */
    public static void callSingleOrGroup(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue a2 = OpDispatcher.getArg(1, V8); JsValue target = a1;
        if (target.pendingFlag) {
            OpDispatcher.pushValue(ProxyOps.getOwnPropertyDescriptorOf(target, a2, V8, null), V8);
        } else {
            OpDispatcher.pushValue(NativeReflectDispatch.reflectGetOwnPropertyDescriptor(V8, target, a2), V8);
        }
    }

    /**
     * Same pendingFlag split as callSingleOrGroup, for reading the prototype.
     */
    public static void callSingleOrFlag(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue target = a1;
        if (target.pendingFlag) {
            OpDispatcher.pushValue(ProxyOps.getPrototypeOf(target, V8, null), V8);
        } else {
            OpDispatcher.pushValue(NativeReflectDispatch.reflectGetPrototypeOf(V8, target), V8);
        }
    }

    /**
     * Flagged targets go to ProxyOps.setPrototypeOf with null and false as the trailing arguments;
     * the others go to reflectSetPrototypeOf.
     */
    public static void callPairOrFlag(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue a2 = OpDispatcher.getArg(1, V8); JsValue target = a1;
        if (target.pendingFlag) {
            OpDispatcher.pushValue(ProxyOps.setPrototypeOf(target, a2, V8, null, false), V8);
        } else {
            OpDispatcher.pushValue(NativeReflectDispatch.reflectSetPrototypeOf(V8, target, a2), V8);
        }
    }

    /**
     * Same pendingFlag split, for the extensibility check.
     */
    public static void callSingleOrHandle(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue target = a1;
        if (target.pendingFlag) {
            // The proxy path pushes a Java boolean, while the native path pushes the JsValue
            // returned by reflectIsExtensible.
            OpDispatcher.pushBoolean(ProxyOps.isExtensible(target, V8, null), V8);
        } else {
            OpDispatcher.pushValue(NativeReflectDispatch.reflectIsExtensible(V8, target), V8);
        }
    }

    /**
     * No proxy or flag check is made; the single argument goes straight to reflectOwnKeys.
     */
    public static void callSingleValue(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8);
        JsValue o1 = NativeReflectDispatch.reflectOwnKeys(V8, a1);
        OpDispatcher.pushValue(o1, V8);
    }

    /**
     * Follows the same trap-then-fallback order as callPairOrGroup: a trapped result is pushed and
     * returns early, otherwise the native call uses trap.target.
     */
    public static void callSingleOrResolve(int start, ExpressionContext V8, LegoContext legoContext) {
        JsValue a1 = OpDispatcher.getArg(0, V8); JsValue target = a1;
        if (ProxyOps.isProxy(target, V8)) {
            ProxyOps.TrapResult trap = ProxyOps.getPreventExtensionsResult(target, V8);
            if (trap.trapped) { OpDispatcher.pushValue(trap.result, V8); return; }
            target = trap.target;
        }
        JsValue o1 = NativeReflectDispatch.reflectPreventExtensions(V8, target);
        OpDispatcher.pushValue(o1, V8);
    }
}
