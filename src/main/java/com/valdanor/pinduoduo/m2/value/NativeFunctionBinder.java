/*
 * Declares the String built-ins that native code can invoke. Each method takes the
 * ExpressionContext and returns nothing, so any result has to go back through that context.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;

public interface NativeFunctionBinder {
    void fromCharCode(ExpressionContext c);
    void fromCodePoint(ExpressionContext c);
    void stringOf(ExpressionContext c);
    void charAt(ExpressionContext c);
    void lastIndexOf(ExpressionContext c);
    void concat(ExpressionContext c);
    void substring(ExpressionContext c);
    void match(ExpressionContext c);
    void indexOf2(ExpressionContext c);
    void replace2(ExpressionContext c);
    void toLowerCase(ExpressionContext c);
    void trimStart(ExpressionContext c);
    void trimEnd(ExpressionContext c);
    void includes(ExpressionContext c);
    void startsWith(ExpressionContext c);
    void endsWith2(ExpressionContext c);
    void repeat(ExpressionContext c);
}
