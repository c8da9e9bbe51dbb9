/*
 * Routes a numeric native string function id to its implementation, which is either the shared
 * NativeFunctionBinder or one of the static StringFunctions and StringFunctionsOps helpers; each
 * target receives only the expression context. The args string is used only in the error log for
 * an unmatched id.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.a.ops.StringFunctions;
import com.valdanor.pinduoduo.m2.a.ops.StringFunctionsOps;

public class NativeStringDispatch {
    /**
     * One NativeFunctionBridge instance, shared by all calls.
     */
    private static NativeFunctionBinder handler = new NativeFunctionBridge();

    public static void dispatchNative(int funcId, String args, ExpressionContext ctx) {
        switch (funcId) {
            case -1: handler.fromCharCode(ctx); break;
            case -2: handler.fromCodePoint(ctx); break;
            case 2:  handler.stringOf(ctx); break;
            case 4:  StringFunctionsOps.stringOp04(ctx); break;
            case 5:  handler.charAt(ctx); break;
            case 6:  StringFunctions.indexOf(ctx); break;
            case 7:  StringFunctionsOps.stringOp07(ctx); break;
            case 8:  handler.lastIndexOf(ctx); break;
            case 9:  StringFunctions.substring(ctx); break;
            case 10: StringFunctions.toLowerCase2(ctx); break;
            case 11: StringFunctions.toUpperCase2(ctx); break;
            case 12: StringFunctionsOps.stringOp12(ctx); break;
            case 14: handler.concat(ctx); break;
            case 15: handler.substring(ctx); break;
            case 31: handler.match(ctx); break;
            case 32: handler.indexOf2(ctx); break;
            case 33: handler.replace2(ctx); break;
            case 34: StringFunctions.localeCompare(ctx); break;
            case 35: StringFunctions.toLowerCaseWithLocale(ctx); break;
            case 36: StringFunctions.toUpperCaseWithLocale(ctx); break;
            case 37: handler.toLowerCase(ctx); break;
            case 38: handler.trimStart(ctx); break;
            case 39: handler.trimEnd(ctx); break;
            case 40: handler.repeat(ctx); break;
            case 41: handler.includes(ctx); break;
            case 42: handler.startsWith(ctx); break;
            case 44: handler.endsWith2(ctx); break;
            case 45: StringFunctionsOps.stringOp45(ctx); break;
            // Ids 49 and 50 reuse trimStart and trimEnd, so they behave exactly like ids 38 and
            // 39.
            case 49: handler.trimStart(ctx); break;
            case 50: handler.trimEnd(ctx); break;
            // Ids without a case, such as 1, 3, 13 or 43, only log an error and do nothing else.
            default: LegoLog.error("lego", "NativeString not do " + args);
        }
    }
}
