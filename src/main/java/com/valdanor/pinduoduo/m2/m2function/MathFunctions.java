package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class MathFunctions {
    public static void abs(ExpressionContext e){
        // Only argument 0 is read, here and in every other one-argument handler; extra arguments
        // are ignored.
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.abs(op), e);
    }

    public static void acos(ExpressionContext e){
        // Math.acos returns NaN for inputs outside [-1, 1], for example acos(2) pushes NaN; asin
        // below behaves the same way.
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.acos(op), e);
    }
    public static void asin(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.asin(op), e);
    }
    public static void atan(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.atan(op), e);
    }

    /**
     * The first argument is y and the second is x, as in Math.atan2, so atan2(1, 0) pushes about
     * 1.5708.
     */
    public static void atan2(ExpressionContext e){
        JsValue op1 = OpDispatcher.getArg(0, e);
        JsValue op2 = OpDispatcher.getArg(1, e);
        OpDispatcher.pushDouble(Math.atan2(op1.toDouble(), op2.toDouble()), e);
    }

    public static void cbrt(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.cbrt(op), e);
    }

    public static void ceil(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.ceil(op), e);
    }

    public static void cos(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.cos(op), e);
    }

    public static void cosh(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.cosh(op), e);
    }
    public static void exp(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.exp(op), e);
    }
    public static void expm1(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.expm1(op), e);
    }
    public static void floor(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        OpDispatcher.pushDouble(Math.floor(op), e);
    }
    public static void hypot(ExpressionContext e){
        JsValue op1 = OpDispatcher.getArg(0, e);
        JsValue op2 = OpDispatcher.getArg(1, e);
        // Only two arguments are used, so hypot(3, 4) pushes 5.0 and a third argument has no
        // effect.
        OpDispatcher.pushDouble(Math.hypot(op1.toDouble(), op2.toDouble()), e);
    }

    public static void log(ExpressionContext e) {
        double op = OpDispatcher.getArg(0, e).toDouble();
        // Math.log yields NaN for negative input and -Infinity for 0; log10 and log1p follow the
        // same pattern, with log1p reaching -Infinity at -1.
        double ret = Math.log(op);
        OpDispatcher.pushDouble(ret, e);
    }

    public static void log1p(ExpressionContext e) {
        double op = OpDispatcher.getArg(0, e).toDouble();
        double ret = Math.log1p(op);
        OpDispatcher.pushDouble(ret, e);
    }


    public static void log10(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        double ret = Math.log10(op);
        OpDispatcher.pushDouble(ret, e);
    }

    public static void max(ExpressionContext e){
        JsValue op0 = OpDispatcher.getArg(0, e);
        JsValue op1 = OpDispatcher.getArg(1, e);
        // Only the first two arguments are compared; if either converts to NaN the result is NaN.
        // min below works the same way.
        double ret = Math.max(op0.toDouble(), op1.toDouble());
        OpDispatcher.pushDouble(ret, e);
    }

    public static void min(ExpressionContext e){
        JsValue op0 = OpDispatcher.getArg(0, e);
        JsValue op1 = OpDispatcher.getArg(1, e);
        double ret = Math.min(op0.toDouble(), op1.toDouble());
        OpDispatcher.pushDouble(ret, e);
    }

    public static void pow(ExpressionContext e){
        JsValue op1 = OpDispatcher.getArg(0, e);
        JsValue op2 = OpDispatcher.getArg(1, e);
        double ret = Math.pow(op1.toDouble(), op2.toDouble());
        OpDispatcher.pushDouble(ret, e);
    }

    public static void random(ExpressionContext e){
        // Arguments are not read; the value lies in [0.0, 1.0).
        double ret = Math.random();
        OpDispatcher.pushDouble(ret, e);
    }

    public static void round(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        // Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2. NaN
        // gives 0, and values beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
        long ret = Math.round(op);
        OpDispatcher.pushLong(ret, e);
    }

    public static void sin(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        double ret = Math.sin(op);
        OpDispatcher.pushDouble(ret, e);
    }

    public static void sinh(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        double ret = Math.sinh(op);
        OpDispatcher.pushDouble(ret, e);
    }

    public static void sqrt(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        // Negative input yields NaN, for example sqrt(-4).
        double ret = Math.sqrt(op);
        OpDispatcher.pushDouble(ret, e);
    }

    public static void tan(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        double ret = Math.tan(op);
        OpDispatcher.pushDouble(ret, e);
    }

    public static void tanh(ExpressionContext e){
        double op = OpDispatcher.getArg(0, e).toDouble();
        double ret = Math.tanh(op);
        OpDispatcher.pushDouble(ret, e);
    }
}
