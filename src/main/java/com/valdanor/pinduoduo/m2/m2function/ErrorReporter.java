/*
 * Builds script error objects for the M2 runtime: each builder makes a new table whose parent is
 * the general error prototype or a native error prototype chosen by index, tags it with subtype 16
 * and stores a message and a backtrace. Some builders push the object onto the operand stack
 * through OpDispatcher, one returns it, and the throw variants store it and its backtrace in
 * ctx.runtimeState before throwing M2Exception, whose constructors read those two fields back.
 * Errors can also be formatted as "name: message", and the frame stack can be dumped as script
 * arrays.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.util.Log;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.a.ops.ObjectBuiltins;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;
import com.valdanor.pinduoduo.m2.value.ScriptContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class ErrorReporter {

    public static final String[] ERROR_NAMES = new String[]{
        "EvalError",
        "RangeError",
        "ReferenceError",
        "SyntaxError",
        "TypeError",
        "URIError",
        "InternalError",
        "AggregateError"
    };

    /**
     * Pushes rather than throws. With one argument, that argument becomes the message; with two,
     * argument 0 is reused as the error object and argument 1 becomes its message. With any other
     * argument count, the object gets no message. The stack is the lego call stack, or an empty
     * string when legoCtx is null.
     */
    public static void throwTypeError(ExpressionContext ctx, LegoContext legoCtx) {
        String backtrace = legoCtx != null ? legoCtx.getCallStack() : "";
        JsValue e = JsValue.newTable();
        e.parent = ctx.extension.getErrorPrototype();
        e.subtype = 16;
        if (OpDispatcher.getArgCount(ctx) == 1) {
            e.putChecked("message", ObjectBuiltins.fromDataDescriptor(JsValue.duplicate(OpDispatcher.getArg(0, ctx)), 2), ctx);
        } else if (OpDispatcher.getArgCount(ctx) == 2) {
            // The fresh table built above is discarded here, so the prototype and subtype set on
            // it do not apply to the caller's object.
            e = OpDispatcher.getArg(0, ctx);
            e.putChecked("message", ObjectBuiltins.fromDataDescriptor(JsValue.duplicate(OpDispatcher.getArg(1, ctx)), 2), ctx);
            e.putSlot("stack", new JsValue(backtrace));
            OpDispatcher.pushValue(e, ctx);
            // The early return keeps the shared tail from writing "stack" and pushing a second
            // time.
            return;
        }
        e.putSlot("stack", new JsValue(backtrace));
        OpDispatcher.pushValue(e, ctx);
    }

    // Constructs a native error from the call arguments and pushes it.
    public static void constructNativeError(ExpressionContext ctx, int index, LegoContext legoCtx) {
        JsValue e = JsValue.newTable();
        e.parent = ctx.extension.getNativeErrorPrototypes()[index];
        e.subtype = 16;
        if (OpDispatcher.getArgCount(ctx) >= 1) {
            e.putChecked("message", ObjectBuiltins.fromDataDescriptor(JsValue.duplicate(OpDispatcher.getArg(0, ctx)), 2), ctx);
        }
        e.putSlot("stack", new JsValue(legoCtx.getCallStack()));
        OpDispatcher.pushValue(e, ctx);
    }

    /**
     * Returns the error without pushing or throwing. With a null message, neither "message" nor
     * "bt" is set. If fetching the backtrace fails, the failure is logged and the object is
     * returned without "bt".
     */
    public static JsValue createError(ExpressionContext ctx, int index, String message) {
        JsValue e = JsValue.newTable();
        e.parent = ctx.extension.getNativeErrorPrototypes()[index];
        e.subtype = 16;
        if (message != null) {
            e.putChecked("message", ObjectBuiltins.fromDataDescriptor(new JsValue(message), 2), ctx);
            try {
                String backtrace = ctx.getM2Backtrace();
                e.putChecked("bt", ObjectBuiltins.fromDataDescriptor(new JsValue(backtrace), 0), ctx);
            } catch (Throwable err) {
                Log.e("M2Error", "stack trace error", err);
            }
        }
        return e;
    }

    public static void throwError(ExpressionContext ctx, String message) {
        JsValue e = JsValue.newTable();
        e.parent = ctx.extension.getErrorPrototype();
        e.subtype = 16;
        // The message is always stored here, unlike the native variants, which skip it when the
        // message is null.
        e.putChecked("message", ObjectBuiltins.fromDataDescriptor(new JsValue(message), 2), ctx);
        String stackTrace = null;
        try {
            stackTrace = ctx.getM2Backtrace();
            e.putChecked("bt", ObjectBuiltins.fromDataDescriptor(new JsValue(stackTrace), 0), ctx);
        } catch (Throwable err) {
            Log.e("M2Error", "stack trace error", err);
        }
        // Both fields must be assigned before the exception is built, because M2Exception copies
        // them in its constructor. errorStack stays null if the backtrace lookup threw.
        ctx.runtimeState.error = e;
        ctx.runtimeState.errorStack = stackTrace;
        throw new M2Exception(ctx);
    }

    /**
     * Same flow as throwError but with a native prototype. A null message skips both the message
     * and the backtrace, so errorStack is recorded as null.
     */
    public static void throwNativeError(ExpressionContext ctx, int index, String message) {
        JsValue e = JsValue.newTable();
        e.parent = ctx.extension.getNativeErrorPrototypes()[index];
        e.subtype = 16;
        String stackTrace = null;
        if (message != null) {
            e.putChecked("message", ObjectBuiltins.fromDataDescriptor(new JsValue(message), 2), ctx);
            try {
                stackTrace = ctx.getM2Backtrace();
                e.putChecked("bt", ObjectBuiltins.fromDataDescriptor(new JsValue(stackTrace), 0), ctx);
            } catch (Throwable err) {
                Log.e("M2Error", "stack trace error", err);
            }
        }
        ctx.runtimeState.error = e;
        ctx.runtimeState.errorStack = stackTrace;
        throw new M2Exception(ctx);
    }

    /**
     * Get stringify error format like '[name]: [message]'.
     *
     * @param error Error value.
     * @param ctx   Script context.
     * @return String representation of the error.
     */
    public static String errorToString(JsValue error, ExpressionContext ctx) {
        JsValue nameValue = error.getOrUndefined("name", null, ctx);
        // A null lookup result falls back to "Error". For example, name "TypeError" with message
        // "bad" gives "TypeError: bad"; an empty name gives "bad"; an empty message gives
        // "TypeError".
        String name = nameValue == null ? "Error" : nameValue.stringValue;
        JsValue messageValue = error.getOrUndefined("message", null, ctx);
        String message = messageValue == null ? "" : messageValue.toString();
        if (NullSafeOps.safeStringEquals(name, "")) {
            return message;
        }
        if (NullSafeOps.safeStringEquals(message, "")) {
            return name;
        }
        return name + ": " + message;
    }

    /**
     * Carries a snapshot of runtimeState.error and errorStack taken at construction, so later
     * changes to runtimeState do not alter it.
     */
    public static class M2Exception extends RuntimeException {
        public final JsValue error;
        public final String stackTrace;
        public final ExpressionContext context;

        public M2Exception(ExpressionContext ctx) {
            super(buildMessage(ctx, ctx.runtimeState.error, ctx.runtimeState.errorStack));
            this.context = ctx;
            error = ctx.runtimeState.error;
            stackTrace = ctx.runtimeState.errorStack;
        }

        public M2Exception(ExpressionContext ctx, Throwable cause) {
            super(buildMessage(ctx, ctx.runtimeState.error, ctx.runtimeState.errorStack), cause);
            this.context = ctx;
            error = ctx.runtimeState.error;
            stackTrace = ctx.runtimeState.errorStack;
        }

        public static String buildMessage(ExpressionContext ctx, JsValue error, String stackTrace) {
            // A type-2 own "bt" property takes precedence over the stackTrace argument. Without
            // it, a null stackTrace prints as "stacktrace=null". The error must be non-null.
            JsValue bt = error.getOwnProperty("bt", null, ctx);
            if (bt != null && bt.type == 2) {
                return "M2Error=" + error + ", stacktrace=" + bt.stringValue;
            }
            return "M2Error=" + error + ", stacktrace=" + stackTrace;
        }
    }

    // Pushes a pair of [frame descriptors, stack values of the current frame].
    public static void appendStackTrace(ExpressionContext ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(" bt:[");
        ScriptContext.CompileFrame f = ctx.runtimeState;
        // Holds one entry per frame, innermost first, because the loop runs from frameTop down to
        // 0. For example, frameTop 2 yields entries for frames 2, 1 and 0.
        JsValue mSymbolArray = JsValue.newPresizedArrayWithPrototype(f.frameTop + 1, ctx);
        for (int i = f.frameTop; i >= 0; i--) {
            // Each entry is [source name, function name, stackTop / 4, argCount + 1], appended in
            // that order.
            JsValue mSymArray = JsValue.newPresizedArrayWithPrototype(4, ctx);
            mSymArray.appendFast(new JsValue(f.frames[i].funcTemplate.code.source.name));
            sb.append(',');
            mSymArray.appendFast(new JsValue(f.frames[i].funcTemplate.name));
            mSymArray.appendFast(new JsValue(f.frames[i].stackTop / 4));

            mSymArray.appendFast(new JsValue(f.frames[i].argCount + 1));
            mSymbolArray.appendFast(mSymArray);
        }
        ScriptContext curFrame = f.frames[f.frameTop];
        // Copies frameSize + argCount + 1 values starting at index 0 of f.slots. For example,
        // frameSize 5 and argCount 2 copy slots 0 through 7.
        int argSize = curFrame.funcTemplate.code.frameSize + curFrame.argCount + 1;
        JsValue mArgArray = JsValue.newPresizedArrayWithPrototype(argSize, ctx);
        for (int i = 0; i < argSize; i++) {
            mArgArray.appendFast(f.slots[i]);
        }
        // The pushed value is the two-element array [frame descriptors, slot values].
        JsValue array = JsValue.newPresizedArrayWithPrototype(2, ctx);
        array.appendFast(mSymbolArray);
        array.appendFast(mArgArray);
        OpDispatcher.pushValue(array, ctx);
    }
}
