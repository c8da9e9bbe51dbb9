/*
 * Holds the state of one expression engine and runs script functions on it. Callers enter through
 * executeFunction or its JSON and single-argument wrappers. These check threading and the
 * destroying flag, then call invokeFunction. invokeFunction lays the closure, the this value and
 * the arguments into runtimeState.slots and pushes a ScriptContext frame. It then either
 * dispatches a native function through OpDispatcher or hands the frame to BytecodeInterpreter.
 * Failures are logged to the host's logger and reported through reportErrorDetail, and
 * runtimeState must be set before any call.
 */
package com.valdanor.el.v8.core;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.callback.NoOpScriptCallback;
import com.valdanor.el.v8.callback.ScriptCallback;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoCrashReporter;
import com.valdanor.pinduoduo.lego.v8.context.PayloadHelper;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.v8log.M2LogBuffer;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.m2function.IndexedList;
import com.valdanor.pinduoduo.m2.m2function.V8Callback;
import com.valdanor.pinduoduo.m2.value.BytecodeInterpreter;
import com.valdanor.pinduoduo.m2.value.DebugProfiler;
import com.valdanor.pinduoduo.m2.value.FrameHelper;
import com.valdanor.pinduoduo.m2.value.GlobalBuiltins;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;
import com.valdanor.pinduoduo.m2.value.PrimitiveProtos;
import com.valdanor.pinduoduo.m2.value.ProxyOps;
import com.valdanor.pinduoduo.m2.value.RegExpEngine;
import com.valdanor.pinduoduo.m2.value.ScriptContext;
import com.valdanor.pinduoduo.m2.value.ValueSlotProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;
import xmg.mobilebase.lego.c_m2.bezier.VMFunction;

/**
 * Execution context for m1/m2 expressions.
 */
public class ExpressionContext {

    /**
     * m2Mode and m1Mode select the string getExprType returns, and m2Mode wins when both are set.
     */
    public boolean m2Mode = false;
    public boolean m1Mode = false;
    /**
     * Source for getRootNodeText. NodeExecutor also fills it with an error node when a call fails
     * and no root is set yet.
     */
    private Parser.Node rootNode;
    public List<Parser.Node> pendingNodes = new ArrayList<>();
    /**
     * Null until setEngine runs, and setEngine never stores null. logNodeError and logError
     * dereference it, so setEngine must have been called first.
     */
    private ScriptCallback engine;

    private HashMap<Integer, Parser.Node> nodesById = new HashMap<>();
    /**
     * Per-frame value lists, keyed by call-frame index and created lazily by getOrCreateSlots.
     */
    private IndexedList<IndexedList<JsValue>> slots = new IndexedList<>();

    /**
     * Custom op handlers keyed by op number. The map is null until the first registerM2Function
     * call.
     */
    @Nullable
    public Map<Integer, V8Callback> m2Functions;

    /**
     * Holds VMFunction handlers registered by registerCm2Function, kept apart from m2Functions and
     * also created on first use.
     */
    @Nullable
    public Map<Integer, VMFunction> cm2Functions;

    public static class NodeBuffer {
        public List<Parser.Node> args;
        public List<Parser.Node> scopeArgs;
    }

    private Stack<NodeBuffer> scopes = new Stack<>();

    /**
     * getM1Stack reads this list while holding its monitor and prints the newest entry first.
     */
    @NonNull
    public final List<Integer> m1Stack = new ArrayList<>();

    private Context context;
    /**
     * Register stack, frame stack, vararg store and open upvalues shared by every call made
     * through invokeFunction.
     */
    public ScriptContext.CompileFrame runtimeState;
    public int[] indexStack;
    /**
     * Volatile, so a value set on another thread is seen by executeFunction. When it is set, the
     * off-main-thread warning and the main-thread exception are both skipped.
     */
    private volatile boolean skipExecute;
    /**
     * When true, executeFunction returns undefined without running anything.
     */
    public boolean destroying;

    public void setRootNode(Parser.Node root) {
        rootNode = root;
    }

