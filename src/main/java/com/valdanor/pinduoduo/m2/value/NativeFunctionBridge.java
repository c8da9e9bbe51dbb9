/*
 * Implements NativeFunctionBinder by forwarding each call unchanged to the same-named static
 * method in StringFunctions. It adds no logic or state of its own, so argument handling, results
 * and errors all come from StringFunctions.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.m2function.StringFunctions;

/**
 * Holds no fields, so one instance can serve every caller, with all behaviour living in the static
 * StringFunctions methods.
 */
public class NativeFunctionBridge implements NativeFunctionBinder {

    /**
     * Every override passes the context straight through, with no checks before or after the
     * delegated call.
     */
    @Override
    public void fromCharCode(ExpressionContext c) {
        StringFunctions.fromCharCode(c);
    }

    @Override
    public void fromCodePoint(ExpressionContext c) {
        StringFunctions.fromCodePoint(c);
    }

    @Override
    public void stringOf(ExpressionContext c) {
        StringFunctions.stringOf(c);
    }

    @Override
    public void charAt(ExpressionContext c) {
        StringFunctions.charAt(c);
    }

    @Override
    public void lastIndexOf(ExpressionContext c) {
        StringFunctions.lastIndexOf(c);
    }

    @Override
    public void concat(ExpressionContext c) {
        StringFunctions.concat(c);
    }

    @Override
    public void substring(ExpressionContext c) {
        StringFunctions.substring(c);
    }

    @Override
    public void match(ExpressionContext c) {
        StringFunctions.match(c);
    }

    @Override
    public void indexOf2(ExpressionContext c) {
        // The suffixed names indexOf2, replace2 and endsWith2 match the StringFunctions methods
        // one-to-one. Renaming an interface method forces every implementation here to follow.
        StringFunctions.indexOf2(c);
    }

    @Override
    public void replace2(ExpressionContext c) {
        StringFunctions.replace2(c);
    }

    @Override
    public void toLowerCase(ExpressionContext c) {
        StringFunctions.toLowerCase(c);
    }

    @Override
    public void trimStart(ExpressionContext c) {
        StringFunctions.trimStart(c);
    }

    @Override
    public void trimEnd(ExpressionContext c) {
        StringFunctions.trimEnd(c);
    }

    @Override
    public void includes(ExpressionContext c) {
        StringFunctions.includes(c);
    }

    @Override
    public void startsWith(ExpressionContext c) {
        StringFunctions.startsWith(c);
    }

    @Override
    public void endsWith2(ExpressionContext c) {
        StringFunctions.endsWith2(c);
    }

    @Override
    public void repeat(ExpressionContext c) {
        StringFunctions.repeat(c);
    }
}
