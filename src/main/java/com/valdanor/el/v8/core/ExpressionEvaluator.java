/*
 * Evaluates Lego template expressions through one of three engines chosen per script: a tree
 * walker over Parser.Node trees (parseAndEvaluate, evalNode), a compiled bytecode path
 * (evaluateWithTiming via FrameHelper and BytecodeInterpreter), or a native VM held in vmState
 * (initVm, callVmFunction). evaluateScriptWithTiming picks the engine from the template's first
 * character and sets the mode flags on the shared ExpressionContext. That context also keeps the
 * scope stack and the call-id trace stack, which the tree walker pushes and pops around each call.
 * Later calls enter through executeNodeChecked or executeCm2Function, which refuse to run while
 * destroying is set, check the thread, and route a node by what its userData holds. destroy and
 * destroyDelayed release a VM on the main thread only when ownsVm is set.
 */
package com.valdanor.el.v8.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.callback.ScriptCallback;
import com.valdanor.el.v8.regexp.ErrorFactory;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoCrashReporter;
import com.valdanor.pinduoduo.lego.v8.context.LegoResultCallback;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.lego.v8.pool.VMStatePool;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.value.BytecodeInterpreter;
import com.valdanor.pinduoduo.m2.value.DebugProfiler;
import com.valdanor.pinduoduo.m2.value.FrameHelper;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.ScriptContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;
import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.bridge.VmBinder;

public class ExpressionEvaluator {
    /**
     * Native VM for scripts loaded through initVm. It is null before initVm, after releaseOwnedVm,
     * or when the native library is not loaded; VM calls then log, show a dialog and return
     * undefined.
     */
    public VMState vmState;
    /**
     * Shared evaluation state holding the scopes, the call-id stack, the mode flags, the tracer
     * and the Android context. The constructor creates it bound to this evaluator.
     */
    public ExpressionContext state;
    /**
     * Set by evaluateScriptWithTiming when it takes the VM path. destroyDelayed and releaseOwnedVm
     * do nothing while it is false. Once it is true, later templates not starting with "(" also go
     * to initVm.
     */
    public boolean ownsVm;
    public LegoContext context;
    /**
     * Set to the difference of two LegoUtils.nowNanos readings taken around argument conversion in
     * dispatchVmCall and evaluateNodeWithJson. The VM call itself is not included.
     */
    public long lastCallCostMs;
    /**
     * While true, executeNodeChecked and executeCm2Function log and return a null node without
     * running anything.
     */
    public boolean destroying;

    /**
     * Per-engine options of the layout diff: with memoEnabled, a node instance identical to the
     * component's origin node is not diffed again (LegoManagerImpl). Off by default.
     */
    public static class FlexConfig {
        public boolean memoEnabled;
    }

    public final FlexConfig flexConfig = new FlexConfig();

    /**
     * Records the template most recently passed to evaluateWithTiming.
     */
    private String lastTemplate;

    /**
     * Creates the state bound to this evaluator and gives it the Android context taken from the
     * LegoContext, so context must be non-null here.
     */
    public ExpressionEvaluator(LegoContext context) {
        this.context = context;
        this.state = new ExpressionContext(this);
        state.setContext(context.getContext());
    }

    /**
     * Same as the one-argument constructor, and also sets the script callback on the state.
     */
    public ExpressionEvaluator(LegoContext context, ScriptCallback engine) {
        this(context);
        state.setEngine(engine);
    }

