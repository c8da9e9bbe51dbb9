/*
 * Runs compiled function bytecode on one growable JsValue slot array that every active frame
 * shares, with each frame addressing its registers from a base offset. runScript builds the root
 * frame, a pool of reusable ScriptContext frames and the CompileFrame stored as
 * exprCtx.runtimeState, then calls runFrames, which calls dispatchOpcodes until a return reaches
 * the starting depth. Instructions are int words in groups of four, with operands at pc+1..pc+3;
 * call instructions also carry argument register words, and cached property and for-in
 * instructions take eight words. Call handlers push a frame and swap the base, pc and code array
 * through one-element holder arrays, and returnFromFrame pops it. A throw first unwinds try scopes
 * in the current frame and then pops whole frames.
 */
package com.valdanor.pinduoduo.m2.value;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.NumericParser;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.m2function.JavaWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 字节码解释器：执行 M2Function 字节码
 * 负责执行 {@link FrameHelper.Source}，包括帧管理、作用域链、异常处理以及调试事件。
 */
public class BytecodeInterpreter {

    /**
     * Log tag used only by the line in dispatchOpcodes that reports an opcode with no handler.
     */
    private static final String TAG = "M2Functions";

    // ==================== 调试模式 ====================

    /** 是否启用调试模式 */
    public static boolean debugMode;

    // ==================== 执行上限 ====================

    /** 最大变量槽位数量 */
    public static int maxVariables = 917504;

    /** 最大帧深度：16 * 256 = 4,096 */
    public static int maxFrames = 16 * 256;

    // ==================== 调试模式配置 ====================

    /**
     * 设置调试模式
     * @param enabled true 启用调试，false 禁用
     */
    public static void setDebugMode(boolean enabled) {
        // Takes effect from the next dispatched instruction, because dispatchOpcodes reads
        // debugMode before each one.
        debugMode = enabled;
    }

    /**
     * 为指定函数分配寄存器并将其登记到上下文
     */
    public static void allocateRegisters(FrameHelper.Source source, ExpressionContext exprCtx) {
        // A new register array of source.slotCount entries is appended for every call.
        // loadModuleVariable and createClosure read these arrays back with
        // argsStack.get(source.depth), so each source must be registered in the same order as its
        // depth.
        JsValue[] frameLuaValues = new JsValue[source.slotCount];
        exprCtx.argsStack.add(frameLuaValues);
        // functionFrames grows in step with argsStack, so both lists keep the same index for a
        // given source.
        exprCtx.functionFrames.add(source.engines);
    }

    /**
     * 执行根脚本
     *
     * <p>初始化根函数的执行环境，创建栈与全局槽，并开始字节码调度。
     */
    public static JsValue runScript(FrameHelper.Source topLevelFunction, ExpressionContext exprCtx, LegoContext legoContext) {
        // Start time for the elapsed-time line printed after a normal finish.
        long startTime = System.currentTimeMillis();
        // Element 0 of the source's engines is used as the top-level function code.
        RegExpEngine Code = topLevelFunction.engines[0];
        // The host is attached before any bytecode runs, so native calls made during execution can
        // reach legoContext through exprCtx.
        exprCtx.setHost(legoContext);
        allocateRegisters(topLevelFunction, exprCtx);

        // Initial shared slot array. Every frame uses this one array; call handlers replace it
        // with a doubled copy when a callee's frame does not fit.
        JsValue[] frameLuaValues = new JsValue[1024];

        // Every slot starts as the shared UNDEFINED object so that no handler ever reads a null
        // slot.
        for (int i = 0;i < 1024;i++)
        {
            frameLuaValues[i] = JsValue.UNDEFINED;
        }

        // Slot 0 is the root frame's result slot: the root frame's argCount is 0, so a return from
        // the top level writes its value here, and runScript returns it at the end.
        frameLuaValues[0] = new JsValue(Code);


        ScriptContext.CompileFrame compileFrame = new ScriptContext.CompileFrame();

        compileFrame.slots = frameLuaValues;

        // The root ScriptContext plays the part a caller would play for a normal call: its
        // argCount points to slot 0 and its base is slot 1.
        ScriptContext  StartScriptContext= new ScriptContext(); // 根帧，只记录顶部信息
        ScriptContext.FunctionTemplate functionTemplate = new ScriptContext.FunctionTemplate();
        functionTemplate.code = Code;
        // tryDepth holds the function's frame size; returnFromFrame uses it as the number of slots
        // above the base whose owned values are cleared.
        StartScriptContext.tryDepth = Code.frameSize;
        StartScriptContext.funcTemplate = functionTemplate;
        StartScriptContext.argCount = 0;
        // A base of 1 puts register 0 at slot 1, directly after the result slot.
        StartScriptContext.savedDepth = 1;
        StartScriptContext.emptyValue = JsValue.UNDEFINED;
        // columnNo counts extra arguments and lineNo is where they start in closedValues; both are
        // 0 here, so the first callee with extra arguments stores them from index 0.
        StartScriptContext.columnNo = 0;
        StartScriptContext.lineNo = 0;

        compileFrame.current = StartScriptContext;

        // frameTop is the index of the current frame in frames; the root frame is index 0.
        compileFrame.frameTop = 0;

        // A pool of 64 reusable frames. Call handlers take frames[frameTop + 1] and overwrite its
        // fields instead of allocating a frame per call.
        compileFrame.frames = new ScriptContext[16 * 4];

        // frames 的第一个位置固定为根帧
        compileFrame.frames[0] = StartScriptContext;
        // Every pool slot after the root gets its own ScriptContext object, so a call can fill in
        // fields without a null check.
        for (int i = 1;i < compileFrame.frames.length;i++)
        {
            ScriptContext spareFrame = new ScriptContext();
            compileFrame.frames[i] = spareFrame;
        }

        // Fills the first 64 entries of closedValues, the store for arguments beyond a callee's
        // declared parameters.
        for (int i = 0;i < 64;i++)
        {
            compileFrame.closedValues[i] = new JsValue();
        }

        // base marks the root frame; during exception unwinding, reaching it means there is no
        // caller frame left to return to.
        compileFrame.base = compileFrame.current;

        // Handlers and OpDispatcher reach the slot array through exprCtx.runtimeState, so after a
        // call replaces frame.slots with a larger array they still write to the current one.
        exprCtx.runtimeState = compileFrame;
        if (exprCtx.tracer.enabled) {
            // Profiler events pass 0 on entering a function and 1 on leaving or throwing; the root
            // function gets its entry event here.
            DebugProfiler.recordEvent(compileFrame.current.funcTemplate.code.source.chunkId, compileFrame.current.funcTemplate.code.functionId, 0, exprCtx.tracer);
        }

        // 执行字节码
        try {
             // A parentFrameBase of 0 means only a return from the root frame stops the run, and
             // that return also clears current and sets frameTop to -1.
             runFrames(exprCtx, legoContext, compileFrame, 0);
        } catch (Throwable t) {
            // Logs the Java throwable, then the script-level error and backtrace that
            // dispatchOpcodes stored in runtimeState, tells legoContext, and finally rethrows the
            // original throwable.
            TaggedLogger  logger = legoContext.getLogger();
            logger.error("M2Function", "error occurs when executing code", t);
            try {
                logger.error("M2Function", "js error = " + exprCtx.runtimeState.error);
                logger.error("M2Function", "js bt:" + exprCtx.runtimeState.errorStack);
                if (legoContext != null) {
                    legoContext.callOnError(exprCtx.runtimeState.error);
                }
            }
            catch (Throwable e) {
                // A failure while reporting is only logged, so the rethrown throwable is still the
                // one from execution.
                logger.error("M2Function", "error occurs again", e);
            }
            throw t;
        }
        // Elapsed time is printed to standard output only when execution finishes without
        // throwing.
        long endTime = System.currentTimeMillis();
        System.out.println("main执行后耗时：" + (endTime - startTime));
        // Clearing current and frameTop leaves the CompileFrame with no active frame after the
        // script ends.
        compileFrame.current = null;
        compileFrame.frameTop = -1;

        // The result is read from slot 0, where the root frame's return stored it.
        return JsValue.ownedCopy(compileFrame.slots[0]);
    }

    /**
     * 执行整个字节码调用堆栈
     * @param exprCtx         表达式上下文
     * @param legoContext     lego 上下文
     * @param compileFrame    编译帧
     * @param parentFrameBase 起始帧深度
     */
    public static void runFrames(ExpressionContext exprCtx, LegoContext legoContext, ScriptContext.CompileFrame compileFrame, int parentFrameBase) {


        // frameTop at entry becomes dispatchOpcodes' savedFrameDepth, so exception unwinding never
        // pops frames below this run. The loop below calls dispatchOpcodes again whenever it
        // returns false, which happens after an exception lands on a catch handler; each new call
        // reloads the base and pc from frame.current.
        int savedFrameTop = compileFrame.frameTop;

        RegExpEngine Code = compileFrame.current.funcTemplate.code;
        // A true compiled flag means the function's compilation still has to be finished; the two
        // FrameHelper calls do that, and resetting the flag and dropping the pattern makes this
        // happen once per function. Each call handler repeats the same block for its callee.
        if (Code.compiled) {
            FrameHelper.prepareCompile(Code,Code.pattern,Code.cursor,Code.matchStart);

            FrameHelper.finishCompile(Code,Code.pattern,Code.matchEnd,Code.captureCount,true);

            Code.compiled = false;
            Code.pattern = null;
        }

        // maxGroup > 0 is used as the test for whether the function has constants to place in its
        // registers before the first instruction runs.
        if (compileFrame.current.funcTemplate.code.maxGroup > 0) // 函数带有常量，需拷贝到槽位
        {
            copyConstants(compileFrame.current,compileFrame,exprCtx);
        }

        // 执行字节码
        while (!dispatchOpcodes(exprCtx, legoContext, compileFrame, parentFrameBase, savedFrameTop, compileFrame.current.savedDepth)) {
            // 持续执行直到当前帧回到起始深度
        }
    }

    /**
     * 压入扩展提供的空值
     * @param exprCtx 表达式上下文
     */
    public static void logFunctionStart(ExpressionContext exprCtx) {
        // Pushes onto OpDispatcher's value stack through exprCtx.
        OpDispatcher.pushValue(JsValue.NULL, exprCtx);
    }

    /**
     * 压入扩展提供的 undefined 值
     * @param exprCtx 表达式上下文
     */
    public static void logFunctionEnd(ExpressionContext exprCtx) {
        OpDispatcher.pushValue(JsValue.UNDEFINED, exprCtx);
    }

    /**
     * 压入全局对象
     * @param exprCtx 表达式上下文
     */
    public static void logBlockEnter(ExpressionContext exprCtx) {
        OpDispatcher.pushValue(exprCtx.extension.getGlobalObject(), exprCtx);
    }

    /**
     * 上报第一个参数所指函数的位置
     * @param exprCtx 表达式上下文
     */
    public static void reportCurrentLocation(ExpressionContext exprCtx) {
        // The function to describe is read from argument 0 of the native call.
        JsValue luaValue = OpDispatcher.getArg(0,exprCtx);
        if (luaValue.isNativeFunction())
         {
             // Native functions have no chunk or function id, so their name is pushed instead.
             OpDispatcher.pushString(luaValue.getFunctionName(),exprCtx);
             return;
        }
        RegExpEngine code = ((ScriptContext.FunctionTemplate) luaValue.payload).code;
        // Script functions are reported as "chunkId,functionId"; for example, chunk 3 and function
        // 17 give "3,17".
        OpDispatcher.pushString(code.source.chunkId + "," + code.functionId, exprCtx);
    }

    /**
     * 将函数常量拷贝到运行时槽位
     * @param scriptContext 当前帧
     * @param frame         编译帧
     * @param exprCtx       表达式上下文
     */
    private static void copyConstants(ScriptContext scriptContext, ScriptContext.CompileFrame frame, ExpressionContext exprCtx) {
        // Constants go right after the parameter region: registers 0 up to paramCount - 1 belong
        // to this and the parameters, and the first constant lands in register paramCount.
        int start = scriptContext.savedDepth + scriptContext.funcTemplate.code.paramCount;
        JsValue[] constants = scriptContext.funcTemplate.code.constants;
        int count = constants.length;
        int slotLength = frame.slots.length;
        int newSize;
        // Doubles the size until it is strictly greater than start + count. For example, with 1024
        // slots, start 1000 and 40 constants, 1040 >= 1024 gives 2048, and 1040 < 2048 stops the
        // loop.
        for (newSize = slotLength; start + count >= newSize; newSize *= 2) {
        }
        // Only a grown array is copied; new entries are filled with UNDEFINED, as in the call
        // handlers.
        if (newSize > slotLength) {
            JsValue[] newSlots = new JsValue[newSize];
            System.arraycopy(frame.slots, 0, newSlots, 0, slotLength);
            for (int i = slotLength; i < newSize; i++) {
                newSlots[i] = JsValue.UNDEFINED;
            }
            frame.slots = newSlots;
        }
        JsValue[] slots = frame.slots;
        for (int i = 0; i < count; i++) {
            // The constant objects themselves are placed in the slots.
            slots[start + i] = constants[i];
        }
    }

