/*
 * Signature for an operation that takes the expression context and Lego context and may throw.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

public interface V8Callback {
    void invoke(final ExpressionContext expressionContext, final LegoContext context) throws Exception;
}
