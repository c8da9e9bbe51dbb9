/*
 * Declares a callable that receives evaluated parameters and the current ExpressionContext.
 */
package com.valdanor.el.v8.core;

import java.util.List;

public interface ExpressionFunction {
    Object call(List<Object> params, ExpressionContext context);
}