    /**
     * 分发并执行一段字节码
     * @param exprCtx 表达式上下文
     * @param legoContext lego 上下文
     * @param frame 编译帧
     * @param parentFrameBase 起始帧深度
     * @param savedFrameDepth 进入前的栈深度
     * @param executionStart 当前帧的槽位基址
     * @return true 表示恢复到调用前深度，false 表示需要继续执行
     */
    private static boolean dispatchOpcodes(ExpressionContext exprCtx, LegoContext legoContext, ScriptContext.CompileFrame frame, int parentFrameBase, int savedFrameDepth, int executionStart) {
        // Base, pc and code array are kept in one-element arrays so call, return and exception
        // handling can redirect the loop to another frame; each iteration reads them again.
        int[] baseHolder = {executionStart};
        int[] codePointer = {frame.current.pcSave};
        int[][] codeHolder = {frame.current.funcTemplate.code.startState};
        // indexStack always tracks the code array being executed; every place that switches frames
        // updates it together with codeHolder.
        exprCtx.indexStack = codeHolder[0];
        try {
            for (;;) {

                int[] Code = codeHolder[0];
                int base = baseHolder[0];
                int pc = codePointer[0];
                int opcode = Code[pc];
                // Before each instruction, the pc is recorded in the current frame.
                frame.current.stackTop = pc;
                ScriptContext scriptContext = frame.current;
                // frame.slots is read again on every iteration because a call handler may have
                // replaced it with a larger array.
                JsValue[] localVariables = frame.slots;

                if (debugMode) {
                    DebugRegistry.getInstance().setPauseMode(exprCtx, LegoDebugBridge.PauseMode.NotNow);
                }

           // Every handler moves codePointer past its own words. Most take four words; calls also
           // skip argWords * 4 words of argument registers; forInNext and the cached property
           // handlers take eight; opcodes 9 and 12 compute their own target.
           switch (opcode)
              {
                  case 1:
                      moveValue(Code,localVariables,base,codePointer);
                      break;
                  case 2:
                      loadConstant(Code,localVariables,base,codePointer);
                      break;
                  case 3:
                      storeGlobalVariable(Code,localVariables,base,scriptContext,exprCtx,codePointer);
                      break;
                  case 4:
                      loadGlobalVariable(Code,localVariables,base,scriptContext,exprCtx,codePointer);
                      break;
                  case 5:
                      loadModuleVariable(Code,localVariables,base,scriptContext,exprCtx,codePointer);
                      break;
                  case 6:
                      createClosure(Code,localVariables,base,scriptContext,frame,exprCtx,codePointer);
                      break;
                  case 7:
                      callClosure(Code,localVariables,base,scriptContext,frame,exprCtx,codePointer,baseHolder,codeHolder);
                      break;
                  case 8:
                      // A return that leaves the depth this runFrames started from ends dispatch
                      // with true, so runFrames stops looping.
                      if (returnFromFrame(Code,localVariables,base,scriptContext,frame,parentFrameBase,exprCtx,codePointer,baseHolder,codeHolder) == 1)
                      {
                          return true;
                      }
                      break;
                  case 9:
                      defineFunction(Code,legoContext,exprCtx,codePointer);
                      break;
                  case 10:
                      skipIfTypeMatches(Code,localVariables,base,codePointer);
                      break;
                  case 11:
                      copyOrSkipIfTypeMatches(Code,localVariables,base,codePointer);
                      break;
                  case 12:
                      skipInstruction(Code,codePointer);
                      break;
                  case 13:
                      setScopeVariable(Code,localVariables,base,scriptContext,codePointer);
                      break;
                  case 14:
                      getScopeVariable(Code,localVariables,base,scriptContext,codePointer);
                      break;
                  case 15:
                      moveRegister(Code,localVariables,base,codePointer);
                      break;
                  case 16:
                      addValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 17:
                      subtractValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 18:
                      storeStrictEquals(Code,localVariables,base,codePointer);
                      break;
                  case 19:
                      storeLessThan(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 20:
                      storeLessOrEqual(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 21:
                      createArgumentsObject(Code,localVariables,base,scriptContext,frame,exprCtx,codePointer);
                      break;
                  case 22:
                      loadArgumentByIndex(Code,localVariables,base,scriptContext,frame,codePointer);
                      break;
                  case 23:
                      callWithArgumentArray(Code,localVariables,base,scriptContext,frame,exprCtx,codePointer,baseHolder,codeHolder);
                      break;
                  // Counter, limit and step occupy three consecutive registers starting at
                  // counterReg. For example, counter 0 and step 1 give -1, and the jump lands on
                  // the matching step instruction, which adds the step back to reach 0 before the
                  // first comparison.
                  case 24: // for 循环初始化：计数器先减去步长，再跳到循环判断
                  {
                      int counterReg = Code[pc + 1];
                      int jumpOffset = Code[pc + 2];
                      // The jump is relative to the end of this instruction: the pc first moves
                      // past the four words, then adds jumpOffset * 4.
                      codePointer[0] += 4;
                      int counterIndex = counterReg + base;
                      JsValue counter = localVariables[counterIndex];
                      int stepIndex = counterIndex + 2;
                      long start = counter.longValue - localVariables[stepIndex].longValue;
                      // An owned counter value is replaced by a new unowned one, which case 25 can
                      // then update in place; an unowned one is changed directly.
                      if (counter.owned)
                      {
                            JsValue fresh = new JsValue(start);
                            fresh.owned = false;
                            localVariables[counterIndex] = fresh;
                      }
                      else
                      {
                            counter.setLongValue(start);
                      }
                      // Flagging limit and step as owned means any later numeric store into their
                      // slots allocates a new value instead of changing these objects.
                      localVariables[counterIndex + 1].owned = true;
                      localVariables[stepIndex].owned = true;

                      codePointer[0] += jumpOffset * 4;
                      break;
                  }
                  case 25: // for 循环步进：计数器加步长，未越界则跳回循环体
                  {
                        int counterReg = Code[pc + 1];
                        int jumpOffset = Code[pc + 2];
                        codePointer[0] += 4;
                        int counterIndex = base + counterReg;
                        JsValue counter = localVariables[counterIndex];
                        JsValue limit = localVariables[counterIndex + 1];
                        JsValue step = localVariables[counterIndex + 2];
                        // The counter is changed in place, relying on case 24 having left an
                        // unowned value in that register.
                        counter.setLongValue(counter.longValue + step.longValue);

                        // A positive step stops when counter >= limit, and any other step stops
                        // when counter <= limit. With limit 3 and step 1, the counter goes 0, 1, 2
                        // through the body and stops at 3.
                        if (step.longValue > 0L)
                        {
                              if (counter.longValue >= limit.longValue)
                              {
                                  break;
                              }
                        }
                        else if (counter.longValue <= limit.longValue)
                        {
                              break;
                        }

                        // Jumps back by jumpOffset * 4 words from the end of this instruction,
                        // into the loop body.
                        codePointer[0] -= jumpOffset * 4;
                      break;
                  }
                  case 26:
                      multiplyValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 27:
                      divideValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 28:
                      exponentiateValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 29:
                      remainderValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 30:
                      bitwiseAndValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 31:
                      bitwiseOrValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 32:
                      bitwiseXorValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 33:
                      bitwiseNotValue(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 34:
                      leftShiftValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 35:
                      signedRightShiftValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 36:
                      unsignedRightShiftValues(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 37:
                      logicalNotValue(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 38:
                      toNumberValue(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 39:
                      negateValue(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 40:
                      isNotStrictlyEqual(Code,localVariables,base,codePointer);
                      break;
                  case 41:
                      storeTypeTag(Code,localVariables,base,codePointer);
                      break;
                  case 42:
                      storeTypeofString(Code,localVariables,base,codePointer);
                      break;
                  case 43:
                      instanceOfValue(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 44:
                      callFunction(Code,localVariables,base,scriptContext,frame,exprCtx,codePointer,baseHolder,codeHolder);
                      break;
                  case 45:
                      setProperty(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 46:
                      getPropertyValue(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 47:
                      inOperator(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 48:
                      constructObject(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 49:
                      loadUndefined(Code,localVariables,base,codePointer);
                      break;
                  case 50:
                      enterTryBlock(Code,scriptContext,codePointer);
                      break;
                  case 51:
                      exitTryBlock(scriptContext,codePointer);
                      break;
                  case 52:
                      leaveTryBlock(Code,scriptContext,codePointer);
                      break;
                  case 53:
                      loadArgumentCount(Code,localVariables,base,scriptContext,codePointer);
                      break;
                  case 54:
                      setPropertyCached(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 55:
                      getPropertyCached(Code,localVariables,base,exprCtx,codePointer);
                      break;
                  case 56:
                      // Opcode 56 always raises a native error.
                      ErrorReporter.throwNativeError(exprCtx,3,"dummy code");
                      break;
                  case 57:
                      forInNext(exprCtx,frame,codePointer,Code,base,scriptContext,localVariables);
                      break;
                  default:
                      // Opcodes with no handler are skipped as four-word instructions and logged
                      // instead of stopping execution.
                      codePointer[0] += 4;
                      PLog.d(TAG,"not do:" + opcode);
                      break;
              }
            }
        } catch (Throwable t) {
            // Only errors that do not come from ErrorReporter get a formatted message and a
            // backtrace here; an M2Exception already carries its own.
            if (!(t instanceof ErrorReporter.M2Exception)) {
                // Any other throwable becomes a script error whose message holds the Java stack
                // trace, and the script backtrace is stored alongside it for runScript's error
                // report.
                exprCtx.runtimeState.error = ErrorReporter.createError(exprCtx,6,"M2Function error: " + Log.getStackTraceString(t));
                try {
                    exprCtx.runtimeState.errorStack = exprCtx.getM2Backtrace();
                }catch (Throwable t2) {
                    Log.e("M2Error", "stack trace error", t2);
                    exprCtx.runtimeState.errorStack = null;
                }
            }

            // runtimeState is the same CompileFrame the handlers were working on.
            ScriptContext.CompileFrame current = exprCtx.runtimeState;
            if (exprCtx.tracer.enabled) {
                DebugProfiler.recordEvent(current.current.funcTemplate.code.source.chunkId, current.current.funcTemplate.code.functionId, 1, exprCtx.tracer);
            }

            // Looks first at the current frame's try scopes, innermost first. A scope with a catch
            // address resumes execution there; scopes with no catch are popped. When the frame has
            // no scopes left, the frame itself is popped, unless it is the frame this run started
            // at, in which case the error is rethrown.
            for (;;) {
                ScriptContext scriptContext = current.current;
                ParseScope tryFrame = scriptContext.scope;
                if (tryFrame != null) {
                    if (tryFrame.catchPc >= 0) {
                        // Both the local pc and the frame's pcSave point at the catch code;
                        // returning false makes runFrames call dispatchOpcodes again, which
                        // resumes from pcSave. The scope stays on the chain here.
                        codePointer[0] = tryFrame.catchPc;
                        scriptContext.pcSave = tryFrame.catchPc;
                        if (debugMode) {
                            DebugRegistry.getInstance().setPauseMode(exprCtx, LegoDebugBridge.PauseMode.ExceptionsAll);
                        }
                        return false;
                    }

                    // A scope whose catch address is -1 has no catch or has already been left by
                    // exitTryBlock, so unwinding goes on to the enclosing scope.
                    scriptContext.scope = tryFrame.parent;
                    continue;
                }

                // At the depth runFrames started from, nothing further out can be unwound here, so
                // the error is rethrown as an M2Exception to the caller.
                if (current.frameTop == savedFrameDepth) {
                    // At the root frame there is no caller to restore, so the state is cleared;
                    // otherwise the caller frame becomes current before the error is thrown on.
                    if (current.current == current.base) {
                        current.current = null;
                        baseHolder[0] = -1;
                    } else {
                        current.current = current.frames[--current.frameTop];
                        baseHolder[0] = current.current.savedDepth;
                        codePointer[0] = current.current.pcSave;
                        codeHolder[0] = frame.current.funcTemplate.code.startState;
                        exprCtx.indexStack = codeHolder[0];
                    }

                    if (exprCtx.tracer.enabled) {
                        LegoDebugBridge bridge = DebugRegistry.getInstance().getDebugBridge();
                        if (bridge != null) {
                            // With tracing on, the debug bridge is bound to this context before
                            // the error leaves the interpreter.
                            bridge.bindV8Context(legoContext, exprCtx);
                        }
                    }

                    t.printStackTrace();
                    // Passes 10 to legoContext.dispatchEvent before the M2Exception is thrown to
                    // the code that called runFrames.
                    legoContext.dispatchEvent(10);
                    throw new ErrorReporter.M2Exception(exprCtx, t);
                }

                // The frame is left without a handler, so the error counts as uncaught for the
                // debugger at this point.
                if (debugMode) {
                    DebugRegistry.getInstance().setPauseMode(exprCtx, LegoDebugBridge.PauseMode.ExceptionsUncaught);
                }

                // Pops one frame and restores its base, pc and code, then the loop looks for try
                // scopes in that caller.
                current.current = current.frames[--current.frameTop];
                baseHolder[0] = current.current.savedDepth;
                codePointer[0] = current.current.pcSave;
                codeHolder[0] = frame.current.funcTemplate.code.startState;
                exprCtx.indexStack = codeHolder[0];
            }
        }
    }

    /**
     * for...in / for...of 迭代下一个元素
     */
    private static void forInNext(ExpressionContext exprCtx, ScriptContext.CompileFrame frame, int[] codePointer, int[] Code, int base, ScriptContext scriptContext, JsValue[] localVariables) {
        // Eight-word instruction: pc+1 object register, pc+2 value register, pc+3 exit offset,
        // pc+5 first captured variable index, pc+6 number of captured variables.
        int objectReg = Code[codePointer[0] + 1];
        int valueReg = Code[codePointer[0] + 2];
        int exitOffset = Code[codePointer[0] + 3];
        int firstCaptured = Code[codePointer[0] + 5];
        int capturedCount = Code[codePointer[0] + 6];
        codePointer[0] += 8;
        JsValue target = localVariables[objectReg + base];
        int valueIndex = base + valueReg;
        // The register after the value register holds the index from the previous step, and this
        // step continues at that index plus one, so a stored -1 makes the first step read index 0.
        int indexSlot = valueIndex + 1;
        long index = localVariables[indexSlot].toLong() + 1L;
        int length = target.arraySize;
        // Any step after the first closes the loop's captured variables and opens new slots for
        // them, so closures made in the previous iteration keep that iteration's values.
        if (index != 0L) {
            // 每轮迭代为被捕获的循环变量建立新的闭包槽
            for (int i = firstCaptured; i < firstCaptured + capturedCount; i++) {
                // Closing copies the current slot value into the open slot, detaching it from the
                // shared slot array.
                RegExpEngine.MatchSlot slot = frame.openUpvalues.get(scriptContext.upvalueBase + i);
                slot.value = JsValue.ownedCopy(localVariables[slot.position]);
                RegExpEngine.MatchSlot freshSlot = new RegExpEngine.MatchSlot();
                // The new open slot points at the same register position in the current frame, so
                // the next iteration's closures share the live register again.
                freshSlot.position = frame.current.savedDepth + frame.current.funcTemplate.code.capturedOffsets[i];
                frame.openUpvalues.set(scriptContext.upvalueBase + i, freshSlot);
            }
        }
        // The index is written back before the search, and again for every skipped element, so the
        // next step continues after them.
        setLongValue(index, frame.slots, indexSlot);
        long limit;
        // Skips holes and missing elements until one is found or the index reaches the length read
        // at the start of this step. For example, with length 3 and a hole at 1, successive steps
        // store elements 0 and 2, and the third step exits.
        while (true) {
            limit = length;
            if (index >= limit) {
                break;
            }
            // Array-like values are read straight from arrayPart, where UNDEFINED_SENTINEL marks a
            // hole; other values go through getElement, where null means the element is absent.
            if (target.isArrayLike()) {
                JsValue element = (JsValue) target.arrayPart[(int) index];
                if (element == JsValue.UNDEFINED_SENTINEL) {
                    index += 1L;
                    setLongValue(index, frame.slots, indexSlot);
                    continue;
                }
                JsValue.storeInto(element, frame.slots, valueIndex);
            } else {
                JsValue element = target.getElement(exprCtx, index, null, null);
                if (element == null) {
                    index += 1L;
                    setLongValue(index, frame.slots, indexSlot);
                    continue;
                }
                JsValue.storeInto(element, frame.slots, valueIndex);
            }
            break;
        }
        // Once the index reaches the length, execution jumps exitOffset * 4 words past the end of
        // this instruction, leaving the loop.
        if (index >= limit) {
            codePointer[0] = (int) (codePointer[0] + exitOffset * 4L);
        }
    }

    // ==================== 操作码处理方法 ====================

    // ---------- 变量与加载 ----------

    /**
     * 将寄存器 B 的值复制到寄存器 A
     */
    private static void moveValue(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        // Register numbers are frame-relative; adding base turns them into indices in the shared
        // slot array.
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        int sourceReg = Code[pc + 2];
        codePointer[0] += 4;
        // storeInto decides how the source value is placed in the target slot.
        JsValue.storeInto(localVariables[sourceReg + base], localVariables, targetReg + base);
    }

    /**
     * 加载字面量（false/true/null/undefined）到寄存器 A
     */
    private static void loadConstant(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        // kind 0 gives false, 1 true, 2 null, and any other value undefined.
        int kind = Code[pc + 2];
        codePointer[0] += 4;
        int target = base + targetReg;
        if (kind == 0) {
            localVariables[target] = JsValue.FALSE;
        } else if (kind == 1) {
            localVariables[target] = JsValue.TRUE;
        } else if (kind == 2) {
            localVariables[target] = JsValue.NULL;
        } else {
            localVariables[target] = JsValue.UNDEFINED;
        }
    }

    /**
     * 将寄存器 A 的值存储到全局槽 B
     */
    private static void storeGlobalVariable(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        int sourceReg = Code[pc + 1];
        // The operand is a key into the slot map of the function's source, selected by
        // source.depth.
        int key = Code[pc + 2];
        codePointer[0] += 4;
        JsValue value = localVariables[base + sourceReg];
        // The map gets JsValue.duplicate of the register value rather than the register's object.
        exprCtx.getOrCreateSlots(scriptContext.funcTemplate.code.source.depth).put(key, JsValue.duplicate(value));
    }

    /**
     * 从全局槽 B 加载值到寄存器 A
     */
    private static void loadGlobalVariable(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        int key = Code[pc + 2];
        codePointer[0] += 4;
        // A key that is not in the map reads as undefined instead of null.
        JsValue value = (JsValue) exprCtx.getOrCreateSlots(scriptContext.funcTemplate.code.source.depth).get(key);
        if (value == null) {
            localVariables[targetReg + base] = JsValue.UNDEFINED;
        } else {
            JsValue.storeInto(value, localVariables, targetReg + base);
        }
    }

    /**
     * 从模块槽 B+1 加载值到寄存器 A
     */
    private static void loadModuleVariable(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        int slot = Code[pc + 2];
        codePointer[0] += 4;
        FrameHelper.Source source = scriptContext.funcTemplate.code.source;
        // Module slots are stored one position above the operand, so operand 0 reads entry 1.
        int index = slot + 1;
        // ensureFrameInit runs before the read so the entry for this index is filled in first.
        FrameHelper.ensureFrameInit(source,index,exprCtx);
        // The register receives the array entry itself, without going through storeInto.
        localVariables[targetReg + base] = exprCtx.argsStack.get(scriptContext.funcTemplate.code.source.depth)[index];
    }

    // ---------- 函数与闭包 ----------

    /**
     * 从子函数模板创建闭包并存储到寄存器 A
     */
    private static void createClosure(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ScriptContext.CompileFrame frame,ExpressionContext exprCtx,int[] codePointer) {
        // Operands: pc+1 target register, pc+2 index of the child function's template in the
        // source's register array.
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        int templateIndex = Code[pc + 2];
        codePointer[0] += 4;
        ScriptContext.FunctionTemplate closure = new ScriptContext.FunctionTemplate();
        // The template entry is initialized on first use, as in loadModuleVariable.
        FrameHelper.ensureFrameInit(scriptContext.funcTemplate.code.source,templateIndex,exprCtx);
        JsValue template = exprCtx.argsStack.get(scriptContext.funcTemplate.code.source.depth)[templateIndex];
        closure.code = ((ScriptContext.FunctionTemplate) template.payload).code;
        closure.handlers = new ArrayList<>();
        // Each capture descriptor selects its variable: start == 1 takes the current frame's open
        // slot at upvalueBase + end; any other start reuses the enclosing closure's handler at
        // index end, so nested closures share one slot object.
        for (int i = 0; i < closure.code.transitions.length; i++) {
            RegExpEngine.IntRange capture = closure.code.transitions[i];
            if (capture.start == 1) {
                closure.handlers.add(frame.openUpvalues.get(scriptContext.upvalueBase + capture.end));
            } else {
                closure.handlers.add(scriptContext.funcTemplate.handlers.get(capture.end));
            }
        }
        // The new value is a function (type 8) whose payload is the closure, and it inherits the
        // template's parent.
        JsValue function = new JsValue();
        function.table = new BaseTValue.PropertyTable();
        function.table.lengthFlags = 3;
        function.table.prototypeFlags = 6;
        function.parent = template.parent;
        function.type = 8;
        function.payload = closure;
        localVariables[targetReg + base] = function;
    }

    /**
     * 调用寄存器 A 中的函数（this 为 undefined），参数寄存器列表紧随指令之后
     */
    private static void callClosure(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ScriptContext.CompileFrame frame,ExpressionContext exprCtx,int[] codePointer,int[] baseHolder,int[][] codeHolder) {
        // Operands: pc+1 callee register, pc+2 argument count, pc+3 number of four-word groups
        // holding the argument register numbers, which start at pc+4.
        int pc = codePointer[0];
        int calleeReg = Code[pc + 1];
        int argCount = Code[pc + 2];
        int argWords = Code[pc + 3];
        codePointer[0] += 4;
        // The pool must hold index frameTop + 1; it doubles, and each new entry gets its own
        // ScriptContext.
        while (frame.frameTop + 1 >= frame.frames.length) {
            int length = frame.frames.length;
            int newSize = length * 2;
            if (newSize > maxFrames) {
                ErrorReporter.throwNativeError(exprCtx,6,"frame overflow");
            }
            ScriptContext[] newFrames = new ScriptContext[newSize];
            System.arraycopy(frame.frames, 0, newFrames, 0, length);
            for (int i = length; i < newSize; i++) {
                newFrames[i] = new ScriptContext();
            }
            frame.frames = newFrames;
        }
        int calleeIndex = base + calleeReg;
        JsValue callee = localVariables[calleeIndex];
        // Values with pendingFlag are called through ProxyOps.apply with undefined as this; the
        // result replaces the callee register and no frame is pushed.
        if (callee.pendingFlag) {
            if (callee.type != 8) {
                ErrorReporter.throwNativeError(exprCtx,4,"call on not a function");
            }
            JsValue[] args = new JsValue[argCount];
            for (int i = 0; i < argCount; i++) {
                args[i] = JsValue.duplicate(localVariables[Code[codePointer[0] + i] + base]);
            }
            codePointer[0] += argWords * 4;
            JsValue result = ProxyOps.apply(callee, args, JsValue.newUndefined(), exprCtx);
            result.owned = true;
            frame.slots[calleeIndex] = result;
            return;
        }
        // argCount holds the callee's slot index, where returnFromFrame will store the result, and
        // the callee's base is the next slot. For example, callee register 5 with base 10 puts the
        // result in slot 15 and register 0 in slot 16.
        ScriptContext calleeFrame = frame.frames[frame.frameTop + 1];
        calleeFrame.emptyValue = JsValue.UNDEFINED;
        calleeFrame.pcSave = 0;
        calleeFrame.argCount = calleeIndex;
        calleeFrame.savedDepth = calleeFrame.argCount + 1;
        if (localVariables[calleeFrame.argCount].type != 8) {
            ErrorReporter.throwNativeError(exprCtx,4," is not a function");
        }
        calleeFrame.funcTemplate = (ScriptContext.FunctionTemplate) localVariables[calleeFrame.argCount].payload;
        ScriptContext.FunctionTemplate calleeFunction = calleeFrame.funcTemplate;
        calleeFrame.tryDepth = calleeFunction.code.frameSize;
        // Grows until base - 1 plus the callee's frame size is a valid index, doubling each time
        // and filling with UNDEFINED.
        while (calleeFunction.code.frameSize + calleeFrame.argCount >= frame.slots.length) {
            int length = frame.slots.length;
            int newSize = length * 2;
            if (newSize > maxVariables) {
                ErrorReporter.throwNativeError(exprCtx,6,"variable overflow");
            }
            JsValue[] newSlots = new JsValue[newSize];
            System.arraycopy(frame.slots, 0, newSlots, 0, length);
            for (int i = length; i < newSize; i++) {
                newSlots[i] = JsValue.UNDEFINED;
            }
            frame.slots = newSlots;
        }
        JsValue[] slots = frame.slots;
        // Each captured variable gets an open slot at an absolute slot position; upvalueBase
        // records where this frame's slots begin in openUpvalues so returnFromFrame can close and
        // remove them.
        calleeFrame.upvalueBase = frame.openUpvalues.size();
        calleeFrame.upvalueCount = calleeFrame.funcTemplate.code.capturedOffsets.length;
        for (int i = 0; i < calleeFrame.funcTemplate.code.capturedOffsets.length; i++) {
            RegExpEngine.MatchSlot slot = new RegExpEngine.MatchSlot();
            slot.position = calleeFrame.savedDepth + calleeFrame.funcTemplate.code.capturedOffsets[i];
            frame.openUpvalues.add(slot);
        }
        int argStart = codePointer[0];
        codePointer[0] += argWords * 4;
        calleeFrame.actualArgCount = argCount;
        // Register layout: 0 is this, registers 1 to paramCount - 2 hold declared parameters, and
        // register paramCount - 1 is cleared below. For example, paramCount 4 leaves two declared
        // parameters.
        int paramSlots = calleeFrame.funcTemplate.code.paramCount - 1;
        int declaredParams = paramSlots - 1;
        if (declaredParams < calleeFrame.actualArgCount) {
            // 多出的实参放入 closedValues，供 arguments 使用
            calleeFrame.columnNo = calleeFrame.actualArgCount - declaredParams;
            // Extra arguments start in closedValues right after the caller's own extra arguments.
            // For example, with 2 declared parameters and 5 arguments, 3 values are stored from
            // caller lineNo + caller columnNo onward, and columnNo becomes 3.
            calleeFrame.lineNo = scriptContext.lineNo + scriptContext.columnNo;
            while (calleeFrame.lineNo + calleeFrame.columnNo >= frame.closedValues.length) {
                int length = frame.closedValues.length;
                int newClosedSize = length * 2;
                JsValue[] closedValues = new JsValue[newClosedSize];
                System.arraycopy(frame.closedValues, 0, closedValues, 0, length);
                for (int i = length; i < newClosedSize; i++) {
                    closedValues[i] = JsValue.UNDEFINED;
                }
                frame.closedValues = closedValues;
            }
            for (int i = declaredParams; i < calleeFrame.actualArgCount; i++) {
                JsValue.storeInto(slots[Code[argStart + i] + base], frame.closedValues, calleeFrame.lineNo + i - declaredParams);
            }
        } else {
            // Without extra arguments, the slot just after the declared parameters (register
            // paramCount - 1) is cleared.
            slots[calleeFrame.argCount + paramSlots + 1] = JsValue.UNDEFINED;
            calleeFrame.lineNo = scriptContext.lineNo + scriptContext.columnNo;
            calleeFrame.columnNo = 0;
        }
        if (argCount > 0) {
            // Declared parameters that were passed are copied into registers 1 and up; registers
            // are read through the caller's base.
            for (int i = Math.min(declaredParams, calleeFrame.actualArgCount) - 1; i >= 0; i--) {
                JsValue.storeInto(slots[Code[argStart + i] + base], slots, calleeFrame.argCount + i + 1 + 1);
            }
        }
        // Declared parameters with no argument become undefined.
        for (int i = calleeFrame.actualArgCount; i < declaredParams; i++) {
            slots[calleeFrame.argCount + i + 1 + 1] = JsValue.UNDEFINED;
        }
        // Register 0, this, is undefined for this call form.
        slots[calleeFrame.savedDepth] = JsValue.UNDEFINED;
        // The caller's pc after the argument words is saved for returnFromFrame, then the callee
        // becomes current and execution restarts at its pc 0.
        frame.current.pcSave = codePointer[0];
        frame.current = calleeFrame;
        frame.frameTop++;
        baseHolder[0] = frame.current.savedDepth;
        codePointer[0] = 0;
        RegExpEngine engine = frame.current.funcTemplate.code;
        if (engine.compiled) {
            FrameHelper.prepareCompile(engine, engine.pattern, engine.cursor, engine.matchStart);
            FrameHelper.finishCompile(engine, engine.pattern, engine.matchEnd, engine.captureCount, true);
            engine.compiled = false;
            engine.pattern = null;
        }
        if (frame.current.funcTemplate.code.maxGroup > 0) {
            copyConstants(frame.current, frame, exprCtx);
        }
        if (exprCtx.tracer.enabled) {
            DebugProfiler.recordEvent(frame.current.funcTemplate.code.source.chunkId, frame.current.funcTemplate.code.functionId, 0, exprCtx.tracer);
        }
        codeHolder[0] = frame.current.funcTemplate.code.startState;
        exprCtx.indexStack = codeHolder[0];
    }

    // ---------- 控制流 ----------

    /**
     * 从当前函数帧返回值到调用者
     * @return 1 表示回到了起始帧深度以下，0 表示继续执行调用者
     */
    private static int returnFromFrame(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ScriptContext.CompileFrame frame,int parentFrameBase,ExpressionContext exprCtx,int[] codePointer,int[] baseHolder,int[][] codeHolder) {
        // Operands: pc+1 value register, pc+2 set to 1 when a value is returned.
        int valueReg = Code[codePointer[0] + 1];
        int hasValue = Code[codePointer[0] + 2];
        codePointer[0] += 4;
        if (hasValue == 1) {
            JsValue result = localVariables[valueReg + base];
            result.owned = true;
            // The result goes into the caller's callee register, which lies one slot below this
            // frame's base and so is not touched by the slot clearing below.
            localVariables[scriptContext.argCount] = result;
        } else {
            localVariables[scriptContext.argCount] = JsValue.UNDEFINED;
        }
        // 关闭本帧打开的闭包槽
        for (int i = 0; i < scriptContext.upvalueCount; i++) {
            RegExpEngine.MatchSlot matchSlot = frame.openUpvalues.get(scriptContext.upvalueBase + i);
            matchSlot.value = JsValue.ownedCopy(localVariables[matchSlot.position]);
        }
        // Removing from the highest index down keeps the lower indices valid during removal.
        for (int i = scriptContext.upvalueBase + scriptContext.upvalueCount - 1; i >= scriptContext.upvalueBase; i--) {
            frame.openUpvalues.remove(i);
        }
        // The extra-argument window this frame used is reset to undefined.
        for (int i = scriptContext.lineNo; i < scriptContext.lineNo + scriptContext.columnNo; i++) {
            frame.closedValues[i] = JsValue.UNDEFINED;
        }
        int end = scriptContext.savedDepth + scriptContext.tryDepth;
        // Only owned values in this frame's range are reset, from base up to base + frame size.
        for (int i = scriptContext.savedDepth; i < end; i++) {
            if (localVariables[i].owned) {
                localVariables[i] = JsValue.UNDEFINED;
            }
        }
        if (exprCtx.tracer.enabled) {
            DebugProfiler.recordEvent(scriptContext.funcTemplate.code.source.chunkId, scriptContext.funcTemplate.code.functionId, 1, exprCtx.tracer);
        }
        // If popping would go below the depth this run started from, dispatch ends. At depth 0 the
        // run is the root run and all state is cleared; otherwise the caller is restored for the
        // outer code. For example, with parentFrameBase 3 and frameTop 3, 2 < 3 pops to frame 2
        // and returns 1.
        if (frame.frameTop - 1 < parentFrameBase) {
            if (parentFrameBase == 0) {
                frame.frameTop = -1;
                frame.current = null;
            } else {
                frame.current = frame.frames[frame.frameTop - 1];
                frame.frameTop--;
                baseHolder[0] = frame.current.savedDepth;
                codePointer[0] = frame.current.pcSave;
                codeHolder[0] = frame.current.funcTemplate.code.startState;
                exprCtx.indexStack = codeHolder[0];
            }
            return 1;
        }
        // Normal return: the caller's frame, base, pc and code are restored and dispatch continues
        // in the caller.
        frame.current = frame.frames[frame.frameTop - 1];
        baseHolder[0] = frame.current.savedDepth;
        codePointer[0] = frame.current.pcSave;
        codeHolder[0] = frame.current.funcTemplate.code.startState;
        exprCtx.indexStack = codeHolder[0];
        frame.frameTop--;
        return 0;
    }

    /**
     * 执行内联的原生调用指令，随后跳过其参数区
     */
    private static void defineFunction(int[] Code,LegoContext legoContext,ExpressionContext exprCtx,int[] codePointer) throws Exception {
        // Operands: pc+1 and pc+2 go to OpDispatcher; the word at pc+4 is the length L of the
        // inline data, in four-word groups.
        int pc = codePointer[0];
        int first = Code[pc + 1];
        int second = Code[pc + 2];
        int lengthPos = pc + 4;
        // The pc moves to the next instruction before OpDispatcher runs. For example, pc 40 with
        // Code[44] = 3 continues at 56.
        codePointer[0] = lengthPos + Code[lengthPos] * 4;
        // OpDispatcher receives the position after the length word as the start of the inline
        // operands.
        OpDispatcher.execute(exprCtx,lengthPos + 1,first,second,legoContext);
    }

    /**
     * 按寄存器值的真假或类型条件跳过下一条指令
     */
    private static void skipIfTypeMatches(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        int pc = codePointer[0];
        int reg = Code[pc + 1];
        int mode = Code[pc + 2];
        codePointer[0] += 4;
        JsValue localValue = localVariables[reg + base];
        // mode 0 skips when falsy, 1 when truthy, 2 for undefined (type 7) or null (type 10), and
        // 3 for undefined only; any other mode does nothing. A skip moves past the next four-word
        // instruction.
        switch (mode) {
            case 0:
                if (!localValue.toBoolean()) { // 假值时跳过
                    codePointer[0] += 4;
                }
                break;
            case 1:
                if (localValue.toBoolean()) { // 真值时跳过
                    codePointer[0] += 4;
                }
                break;
            case 2:
                if ((localValue.type == 7) || (localValue.type == 10)) { // undefined 或 null 时跳过
                    codePointer[0] += 4;
                }
                break;
            case 3:
                if ((localValue.type == 7)) { // undefined 时跳过
                    codePointer[0] += 4;
                }
                break;
        }
    }

    /**
     * 满足条件时跳过下一条指令，否则把源寄存器复制到目标寄存器
     */
    private static void copyOrSkipIfTypeMatches(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        int sourceReg = Code[pc + 2];
        int mode = Code[pc + 3];
        codePointer[0] += 4;
        JsValue localValue = localVariables[sourceReg + base];
        // The modes match skipIfTypeMatches, except that when the next instruction is not skipped,
        // the source value is copied to the target register.
        switch (mode) {
            case 0:
                if (!localValue.toBoolean()) {
                    codePointer[0] += 4;
                } else {
                    JsValue.storeInto(localValue, localVariables, targetReg + base);
                }
                break;
            case 1:
                if (localValue.toBoolean()) {
                    codePointer[0] += 4;
                } else {
                    JsValue.storeInto(localValue, localVariables, targetReg + base);
                }
                break;
            case 2:
                if ((localValue.type == 7) || (localValue.type == 10)) {
                    codePointer[0] += 4;
                } else {
                    JsValue.storeInto(localValue, localVariables, targetReg + base);
                }
                break;
            case 3:
                if ((localValue.type == 7)) {
                    codePointer[0] += 4;
                } else {
                    JsValue.storeInto(localValue, localVariables, targetReg + base);
                }
                break;
        }
    }

    private static void skipInstruction(int[] Code,int[] codePointer) {
        int pc = codePointer[0];
        // Relative jump from the end of this instruction; Code[pc + 1] may be negative. For
        // example, at pc 100 an offset of -3 gives 100 + 4 - 12 = 92.
        codePointer[0] = pc + 4 + Code[pc + 1] * 4;
    }

    /**
     * A = B < C
     */
    private static void storeLessThan(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        int target = targetReg + base;
        // Fast paths cover string/string (compareTo order) and all four double/long combinations,
        // where Java widens the long to double; every other pair goes to JsOperations.lessThan.
        switch (left.type) {
            case 2:
                if (right.type != 2) {
                    // Results of JsOperations calls are written through
                    // exprCtx.runtimeState.slots, which always holds the current slot array,
                    // rather than the local array reference.
                    exprCtx.runtimeState.slots[target] = JsOperations.lessThan(exprCtx,left, right);
                } else {
                    localVariables[target] = left.stringValue.compareTo(right.stringValue) < 0 ? JsValue.TRUE : JsValue.FALSE;
                }
                break;
            case 3:
                switch (right.type) {
                    case 3:
                        localVariables[target] = left.doubleValue < right.doubleValue ? JsValue.TRUE : JsValue.FALSE;
                        break;
                    case 4:
                        localVariables[target] = left.doubleValue < right.longValue ? JsValue.TRUE : JsValue.FALSE;
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.lessThan(exprCtx,left, right);
                        break;
                }
                break;
            case 4:
                switch (right.type) {
                    case 3:
                        localVariables[target] = left.longValue < right.doubleValue ? JsValue.TRUE : JsValue.FALSE;
                        break;
                    case 4:
                        localVariables[target] = left.longValue < right.longValue ? JsValue.TRUE : JsValue.FALSE;
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.lessThan(exprCtx,left, right);
                        break;
                }
                break;
            default:
                exprCtx.runtimeState.slots[target] = JsOperations.lessThan(exprCtx,left, right);
                break;
        }
    }

    /**
     * A = B <= C
     */
    private static void storeLessOrEqual(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        int target = targetReg + base;
        // Same fast paths as storeLessThan using <=, with the remaining pairs handed to
        // JsOperations.greaterThanOrEqual.
        switch (left.type) {
            case 2:
                if (right.type != 2) {
                    exprCtx.runtimeState.slots[target] = JsOperations.greaterThanOrEqual(exprCtx,left, right);
                } else {
                    // Strings are ordered by String.compareTo, which compares UTF-16 code units.
                    localVariables[target] = left.stringValue.compareTo(right.stringValue) <= 0 ? JsValue.TRUE : JsValue.FALSE;
                }
                break;
            case 3:
                switch (right.type) {
                    case 3:
                        localVariables[target] = left.doubleValue <= right.doubleValue ? JsValue.TRUE : JsValue.FALSE;
                        break;
                    case 4:
                        localVariables[target] = left.doubleValue <= right.longValue ? JsValue.TRUE : JsValue.FALSE;
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.greaterThanOrEqual(exprCtx,left, right);
                        break;
                }
                break;
            case 4:
                switch (right.type) {
                    case 3:
                        localVariables[target] = left.longValue <= right.doubleValue ? JsValue.TRUE : JsValue.FALSE;
                        break;
                    case 4:
                        localVariables[target] = left.longValue <= right.longValue ? JsValue.TRUE : JsValue.FALSE;
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.greaterThanOrEqual(exprCtx,left, right);
                        break;
                }
                break;
            default:
                exprCtx.runtimeState.slots[target] = JsOperations.greaterThanOrEqual(exprCtx,left, right);
                break;
        }
    }

    // ---------- 算术与位运算 ----------

    /**
     * A = B * C
     */
    private static void multiplyValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // Two longs give a long result; any double operand gives a double; non-number operands go
        // to applyBinary.
        if (left.isNumber() && right.isNumber()) {
            if (left.type == 4 && right.type == 4) {
                setLongValue(left.longValue * right.longValue, localVariables, targetReg + base);
                return;
            }
            setDoubleValue(left.toDouble() * right.toDouble(), localVariables, targetReg + base);
        } else {
            exprCtx.runtimeState.slots[targetReg + base] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.multiply, right);
        }
    }

    /**
     * A = B / C（除零产生 ±Infinity 或 NaN）
     */
    private static void divideValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // NaN operands skip the fast path and go to applyBinary along with non-numbers.
        if (left.isNumber() && right.isNumber() && !left.isNaNValue() && !right.isNaNValue()) {
            double x = left.type == 4 ? left.longValue : left.doubleValue;
            double y = right.type == 4 ? right.longValue : right.doubleValue;
            double quotient;
            // A zero divisor decides the result from the dividend's sign alone: 5/0 gives
            // +Infinity, -5/0 gives -Infinity, and 0/0 gives NaN.
            if (y == 0.0) {
                // x/0 → 正负无穷；0/0 → NaN
                if (x == 0.0) {
                    quotient = Double.NaN;
                } else {
                    quotient = x < 0.0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
                }
            } else {
                quotient = x / y;
            }
            // The quotient is always stored as a double, so 6/3 gives 2.0.
            setDoubleValue(quotient, localVariables, targetReg + base);
        } else {
            exprCtx.runtimeState.slots[targetReg + base] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.divide, right);
        }
    }

    /**
     * A = B ** C
     */
    private static void exponentiateValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // Numbers are handled here and the result is always stored as a double; non-numbers go to
        // applyBinary.
        if (left.isNumber() && right.isNumber()) {
            double result;
            // JavaScript 语义：1**Infinity 和 (-1)**Infinity 都是 NaN
            if ((left.toDouble() == 1.0 || left.toDouble() == -1.0) && Double.isInfinite(right.doubleValue)) {
                result = Double.NaN;
            } else if (left.type == 4 && right.type == 4 && right.longValue >= 0L) {
                result = Math.pow(left.longValue, right.longValue);
            } else {
                result = Math.pow(left.toDouble(), right.toDouble());
            }
            setDoubleValue(result, localVariables, targetReg + base);
        } else {
            exprCtx.runtimeState.slots[targetReg + base] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.exponentiate, right);
        }
    }

    /**
     * A = B % C
     */
    private static void remainderValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // Two longs give a long remainder with the sign of the dividend, as in Java: -7 % 3 is -1.
        // A zero divisor gives NaN, and mixed operands use double %.
        if (left.isNumber() && right.isNumber()) {
            int target = targetReg + base;
            if (left.type == 4 && right.type == 4) {
                if (right.longValue == 0L) {
                    // x % 0 = NaN
                    setDoubleValue(Double.NaN, localVariables, target);
                } else {
                    setLongValue(left.longValue % right.longValue, localVariables, target);
                }
            } else {
                setDoubleValue(left.toDouble() % right.toDouble(), localVariables, target);
            }
        } else {
            exprCtx.runtimeState.slots[targetReg + base] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.remainder, right);
        }
    }

    /**
     * A = B & C（NaN/Infinity 视为 0）
     */
    private static void bitwiseAndValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // Numbers become 32-bit integers by truncating to long and keeping the low 32 bits; for
        // example, 4294967297.5 becomes 1. NaN and Infinity count as 0, and the result is stored
        // as a long.
        int target = targetReg + base;
        if (left.type == 3) {
            if (Double.isNaN(left.doubleValue) || Double.isInfinite(left.doubleValue)) {
                switch (right.type) {
                    case 3:
                    case 4:
                        setLongValue(0L, localVariables, target);
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx, left, JsOperations.BinaryOperator.bitwiseAND, right);
                        break;
                }
            } else {
                int leftInt32 = (int) (long) left.doubleValue;
                switch (right.type) {
                    case 4:
                        setLongValue((int) right.longValue & leftInt32, localVariables, target);
                        break;
                    case 3: {
                        long result = 0L;
                        if (!Double.isNaN(right.doubleValue) && !Double.isInfinite(right.doubleValue)) {
                            result = (int) (long) right.doubleValue & leftInt32;
                        }
                        setLongValue(result, localVariables, target);
                        break;
                    }
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseAND, right);
                        break;
                }
            }
        } else if (left.type == 4) {
            int leftInt32 = (int) left.longValue;
            switch (right.type) {
                case 4:
                    setLongValue((int) right.longValue & leftInt32, localVariables, target);
                    break;
                case 3: {
                    long result = 0L;
                    if (!Double.isNaN(right.doubleValue) && !Double.isInfinite(right.doubleValue)) {
                        result = (int) (long) right.doubleValue & leftInt32;
                    }
                    setLongValue(result, localVariables, target);
                    break;
                }
                default:
                    exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseAND, right);
                    break;
            }
        } else {
            exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseAND, right);
        }
    }