    /**
     * Tree-walking evaluator. A null node gives a null node, the listed literal types return
     * themselves, type-8 operation nodes dispatch on their op code, and any other type gives a
     * null node. Control forms evaluate only the children they need. The default case is a call:
     * the op node is evaluated to a callee and each child to an argument.
     */
    private Parser.Node evalNode(Parser.Node node) {
        if (node == null)
            return Parser.Node.nullNode();

        int t = node.type;
        List<Parser.Node> k = node.children;

        switch (t) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 10:
                return node;  // 自解析节点
            case 8: {
                // The op of an operation node is itself a node, and its integer value selects the
                // operation.
                int op = node.op.toInt();
                switch (op) {
                    case 55:
                    case 59:
                        // These ops build list values from the raw children without evaluating
                        // them; see collectNodeArgs.
                        return collectNodeArgs(node);
                    // Builds a callable: k[0] is the body, and the remaining children are
                    // evaluated now and captured as closure values. The call id is carried over
                    // for tracing.
                    case 57: {
                        Parser.Node func = new Parser.Node();
                        func.type = Parser.Node.TYPE_OPERATION;
                        func.op = k.get(0);
                        func.closureValues = new ArrayList<>();
                        for (int i = 1; i < k.size(); i++) {
                            func.closureValues.add(evalNode(k.get(i)));
                        }
                        func.callId = node.callId;
                        return func;
                    }
                    // Children come in condition/value pairs. Conditions are evaluated in order,
                    // and the value paired with the first truthy one is evaluated and returned.
                    // For example, with children [c0, v0, c1, v1], c0 false and c1 true, the
                    // result is evalNode(v1). When no condition is truthy the result is undefined.
                    case 58: {
                        for (int j = 0; j < node.children.size(); j += 2) {
                            final Parser.Node expResult = k.get(j);
                            final Parser.Node evalResult = evalNode(expResult);
                            if (evalResult instanceof Parser.Node) {
                                if (evalResult.toBool()) {
                                    return evalNode(k.get(j + 1));
                                }
                            } else {
                                if (evalResult != null) {
                                    return evalNode(k.get(j + 1));
                                }
                            }
                        }
                        return Parser.Node.undefinedNode();
                    }
                    case 60: {
                        //while
                        while (true) {
                            // The condition is evaluated again before every pass. A null or falsy
                            // result ends the loop, and the body's results are discarded.
                            final Parser.Node conditionNode = evalNode(k.get(0));
                            if (conditionNode == null || !conditionNode.toBool())
                                break;
                            evalNode(k.get(1));
                        }
                        return Parser.Node.undefinedNode();
                    }
                    case 61: {
                        //switch
                        final Parser.Node condition = evalNode(k.get(0));
                        for (int i = 2; i < k.size(); i += 2) {
                            if (condition.equals(k.get(i))) {
                                return evalNode(k.get(i + 1));
                            }
                        }
                        return evalNode(k.get(1));
                    }
                    // Short-circuits: a falsy or null left value is returned as it is, without
                    // evaluating k[1]. Otherwise the result is k[1] evaluated.
                    case 62: {
                        final Parser.Node condition = evalNode(k.get(0));
                        if (condition instanceof Parser.Node) {
                            if (condition.toBool()) {
                                return evalNode(k.get(1));
                            } else {
                                return condition;
                            }
                        } else {
                            if (condition != null) {
                                return evalNode(k.get(1));
                            } else {
                                return condition;
                            }
                        }
                    }
                    case 63: {
                        //或操作符
                        final Parser.Node condition = evalNode(k.get(0));
                        if (condition instanceof Parser.Node) {
                            if (condition.toBool()) {
                                return condition;
                            } else {
                                return evalNode(k.get(1));
                            }
                        } else {
                            if (condition != null) {
                                return condition;
                            } else {
                                return evalNode(k.get(1));
                            }
                        }
                    }
                    // Only an undefined or null node as the left value falls through to k[1]. Any
                    // other value, including a Java null result, is returned unchanged.
                    case 64: {
                        final Parser.Node res = evalNode(k.get(0));
                        if (res != null && (res.type == Parser.Node.TYPE_UNDEFINED || res.type == Parser.Node.TYPE_NULL)) {
                            return evalNode(k.get(1));
                        } else {
                            return res;
                        }
                    }
                    // k[0] is the guarded body, k[1] is always evaluated last and its result
                    // returned, and the optional k[2] runs only when the body throws.
                    case 65: {
                        final Parser.Node node1 = k.get(0);
                        final Parser.Node node2 = k.get(1);
                        final Parser.Node node3 = k.size() == 3 ? k.get(2) : Parser.Node.undefinedNode();
                        // The scope depth is saved so that frames, and their call ids, pushed by
                        // calls that threw part-way can be popped back before the handler runs.
                        int depth = state.getScopes().size();
                        try {
                            evalNode(node1);
                        } catch (Exception e) {
                            while (state.getScopes().size() > depth) {
                                state.getScopes().pop();
                                popCallId();
                            }
                            evalNode(node3);
                            state.setRootNode(null);
                        } finally {
                            // 无论成功或失败都以第二个子节点的结果返回
                            return evalNode(node2);
                        }
                    }
                    // Every child is evaluated left to right as an argument before the callee
                    // runs.
                    default: {
                        ArrayList<Parser.Node> args = new ArrayList<>();
                        Parser.Node caller = evalNode(node.op);
                        //计算参数
                        for (int i = 0; i < node.children.size(); i++) {
                            args.add(evalNode(k.get(i)));
                        }
                        // A null callee, or one without a body, is handed to NodeExecutor together
                        // with the state.
                        if (caller == null || caller.op == null) {
                            return NodeExecutor.executeNode(caller, args, state);
                        } else {
                            //合并传入参数与闭包参数
                            ArrayList<Parser.Node> allParams = new ArrayList<>();
                            if (args.size() > 0) {
                                allParams.addAll(args);
                            }
                            if (caller.closureValues != null) {
                                allParams.addAll(caller.closureValues);
                            }
                            // Each call gets its own frame. args holds the call arguments followed
                            // by the closure values, and scopeArgs holds the closure values alone;
                            // for example, arguments a and b with closure [c] give args [a, b, c].
                            ExpressionContext.NodeBuffer localBuffer = new ExpressionContext.NodeBuffer();
                            localBuffer.args = allParams;
                            localBuffer.scopeArgs = caller.closureValues;
                            //设置栈帧参数
                            state.getScopes().push(localBuffer);
                            //追踪
                            pushCallId(node.callId);
                            Parser.Node execute = Parser.Node.nullNode();
                            //执行函数
                            if (isDirectBody(caller.op)) {
                                execute = callDirectBody(caller.op, allParams);
                            } else
                                execute = evalNode(caller.op);
                            //释放栈帧信息
                            state.getScopes().pop();
                            popCallId();
                            return execute;
                        }
                    }
                }
            }
            default:
                return Parser.Node.nullNode();
        }
    }

    /**
     * Removes the newest call id, if any, and leaves an empty stack as it is. It locks on the list
     * itself, as pushCallId and executeNode do.
     */
    private void popCallId() {
        synchronized (state.m1Stack) {
            if (NullSafeOps.safeListSize(state.m1Stack) >= 1) {
                state.m1Stack.remove(NullSafeOps.safeListSize(state.m1Stack) - 1);
            }
        }
    }

    /**
     * Appends a call id under the same lock as popCallId.
     */
    private void pushCallId(int id) {
        synchronized (state.m1Stack) {
            state.m1Stack.add(id);
        }
    }

    /**
     * Recursively turns op 59 into a list via Node.fromList and ops 55/158 into a list via
     * Node.newListNode. Type-8 children are collected the same way, and other children are kept as
     * they are. Unknown ops give undefined.
     */
    private Parser.Node collectNodeArgs(Parser.Node node) {
        int op = node.op.toInt();
        switch (op) {
            case 59: {
                //缓存所需要的参数
                List<Parser.Node> values = new ArrayList<>();
                for (int i = 0; i < NullSafeOps.safeListSize(node.children); i++) {
                    // Only operation-typed children recurse, so an operation child whose op is not
                    // 55, 59 or 158 becomes undefined in the list.
                    if (NullSafeOps.safeListGet(node.children, i).type == Parser.Node.TYPE_OPERATION) {
                        values.add(collectNodeArgs(NullSafeOps.safeListGet(node.children, i)));
                    } else {
                        values.add(NullSafeOps.safeListGet(node.children, i));
                    }
                }
                return Parser.Node.fromList(values);
            }
            // These ops differ from op 59 only in the list constructor used for the result.
            case 55:
            case 158: {
                //缓存所需要的参数
                List<Parser.Node> values = new ArrayList<>();
                for (int i = 0; i < NullSafeOps.safeListSize(node.children); i++) {
                    if (NullSafeOps.safeListGet(node.children, i).type == Parser.Node.TYPE_OPERATION) {
                        values.add(collectNodeArgs(NullSafeOps.safeListGet(node.children, i)));
                    } else {
                        values.add(NullSafeOps.safeListGet(node.children, i));
                    }
                }
                return Parser.Node.newListNode(values);
            }
            default: {
                return Parser.Node.undefinedNode();
            }
        }
    }

    /**
     * Runs before each top-level execution. It records this context for crash reports, warns when
     * running off the main thread, and throws when the state requires the main thread and
     * execution is not skipped.
     */
    private void checkBeforeExecute() {
        LegoCrashReporter.getInstance().setActiveContext(context);

        // isSkipExecute suppresses both the warning and the main-thread check.
        if (context != null && !state.isSkipExecute())
            LegoUtils.warnOffMainThread(context.getCacheKey(), state.getExprType());

        if (state.isMainThreadOnly() && !state.isSkipExecute()
                && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            PLog.e("Lego_Expression", "not run in mainThread");
            throw new RuntimeException("乐高不支持在后台线程执行");
        }
    }

    /**
     * Alerts on the top activity, naming the page, when a call reaches a released VM. It does
     * nothing when Lego is disabled for the context or the top activity is not usable.
     */
    private void showReleasedVmError() {
        if (context == null || !context.isLegoEnabled()) return;

        Activity activity = LegoDependency.getHost().getTopActivity();
        if (LegoUtils.isActivityInvalid(activity))
            return;

        new AlertDialog.Builder(activity)
                .setTitle("Lego VM 错误")
                .setMessage("正在使用已销毁的Lego VM, 请检查Lego坑位是否内存泄漏, slot_name: " + context.pageName)
                .create()
                .show();
    }

    /**
     * 记录 VM 执行错误及其 JS 调用栈
     */
    private static void reportVmError(VMState vm, Throwable t) {
        if (vm == null) return;

        LegoContext context = vm.getContext();
        if (context == null) return;

        ExpressionEvaluator scriptEngine = context.getScriptEngine();
        // The parse state comes from the engine registered on the VM's context, which need not be
        // the evaluator that made the call.
        ExpressionContext parseState = scriptEngine == null ? null : scriptEngine.state;

        TaggedLogger logger = context.getLogger();
        logger.error("ExpressionContext", "error occurs when executing cm2 code", t);
        // Reading the JS stack is in its own try, so a failure there is only logged and the
        // reportError below still runs.
        try {
            // error: [1]:error, [2]:bt
            String[] errorBt = vm.getErrorBt();
            logger.error("ExpressionContext", "js error = " + errorBt[1]);
            logger.error("ExpressionContext", "js bt:[" + errorBt[2] + "]");
            // The error text at index 1 is passed to the context's error callback as a string
            // node.
            context.callOnError(new Parser.Node(errorBt[1]));
        } catch (Throwable st) {
            logger.error("ExpressionContext", "error occurs again", st);
        }

        if (parseState != null) {
            parseState.reportError(NullSafeOps.safeThrowableMessage(t), t);
        }
    }

    /**
     * Converts the arguments and calls a VM function. A given arg becomes the only VM argument and
     * args is ignored: strings and JsonObjects are converted from their string form, other objects
     * directly. Without arg, each node in args is converted in order, and a null args passes a
     * null argument array.
     */
    private Parser.Node dispatchVmCall(JSFunction callback, List<Parser.Node> args, Object arg) throws CallJSException {
        if (vmState == null) {
            context.getLogger().error("LegoV8.Expression", "dispatch call to cm2 vm, but vm is null (released), vm so loaded: " + VmBinder.isLoaded());
            showReleasedVmError();
            return Parser.Node.undefinedNode();
        }

        long startTime = LegoUtils.nowNanos();

        VMTValue[] callArgs = null;
        VMTValue jsonArg = null;

        if (arg != null) {
            if (arg instanceof String) {
                jsonArg = xmg.mobilebase.lego.c_m2.ValueConverter.fromString(vmState, (String) arg);
            } else if (arg instanceof JsonObject) {
                jsonArg = xmg.mobilebase.lego.c_m2.ValueConverter.fromString(vmState, arg.toString());
            } else {
                jsonArg = VMTValue.fromJavaObject(vmState, arg);
            }

            callArgs = new VMTValue[]{jsonArg};
        } else {
            if (args != null) {
                callArgs = new VMTValue[args.size()];
            }

            if (callArgs != null) {
                for (int i = 0; i < callArgs.length; i++) {
                    callArgs[i] = xmg.mobilebase.lego.c_m2.ValueConverter.toVMTValue(vmState, args.get(i));
                }
            }
        }

        // Only argument conversion is measured here, in LegoUtils.nowNanos units.
        lastCallCostMs = LegoUtils.nowNanos() - startTime;

        return callVmFunction(callback, callArgs);
    }

    @SneakyThrows
    /**
     * A function body is direct when its node carries a host function (ExpressionFunction) instead
     * of an expression tree.
     */
    private static boolean isDirectBody(Parser.Node body) {
        return body.userData instanceof ExpressionFunction;
    }

    /**
     * Calls a direct body's host function with the merged parameters; a result that is not a node
     * is wrapped in one.
     */
    private Parser.Node callDirectBody(Parser.Node body, List<Parser.Node> params) {
        // The parameters are copied into a new Object list, so the host function cannot change the
        // caller's list itself.
        Object result = ((ExpressionFunction) body.userData).call(new ArrayList<Object>(params), state);
        return result instanceof Parser.Node ? (Parser.Node) result : Parser.Node.fromObject(result);
    }

    /**
     * Top-level dispatch by userData. A JSFunction goes to the VM, a FunctionTemplate goes to the
     * state's executeFunction with the args converted to JsValue, and anything else runs in the
     * tree walker inside a fresh frame. A null node throws a CallJSException.
     */
    private Parser.Node executeNode(Parser.Node node, List<Parser.Node> args, Object arg) throws CallJSException {
        if (node == null)
            throw ErrorFactory.createCallJSException("Expression", "模板为空");

        if (node.userData instanceof JSFunction) {
            return dispatchVmCall((JSFunction) node.userData, args, arg);
        }

        if (node.userData instanceof ScriptContext.FunctionTemplate) {
            JsValue[] callArgs = null;
            if (args != null) {
                callArgs = new JsValue[args.size()];
            }

            if (callArgs != null) {
                for (int i = 0; i < callArgs.length; i++) {
                    callArgs[i] = JsValue.fromParserNode(args.get(i));
                }
            }

            return state.executeFunction(JsValue.fromParserNode(node), callArgs).toParserNode();
        }

        // The call-id trace is reset at every top-level tree call, so ids left by an earlier run
        // that threw do not pile up.
        synchronized (state.m1Stack) {
            state.m1Stack.clear();
        }

        //合并传入参数与闭包参数
        ArrayList<Parser.Node> allParams = new ArrayList<>();
        if (args != null && args.size() > 0) {
            allParams.addAll(args);
        }
        if (node.closureValues != null) {
            allParams.addAll(node.closureValues);
        }
        ExpressionContext.NodeBuffer localBuffer = new ExpressionContext.NodeBuffer();
        localBuffer.args = allParams;
        localBuffer.scopeArgs = node.closureValues;
        // The depth is saved before the push so that the handler can pop this frame and any nested
        // frames left by a throwing call.
        int depth = state.getScopes().size();
        //设置栈帧参数
        state.getScopes().push(localBuffer);

        Parser.Node result;

        try {
            // A tree body records its call id for tracing, a direct body (a host function) is invoked
            // with the merged parameters, and a node without a body is evaluated itself.
            if (node.op != null && !isDirectBody(node.op)) {
                //追踪
                synchronized (state.m1Stack) {
                    state.m1Stack.add(node.callId);
                }
                result = evalNode(node.op);
            } else if (node.op != null && isDirectBody(node.op)) {
                result = callDirectBody(node.op, allParams);
            } else {
                result = evalNode(node);
            }
        } catch (Exception e) {
            // On failure, the error is logged with the root node text and sent to the context as a
            // map with name TypeError and that text as its message, then rethrown.
            while (state.getScopes().size() > depth) {
                state.getScopes().pop();
            }
            String s = state.getRootNodeText();
            context.getLogger().error("Expressions", s, e);
            state.logError(s, e);
            HashMap<Parser.Node, Parser.Node> errormap = new HashMap<>();
            errormap.put(new Parser.Node("name"), new Parser.Node("TypeError"));
            errormap.put(new Parser.Node("message"), new Parser.Node(s));
            context.callOnError(Parser.Node.newMapNode(errormap));
            throw e;
        }

        //释放栈帧信息
        state.getScopes().pop();

        return result;
    }


    /**
     * Releases the context's resources and the current VM before initVm replaces it. initVm
     * assigns vmState again right after this call.
     */
    private void destroyVmInstance() {
        context.getLogger().info("LegoV8.Expression", "destroy current cm2Instance:" + (vmState != null ? vmState.selfId : "null"));
        context.releaseResources();
        if (vmState != null)
            vmState.release();
    }

    /**
     * Runs on the main thread, posted by destroyDelayed. Clearing vmState makes later calls take
     * the released-VM path instead of calling into the VM.
     */
    private void releaseOwnedVm() {
        if (ownsVm && vmState != null) {
            vmState.release();
            vmState = null;
        }
    }

    /**
     * Runs a template on the bytecode path without timing.
     */
    public Object evaluate(String template, final LegoContext context) {
        return evaluateWithTiming(template, context, null);
    }

    /**
     * Compiles the template with FrameHelper and runs it with BytecodeInterpreter against the
     * given context; evaluateScriptWithTiming treats the result as a JsValue. When a callback is
     * given, its start, parse-end/execute-start and end fields get wall-clock milliseconds.
     */
    public Object evaluateWithTiming(String template, final LegoContext context, LegoResultCallback callback) {
        // Tracing turns on only when event tracing is enabled and a debug bridge is registered.
        // This method never turns it off.
        if (state.tracer.events.enabled && DebugRegistry.getInstance().hasDebugBridge()) {
            state.tracer.enabled = true;
        }

        state.initExtension();

        lastTemplate = template;
        // t0
        if (callback != null)
            callback.startTime = System.currentTimeMillis();
        // Profiler events 2 and 3 bracket the compile step when tracing is on.
        if (state.tracer.enabled)
            DebugProfiler.recordEvent("0", 1033, 2, state.tracer);
        FrameHelper.Source program = FrameHelper.compile(template, state, "0");
        if (state.tracer.enabled)
            DebugProfiler.recordEvent("0", 1033, 3, state.tracer);
        // t1
        if (callback != null)
            callback.parseEndTime = callback.executeStartTime = System.currentTimeMillis();

        Object result = BytecodeInterpreter.runScript(program, state, context);

        if (callback != null)
            callback.endTime = System.currentTimeMillis();
        return result;
    }

    /**
     * Schedules release with zero delay, so it still runs on a later main-thread turn rather than
     * at once.
     */
    public void destroy() {
        destroyDelayed(0);
    }

    /**
     * Does nothing when this evaluator does not own a VM or none exists. The check is made when
     * scheduling, and releaseOwnedVm checks again when it runs.
     */
    public void destroyDelayed(long delayMs) {
        if (!ownsVm || vmState == null)
            return;

        LegoHandler.postDelayOnMain("Expression.destroy", this::releaseOwnedVm, delayMs);
    }

    public void setAndroidContext(Context ctx) {
        state.setContext(ctx);
    }

    public void setSkipExecute(boolean value) {
        state.setEnabled(value);
    }

    /**
     * Legacy path: the params object is pushed as a one-argument frame before parsing, and that
     * frame is popped only when params was given and the call returns normally.
     */
    public Parser.Node parseAndEvaluate(String template, JSONObject params, LegoResultCallback callback) {
        LegoCrashReporter.getInstance().setActiveContext(context);

        Parser.Node rootNode;
        if (params != null) {
            ArrayList<Parser.Node> array = new ArrayList<>();
            array.add(ValueConverter.jsonToNode(params));

            ExpressionContext.NodeBuffer localBuffer = new ExpressionContext.NodeBuffer();
            localBuffer.args = array;
            state.getScopes().push(localBuffer);
        }

        // An empty template pops the params frame at once and yields undefined, leaving the
        // callback untouched.
        if (TextUtils.isEmpty(template)) {
            if (params != null) {
                state.getScopes().pop();
            }
            return Parser.Node.undefinedNode();
        }

        if (callback != null)
            callback.startTime = System.currentTimeMillis();
        rootNode = FrameHelper.parseExpression(template);  // 解析模板
        if (callback != null)
            callback.parseEndTime = callback.executeStartTime = System.currentTimeMillis();
        Parser.Node result;
        try {
            // Unlike executeNode, this path neither resets the call-id trace nor pushes a call id
            // for the root.
            result = evalNode(rootNode);
        } catch (Exception e) {
            // Errors are reported to the context the same way as in executeNode, then rethrown.
            final String text = state.getRootNodeText();
            context.getLogger().error("Expressions", text, e);
            state.logError(text, e);
            HashMap<Parser.Node, Parser.Node> errormap = new HashMap<>();
            errormap.put(new Parser.Node("name"), new Parser.Node("TypeError"));
            errormap.put(new Parser.Node("message"), new Parser.Node(text));
            context.callOnError(Parser.Node.newMapNode(errormap));
            throw e;
        } finally {
            if (callback != null)
                callback.endTime = System.currentTimeMillis();
        }
        if (params != null) {
            state.getScopes().pop();
        }
        return result;
    }

    /**
     * JSFunction 节点直接交给 VM 执行, 否则把 JSON 数据转为参数后执行节点。
     */
    public Object evaluateNodeWithJson(Parser.Node jsonNode, JSONObject data) throws CallJSException {
        if (jsonNode != null && jsonNode.userData instanceof JSFunction) {
            return executeNodeChecked(jsonNode, null, data);
        }

        // Only the JSON conversion is timed. A null data gives an empty argument list.
        long startTime = LegoUtils.nowNanos();

        ArrayList<Parser.Node> params = new ArrayList<>();
        if (data != null) {
            params.add(ValueConverter.jsonToNode(data));
        }
        lastCallCostMs = LegoUtils.nowNanos() - startTime;

        return evaluateNodeWithList(jsonNode, params);
    }

    /**
     * Each JSON object becomes one positional argument, in order. With none, the node runs with no
     * arguments.
     */
    public Object evaluateNodeWithJsons(Parser.Node node, JSONObject... data) throws CallJSException {
        if (data == null || data.length == 0)
            return evaluateNode(node);

        ArrayList<Parser.Node> params = new ArrayList<>();
        for (JSONObject json : data) {
            params.add(ValueConverter.jsonToNode(json));
        }

        return evaluateNodeWithList(node, params);
    }

    public JsValue applyJsonToValue(JsValue value, JSONObject data) {
        return state.executeWithJson(value, data);
    }

    public JsValue combineValues(JsValue a, JsValue b) {
        return state.executeWithArg(a, b);
    }

    public JsValue negateValue(JsValue value) {
        return state.executeNoArgs(value);
    }

    /**
     * A null arg gives zero arguments, not one null argument.
     */
    public Parser.Node evaluateNodeWithArg(Parser.Node node, Parser.Node arg) throws CallJSException {
        ArrayList<Parser.Node> params = new ArrayList<>();
        if (arg != null) {
            params.add(arg);
        }
        return evaluateNodeWithList(node, params);
    }

    public Parser.Node evaluateNode(Parser.Node node) throws CallJSException {
        ArrayList<Parser.Node> params = new ArrayList<>();
        return evaluateNodeWithList(node, params);
    }

    public Parser.Node evaluateNodeWithList(Parser.Node node, List<Parser.Node> params) throws CallJSException {
        return executeNodeChecked(node, params, null);
    }

    /**
     * Shared entry for running nodes. It skips while destroying, checks the thread rules, runs
     * executeNode, and logs any call taking over 1000 ms with the context's cache key.
     */
    public Parser.Node executeNodeChecked(Parser.Node node, List<Parser.Node> params, Object arg) throws CallJSException {
        if (destroying) {
            LegoLog.error("LegoV8.Expression", "executeNode: destroyingAndSkipExecute");
            return Parser.Node.nullNode();
        }

        checkBeforeExecute();

        final long t0 = System.currentTimeMillis();
        final Parser.Node result = executeNode(node, params, arg);

        final long cost = System.currentTimeMillis() - t0;
        if (cost > 1000L)
            LegoLog.info("LegoV8.Expression", ">>>>> Dispatching to function %s, cost time: %s",
                    context.getCacheKey(),
                    cost);

        return result;
    }

    public Parser.Node callVmFunction(JSFunction func, VMTValue... args) throws CallJSException {
        // Works on a local copy of vmState for the whole call.
        VMState instance = vmState;

        if (instance == null) {
            context.getLogger().error("LegoV8.Expression", "call cm2 function, but vm is null (released), vm so loaded: " + VmBinder.isLoaded());
            showReleasedVmError();
            return Parser.Node.undefinedNode();
        }

        try {
            // The returned VM value is converted to a node and then freed in the VM. Failures are
            // reported with the JS stack and rethrown.
            VMTValue returnValue = instance.callJSFunction(func, args);
            Parser.Node result = xmg.mobilebase.lego.c_m2.ValueConverter.toNode(instance, returnValue);
            returnValue.free(instance);
            return result;
        } catch (Throwable t) {
            reportVmError(instance, t);
            throw t;
        }
    }

    /**
     * Static variant for callers that hold a VMState. It logs and skips a null or released VM;
     * otherwise it calls without a result and reports failures before rethrowing.
     */
    public static void executeVoidFunction(VMState vm, JSFunction func, VMTValue... args) throws CallJSException {
        if (vm == null || vm.released()) {
            PLog.e("LegoV8.Expression", "executeVoidFunction vm is released");
            return;
        }

        try {
            vm.callVoidJSFunction(func, args);
        } catch (Throwable t) {
            reportVmError(vm, t);
            throw t;
        }
    }

    @SneakyThrows
    public Parser.Node executeCm2Function(JSFunction func, List<Parser.Node> args, Object arg) throws CallJSException {
        if (destroying) {
            LegoLog.error("LegoV8.Expression", "executeCm2Function: destroyingAndSkipExecute");
            return Parser.Node.nullNode();
        }

        if (func == null)
            throw ErrorFactory.createCallJSException("executeCm2Function", "模板为空");

        checkBeforeExecute();
        final long t0 = System.currentTimeMillis();
        final Parser.Node result = dispatchVmCall(func, args, arg);

        final long cost = System.currentTimeMillis() - t0;
        if (cost > 1000L)
            LegoLog.info("LegoV8.Expression", ">>>>> Dispatching to function %s, cost time: %s",
                    context.getCacheKey(),
                    cost);

        return result;
    }

    public JsValue invokeValue(JsValue ref, JsValue[] args) {
        return state.executeFunction(ref, args);
    }

    /**
     * Switches the state to m2 mode and builds a fresh VM for the template, replacing any existing
     * one. Without the native library it returns undefined and leaves vmState as it was.
     */
    public Object initVm(String template) throws CallJSException {
        final long t0 = LegoUtils.nowNanos();

        state.m1Mode = false;
        state.m2Mode = true;

        if (!VmBinder.isLoaded()) {
            PLog.e("LegoV8.Expression", "vm so load failed, stop accessing jni, " + "cm2Instance kept null");
            return Parser.Node.undefinedNode();
        }

        if (vmState != null)
            destroyVmInstance();

        final long t1 = LegoUtils.nowNanos();

        // With the pre-init flag, the native side is initialized first and the VM comes from
        // VMStatePool; otherwise a new VMState is built for the context.
        if (LegoAbFlags.hasPreStaticObjInit()) {
            final long t2 = LegoUtils.nowNanos();
            VmBinder.initialize();
            context.nativeLoadCost = LegoUtils.nowNanos() - t2;
            vmState = VMStatePool.getInstance().obtainVMState(context);
        } else {
            vmState = new VMState(context);
        }

        final long t3 = LegoUtils.nowNanos();
        // A release watcher is attached only when one of two flags is set, and the finalize
        // watcher wins when both are. With neither flag set, no watcher is attached.
        if (LegoAbFlags.isUseFinalizeWatch()) {
            vmState.vmReleaseRunnable = new VMReleaseFinalizeWatcher(vmState.selfId,
                    vmState.getNativePtr(),
                    context.getCacheKey());
        } else if (LegoAbFlags.isVmWatchStrategyEnabled()) {
            vmState.vmReleaseRunnable = new VMReleaseRunnable(vmState.selfId,
                    vmState.getNativePtr(),
                    context.getCacheKey());
            FinalizerWatchStrategy.watch(vmState);
        }

        final long t4 = LegoUtils.nowNanos();
        context.getLogger().info("LegoV8.Expression", "initCM2, sessionid:" + vmState.selfId);
        final long t5 = LegoUtils.nowNanos();
        Parser.Node node = vmState.evalNew(template);
        final long t6 = LegoUtils.nowNanos();

        // Stage costs are stored on the context as LegoUtils.nowNanos differences. t1-t0 covers
        // the library check and any destroy, t3-t1 VM creation, t4-t3 watcher setup, t5-t4 logging
        // and t6-t5 evaluation.
        context.loadCheckCost = t1 - t0;
        context.createVmCost = t3 - t1;
        context.releaseHookCost = t4 - t3;
        context.logCost = t5 - t4;
        context.evalCost = t6 - t5;

        return node;
    }

    public Object evaluateScript(final String template) throws Exception {
        return evaluateScriptWithTiming(template, null);
    }

    /**
     * Picks the engine from the template's first character. "(" runs the tree walker and reports
     * the page as deprecated. Otherwise, unless the VM is already owned or the template starts
     * with "b", the bytecode path runs and its JsValue becomes a node. All other templates set
     * ownsVm and are loaded into a native VM.
     */
    public Object evaluateScriptWithTiming(final String template, LegoResultCallback callback) throws Exception {
        Object result;
        try {
            //M1|M2|cm2 switch here
            if (template.startsWith("(")) {
                state.m1Mode = true;
                state.m2Mode = false;

                LegoUtils.reportDeprecatedPage(context);

                result = parseAndEvaluate(template, null, callback);
            } else if (!ownsVm && !template.startsWith("b")) {
                state.m1Mode = false;
                state.m2Mode = true;
                JsValue value = (JsValue) this.evaluateWithTiming(template, context, callback);
                result = value.toParserNode();
            } else {
                ownsVm = true;
                result = initVm(template);
            }
        } catch (Exception e) {
            // Every failure is logged with the template's length and up to its first 100
            // characters, then rethrown as a new exception.
            String templateMsg;
            if (template == null)
                templateMsg = "template=null";
            else
                templateMsg = "template.length=" + template.length() + " , startWith=" + (template.length() > 100 ? template.substring(0, 100) : template);

            LegoLog.info("LegoV8.Expression", "getAst " + templateMsg);
            // M2 exceptions carry the compile frame, whose error and stack are put into the
            // rethrown message.
            if (e instanceof ErrorReporter.M2Exception) {
                final ScriptContext.CompileFrame f = ((ErrorReporter.M2Exception) e).context.runtimeState;
                final String errorMsg = "M2 InternalError: error = " + f.error + " stacktrace = " + f.errorStack;
                this.context.getLogger().error("Expression", errorMsg + " templateMsg=" + templateMsg);
                throw ErrorFactory.newException("Expression", errorMsg);
            }

            this.context.getLogger().error("Expression", "parse and execute main fail: " + e.getMessage() + " templateMsg=" + templateMsg);
            e.printStackTrace();
            throw ErrorFactory.newException("Expression", "parse and execute main fail: " + e.getMessage());
        }
        return result;
    }

    public void setDevToolsEnabled(boolean enabled) {
        // The same flag makes execution main-thread-only. Disabling it returns before debug mode
        // is touched, so the interpreter keeps its last debug setting.
        state.setMainThreadOnly(enabled);
        if (!enabled) {
            return;
        }

        LegoDebugBridge bridge = DebugRegistry.getInstance().getDebugBridge();
        // Debug mode follows the registered bridge's devtools setting, and is false when no bridge
        // is registered.
        boolean useDevTools = bridge != null && bridge.isUseDevTools();
        BytecodeInterpreter.setDebugMode(useDevTools);
    }
}
