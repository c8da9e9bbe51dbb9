/*
 * Forwards a script-supplied message to the logger held by the LegoContext, picking info, warning
 * or error from an optional numeric level, then pushes an undefined result so the call still
 * yields a value.
 */
package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class LogFunctions {

    public static void logMessage(ExpressionContext context, LegoContext legoContext) {
        String msg = OpDispatcher.getArg(0, context).toString();
        int argCount = OpDispatcher.getArgCount(context);
        // The level defaults to 0, info, when only the message is passed.
        int logLevel = 0;
        if (argCount >= 2) {
            logLevel = OpDispatcher.getArg(1, context).toInt();
        }
        if (logLevel == 0) {
            legoContext.getLogger().i("lego:", msg);
        } else if (logLevel == 1) {
            legoContext.getLogger().w("lego:", msg);
        } else {
            legoContext.getLogger().e("lego:", msg);
        }
        OpDispatcher.pushUndefined(context);
    }
}
