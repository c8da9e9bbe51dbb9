/*
 * Script-callable profiling switches that forward to one debug bridge fetched from DebugRegistry;
 * while that bridge is null, the bridge calls are skipped. Each expression-context entry point
 * pushes exactly one boolean through OpDispatcher, and the VM entry points return undefined.
 * Scoped sessions nest through the tracer's depth counter and savedEnabled flag, so closing the
 * outermost scope restores the file-watch state from before the first scope.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class DebugProfiler {
    /**
     * Read once at class load and may be null.
     */
    private static final LegoDebugBridge profiler = DebugRegistry.getInstance().getDebugBridge();

    /**
     * Runs only while the tracer is off; the request with 1002 and 2 is sent only if enabling the
     * file watch succeeded, and that outcome is what gets pushed.
     */
    public static void startProfile(ExpressionContext expressionContext, LegoContext legoContext) {
        boolean success = false;
        if (!expressionContext.tracer.enabled && profiler != null) {
            boolean enable = profiler.enableFileWatch(true, expressionContext.tracer);
            if (enable) {
                profiler.sendRequestWithRetry("0", 1002, 2, expressionContext.tracer);
            }
            success = enable;
        }
        OpDispatcher.pushBoolean(success, expressionContext);
    }

    /**
     * Runs only while the tracer is on, then pushes true; it sends 1002 with 3, binds the contexts
     * and registers the callback before the file watch is switched off.
     */
    public static void stopProfile(ExpressionContext expressionContext, LegoContext legoContext) {
        boolean success = false;
        if (expressionContext.tracer.enabled && profiler != null) {
            profiler.sendRequestWithRetry("0", 1002, 3, expressionContext.tracer);
            profiler.bindV8Context(legoContext, expressionContext);
            profiler.registerCallback(expressionContext.tracer);
            profiler.enableFileWatch(false, expressionContext.tracer);
            success = true;
        }
        OpDispatcher.pushBoolean(success, expressionContext);
    }

    public static VMTValue startCpuProfileJs(VMState state, VMTValue[] args) {
        state.startCpuProfile();
        return VMTValue.undefined(state);
    }

    /**
     * Stops CPU profiling even without a bridge; the bridge, when present, is given the state's
     * Lego context.
     */
    public static VMTValue stopCpuProfileJs(VMState state, VMTValue[] args) {
        state.stopCpuProfile();
        LegoContext context = state.getContext();
        if (profiler != null) {
            profiler.onCpuProfileStopped(context);
        }
        return VMTValue.undefined(state);
    }

    /**
     * A missing first argument pushes false, and a non-numeric one pushes false at once.
     */
    public static void enterProfileScope(ExpressionContext ctx, LegoContext luaCtx) {
        boolean success = false;
        if (OpDispatcher.getArgCount(ctx) >= 1 && profiler != null) {
            JsValue arg = OpDispatcher.getArg(0, ctx);
            if (!arg.isNumber()) {
                OpDispatcher.pushBoolean(false, ctx);
                return;
            }
            int eventId = arg.toInt();
            // Only the outermost scope saves the flag. Example: from depth 0 with enabled false,
            // enter(5) and then enter(6) save false once and, if both file-watch calls succeed,
            // leave depth at 2.
            if (ctx.tracer.depth == 0) {
                ctx.tracer.savedEnabled = ctx.tracer.enabled;
            }
            boolean fileWatchOk = profiler.enableFileWatch(true, ctx.tracer);
            if (fileWatchOk) {
                ctx.tracer.depth++;
                profiler.sendRequestWithRetry("0", eventId, 2, ctx.tracer);
                profiler.setCallbackEnabled(true, ctx.tracer);
                success = true;
            }
        }
        OpDispatcher.pushBoolean(success, ctx);
    }

    public static void exitProfileScope(ExpressionContext ctx, LegoContext luaCtx) {
        boolean success = false;
        if (ctx.tracer.enabled && profiler != null) {
            if (OpDispatcher.getArgCount(ctx) < 1) {
                OpDispatcher.pushBoolean(false, ctx);
                return;
            }
            JsValue arg = OpDispatcher.getArg(0, ctx);
            if (!arg.isNumber()) {
                OpDispatcher.pushBoolean(false, ctx);
                return;
            }
            profiler.sendRequestWithRetry("0", arg.toInt(), 3, ctx.tracer);
            // Continuing the example, exit(6) leaves depth 1 and exit(5) leaves depth 0, which
            // calls enableFileWatch with the saved false.
            ctx.tracer.depth--;
            if (ctx.tracer.depth == 0) {
                profiler.enableFileWatch(ctx.tracer.savedEnabled, ctx.tracer);
            }
            success = true;
        }
        OpDispatcher.pushBoolean(success, ctx);
    }

    public static void recordEvent(String name, int type, int depth, ProfilerState state) {
        if (profiler != null) {
            profiler.sendRequestWithRetry(name, type, depth, state);
        }
    }

    public static class ProfilerState {
        public static ProfilerState instance;
        public LegoAbFlags events;
        public int depth;
        public boolean savedEnabled;
        public boolean enabled;
        public boolean recording;

        {
            events = new LegoAbFlags();
            enabled = false;
            recording = false;
            depth = 0;
            savedEnabled = false;
        }

        private ProfilerState() {

        }

        /**
         * Each call replaces the shared static instance with a new state.
         */
        public static ProfilerState createInstance() {
            instance = new ProfilerState();
            return instance;
        }
    }
}