    /**
     * A = B | C（NaN/Infinity 视为 0）
     */
    private static void bitwiseOrValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // NaN or Infinity on the left counts as 0, so the result is the right operand converted to
        // 32 bits; a non-finite right operand also counts as 0.
        int target = targetReg + base;
        switch (left.type) {
            case 3: {
                if (Double.isNaN(left.doubleValue) || Double.isInfinite(left.doubleValue)) {
                    // ToInt32(NaN) = 0, 0 | x = x
                    switch (right.type) {
                        case 3:
                            {
                                int rightInt32 = (Double.isNaN(right.doubleValue) || Double.isInfinite(right.doubleValue)) ? 0 : (int) (long) right.doubleValue;
                                setLongValue(rightInt32, localVariables, target);
                            }
                            break;
                        case 4:
                            setLongValue((int) right.longValue, localVariables, target);
                            break;
                        default:
                            exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseOR, right);
                            break;
                    }
                } else {
                    int leftInt32 = (int) (long) left.doubleValue;
                    switch (right.type) {
                        case 4:
                            setLongValue(leftInt32 | (int) right.longValue, localVariables, target);
                            break;
                        case 3:
                            {
                                int rightInt32 = (Double.isNaN(right.doubleValue) || Double.isInfinite(right.doubleValue)) ? 0 : (int) (long) right.doubleValue;
                                setLongValue(leftInt32 | rightInt32, localVariables, target);
                            }
                            break;
                        default:
                            exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseOR, right);
                            break;
                    }
                }
                break;
            }
            case 4: {
                switch (right.type) {
                    case 4:
                        setLongValue((int) left.longValue | (int) right.longValue, localVariables, target);
                        break;
                    case 3:
                        if (Double.isNaN(right.doubleValue) || Double.isInfinite(right.doubleValue)) {
                            setLongValue((int) left.longValue, localVariables, target);
                        } else {
                            int rightInt32 = (int) (long) right.doubleValue;
                            setLongValue((int) left.longValue | rightInt32, localVariables, target);
                        }
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseOR, right);
                        break;
                }
                break;
            }
            default:
                exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseOR, right);
                break;
        }
    }

    /**
     * A = B ^ C（NaN/Infinity 视为 0）
     */
    private static void bitwiseXorValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // Uses the same 32-bit conversion as the other bitwise handlers; since x ^ 0 is x, a
        // non-finite operand makes the result the other operand's 32-bit value.
        int target = targetReg + base;
        switch (left.type) {
            case 3:
                if (Double.isNaN(left.doubleValue) || Double.isInfinite(left.doubleValue)) {
                    switch (right.type) {
                        case 3:
                            setLongValue(!Double.isNaN(right.doubleValue) && !Double.isInfinite(right.doubleValue) ? (int) (long) right.doubleValue : 0L, localVariables, target);
                            break;
                        case 4:
                            setLongValue((int) right.longValue, localVariables, target);
                            break;
                        default:
                            exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseXOR, right);
                            break;
                    }
                } else {
                    int leftInt32 = (int) (long) left.doubleValue;
                    switch (right.type) {
                        case 4:
                            setLongValue((int) right.longValue ^ leftInt32, localVariables, target);
                            break;
                        case 3:
                            if (!Double.isNaN(right.doubleValue) && !Double.isInfinite(right.doubleValue)) {
                                setLongValue((int) (long) right.doubleValue ^ leftInt32, localVariables, target);
                            } else {
                                setLongValue(leftInt32, localVariables, target);
                            }
                            break;
                        default:
                            exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseXOR, right);
                            break;
                    }
                }
                break;
            case 4:
                switch (right.type) {
                    case 4:
                        setLongValue((int) right.longValue ^ (int) left.longValue, localVariables, target);
                        break;
                    case 3:
                        if (!Double.isNaN(right.doubleValue) && !Double.isInfinite(right.doubleValue)) {
                            setLongValue((int) (long) right.doubleValue ^ (int) left.longValue, localVariables, target);
                        } else {
                            setLongValue((int) left.longValue, localVariables, target);
                        }
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseXOR, right);
                        break;
                }
                break;
            default:
                exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.bitwiseXOR, right);
                break;
        }
    }

    /**
     * A = ~B
     */
    private static void bitwiseNotValue(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        JsValue localValue = localVariables[Code[pc + 2] + base];
        int target = targetReg + base;
        // A boolean counts as 1 or 0, so ~true is -2; NaN and Infinity count as 0, giving -1;
        // other types go to bitwiseNotOf.
        switch (localValue.type) {
            case 1:
                setLongValue(~(localValue.boolValue ? 1 : 0), localVariables, target);
                break;
            case 3:
                setLongValue(!Double.isNaN(localValue.doubleValue) && !Double.isInfinite(localValue.doubleValue) ? ~(int) (long) localValue.doubleValue : -1L, localVariables, target);
                break;
            case 4:
                setLongValue(~(int) localValue.longValue, localVariables, target);
                break;
            default:
                exprCtx.runtimeState.slots[target] = JsOperations.bitwiseNotOf(exprCtx, localValue);
                break;
        }
    }

    /**
     * A = B << C
     */
    private static void leftShiftValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // Java int shifts use only the low 5 bits of the count, so 1 << 33 gives 2. A NaN or
        // Infinity on the left gives 0; a non-finite count leaves the left value unchanged.
        int target = targetReg + base;
        switch (left.type) {
            case 3:
                if (Double.isNaN(left.doubleValue) || Double.isInfinite(left.doubleValue)) {
                    if (right.type == 3 || right.type == 4) {
                        setLongValue(0L, localVariables, target);
                    } else {
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.leftShift, right);
                    }
                } else {
                    switch (right.type) {
                        case 4:
                            setLongValue((int) (long) left.doubleValue << (int) right.longValue, localVariables, target);
                            break;
                        case 3:
                            setLongValue(!Double.isNaN(right.doubleValue) && !Double.isInfinite(right.doubleValue) ? (int) (long) left.doubleValue << (int) (long) right.doubleValue
                                    : (int) (long) left.doubleValue, localVariables, target);
                            break;
                        default:
                            exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.leftShift, right);
                            break;
                    }
                }
                break;
            case 4:
                switch (right.type) {
                    case 4:
                        setLongValue((int) left.longValue << (int) right.longValue, localVariables, target);
                        break;
                    case 3:
                        setLongValue(!Double.isNaN(right.doubleValue) && !Double.isInfinite(right.doubleValue) ? (int) left.longValue << (int) (long) right.doubleValue
                                : (int) left.longValue, localVariables, target);
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.leftShift, right);
                        break;
                }
                break;
            default:
                exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.leftShift, right);
                break;
        }
    }

    /**
     * A = B >> C
     */
    private static void signedRightShiftValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // Same rules as the left shift, using Java's sign-preserving >>, so -8 >> 1 gives -4.
        int target = targetReg + base;
        switch (left.type) {
            case 3:
                if (Double.isNaN(left.doubleValue) || Double.isInfinite(left.doubleValue)) {
                    if (right.type == 3 || right.type == 4) {
                        setLongValue(0L, localVariables, target);
                    } else {
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.signedRightShift, right);
                    }
                } else {
                    switch (right.type) {
                        case 4:
                            setLongValue((int) (long) left.doubleValue >> (int) right.longValue, localVariables, target);
                            break;
                        case 3:
                            setLongValue(!Double.isNaN(right.doubleValue) && !Double.isInfinite(right.doubleValue) ? (int) (long) left.doubleValue >> (int) (long) right.doubleValue
                                    : (int) (long) left.doubleValue, localVariables, target);
                            break;
                        default:
                            exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.signedRightShift, right);
                            break;
                    }
                }
                break;
            case 4:
                switch (right.type) {
                    case 4:
                        setLongValue((int) left.longValue >> (int) right.longValue, localVariables, target);
                        break;
                    case 3:
                        setLongValue(!Double.isNaN(right.doubleValue) && !Double.isInfinite(right.doubleValue) ? (int) left.longValue >> (int) (long) right.doubleValue
                                : (int) left.longValue, localVariables, target);
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.signedRightShift, right);
                        break;
                }
                break;
            default:
                exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.signedRightShift, right);
                break;
        }
    }

    /**
     * A = B >>> C
     */
    private static void unsignedRightShiftValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue localValue = localVariables[base + leftReg];
        JsValue localValueTarget = localVariables[base + rightReg];
        // A count of 0 masks the 32-bit value with 0xFFFFFFFF to read it as unsigned, so -1 >>> 0
        // gives 4294967295. A non-zero count uses Java's >>>, so -1 >>> 28 gives 15.
        int target = targetReg + base;
        switch (localValue.type) {
            case 3:
                if (Double.isNaN(localValue.doubleValue) || Double.isInfinite(localValue.doubleValue)) {
                    if (localValueTarget.type == 3 || localValueTarget.type == 4) {
                        setLongValue(0L, localVariables, target);
                    } else {
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,localValue, JsOperations.BinaryOperator.unsignedRightShift, localValueTarget);
                    }
                } else {
                    switch (localValueTarget.type) {
                        case 4: {
                            long shift = localValueTarget.longValue;
                            setLongValue(shift == 0L ? (int) (long) localValue.doubleValue & 0xFFFFFFFFL : (int) (long) localValue.doubleValue >>> (int) shift, localVariables, target);
                            break;
                        }
                        case 3: {
                            double shift = localValueTarget.doubleValue;
                            setLongValue(!Double.isNaN(shift) && !Double.isInfinite(shift) && shift != 0.0 ? (int) (long) localValue.doubleValue >>> (int) (long) shift
                                    : (int) (long) localValue.doubleValue & 0xFFFFFFFFL, localVariables, target);
                            break;
                        }
                        default:
                            exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,localValue, JsOperations.BinaryOperator.unsignedRightShift, localValueTarget);
                            break;
                    }
                }
                break;
            case 4:
                switch (localValueTarget.type) {
                    case 4: {
                        long shift = localValueTarget.longValue;
                        setLongValue(shift == 0L ? (int) localValue.longValue & 0xFFFFFFFFL : (int) localValue.longValue >>> (int) shift, localVariables, target);
                        break;
                    }
                    case 3: {
                        double shift = localValueTarget.doubleValue;
                        setLongValue(!Double.isNaN(shift) && !Double.isInfinite(shift) && shift != 0.0 ? (int) localValue.longValue >>> (int) (long) shift
                                : (int) localValue.longValue & 0xFFFFFFFFL, localVariables, target);
                        break;
                    }
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,localValue, JsOperations.BinaryOperator.unsignedRightShift, localValueTarget);
                        break;
                }
                break;
            default:
                exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,localValue, JsOperations.BinaryOperator.unsignedRightShift, localValueTarget);
                break;
        }
    }

    // ---------- 一元与类型转换 ----------

    /**
     * A = !B
     */
    private static void logicalNotValue(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        JsValue localValue = localVariables[Code[pc + 2] + base];
        // The result is always the shared TRUE or FALSE value, based on JsOperations.isFalsy.
        exprCtx.runtimeState.slots[targetReg + base] = JsOperations.isFalsy(exprCtx,localValue) ? JsValue.TRUE : JsValue.FALSE;
    }

    /**
     * A = +B（数字原样保留，其它类型按 ToNumber 转换）
     */
    private static void toNumberValue(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        JsValue localValue = localVariables[Code[pc + 2] + base];
        // Doubles and longs keep their own type; only other types are converted by coerceToNumber.
        switch (localValue.type) {
            case 3:
                setDoubleValue(localValue.doubleValue, localVariables, targetReg + base);
                break;
            case 4:
                setLongValue(localValue.longValue, localVariables, targetReg + base);
                break;
            default:
                exprCtx.runtimeState.slots[targetReg + base] = JsOperations.coerceToNumber(exprCtx,localValue);
                break;
        }
    }

    /**
     * A = -B
     */
    private static void negateValue(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        JsValue localValue = localVariables[Code[pc + 2] + base];
        // All operand types go through JsOperations.negate.
        exprCtx.runtimeState.slots[targetReg + base] = JsOperations.negate(exprCtx,localValue);
    }

    // ---------- 比较与类型 ----------

    /**
     * A = B !== C
     */
    private static void isNotStrictlyEqual(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue localValueLeft = localVariables[leftReg + base];
        JsValue localValueRight = localVariables[rightReg + base];
        boolean result = false;
        // 两侧都不是代理时直接比较，两侧都是代理时比较其目标
        if (!localValueLeft.pendingFlag && !localValueRight.pendingFlag) {
            result = isStrictlyEqual(localValueLeft,localValueRight);
        } else  if (localValueLeft.pendingFlag && localValueRight.pendingFlag) {
            result = isStrictlyEqual(ProxyOps.unwrapProxy(localValueLeft),ProxyOps.unwrapProxy(localValueRight));
        }
        // The equality result is inverted because this opcode stores !==.
        localVariables[targetReg + base] = result ? JsValue.FALSE : JsValue.TRUE;
    }

    /**
     * 将 B 的运行时类型编号写入 A
     */
    private static void storeTypeTag(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        JsValue localValue = localVariables[Code[pc + 2] + base];
        // Double and long share one tag, and any type not listed keeps the default of 13.
        long tag = 13L;
        switch (localValue.type) {
            case 1:
                tag = 3L;
                break;
            case 2:
                tag = 4L;
                break;
            case 3:
            case 4:
                tag = 2L;
                break;
            case 5:
                tag = 12L;
                break;
            case 6:
                tag = 10L;
                break;
            case 7:
                tag = 1L;
                break;
            case 8:
                tag = 6L;
                break;
            case 10:
                tag = 11L;
                break;
            case 11:
                tag = 5L;
                break;
            default:
                break;
        }
        setLongValue(tag, localVariables, targetReg + base);
    }

    /**
     * A = typeof B
     */
    private static void storeTypeofString(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        JsValue localValue = localVariables[Code[pc + 2] + base];
        // Types without a case, such as null (type 10), arrays and tables, give "object".
        String s = "object";
        switch (localValue.type) {
            case 1:
                s = "boolean";
                break;
            case 2:
                s = "string";
                break;
            case 3:
            case 4:
                s = "number";
                break;
            case 7:
                s = "undefined";
                break;
            case 8:
                s = "function";
                break;
            case 11:
                s = "symbol";
                break;
            default:
                break;
        }
        localVariables[targetReg + base] = new JsValue(s);
    }

    /**
     * A = B.isInstanceOf(key(C))，代理对象交给 ProxyOps 处理
     */
    private static void instanceOfValue(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int objectReg = Code[pc + 2];
        int keyReg = Code[pc + 3];
        JsValue targetValue = localVariables[objectReg + base];
        // The key is built from a copy of the right-hand register before the pendingFlag check, so
        // conversion also happens on the proxy path.
        JsValue ctorValue = JsValue.ownedCopy(localVariables[keyReg + base]);
        Object key = BaseTValue.toPropertyKey(ctorValue, exprCtx, targetValue.isArrayLike());
        // For a proxy operand the work goes to the proxy's has trap (ProxyOps.hasW), and no result
        // is written to the target register here.
        if (targetValue.pendingFlag) {
            ProxyOps.hasW(targetValue, ctorValue, exprCtx);
            return;
        }
        // The result is TRUE or FALSE from hasInChain on the left-hand value with that key.
        exprCtx.runtimeState.slots[targetReg + base] = targetValue.hasInChain(key, exprCtx) ? JsValue.TRUE : JsValue.FALSE;
    }

    // ---------- 对象、属性与调用 ----------

    /**
     * 带 this 的函数调用：第一个参数寄存器为 this，其余为实参
     */
    private static void callFunction(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ScriptContext.CompileFrame frame,ExpressionContext exprCtx,int[] codePointer,int[] baseHolder,int[][] codeHolder) {
        // Same operands as callClosure, but the first argument register is this, so argCount
        // includes it.
        int pc = codePointer[0];
        int calleeReg = Code[pc + 1];
        int argCount = Code[pc + 2];
        int argWords = Code[pc + 3];
        codePointer[0] += 4;
        while (frame.frameTop + 1 >= frame.frames.length) {
            int length = frame.frames.length;
            int newSize = length * 2;
            if (newSize > maxFrames) {
                ErrorReporter.throwNativeError(exprCtx,6,"frame overflow");
            }
            ScriptContext[] newFrames = new ScriptContext[newSize];
            System.arraycopy(frame.frames, 0, newFrames, 0, length);
            for (int i = length; i < newSize; i++) {
                newFrames[i] = new ScriptContext();
            }
            frame.frames = newFrames;
        }
        ScriptContext calleeFrame = frame.frames[frame.frameTop + 1];
        calleeFrame.emptyValue = JsValue.UNDEFINED;
        calleeFrame.pcSave = 0;
        // As in callClosure, the callee register receives the result and the callee's base is the
        // slot after it.
        int calleeIndex = calleeFrame.argCount = base + calleeReg;
        calleeFrame.savedDepth = calleeFrame.argCount + 1;
        if (localVariables[calleeFrame.argCount].type != 8) {
            ErrorReporter.throwNativeError(exprCtx,4," is not a function");
            return;
        }
        // Values with pendingFlag are called through ProxyOps.apply with the first argument as
        // this and the others as arguments; the result replaces the callee register.
        if (localVariables[calleeFrame.argCount].pendingFlag) {
            JsValue callee = localVariables[calleeFrame.argCount];
            JsValue[] args = new JsValue[argCount - 1];
            for (int i = 1; i < argCount; i++) {
                args[i - 1] = JsValue.duplicate(localVariables[Code[codePointer[0] + i] + base]);
            }
            JsValue thisValue = JsValue.duplicate(localVariables[Code[codePointer[0]] + base]);
            codePointer[0] += argWords * 4;
            JsValue result = ProxyOps.apply(callee, args, thisValue, exprCtx);
            result.owned = true;
            frame.slots[calleeIndex] = result;
            return;
        }
        // Native functions run through OpDispatcher.runScope, which receives the position of the
        // argument registers in the code and the callee register; no frame is pushed.
        if (localVariables[calleeFrame.argCount].isNativeFunction()) {
            int argStart = codePointer[0];
            codePointer[0] += argWords * 4;
            JsValue callee = localVariables[calleeFrame.argCount];
            OpDispatcher.runScope(callee.getFunctionIndex(), callee.getFunctionArgCount(), false, callee.getFunctionName(), argCount, argStart, exprCtx, calleeReg, callee.getFunctionData(), callee,
                    false);
            return;
        }
        calleeFrame.funcTemplate = (ScriptContext.FunctionTemplate) localVariables[calleeFrame.argCount].payload;
        ScriptContext.FunctionTemplate calleeFunction = calleeFrame.funcTemplate;
        calleeFrame.tryDepth = calleeFunction.code.frameSize;
        while (calleeFunction.code.frameSize + calleeFrame.argCount >= frame.slots.length) {
            int length = frame.slots.length;
            int newSize = length * 2;
            if (newSize > maxVariables) {
                ErrorReporter.throwNativeError(exprCtx,6,"variable overflow");
            }
            JsValue[] newSlots = new JsValue[newSize];
            System.arraycopy(frame.slots, 0, newSlots, 0, length);
            for (int i = length; i < newSize; i++) {
                newSlots[i] = JsValue.UNDEFINED;
            }
            frame.slots = newSlots;
        }
        JsValue[] slots = frame.slots;
        calleeFrame.upvalueBase = frame.openUpvalues.size();
        calleeFrame.upvalueCount = calleeFrame.funcTemplate.code.capturedOffsets.length;
        for (int i = 0; i < calleeFrame.funcTemplate.code.capturedOffsets.length; i++) {
            RegExpEngine.MatchSlot slot = new RegExpEngine.MatchSlot();
            slot.position = calleeFrame.savedDepth + calleeFrame.funcTemplate.code.capturedOffsets[i];
            frame.openUpvalues.add(slot);
        }
        int argStart = codePointer[0];
        codePointer[0] += argWords * 4;
        calleeFrame.actualArgCount = argCount;
        int paramCount = calleeFrame.funcTemplate.code.paramCount;
        // declaredParams here includes this, because arguments are copied starting at register 0.
        // For example, paramCount 4 and a call with this plus 4 arguments gives argCount 5 and
        // declaredParams 3; registers 0 to 2 get this and the first two arguments, and the last
        // two go to closedValues.
        int declaredParams = paramCount - 1;
        if (declaredParams < calleeFrame.actualArgCount) {
            calleeFrame.columnNo = calleeFrame.actualArgCount - declaredParams;
            calleeFrame.lineNo = scriptContext.lineNo + scriptContext.columnNo;
            while (calleeFrame.lineNo + calleeFrame.columnNo >= frame.closedValues.length) {
                int length = frame.closedValues.length;
                int newClosedSize = length * 2;
                JsValue[] closedValues = new JsValue[newClosedSize];
                System.arraycopy(frame.closedValues, 0, closedValues, 0, length);
                for (int i = length; i < newClosedSize; i++) {
                    closedValues[i] = JsValue.UNDEFINED;
                }
                frame.closedValues = closedValues;
            }
            for (int i = declaredParams; i < calleeFrame.actualArgCount; i++) {
                JsValue.storeInto(slots[base + Code[argStart + i]], frame.closedValues, calleeFrame.lineNo + i - declaredParams);
            }
        } else {
            // argCount + paramCount is base + paramCount - 1, the same register callClosure
            // clears.
            slots[calleeFrame.argCount + paramCount] = JsValue.UNDEFINED;
            calleeFrame.columnNo = 0;
            calleeFrame.lineNo = scriptContext.lineNo + scriptContext.columnNo;
        }
        if (argCount > 0) {
            for (int i = Math.min(declaredParams, calleeFrame.actualArgCount) - 1; i >= 0; i--) {
                // Copying to base + i puts the this argument in register 0 and the parameters
                // after it.
                JsValue.storeInto(slots[base + Code[argStart + i]], slots, calleeFrame.argCount + i + 1);
            }
        }
        for (int i = calleeFrame.actualArgCount; i < declaredParams; i++) {
            slots[calleeFrame.argCount + i + 1] = JsValue.UNDEFINED;
        }
        frame.current.pcSave = codePointer[0];
        frame.current = calleeFrame;
        frame.frameTop++;
        baseHolder[0] = frame.current.savedDepth;
        codePointer[0] = 0;
        RegExpEngine engine = frame.current.funcTemplate.code;
        if (engine.compiled) {
            FrameHelper.prepareCompile(engine, engine.pattern, engine.cursor, engine.matchStart);
            FrameHelper.finishCompile(engine, engine.pattern, engine.matchEnd, engine.captureCount, true);
            engine.compiled = false;
            engine.pattern = null;
        }
        if (frame.current.funcTemplate.code.maxGroup > 0) {
            copyConstants(frame.current, frame, exprCtx);
        }
        // 第一个参数是 this，不计入实参个数
        calleeFrame.actualArgCount = argCount - 1;
        if (exprCtx.tracer.enabled) {
            DebugProfiler.recordEvent(frame.current.funcTemplate.code.source.chunkId, frame.current.funcTemplate.code.functionId, 0, exprCtx.tracer);
        }
        codeHolder[0] = frame.current.funcTemplate.code.startState;
        exprCtx.indexStack = codeHolder[0];
    }

    /**
     * 创建当前帧的 arguments 对象并写入 A
     */
    private static void createArgumentsObject(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ScriptContext.CompileFrame frame,ExpressionContext exprCtx,int[] codePointer) {
        int targetReg = Code[codePointer[0] + 1];
        codePointer[0] += 4;
        scriptContext.emptyValue = new JsValue();
        // Named arguments come from registers 1 and up, capped by both the parameter count and the
        // number of arguments passed; the extra ones come from this frame's closedValues window.
        // For example, paramCount 4 and 5 arguments give 2 named and 3 extra, 5 elements in all.
        int namedCount = Math.min(scriptContext.funcTemplate.code.paramCount - 2, scriptContext.actualArgCount);
        int restCount;
        if (scriptContext.columnNo > 0) {
            restCount = scriptContext.columnNo;
        } else {
            restCount = 0;
        }
        int total = namedCount + restCount;
        JsValue[] elements = new JsValue[total];
        for (int i = 0; i < namedCount; i++) {
            // Each element is an owned copy, so later writes to the registers do not show through
            // the arguments object.
            elements[i] = JsValue.ownedCopy(localVariables[base + i + 1]);
        }
        for (int i = 0; i < restCount; i++) {
            elements[namedCount + i] = JsValue.ownedCopy(frame.closedValues[scriptContext.lineNo + i]);
        }
        // The object is also kept in the frame's emptyValue; callClosure and callFunction set that
        // field to UNDEFINED for every new call.
        scriptContext.emptyValue.arrayPart = elements;
        scriptContext.emptyValue.arraySize = total;
        scriptContext.emptyValue.table = new BaseTValue.PropertyTable();
        scriptContext.emptyValue.getPropertyTable().lengthFlags = 2;
        scriptContext.emptyValue.subtype = 23;
        scriptContext.emptyValue.parent = exprCtx.extension.getObjectPrototype();
        scriptContext.emptyValue.type = 5;
        localVariables[targetReg + base] = scriptContext.emptyValue;
    }

    /**
     * 按索引读取当前帧的实参，写入 A
     */
    private static void loadArgumentByIndex(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ScriptContext.CompileFrame frame,int[] codePointer) {
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        int indexReg = Code[pc + 2];
        codePointer[0] += 4;
        // namedCount is computed as in createArgumentsObject.
        int namedCount = Math.min(scriptContext.funcTemplate.code.paramCount - 2, scriptContext.actualArgCount);
        List<JsValue> namedArgs = new ArrayList<>();
        for (int i = 0; i < namedCount; i++) {
            namedArgs.add(JsValue.ownedCopy(localVariables[base + i + 1]));
        }
        // Indexes below namedCount read register index + 1; higher ones read the extra-argument
        // window. For example, with namedCount 2, index 3 reads closedValues[lineNo + 1].
        int index = localVariables[indexReg + base].toInt();
        if (index < namedCount) {
            JsValue.storeInto(localVariables[index + base + 1], localVariables, targetReg + base);
        } else {
            JsValue.storeInto(frame.closedValues[scriptContext.lineNo + index - namedCount], localVariables, targetReg + base);
        }
    }

    /**
     * 以数组形式传参的调用（Function.prototype.apply 语义）
     */
    private static void callWithArgumentArray(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,ScriptContext.CompileFrame frame,ExpressionContext exprCtx,int[] codePointer,int[] baseHolder,int[][] codeHolder) {
        // Operands: pc+1 callee register, pc+2 this register, pc+3 register holding the argument
        // list; there are no argument words after the instruction.
        int pc = codePointer[0];
        int calleeReg = Code[pc + 1];
        int thisReg = Code[pc + 2];
        int arrayReg = Code[pc + 3];
        codePointer[0] += 4;
        JsValue thisValue = localVariables[thisReg + base];
        JsValue argArray = localVariables[arrayReg + base];
        // Argument lists of the types listed here raise "CreateListFromArrayLike called on
        // non-object" before any frame is touched.
        switch (argArray.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 11:
                ErrorReporter.throwNativeError(exprCtx,4,"CreateListFromArrayLike called on non-object");
                break;
            default:
                break;
        }
        while (frame.frameTop + 1 >= frame.frames.length) {
            int length = frame.frames.length;
            int newSize = length * 2;
            if (newSize > maxFrames) {
                ErrorReporter.throwNativeError(exprCtx,6,"frame overflow");
            }
            ScriptContext[] newFrames = new ScriptContext[newSize];
            System.arraycopy(frame.frames, 0, newFrames, 0, length);
            for (int i = length; i < newSize; i++) {
                newFrames[i] = new ScriptContext();
            }
            frame.frames = newFrames;
        }
        ScriptContext calleeFrame = frame.frames[frame.frameTop + 1];
        calleeFrame.emptyValue = JsValue.UNDEFINED;
        calleeFrame.pcSave = 0;
        int calleeIndex = calleeFrame.argCount = base + calleeReg;
        calleeFrame.savedDepth = calleeFrame.argCount + 1;
        // Values with pendingFlag receive the elements of arrayPart as arguments, with the given
        // this.
        if (localVariables[calleeFrame.argCount].pendingFlag) {
            JsValue callee = localVariables[calleeFrame.argCount];
            JsValue[] args = new JsValue[argArray.arraySize];
            for (int i = 0; i < argArray.arraySize; i++) {
                args[i] = (JsValue) argArray.arrayPart[i];
            }
            JsValue result = ProxyOps.apply(callee, args, thisValue, exprCtx);
            result.owned = true;
            frame.slots[calleeIndex] = result;
            return;
        }
        if (localVariables[calleeFrame.argCount].isNativeFunction()) {
            // For native callees, arguments are written into the registers after base, and this
            // into the base slot, before runScope is called with argStart -1 and a count that
            // includes this.
            int length = argArray.arraySize;
            for (int i = length - 1; i >= 0; i--) {
                JsValue.storeInto((JsValue) argArray.arrayPart[i], localVariables, calleeFrame.savedDepth + i + 1);
            }
            JsValue.storeInto(thisValue, localVariables, calleeFrame.savedDepth);
            JsValue callee = localVariables[calleeFrame.argCount];
            OpDispatcher.runScope(callee.getFunctionIndex(), callee.getFunctionArgCount(), true, callee.getFunctionName(), length + 1, -1, exprCtx, calleeReg, callee.getFunctionData(), callee,
                    true);
            return;
        }
        calleeFrame.funcTemplate = (ScriptContext.FunctionTemplate) localVariables[calleeFrame.argCount].payload;
        ScriptContext.FunctionTemplate calleeFunction = calleeFrame.funcTemplate;
        calleeFrame.tryDepth = calleeFunction.code.frameSize;
        while (calleeFunction.code.frameSize + calleeFrame.argCount >= frame.slots.length) {
            int length = frame.slots.length;
            int newSize = length * 2;
            if (newSize > maxVariables) {
                ErrorReporter.throwNativeError(exprCtx,6,"variable overflow");
            }
            JsValue[] newSlots = new JsValue[newSize];
            System.arraycopy(frame.slots, 0, newSlots, 0, length);
            for (int i = length; i < newSize; i++) {
                newSlots[i] = JsValue.UNDEFINED;
            }
            frame.slots = newSlots;
        }
        JsValue[] slots = frame.slots;
        calleeFrame.upvalueBase = frame.openUpvalues.size();
        calleeFrame.upvalueCount = calleeFrame.funcTemplate.code.capturedOffsets.length;
        for (int i = 0; i < calleeFrame.funcTemplate.code.capturedOffsets.length; i++) {
            RegExpEngine.MatchSlot slot = new RegExpEngine.MatchSlot();
            slot.position = calleeFrame.savedDepth + calleeFrame.funcTemplate.code.capturedOffsets[i];
            frame.openUpvalues.add(slot);
        }
        // Arrays (type 5) report their length through arraySize; any other object uses its
        // "length" property converted to int.
        if (argArray.type != 5) {
            calleeFrame.actualArgCount = argArray.getWithDefault(exprCtx, "length", JsValue.newUndefined()).toInt();
        } else {
            calleeFrame.actualArgCount = argArray.arraySize;
        }
        int paramSlots = calleeFrame.funcTemplate.code.paramCount - 1;
        calleeFrame.lineNo = scriptContext.lineNo + scriptContext.columnNo;
        int declaredParams = paramSlots - 1;
        // Layout matches callClosure: register 0 is this and declared parameters start at register
        // 1. Arrays supply elements from arrayPart, and other objects from indexed getWithDefault
        // lookups.
        if (declaredParams < calleeFrame.actualArgCount) {
            // closedValues grows before the extras are copied, for a real array and for an
            // array-like object alike.
            if (argArray.type == 5) {
                calleeFrame.columnNo = calleeFrame.actualArgCount - declaredParams;
                while (calleeFrame.lineNo + calleeFrame.columnNo >= frame.closedValues.length) {
                    int length = frame.closedValues.length;
                    int newClosedSize = length * 2;
                    JsValue[] closedValues = new JsValue[newClosedSize];
                    System.arraycopy(frame.closedValues, 0, closedValues, 0, length);
                    for (int i = length; i < newClosedSize; i++) {
                        closedValues[i] = JsValue.UNDEFINED;
                    }
                    frame.closedValues = closedValues;
                }
                for (int i = declaredParams; i < calleeFrame.actualArgCount; i++) {
                    JsValue.storeInto((JsValue) argArray.arrayPart[i], frame.closedValues, calleeFrame.lineNo + (i - declaredParams));
                }
            } else {
                calleeFrame.columnNo = calleeFrame.actualArgCount - declaredParams;
                while (calleeFrame.lineNo + calleeFrame.columnNo >= frame.closedValues.length) {
                    int length = frame.closedValues.length;
                    int newClosedSize = length * 2;
                    JsValue[] closedValues = new JsValue[newClosedSize];
                    System.arraycopy(frame.closedValues, 0, closedValues, 0, length);
                    for (int i = length; i < newClosedSize; i++) {
                        closedValues[i] = JsValue.UNDEFINED;
                    }
                    frame.closedValues = closedValues;
                }
                for (int i = declaredParams; i < calleeFrame.actualArgCount; i++) {
                    JsValue.storeInto(argArray.getWithDefault(exprCtx, i, null), frame.closedValues, calleeFrame.lineNo + (i - declaredParams));
                }
            }
            // The slot after the declared parameters is cleared whether or not there are extra
            // arguments.
            slots[calleeFrame.argCount + paramSlots + 1] = JsValue.UNDEFINED;
        } else {
            slots[calleeFrame.argCount + paramSlots + 1] = JsValue.UNDEFINED;
            calleeFrame.columnNo = 0;
        }
        if (argArray.type == 5) {
            for (int i = Math.min(declaredParams, calleeFrame.actualArgCount) - 1; i >= 0; i--) {
                JsValue.storeInto((JsValue) argArray.arrayPart[i], slots, calleeFrame.argCount + i + 1 + 1);
            }
        } else {
            for (int i = Math.min(declaredParams, calleeFrame.actualArgCount) - 1; i >= 0; i--) {
                JsValue.storeInto(argArray.getWithDefault(exprCtx, i, null), slots, calleeFrame.argCount + i + 1 + 1);
            }
        }
        for (int i = calleeFrame.actualArgCount; i < declaredParams; i++) {
            slots[calleeFrame.argCount + i + 1 + 1] = JsValue.UNDEFINED;
        }
        // this is stored in register 0 after the arguments have been placed.
        JsValue.storeInto(thisValue, slots, calleeFrame.argCount + 1);
        frame.current.pcSave = codePointer[0];
        frame.current = calleeFrame;
        frame.frameTop++;
        baseHolder[0] = frame.current.savedDepth;
        codePointer[0] = 0;
        RegExpEngine engine = frame.current.funcTemplate.code;
        if (engine.compiled) {
            FrameHelper.prepareCompile(engine, engine.pattern, engine.cursor, engine.matchStart);
            FrameHelper.finishCompile(engine, engine.pattern, engine.matchEnd, engine.captureCount, true);
            engine.compiled = false;
            engine.pattern = null;
        }
        if (frame.current.funcTemplate.code.maxGroup > 0) {
            copyConstants(frame.current, frame, exprCtx);
        }
        if (exprCtx.tracer.enabled) {
            DebugProfiler.recordEvent(frame.current.funcTemplate.code.source.chunkId, frame.current.funcTemplate.code.functionId, 0, exprCtx.tracer);
        }
        codeHolder[0] = frame.current.funcTemplate.code.startState;
        exprCtx.indexStack = codeHolder[0];
    }

    /**
     * 带内联缓存的属性写入，非普通对象时退回 setProperty
     */
    private static void setPropertyCached(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        // Eight-word instruction: pc+1 object register, pc+2 key register, pc+3 value register,
        // pc+5 shape register, pc+6 cache slot register.
        int pc = codePointer[0];
        JsValue object = localVariables[Code[pc + 1] + base];
        if (object.type != 6) {
            // For a non-table object, setProperty reads the same first three operands and moves
            // the pc by 4; the extra 4 covers the rest of the eight-word instruction.
            setProperty(Code, localVariables, base, exprCtx, codePointer);
            codePointer[0] += 4;
            return;
        }
        int keyReg = Code[codePointer[0] + 2];
        int valueReg = Code[codePointer[0] + 3];
        int shapeReg = Code[codePointer[0] + 5];
        int slotReg = Code[codePointer[0] + 6];
        codePointer[0] += 8;
        String key = localVariables[keyReg + base].stringValue;
        JsValue value = JsValue.ownedCopy(localVariables[valueReg + base]);
        int shapeId = (int) localVariables[shapeReg + base].longValue;
        int slot = (int) localVariables[base + slotReg].longValue;
        if (object.table == null) {
            object.table = new BaseTValue.PropertyTable();
        }
        BaseTValue.PropertyTable cache = object.table;
        // A matching shape id means the cache arrays belong to this shape, so the value and name
        // go into the given slot; both arrays grow to the larger of double size and slot + 1. For
        // example, slot 5 with length 4 grows to 8.
        if (cache.lazyIndex == shapeId) {
            int required = slot + 1;
            int length = cache.values.length;
            boolean grow = length < required;
            if (grow) {
                length = Math.max(length * 2, required);
                JsValue[] values = new JsValue[length];
                System.arraycopy(cache.values, 0, values, 0, cache.values.length);
                cache.values = values;
            }
            cache.values[slot] = value;
            if (cache.names == null) {
                cache.names = new String[length];
            } else if (grow || cache.names.length < required) {
                String[] keys = new String[length];
                System.arraycopy(cache.names, 0, keys, 0, cache.names.length);
                cache.names = keys;
            }
            cache.names[slot] = key;
        } else {
            // A different shape id materializes the lazy data first, then replaces the cache with
            // new arrays of at least 4 entries tagged with the new shape id.
            object.materializeLazy(exprCtx);
            int size = Math.max(4, slot + 1);
            cache.lazyIndex = shapeId;
            cache.values = new JsValue[size];
            cache.names = new String[size];
            cache.values[slot] = value;
            cache.names[slot] = key;
        }
    }

    /**
     * A[B] = C
     */
    private static void setProperty(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        int objectReg = Code[pc + 1];
        int keyReg = Code[pc + 2];
        int valueReg = Code[pc + 3];
        codePointer[0] += 4;
        int objectIndex = objectReg + base;
        JsValue object = localVariables[objectIndex];
        JsValue key = localVariables[keyReg + base];
        JsValue value = localVariables[base + valueReg];
        // Values with pendingFlag hand the write to ProxyOps.setI with copies of the key and
        // value.
        if (object.pendingFlag) {
            ProxyOps.setI(object, JsValue.ownedCopy(key), JsValue.ownedCopy(value), object, exprCtx, object);
            return;
        }
        switch (object.type) {
            case 5: {
                int index = (int) key.longValue;
                // Subtype 21 writes straight to arrayPart at the key's long value.
                if (object.subtype == 21) {
                    object.arrayPart[index] = JsValue.ownedCopy(value);
                    return;
                }
                // A long key from 0 to arraySize inclusive is handled directly. A key equal to the
                // size appends, except for subtype 23, which puts it into the data map. For
                // example, a key of 3 on a 3-element array appends a fourth element.
                if (object.isArrayLike() && key.type == 4 && key.longValue >= 0L && key.longValue <= object.arraySize) {
                    if (key.longValue == object.arraySize) {
                        if (object.subtype != 23) {
                            object.append3(JsValue.ownedCopy(value));
                        } else {
                            object.getPropertyTable().getDataMap().put(key.longValue, JsValue.ownedCopy(value));
                        }
                        return;
                    }
                    object.arrayPart[index] = JsValue.ownedCopy(value);
                    return;
                }
                object.putIndexed(key, JsValue.ownedCopy(value), null, exprCtx);
                break;
            }
            case 6: {
                Object propertyKey = BaseTValue.toPropertyKey(key, exprCtx, false);
                object.materializeLazy(exprCtx);
                object.putIndexed(propertyKey, JsValue.ownedCopy(value), null, exprCtx);
                break;
            }
            // Writes to undefined and null are ignored.
            case 7:
            case 10:
                break;
            case 8:
            case 9:
            case 11:
                object.putIndexed(BaseTValue.toPropertyKey(key, exprCtx, false), JsValue.ownedCopy(value), null, exprCtx);
                break;
            default: {
                // 原始值写属性时包装为对象
                Object propertyKey = BaseTValue.toPropertyKey(key, exprCtx, false);
                JsValue boxed = new JsValue();
                boxed.boolValue = object.boolValue;
                boxed.stringValue = object.stringValue;
                boxed.doubleValue = object.doubleValue;
                boxed.longValue = object.longValue;
                localVariables[objectIndex] = boxed;
                boxed.type = 6;
                boxed.owned = true;
                boxed.putIndexed(propertyKey, JsValue.ownedCopy(value), null, exprCtx);
                break;
            }
        }
    }

    /**
     * A = key(B) in C
     */
    private static void inOperator(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        int keyReg = Code[pc + 2];
        int objectReg = Code[pc + 3];
        codePointer[0] += 4;
        JsValue key = localVariables[keyReg + base];
        JsValue object = localVariables[objectReg + base];
        // A proxy's has trap may answer directly; otherwise the lookup continues on the trap's
        // target. Slots are read again because the trap may have replaced the array.
        if (ProxyOps.isProxy(object, exprCtx)) {
            ProxyOps.TrapResult trap = ProxyOps.hasTrap(object, key, exprCtx);
            localVariables = exprCtx.runtimeState.slots;
            if (trap.trapped) {
                JsValue.storeInto(trap.result, localVariables, targetReg + base);
                return;
            }
            object = trap.target;
        }
        // For arrays, string keys are parsed as whole numbers and numeric keys go through toIndex;
        // -1 means the key is not an index. An in-range index that is not a hole answers true at
        // once.
        if (object.type == 5) {
            long index = -1L;
            if (key.type == 2) {
                index = NumericParser.parseLong(key.getStringValue(), -1L);
            } else if (key.type == 4 || key.type == 3) {
                index = NumericParser.toIndex(key.toDouble(), -1L);
            }
            if (index >= 0L && index < object.arraySize && object.arrayPart[(int) index] != JsValue.UNDEFINED_SENTINEL) {
                localVariables[targetReg + base] = JsValue.TRUE;
                return;
            }
            // Numeric keys are then checked along the prototype chain by index before the general
            // lookup with the original key.
            if ((key.type == 4 || key.type == 3) && object.hasInChain(index, exprCtx)) {
                localVariables[targetReg + base] = JsValue.TRUE;
                return;
            }
        }
        if (object.hasInChain(key, exprCtx)) {
            localVariables[targetReg + base] = JsValue.TRUE;
        } else {
            localVariables[targetReg + base] = JsValue.FALSE;
        }
    }

    /**
     * new 构造函数：A = new A(args...)
     */
    private static void constructObject(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        // Same operand layout as callClosure; the constructor register also receives the result.
        int pc = codePointer[0];
        int ctorReg = Code[pc + 1];
        int argCount = Code[pc + 2];
        int argWords = Code[pc + 3];
        codePointer[0] += 4;
        int argStart = codePointer[0];
        codePointer[0] += argWords * 4;
        int ctorIndex = ctorReg + base;
        JsValue ctor = localVariables[ctorIndex];
        if (ctor.type != 8) {
            ErrorReporter.throwNativeError(exprCtx,4,"TypeError:is not a constructor");
        }
        // A proxy's construct trap gets a new array of duplicated arguments; if it does not handle
        // the call, construction continues with the trap's target.
        if (ProxyOps.isProxy(ctor, exprCtx)) {
            JsValue[] args = new JsValue[argCount];
            for (int i = 0; i < argCount; i++) {
                args[i] = JsValue.duplicate(localVariables[Code[argStart + i] + base]);
            }
            ProxyOps.TrapResult trap = ProxyOps.getConstructResult(ctor, JsValue.fromElements(args, exprCtx), ctor, exprCtx);
            if (trap.trapped) {
                JsValue.storeInto(trap.result, exprCtx.runtimeState.slots, ctorIndex);
                return;
            }
            ctor = trap.target;
        }
        // Native constructors run through OpDispatcher.runScope, the same as native calls in
        // callFunction.
        if (ctor.isNativeFunction()) {
            OpDispatcher.runScope(ctor.getFunctionIndex(), ctor.getFunctionArgCount(), false, ctor.getFunctionName(), argCount, argStart, exprCtx, ctorReg, ctor.getFunctionData(), ctor, false);
            return;
        }
        // The new object's parent is the constructor's prototype object, which getProtoObject
        // supplies.
        JsValue instance = JsValue.newTable();
        instance.parent = ((ScriptContext.FunctionTemplate) ctor.payload).getProtoObject(exprCtx, ctor);
        JsValue[] slots = exprCtx.runtimeState.slots;
        JsValue[] args = new JsValue[argCount];
        for (int i = 0; i < argCount; i++) {
            args[i] = JsValue.duplicate(slots[Code[argStart + i] + base]);
        }
        // invokeFunction runs the constructor with the new object as this and may grow the slot
        // array, so the result is stored through the slot array read again afterwards.
        JsValue result = exprCtx.invokeFunction(slots[ctorIndex], args, instance);
        JsValue[] currentSlots = exprCtx.runtimeState.slots;
        // An object result replaces the new instance; any other result is dropped and the instance
        // is stored.
        if (result.isObjectType()) {
            JsValue.storeInto(result, currentSlots, ctorIndex);
        } else {
            JsValue.storeInto(instance, currentSlots, ctorIndex);
        }
    }

    /**
     * 带内联缓存的属性读取，非普通对象时退回 getPropertyValue
     */
    private static void getPropertyCached(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        // Eight-word instruction: pc+1 target register, pc+2 object register, pc+3 key register,
        // pc+5 shape register, pc+6 cache slot register.
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        JsValue object = localVariables[Code[codePointer[0] + 2] + base];
        if (object.type != 6) {
            // getPropertyValue uses the same first three operands and moves the pc by 4; the extra
            // 4 covers the rest of the instruction.
            getPropertyValue(Code, localVariables, base, exprCtx, codePointer);
            codePointer[0] += 4;
            return;
        }
        int keyReg = Code[codePointer[0] + 3];
        int shapeReg = Code[codePointer[0] + 5];
        int slotReg = Code[codePointer[0] + 6];
        codePointer[0] += 8;
        ScriptContext.CompileFrame state = exprCtx.runtimeState;
        int shapeId = (int) localVariables[shapeReg + base].longValue;
        int slot = (int) localVariables[slotReg + base].longValue;
        if (object.table == null) {
            object.table = new BaseTValue.PropertyTable();
        }
        BaseTValue.PropertyTable cache = object.table;
        // With a matching shape, a cached entry is returned directly; a slot past the end grows
        // the array and counts as a miss.
        if (cache.lazyIndex == shapeId) {
            int required = slot + 1;
            int length = cache.values.length;
            JsValue cached;
            if (length < required) {
                JsValue[] values = new JsValue[Math.max(length * 2, required)];
                System.arraycopy(cache.values, 0, values, 0, cache.values.length);
                cache.values = values;
                cached = null;
            } else {
                cached = cache.values[slot];
            }
            if (cached != null) {
                JsValue.storeInto(cached, state.slots, targetReg + base);
            } else {
                // On a miss, the key is looked up by its string value; an absent property becomes
                // undefined, and a copy is cached so the next read with this shape and slot hits.
                JsValue found = object.getElement(exprCtx, state.slots[keyReg + base].stringValue, null, null);
                if (found == null) {
                    found = JsValue.newUndefined();
                }
                cache.values[slot] = JsValue.ownedCopy(found);
                JsValue.storeInto(found, state.slots, targetReg + base);
            }
        } else {
            // A shape mismatch discards the cache and starts a new one of at least 4 entries, as
            // setPropertyCached does.
            JsValue found = object.getElement(exprCtx, state.slots[keyReg + base].stringValue, null, null);
            if (found == null) {
                found = JsValue.newUndefined();
            }
            int size = Math.max(4, slot + 1);
            cache.lazyIndex = shapeId;
            cache.values = new JsValue[size];
            cache.values[slot] = JsValue.ownedCopy(found);
            JsValue.storeInto(found, state.slots, targetReg + base);
        }
    }

    /**
     * A = B[C]
     */
    private static void getPropertyValue(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        int targetReg = Code[pc + 1];
        int objectReg = Code[pc + 2];
        int keyReg = Code[pc + 3];
        codePointer[0] += 4;
        JsValue object = localVariables[objectReg + base];
        JsValue key = localVariables[keyReg + base];
        ScriptContext.CompileFrame state = exprCtx.runtimeState;
        int target = targetReg + base;
        if (object.pendingFlag) {
            // A revoked proxy raises an error; otherwise a get handled by
            // ProxyOps.getPropertyValue stores its result, and an unhandled one falls through to
            // the normal lookup below.
            if (((ProxyOps.ProxySlots) object.parent.payload).revoked) {
                ErrorReporter.throwNativeError(exprCtx, 4,
                        "Cannot perform '" + key.toString() + "' on a proxy that has been revoked");
            }
            JsValue[] result = {JsValue.UNDEFINED};
            if (ProxyOps.getPropertyValue(object, key, result, exprCtx, null)) {
                state.slots[target] = result[0];
                return;
            }
        }
        switch (object.type) {
            case 1:
            case 3:
            case 4:
            case 7:
            case 10:
                // Property reads on booleans, numbers, undefined and null always give undefined.
                state.slots[target] = JsValue.UNDEFINED;
                break;
            case 2: {
                Object propertyKey = BaseTValue.toPropertyKey(key, exprCtx, false);
                // For strings, getCharAt answers first. "length" is the UTF-16 length of the
                // string, and anything else is looked up after initPrototype.
                JsValue builtin = object.getCharAt(exprCtx, propertyKey);
                if (builtin != null) {
                    JsValue.storeInto(builtin, state.slots, target);
                    break;
                }
                if (propertyKey instanceof String && propertyKey.equals("length")) {
                    state.slots[target] = new JsValue(object.stringValue.length());
                    break;
                }
                object.initPrototype(exprCtx);
                JsValue.storeInto(object.getElement(exprCtx, propertyKey, JsValue.newUndefined(), null), state.slots, target);
                break;
            }
            case 5: {
                int index = (int) key.longValue;
                // Subtype 21 reads arrayPart at the key's long value directly.
                if (object.subtype == 21) {
                    JsValue.storeInto((JsValue) object.arrayPart[index], localVariables, target);
                    return;
                }
                // A long key within bounds reads arrayPart directly unless the entry is a hole,
                // which falls back to getElement.
                if (object.isArrayLike() && key.type == 4 && key.longValue >= 0L && key.longValue < object.arraySize) {
                    JsValue element = (JsValue) object.arrayPart[index];
                    if (element != JsValue.UNDEFINED_SENTINEL) {
                        JsValue.storeInto(element, localVariables, target);
                        return;
                    }
                }
                JsValue.storeInto(object.getElement(exprCtx, key, JsValue.newUndefined(), null), state.slots, target);
                break;
            }
            case 6: {
                // An absent property on a table becomes undefined.
                JsValue found = object.getElement(exprCtx, BaseTValue.toPropertyKey(key, exprCtx, false), null, null);
                if (found == null) {
                    state.slots[target] = JsValue.UNDEFINED;
                    break;
                }
                JsValue.storeInto(found, state.slots, target);
                break;
            }
            case 8: {
                Object propertyKey = BaseTValue.toPropertyKey(key, exprCtx, false);
                // A function's prototype property is created on request through the template's
                // getProtoObject.
                if (propertyKey instanceof String && propertyKey.equals("prototype")) {
                    JsValue.storeInto(((ScriptContext.FunctionTemplate) object.payload).getProtoObject(exprCtx, object), state.slots, target);
                    break;
                }
                JsValue.storeInto(object.getElement(exprCtx, propertyKey, JsValue.newUndefined(), null), state.slots, target);
                break;
            }
            case 9:
                JsValue.storeInto(object.getElement(exprCtx, BaseTValue.toPropertyKey(key, exprCtx, false), JsValue.newUndefined(), null), state.slots, target);
                break;
            case 11:
                // On a symbol, only "description" is answered here; a null description becomes
                // undefined and any other key falls through to default.
                if (key.getStringValue().equals("description")) {
                    String description = ((JavaWrapper) object.payload).description;
                    if (description == null) {
                        state.slots[target] = JsValue.UNDEFINED;
                        break;
                    }
                    state.slots[target] = new JsValue(description);
                    break;
                }
                // 其它 symbol 属性按普通属性读取
            default:
                JsValue.storeInto(object.getElement(exprCtx, BaseTValue.toPropertyKey(key, exprCtx, false), JsValue.newUndefined(), null), state.slots, target);
                break;
        }
    }

    /**
     * 将 undefined 值加载到寄存器
     */
    private static void loadUndefined(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        int targetReg = Code[codePointer[0] + 1];
        codePointer[0] += 4;
        localVariables[targetReg + base] = JsValue.UNDEFINED;
    }

    // ---------- 异常处理 ----------

    /**
     * 进入 try 块：创建新的 try 帧并记录 catch / finally 地址
     */
    private static void enterTryBlock(int[] Code,ScriptContext scriptContext,int[] codePointer) {
        // Operands: pc+1 catch offset, pc+2 finally offset; a negative offset means there is no
        // handler.
        int catchOffset = Code[codePointer[0] + 1];
        int finallyOffset = Code[codePointer[0] + 2];
        codePointer[0] += 4;
        ParseScope tryFrame = new ParseScope();
        tryFrame.parent = scriptContext.scope;
        // Scopes form a chain in each frame; the new scope becomes the innermost one, which
        // exception unwinding checks first.
        scriptContext.scope = tryFrame;
        int finallyPc = -1;
        int catchPc;
        if (catchOffset >= 0) {
            // Offsets count four-word groups from the end of this instruction, minus one. For
            // example, an instruction at 100 with catch offset 3 gives 104 + 2 * 4 = 112.
            catchPc = codePointer[0] + (catchOffset - 1) * 4;
        } else {
            catchPc = -1;
        }
        tryFrame.catchPc = catchPc;
        if (finallyOffset >= 0) {
            finallyPc = codePointer[0] + (finallyOffset - 1) * 4;
        }
        tryFrame.finallyPc = finallyPc;
    }

    /**
     * try 块正常结束：保存返回地址并跳到 finally
     */
    private static void exitTryBlock(ScriptContext scriptContext,int[] codePointer) {
        codePointer[0] += 4;
        ParseScope tryFrame = scriptContext.scope;
        // The resume address is the instruction after this one; leaveTryBlock jumps back to it.
        tryFrame.resumePc = codePointer[0];
        // Disabling the catch address means an exception thrown from the finally code is no longer
        // caught by this scope.
        tryFrame.catchPc = -1;
        codePointer[0] = tryFrame.finallyPc;
        // The finally address is cleared after the jump, so it cannot be entered again through
        // this scope.
        tryFrame.finallyPc = -1;
    }

    /**
     * 弹出 try 帧，标志为 0 时回到保存的返回地址
     */
    private static void leaveTryBlock(int[] Code,ScriptContext scriptContext,int[] codePointer) {
        int flag = Code[codePointer[0] + 1];
        codePointer[0] += 4;
        ParseScope tryFrame = scriptContext.scope;
        // The scope is always popped; a flag of 0 then jumps to the address saved by exitTryBlock,
        // and any other flag continues with the next instruction.
        scriptContext.scope = tryFrame.parent;
        if (flag == 0) {
            codePointer[0] = tryFrame.resumePc;
        }
    }

    /**
     * 将当前函数的实参数量加载到寄存器
     */
    private static void loadArgumentCount(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,int[] codePointer) {
        int targetReg = Code[codePointer[0] + 1];
        codePointer[0] += 4;
        // The count excludes this for callFunction, which subtracts it after the frame is set up.
        setLongValue(scriptContext.actualArgCount, localVariables,targetReg + base);
    }

    // ---------- 闭包变量与寄存器 ----------

    private static void setScopeVariable(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int sourceReg = Code[pc + 1];
        int handlerIndex = Code[pc + 2];
        JsValue localValue = localVariables[sourceReg + base];
        // A slot whose value is set is closed and owns its value, which is replaced by a
        // duplicate. An open slot points at an absolute slot position, so the write goes straight
        // into the shared slot array and can reach a register of an outer frame.
        RegExpEngine.MatchSlot matchSlot = scriptContext.funcTemplate.handlers.get(handlerIndex);
        if (matchSlot.value != null) {
            matchSlot.value = JsValue.duplicate(localValue);
        } else {
            JsValue.storeInto(localValue, localVariables, matchSlot.position);
        }
    }

    private static void getScopeVariable(int[] Code,JsValue[] localVariables,int base,ScriptContext scriptContext,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int handlerIndex = Code[pc + 2];
        // Reads follow the same rule as setScopeVariable: a closed slot's own value, or the shared
        // slot array at an open slot's position.
        RegExpEngine.MatchSlot matchSlot = scriptContext.funcTemplate.handlers.get(handlerIndex);
        if (matchSlot.value != null) {
            JsValue.storeInto(matchSlot.value, localVariables, targetReg + base);
        } else {
            JsValue.storeInto(localVariables[matchSlot.position], localVariables, targetReg + base);
        }
    }

    private static void moveRegister(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        // Behaves exactly like moveValue.
        JsValue.storeInto(localVariables[Code[pc + 2] + base], localVariables, targetReg + base);
    }

    /**
     * A = B + C（字符串拼接或数值相加）
     */
    private static void addValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        int target = targetReg + base;
        switch (left.type) {
            case 2:
                switch (right.type) {
                    case 2:
                        localVariables[target] = new JsValue(left.stringValue + right.stringValue);
                        break;
                    case 3: {
                        double number = right.doubleValue;
                        // A double with no fractional part is written without ".0": 3.0 gives "3"
                        // while 2.5 gives "2.5".
                        String strR = number % 1.0 == 0.0 ? Long.toString((long) number) : Double.toString(number);
                        localVariables[target] = new JsValue(left.stringValue + strR);
                        break;
                    }
                    case 4:
                        // Longs are added to strings with Java string concatenation, so "a" + 7
                        // gives "a7".
                        localVariables[target] = new JsValue(left.stringValue + right.longValue);
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.add, right);
                        break;
                }
                break;
            case 3:
                switch (right.type) {
                    case 2: {
                        double number = left.doubleValue;
                        String strL = number % 1.0 == 0.0 ? Long.toString((long) number) : Double.toString(number);
                        localVariables[target] = new JsValue(strL + right.stringValue);
                        break;
                    }
                    case 3:
                        // Any double operand gives a double sum; only two longs give a long.
                        setDoubleValue(left.doubleValue + right.doubleValue, localVariables, target);
                        break;
                    case 4:
                        setDoubleValue(left.doubleValue + right.longValue, localVariables, target);
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.add, right);
                        break;
                }
                break;
            case 4:
                switch (right.type) {
                    case 2:
                        localVariables[target] = new JsValue(left.longValue + right.stringValue);
                        break;
                    case 3:
                        setDoubleValue(left.longValue + right.doubleValue, localVariables, target);
                        break;
                    case 4:
                        setLongValue(left.longValue + right.longValue, localVariables, target);
                        break;
                    default:
                        exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.add, right);
                        break;
                }
                break;
            default:
                exprCtx.runtimeState.slots[target] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.add, right);
                break;
        }
    }

    /**
     * A = B - C
     */
    private static void subtractValues(int[] Code,JsValue[] localVariables,int base,ExpressionContext exprCtx,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        // Two longs give a long; a mixed pair is converted to double; non-numbers go to
        // applyBinary.
        if (left.isNumber() && right.isNumber()) {
            if (left.type == 4 && right.type == 4) {
                setLongValue(left.longValue - right.longValue, localVariables,targetReg + base);
            } else {
                double leftVal = left.type == 4 ? left.longValue : left.doubleValue;
                double rightVal = right.type == 4 ? right.longValue : right.doubleValue;
                setDoubleValue(leftVal - rightVal, localVariables,targetReg + base);
            }
        } else {
            exprCtx.runtimeState.slots[targetReg + base] = JsOperations.applyBinary(exprCtx,left, JsOperations.BinaryOperator.subtract, right);
        }
    }

    private static boolean isStrictlyEqual(JsValue left, JsValue right) {
        // Nullish operands are handled before the type comparison.
        if (TypeChecks.isNullish(left) && TypeChecks.isNullish(right)) {
            // null and undefined are each strictly equal only to themselves.
            return left.type == right.type;
        }

        // 类型不同：不相等
        if (left.type != right.type) {
            // Operands of different types are never equal, so a double 1.0 and a long 1 compare as
            // different here.
            return false;
        }

        switch (left.type) {
            case 1: // BOOLEAN
                return left.boolValue == right.boolValue;

            case 2: // STRING
                return left.equals(right);

            case 3: // DOUBLE
                // Java's == on doubles makes NaN unequal to itself and 0.0 equal to -0.0.
                return left.doubleValue == right.doubleValue;

            case 4: // LONG
                return left.longValue == right.longValue;

            case 5: // ARRAY
                // Arrays are equal only when they share the same arrayPart; other subtypes must
                // also have the same arraySize.
                if (left.subtype == 21) {
                    return left.arrayPart == right.arrayPart;
                } else {
                    // 数组引用相同 且 length 相同
                    return (left.arrayPart == right.arrayPart && left.arraySize == right.arraySize);
                }

            case 6: // TABLE
                // Tables are compared by the identity of their property tables.
                return left.getPropertyTable() == right.getPropertyTable();

            case 7:  // UNDEFINED
            case 10: // NULL
                return true;

            case 8: // FUNCTION
                // Functions with pendingFlag compare payloads; two native functions with the same
                // index and argument count count as equal; every other function compares payload
                // identity.
                if (left.pendingFlag) return left.payload == right.payload;
                if (left.isNativeFunction() && right.isNativeFunction() && left.getFunctionIndex() == right.getFunctionIndex() && left.getFunctionArgCount() == right.getFunctionArgCount()) {
                    return true;
                }
                return left.payload == right.payload;

            default:
                // 其他对象类型：引用比较
                return left.payload == right.payload;
        }
    }

    private static void storeStrictEquals(int[] Code,JsValue[] localVariables,int base,int[] codePointer) {
        int pc = codePointer[0];
        codePointer[0] += 4;
        int targetReg = Code[pc + 1];
        int leftReg = Code[pc + 2];
        int rightReg = Code[pc + 3];
        JsValue left = localVariables[leftReg + base];
        JsValue right = localVariables[rightReg + base];
        boolean r = false;
        // A value with pendingFlag can only equal another such value, and both are unwrapped
        // before comparing.
        if (left.pendingFlag || right.pendingFlag) {
            if (left.pendingFlag && right.pendingFlag) {
                JsValue leftWrapped = ProxyOps.unwrapProxy(left);
                JsValue rightWrapped = ProxyOps.unwrapProxy(right);
                r = isStrictlyEqual(leftWrapped, rightWrapped);
            }
        } else {
            r = isStrictlyEqual(left, right);
        }
        localVariables[targetReg + base] = r ? JsValue.TRUE : JsValue.FALSE;
    }

    // 直接设置 long 值到槽位
    private static void setLongValue(long value, JsValue[] slots, int index) {
        // An owned value is never changed in place; a new value takes its place and is flagged
        // owned only when the old one was the shared UNDEFINED. An unowned value is updated in
        // place, so no new object is allocated.
        JsValue old = slots[index];
        if (old.owned) {
            JsValue newValue = new JsValue(value);
            newValue.owned = (old == JsValue.UNDEFINED);
            slots[index] = newValue;
        } else {
            old.setLongValue(value);
        }
    }

    // 直接设置 double 值到槽位
    private static void setDoubleValue(double value, JsValue[] slots, int index) {
        // Same rule as setLongValue, for double results.
        JsValue old = slots[index];
        if (old.owned) {
            JsValue newValue = new JsValue(value);
            newValue.owned = (old == JsValue.UNDEFINED);
            slots[index] = newValue;
        } else {
            old.setDoubleValue(value);
        }
    }

}
