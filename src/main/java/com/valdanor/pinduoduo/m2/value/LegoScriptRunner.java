/*
 * Asks the debug registry to attach a V8 debugger for the given contexts and pushes the boolean it
 * returns through OpDispatcher.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;

public class LegoScriptRunner {

    public static void runScript(ExpressionContext expressionContext, LegoContext legoContext) {
        OpDispatcher.pushBoolean(DebugRegistry.getInstance().attachV8Debugger(expressionContext, legoContext), expressionContext);
    }

}
