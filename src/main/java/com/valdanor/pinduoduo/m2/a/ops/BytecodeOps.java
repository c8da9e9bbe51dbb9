/*
 * Opcode handlers that read operand slot offsets from the index stack at the frame's sp, add the
 * frame base savedDepth to each, and read or write the shared slot array. createClosure packs
 * copies of captured slot values into a new value tagged type 5, subtype 21. loadElement and
 * storeElement read and write that value's arrayPart by index. pushIsFunction pushes true for
 * exactly that tag pair.
 */
package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;
import com.valdanor.pinduoduo.m2.value.ScriptContext;

public class BytecodeOps {
    public static void createClosure(ExpressionContext ctx) {
        ScriptContext sc = ctx.runtimeState.current;
        JsValue[] s = ctx.runtimeState.slots;
        int[] si = ctx.indexStack;
        int b = sc.savedDepth;
        int sp = sc.sp;
        // The capture count sits two entries below sp, and the capture offsets start at sp itself,
        // so with n = 2 the offsets are si[sp] and si[sp + 1].
        int n = si[sp - 2];
        JsValue[] p = new JsValue[n];
        for (int i = 0; i < n; i++) {
            p[i] = JsValue.duplicate(s[b + si[sp + i]]);
        }
        // The destination slot is the frame's pc offset plus the base, which is the same target
        // that loadElement writes to.
        int pc = sc.pc + b;
        JsValue r = new JsValue();
        s[pc] = r;
        r.type = 5;
        r.subtype = 21;
        r.arrayPart = p;
        r.arraySize = n;
        r.table = null;
        r.parent = ctx.extension.getFunctionPrototype();
    }

    public static void loadElement(ExpressionContext ctx) {
        ScriptContext sc = ctx.runtimeState.current;
        JsValue[] s = ctx.runtimeState.slots;
        int[] si = ctx.indexStack;
        int sp = sc.sp;
        int b = sc.savedDepth;
        JsValue a = s[si[sp] + b];
        // The index slot's longValue is narrowed to int, so the element must lie inside arrayPart.
        int i = (int) s[si[sp + 1] + b].longValue;
        if (a.subtype == 21) {
            JsValue.storeInto((JsValue)a.arrayPart[i], s,  b + sc.pc);
        } else {
            JsValue.storeInto((JsValue)a.arrayPart[i], s,  b + sc.pc);
        }
    }

    public static void storeElement(ExpressionContext ctx) {
        ScriptContext sc = ctx.runtimeState.current;
        JsValue[] s = ctx.runtimeState.slots;
        int[] si = ctx.indexStack;
        int sp = sc.sp;
        int b = sc.savedDepth;
        JsValue a = s[si[sp] + b];
        int i = (int) s[si[sp + 1] + b].longValue;
        JsValue v = s[b + si[sp + 2]];
        a.arrayPart[i] = JsValue.duplicate(v);
    }

    public static void pushIsFunction(ExpressionContext ctx) {
        JsValue lv = OpDispatcher.getArg(0, ctx);
        if (lv.type == 5 && lv.subtype == 21) {
            OpDispatcher.pushBoolean(true, ctx);
        } else {
            OpDispatcher.pushBoolean(false, ctx);
        }
    }
}