    /**
     * Returns "" when no root is set. A string node yields its text, a map node is converted to a
     * JSONObject and serialized, and any other type falls back to toString.
     */
    @NonNull
    public String getRootNodeText() {
        if (rootNode != null) {
            switch (rootNode.type) {
            case Parser.Node.TYPE_STRING:
                return rootNode.getString();
            case Parser.Node.TYPE_MAP:
                JSONObject json = (JSONObject) ValueConverter.nodeToJson(rootNode);
                return json.toString();

            default:
                return rootNode.toString();
            }
        } else {
            return "";
        }
    }

    public ScriptCallback getEngine() {
        return engine;
    }

    /**
     * A null engine is replaced by NoOpScriptCallback, so error callbacks after this call always
     * have a target.
     */
    public void setEngine(ScriptCallback engine) {
        if (engine == null) {
            this.engine = new NoOpScriptCallback();
            return;
        }
        this.engine = engine;
    }

    /**
     * The VM runs on the thread that calls it (the main thread), never in a worker thread of its
     * own, so there is no worker to name.
     */
    public boolean hasWorker() {
        return false;
    }

    /**
     * Returns null, in line with hasWorker returning false.
     */
    public String getWorkerId() {
        return null;
    }

    public boolean isSkipExecute() {
        return skipExecute;
    }

    public String nullRefLabel() {
        return "ref null";
    }

    public void setSkipExecute(boolean skipExecute) {
        this.skipExecute = skipExecute;
    }

    /**
     * Taken from vm.context in the constructor and replaceable by setHost. Without it,
     * executeFunction skips the thread warning and error reporting and only logs through PLog.
     */
    @Nullable
    private LegoContext host;

    public List<FrameHelper.Source> callbacks = new ArrayList<>(16);

    public void setContext(Context context) {
        if (context == null) {
            LegoLog.debug("ExpressionContext", "Expression.setContext is null");
        }
        this.context = context;
    }

    public void setHost(LegoContext host) {
        this.host = host;
    }

    public JsValue nullValue = JsValue.newTable();

    /**
     * Creates the list for callFrame on the first request and returns that same instance
     * afterwards.
     */
    public IndexedList<JsValue> getOrCreateSlots(int callFrame) {
        if (slots.get(callFrame) == null) {
            slots.put(callFrame, new IndexedList<>());
        }
        return slots.get(callFrame);
    }

    public Stack<NodeBuffer> getScopes() {
        return scopes;
    }

    /**
     * Converts each JsValue argument to a parser node and evaluates through vm; a null paramList
     * means no arguments.
     */
    public JsValue invokeJs(JsValue value, List<JsValue> paramList) throws CallJSException {
        List<Parser.Node> pendingNodes = new ArrayList<>();
        if (paramList != null) {
            for (JsValue value1 : paramList) {
                pendingNodes.add(value1.toParserNode());
            }
        }
        Parser.Node funcNode = vm.evaluateNodeWithList(value.toParserNode(), pendingNodes);
        return JsValue.fromParserNode(funcNode);
    }

    public Parser.Node invokeNodes(Parser.Node target, List<Parser.Node> argumentNodes) throws CallJSException {
        return vm.evaluateNodeWithList(target, argumentNodes);
    }

    public LegoContext getHost() {
        return host;
    }

    public ExpressionEvaluator vm;

    /**
     * vm must be non-null, because host is read from vm.context right away.
     */
    public ExpressionContext(ExpressionEvaluator vm) {
        this.vm = vm;
        this.host = vm.context;
    }

    /**
     * Built with this context during construction. extension stays null until initExtension or a
     * direct assignment.
     */
    public PrimitiveProtos accessor = new PrimitiveProtos(this);
    public ValueSlotProvider extension = null;

