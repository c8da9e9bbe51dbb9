/*
 * Routes symbol ids 2 through 5 to the matching NativeStyleApplier handler with the expression
 * context; any other id only logs an error naming symbolName, which serves no other purpose here.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.m2function.NativeStyleApplier;

public class NativeSymbolDispatch {

    public static void dispatchSymbol(int symbolId, String symbolName, ExpressionContext ctx) {
        switch (symbolId) {
            case 2:
                NativeStyleApplier.handleSymbol2(ctx);
                break;
            case 3:
                NativeStyleApplier.handleSymbol3(ctx);
                break;
            case 4:
                NativeStyleApplier.handleSymbol4(ctx);
                break;
            case 5:
                NativeStyleApplier.handleSymbol5(ctx);
                break;
            default:
                LegoLog.error("lego", "NativeSymbol not do " + symbolName);
        }
    }
}
