package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.a.ops.StringFunctions;

public class NativeStringDispatch {
    private static NativeFunctionBinder handler = new NativeFunctionBridge();

    /**
     * Maps a numeric string-function id to its handler. Ids 49 and 50 reuse the handlers of 38 and
     * 39. Unknown ids are only logged, so nothing is pushed for them. args is used only in that
     * log line.
     */
    public static void dispatchNative(int funcId, String args, ExpressionContext ctx) {
        switch (funcId) {
            case -1: handler.bindNativeFunction01(ctx); break;
            case -2: handler.bindNativeFunction02(ctx); break;
            case 2:  handler.bindNativeFunction03(ctx); break;
            case 4:  StringFunctions.stringOp04(ctx); break;
            case 5:  handler.bindNativeFunction04(ctx); break;
            case 6:  StringFunctions.indexOf(ctx); break;
            case 7:  StringFunctions.stringOp07(ctx); break;
            case 8:  handler.bindNativeFunction05(ctx); break;
            case 9:  StringFunctions.substring(ctx); break;
            case 10: StringFunctions.toLowerCase2(ctx); break;
            case 11: StringFunctions.toUpperCase2(ctx); break;
            case 12: StringFunctions.stringOp12(ctx); break;
            case 14: handler.bindNativeFunction06(ctx); break;
            case 15: handler.bindNativeFunction07(ctx); break;
            case 31: handler.bindNativeFunction08(ctx); break;
            case 32: handler.bindNativeFunction09(ctx); break;
            case 33: handler.bindNativeFunction10(ctx); break;
            case 34: StringFunctions.localeCompare(ctx); break;
            case 35: StringFunctions.toLowerCaseWithLocale(ctx); break;
            case 36: StringFunctions.toUpperCaseWithLocale(ctx); break;
            case 37: handler.bindNativeFunction11(ctx); break;
            case 38: handler.bindNativeFunction12(ctx); break;
            case 39: handler.bindNativeFunction13(ctx); break;
            case 40: handler.bindNativeFunction17(ctx); break;
            case 41: handler.bindNativeFunction14(ctx); break;
            case 42: handler.bindNativeFunction15(ctx); break;
            case 44: handler.bindNativeFunction16(ctx); break;
            case 45: StringFunctions.stringOp45(ctx); break;
            case 49: handler.bindNativeFunction12(ctx); break;
            case 50: handler.bindNativeFunction13(ctx); break;
            default: LegoLog.error("lego", "NativeString not do " + args);
        }
    }
}