    public M2LogBuffer m2Runtime = new M2LogBuffer();
    /**
     * Entry point for running a function from outside the interpreter. It registers the host with
     * the crash reporter, enforces the thread rule, honours destroying, and times the call. A call
     * longer than 1000 ms is logged with the host's cache key; for example, a 1200 ms call is
     * logged.
     */
    public JsValue executeFunction(JsValue fn, JsValue[] args) {
        LegoCrashReporter.getInstance().setActiveContext(host);
        if (host != null && !skipExecute) {
            LegoUtils.warnOffMainThread(host.getCacheKey(), getExprType());
        }

        try {
            // This applies only when mainThreadOnly is set. Off the main looper's thread it
            // throws, unless skipExecute is set, in which case the function runs anyway.
            if (mainThreadOnly && Thread.currentThread() != Looper.getMainLooper().getThread()) {
                // m2强制在主线程运行
                if (!skipExecute) {
                    PLog.e("Lego_Expression", "m2 not run in mainThread");
                    throw new RuntimeException("乐高不支持在后台线程执行");
                }
            }

            if (destroying) {
                PLog.i("ExpressionContext", "executeNodeM2: destroyingAndSkipExecute");
                return JsValue.newUndefined();
            }

            long st = System.currentTimeMillis();
            JsValue res = invokeFunction(fn, args, null);
            long costTime = System.currentTimeMillis() - st;
            // m2函数执行耗时日志
            if (costTime > 1000)
                LegoLog.info("LegoV8.Expression", ">>>>> Dispatching to m2 function %s, cost time: %s", host != null ? host.getCacheKey() : null, costTime);
            return res;
        } catch (Throwable e) {
            // Without a host there is no logger, so the error is logged through PLog and rethrown.
            if (host == null) {
                PLog.e("ExpressionContext", "error occurs when executing code: " + e);
                throw e;
            }
            // With a host, the throwable is logged, then runtimeState's script error and backtrace
            // are logged and passed to host.callOnError. A failure in that step is logged on its
            // own, so the original throwable is still reported with code 1003 and rethrown.
            TaggedLogger logger = host.getLogger();
            logger.error("ExpressionContext", "error occurs when executing code", e);
            try {
                logger.error("ExpressionContext", "js error = " + runtimeState.error);
                logger.error("ExpressionContext", "js bt:" + runtimeState.errorStack);
                if (host != null) {
                    host.callOnError(runtimeState.error);
                }
            } catch (Throwable ie) {
                logger.error("ExpressionContext", "error occurs again", ie);
            }
            reportError(NullSafeOps.safeThrowableMessage(e), e);
            throw e;
        }

    }


    /**
     * Always reports with error code 1003.
     */
    public void reportError(String message, Throwable exception) {
        reportErrorDetail(message, exception, 1003);
    }

    /**
     * Does nothing without a host. Otherwise it collects the throwable's message, toString and
     * stack trace, plus the host trace id under template_version when that id is non-empty. It
     * adds getExprType under expr_type and passes everything to the host's error handler. error
     * must be non-null.
     */
    public void reportErrorDetail(String message, Throwable error, int errorCode) {
        if (host != null) {
            HashMap<String, String> extra = new HashMap<>();
            NullSafeOps.safeMapPut(extra, "message", NullSafeOps.safeThrowableMessage(error));
            NullSafeOps.safeMapPut(extra, "message_toString", error.toString());
            NullSafeOps.safeMapPut(extra, "stackTrace", Arrays.toString(error.getStackTrace()));
            String traceId = host.getTraceId();
            if (!TextUtils.isEmpty(traceId)) {
                NullSafeOps.safeMapPut(extra, "template_version", traceId);
            }
            NullSafeOps.safeMapPut(extra, "expr_type", getExprType());
            PayloadHelper eh = host.getErrorHandler();
            eh.reportErrorWithExtras(host, host.getContext(), errorCode, message, extra);
        }
    }

    /**
     * Performs one call on the shared register stack. The callee's window starts at savedDepth: 0
     * at top level, or the current frame's savedDepth plus tryDepth when nested, so nested calls
     * sit above the caller's registers. slots[savedDepth] holds the closure, savedDepth+1 holds
     * this, and the arguments start at savedDepth+2.
     */
    public JsValue invokeFunction(JsValue target, JsValue[] args, JsValue thisArg) {

        if (target == null) {
            PLog.e("ExpressionContext", "函数是null");
            return JsValue.newUndefined();
        }

        // A target whose type code is 7 returns undefined without touching any stack.
        if (target.type == 7) {
            return JsValue.newUndefined();
        }
        // Values with pendingFlag are applied through ProxyOps instead of the register stack, and
        // the result is returned as an owned copy.
        if (target.pendingFlag) {
            JsValue res = ProxyOps.apply(target, args, thisArg, this);
            return JsValue.ownedCopy(res);
        }
        int savedDepth;
        // No current frame means a top-level call, so the frame stack is reset to empty before the
        // new frame is pushed.
        if (runtimeState.current == null) {
            runtimeState.frameTop = -1;
            savedDepth = 0;
        } else {
            savedDepth = runtimeState.current.savedDepth + runtimeState.current.tryDepth;
        }

        // 如果是js-function，需要判定堆栈大小是否足够，需要的话进行扩容
        if (!target.isNativeFunction()) {
            // ensure variable stack limit
            ScriptContext.FunctionTemplate funcTemplate = (ScriptContext.FunctionTemplate) target.payload;
            // Doubles slots until the callee's frameSize fits above savedDepth, filling new
            // entries with UNDEFINED. Example: length 64, frameSize 40 and savedDepth 30 give 70
            // >= 64, so slots grows to 128. Growth past BytecodeInterpreter.maxVariables goes to
            // ErrorReporter as a variable overflow.
            while (funcTemplate.code.frameSize + savedDepth >= runtimeState.slots.length) {
                int oldCapacity = runtimeState.slots.length;
                int newCapacity = oldCapacity * 2;
                if (newCapacity > BytecodeInterpreter.maxVariables) {
                    ErrorReporter.throwNativeError(vm.state, 6, "variable overflow");
                }

                JsValue[] newVarStack = new JsValue[newCapacity];
                System.arraycopy(runtimeState.slots, 0, newVarStack, 0, oldCapacity);
                for (int i = oldCapacity; i < newCapacity; i++) {
                    newVarStack[i] = JsValue.UNDEFINED;
                }

                runtimeState.slots = newVarStack;
            }
        }

        // store the closure to the stack
        JsValue.storeInto(target, runtimeState.slots, savedDepth);

        if (thisArg != null) {
            JsValue.storeInto(thisArg, runtimeState.slots, savedDepth + 1);
        } else {
            runtimeState.slots[savedDepth + 1] = JsValue.UNDEFINED;
        }
        // store the arguments
        int paramLength;
        int varargCount;
        int listLength = 0;

        if (args != null) {
            listLength = args.length;
        }

        // A native function receives every argument, and paramLength counts them plus one for
        // this. Example: two args go to savedDepth+2 and savedDepth+3, and paramLength is 3.
        if (target.isNativeFunction()) {
            paramLength = listLength + 1;
            for (int i = 0; i < listLength; i++) {
                JsValue.storeInto(args[i], runtimeState.slots, i + savedDepth + 1 + 1);
            }
            varargCount = 0;
        } else {
            ScriptContext.FunctionTemplate funcTemplate = (ScriptContext.FunctionTemplate) target.payload;
            // For a script function, paramCount includes the this slot, so paramCount-1 argument
            // slots are filled and missing arguments become undefined. Example: paramCount 3 with
            // args [a] stores a and undefined.
            paramLength = funcTemplate.code.paramCount;

            for (int i = 0; i < paramLength - 1; i++) {
                JsValue arg = JsValue.newUndefined();

                if (i < listLength) {
                    arg = args[i];
                }

                JsValue.storeInto(arg, runtimeState.slots, i + savedDepth + 1 + 1);
            }
            // A groupCount of 1 marks a variadic function: arguments beyond paramLength-2 are
            // copied to runtimeState.closedValues, starting after the caller's vararg region.
            if (funcTemplate.code.groupCount == 1) {
                // handle the varargs.
                int base = 0;

                // base is the end of the caller's vararg region: the top frame's lineNo plus
                // columnNo, or 0 at top level.
                if (runtimeState.frameTop >= 0) {
                    ScriptContext topFrame = runtimeState.frames[runtimeState.frameTop];
                    base = topFrame.lineNo + topFrame.columnNo;
                }

                // Example: paramCount 3, args [a, b, c] and base 0 give size 1 and varargCount 2.
                // b and c go to closedValues[0] and [1], and slots[savedDepth+3], which held b, is
                // then set to UNDEFINED. Fewer args than size give varargCount 0.
                int size = paramLength - 2;
                varargCount = listLength - size;
                if (varargCount <= 0) {
                    varargCount = 0;
                }

                // closedValues doubles, padded with UNDEFINED, until base + varargCount falls
                // inside it.
                while (base + varargCount >= runtimeState.closedValues.length) {
                    int oldCapacity = runtimeState.closedValues.length;
                    int newCapacity = oldCapacity * 2;

                    JsValue[] newAllocation = new JsValue[newCapacity];
                    System.arraycopy(runtimeState.closedValues, 0, newAllocation, 0, oldCapacity);
                    for (int i = oldCapacity; i < newCapacity; i++) {
                        newAllocation[i] = JsValue.UNDEFINED;
                    }
                    runtimeState.closedValues = newAllocation;
                }

                for (int i = size; i < listLength; i++) {
                    int loc = i - size + base;
                    JsValue.storeInto(args[i], runtimeState.closedValues, loc);
                }

                runtimeState.slots[savedDepth + paramLength] = JsValue.UNDEFINED;
            } else {
                varargCount = 0;
            }
        }
        // 动态分配执行栈
        while (runtimeState.frameTop + 1 >= runtimeState.frames.length) {
            int oldCapacity = runtimeState.frames.length;
            int newCapacity = oldCapacity * 2;

            ScriptContext[] newAllocation = new ScriptContext[newCapacity];
            System.arraycopy(runtimeState.frames, 0, newAllocation, 0, oldCapacity);
            for (int i = oldCapacity; i < newCapacity; i++) {
                newAllocation[i] = new ScriptContext();
            }
            runtimeState.frames = newAllocation;
        }
        // The next frame object is reused, and its fields are overwritten below before the call
        // reads them.
        ScriptContext frame = runtimeState.frames[runtimeState.frameTop + 1];
        frame.stackBase = 0;
        frame.argCount = savedDepth;
        // savedDepth is argCount+1, so the frame's register window begins at the this slot.
        frame.savedDepth = frame.argCount + 1;
        frame.emptyValue = JsValue.UNDEFINED;
        // columnNo records this call's vararg count and lineNo its vararg base, so a nested
        // variadic call starts its region at lineNo + columnNo.
        frame.columnNo = varargCount;
        if (runtimeState.frameTop >= 0) {
            frame.lineNo = runtimeState.frames[runtimeState.frameTop].lineNo
                    + runtimeState.frames[runtimeState.frameTop].columnNo;
        } else {
            frame.lineNo = 0;
        }
        // The closure is read back from its slot to choose between the native and the script path.
        JsValue val = runtimeState.slots[frame.argCount];
        boolean success = false;
        if (val.isNativeFunction()) {
            int prevTop = runtimeState.frameTop;
            ScriptContext prevCurrent = runtimeState.current;
            try {
                // The frame is pushed before dispatch. The offset passed to runScope works out to
                // -1, because current is this frame and argCount - (argCount + 1) is -1.
                runtimeState.current = frame;
                runtimeState.frameTop += 1;
                // If a native call throws, the exception is logged, the frame is popped and the
                // exception is rethrown.
                OpDispatcher.runScope(val.getFunctionIndex(), val.getFunctionArgCount(), true, val.getFunctionName(),
                        paramLength, -1, this, frame.argCount - runtimeState.current.savedDepth,
                        val.getFunctionData(), val, false);

                // Pops the frame by restoring current to the frame below, or null at top level.
                runtimeState.frameTop -= 1;
                runtimeState.current = runtimeState.frameTop >= 0 ? runtimeState.frames[runtimeState.frameTop] : null;
                success = true;
            } catch (Exception e) {
                PLog.e("NativeFunc", "should nativeFunc:" + runtimeState.slots[frame.argCount].getFunctionIndex() + ","
                        + runtimeState.slots[frame.argCount].getFunctionName() + ","
                        + runtimeState.slots[frame.argCount].getFunctionArgCount());
                e.printStackTrace();
                runtimeState.frameTop = prevTop;
                runtimeState.current = prevCurrent;
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        }
        // Script path. tryDepth is set to frameSize, so a nested call from this frame starts at
        // savedDepth + frameSize. actualArgCount keeps the real argument count even when
        // paramCount differs.
        if (!success) {
            frame.funcTemplate = (ScriptContext.FunctionTemplate) runtimeState.slots[frame.argCount].payload;
            frame.tryDepth = frame.funcTemplate.code.frameSize;
            frame.actualArgCount = args == null ? 0 : args.length;
            // upvalueBase is the size of openUpvalues before this call adds anything. One
            // MatchSlot per captured offset is then appended, holding the absolute slot position
            // frame.savedDepth + offset.
            frame.upvalueBase = NullSafeOps.safeListSize(runtimeState.openUpvalues);
            frame.upvalueCount = frame.funcTemplate.code.capturedOffsets.length;

            // 占位
            for (int i = 0; i < frame.funcTemplate.code.capturedOffsets.length; ++i) {
                RegExpEngine.MatchSlot match = new RegExpEngine.MatchSlot();
                match.position = frame.savedDepth + NullSafeOps.safeIntArrayGet(frame.funcTemplate.code.capturedOffsets, i);
                runtimeState.openUpvalues.add(match);
            }

            // jsFunction。
            runtimeState.current = frame;
            runtimeState.frameTop += 1;

            // With tracing on, an event with the function's source name and id is recorded before
            // the interpreter runs.
            if (tracer.enabled && !target.isNativeFunction()) {
                int threadId = runtimeState.current.funcTemplate.code.functionId;
                DebugProfiler.recordEvent(runtimeState.current.funcTemplate.code.source.name, threadId, 0, tracer);
            }

            LegoContext lex = getHost();
            // runFrames receives the index of the frame just pushed.
            BytecodeInterpreter.runFrames(this, lex, runtimeState, runtimeState.frameTop);
        }

        // Whatever the callee left in its closure slot is returned as an owned copy.
        JsValue top = runtimeState.slots[savedDepth];
        return JsValue.ownedCopy(top);
    }

    /**
     * A null JSONObject means a call with no arguments. Otherwise the object becomes the single
     * argument.
     */
    JsValue executeWithJson(JsValue function, JSONObject data) {
        JsValue[] args = null;
        if (data != null) {
            args = new JsValue[]{ValueConverter.jsonToValue(data)};
        }
        return executeFunction(function, args);
    }

    /**
     * A null or empty varargs array goes to executeNoArgs. Otherwise each JSONObject becomes one
     * positional argument, in order.
     */
    public JsValue executeWithJsonArgs(JsValue function, JSONObject... args) {
        if (args != null && args.length != 0) {
            JsValue[] argsArray = new JsValue[args.length];
            for (int i = 0; i < args.length; i++) {
                argsArray[i] = ValueConverter.jsonToValue(args[i]);
            }
            return executeFunction(function, argsArray);
        } else {
            return executeNoArgs(function);
        }
    }

    /**
     * A null arg means no arguments, not one null argument.
     */
    JsValue executeWithArg(JsValue function, JsValue arg) {
        JsValue[] args = null;
        if (arg != null) {
            args = new JsValue[]{arg};
        }
        return executeFunction(function, args);
    }

    JsValue executeNoArgs(JsValue function) {
        return executeFunction(function, null);
    }

    private boolean enabled = true;
    /**
     * false by default; when set, executeFunction enforces the main-thread check.
     */
    private boolean mainThreadOnly = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isMainThreadOnly() {
        return mainThreadOnly;
    }

    public void setMainThreadOnly(boolean mainThreadOnly) {
        this.mainThreadOnly = mainThreadOnly;
    }

    public void logNodeError(int opType, List<?> pendingNodes, Exception e) {
        getEngine().onError(opType, pendingNodes, e);
    }

    public void logError(String msg, Exception e) {
        getEngine().onWarning(msg, e);
    }

    /**
     * invokeFunction checks enabled before running a script frame, and events are recorded only
     * then.
     */
    public DebugProfiler.ProfilerState tracer = DebugProfiler.ProfilerState.createInstance();

    public PrimitiveProtos getAccessor() {
        return accessor;
    }

    // evaluate one namedFunction from the functionFrames.
    public JsValue evalNamedFunction(String name, String type, JsValue[] args) {
        // Builds a frame source for name and type and allocates its registers. It wraps element 0
        // of functionFrames at fn.frameIndex in a new FunctionTemplate, whose prototype and parent
        // come from extension slots 05 and 06. extension must therefore be non-null.
        FrameHelper.Source fn = FrameHelper.createFrame(name, this, type);

        BytecodeInterpreter.allocateRegisters(fn, this);

        JsValue par5 = this.extension.getSlot05();
        JsValue par6 = this.extension.getSlot06();

        ScriptContext.FunctionTemplate tpl = new ScriptContext.FunctionTemplate();
        tpl.code = NullSafeOps.safeListGet(this.functionFrames, fn.frameIndex)[0];
        tpl.setProtoWithCtor(JsValue.createFunctionObject(tpl, par5));

        JsValue call = new JsValue();
        call.payload = tpl;
        call.type = 8;
        call.parent = par6;
        call.getPropertyTable().lengthFlags = 3;
        call.getPropertyTable().prototypeFlags = 6;

        // Running through executeFunction gives the named function the same thread check, timing
        // and error reporting as any other call.
        return this.executeFunction(call, args);
    }

    /**
     * Lists frames from the top down, each as source name, function id and stackTop / 4 joined by
     * commas, with frames separated by spaces. Example: two frames give bt:[inner,4,2 outer,1,0].
     * Every frame up to frameTop must carry a funcTemplate.
     */
    public String getM2Backtrace() {
        StringBuilder bt = new StringBuilder();
        bt.append("bt:[");
        for (int i = runtimeState.frameTop; i >= 0; i--) {
            bt.append(runtimeState.frames[i].funcTemplate.code.source.name);
            bt.append(",");
            bt.append(runtimeState.frames[i].funcTemplate.code.functionId);
            bt.append(",");
            bt.append(runtimeState.frames[i].stackTop / 4);

            if (i != 0) {
                bt.append(" ");
            }
        }
        bt.append("]");

        return bt.toString();
    }

    /**
     * Creates GlobalBuiltins only when no extension exists, so one set earlier is kept.
     */
    public void initExtension() {
        if (this.extension == null) {
            this.extension = new GlobalBuiltins();
        }
    }

    /**
     * m2Mode is checked first, so it wins when both flags are set. Within m2, vm.ownsVm tells cm2
     * from m2.
     */
    public String getExprType() {
        if (m2Mode) {
            if (vm.ownsVm) {
                return "cm2";
            } else {
                return "m2";
            }
        } else if (m1Mode) {
            return "m1";
        }
        return "unknown";
    }

    /**
     * Prints m1Stack newest first while holding its monitor. Example: entries [1, 2, 3] print as
     * [3,2,1], and an empty list prints [].
     */
    public String getM1Stack() {

        StringBuilder sb = new StringBuilder();
        sb.append("[");

        synchronized (m1Stack) {
            for (int i = NullSafeOps.safeListSize(m1Stack) - 1; i >= 0; i--) {
                sb.append((Object) NullSafeOps.safeListGet(m1Stack, i));
                if (i != 0) {
                    sb.append(",");
                }
            }
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * Joins both stacks as "m1: ... . m2: ...". A failure building either part leaves that part
     * empty instead of throwing.
     */
    public String getDebugInfo() {
        StringBuilder builder = new StringBuilder("m1: ");

        try {
            String stack = getM1Stack();
            if (!TextUtils.isEmpty(stack)) {
                builder.append(stack);
            }
        } catch (Exception ignore) {
        }

        builder.append(" . m2: ");

        try {
            String traceMsg = getM2Backtrace();
            if (!TextUtils.isEmpty(traceMsg)) {
                builder.append(traceMsg);
            }
        } catch (Exception ignore) {
        }

        return builder.toString();
    }

    /**
     * The map is created on first use. Registering an op again replaces the earlier handler and
     * logs a warning.
     */
    public void registerM2Function(int op, @NonNull V8Callback func) {
        if (m2Functions == null) {
            m2Functions = new HashMap<>();
        }

        Object old = NullSafeOps.safeMapPut(m2Functions, op, func);
        if (old != null) {
            PLog.w("LegoV8.Expression", "m2自定义op重复注册，key=" + op);
        }
    }

    /**
     * Same rules as registerM2Function, applied to the separate cm2Functions map.
     */
    public void registerCm2Function(int op, @NonNull VMFunction func) {
        if (cm2Functions == null) {
            cm2Functions = new HashMap<>();
        }

        Object old = NullSafeOps.safeMapPut(cm2Functions, op, func);
        if (old != null) {
            PLog.w("LegoV8.Expression", "cm2自定义op重复注册，key=" + op);
        }
    }

    public List<JsValue[]> argsStack = new ArrayList<>(16);
    /**
     * evalNamedFunction takes element 0 of the entry at a frame's frameIndex as the code to run.
     */
    public List<RegExpEngine[]> functionFrames = new ArrayList<>(16);

    public Parser.Node getRootNode() {
        return rootNode;
    }
}
