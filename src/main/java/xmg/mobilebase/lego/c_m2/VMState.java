/*
 * Wraps one native script VM: it keeps the VM's native handle, builds an integer of option bits
 * from AB flags and context settings, and hands that to native creation or to a later native init.
 * There are three ways to set it up. The context-free constructor creates a VM with zero screen
 * values. The context constructor creates one and records its timing on the context. The
 * two-argument constructor creates nothing, and initWithContext configures it afterwards. evalNew
 * runs a script and keeps the returned index and onDomReady functions. callJSFunction passes
 * argument handles through pooled arrays to native code and turns the reply into a VMTValue.
 * release zeroes the handle before handing it to VMReleaseHelper.
 */
package xmg.mobilebase.lego.c_m2;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.NativeReleasable;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import xmg.mobilebase.lego.c_m2.bezier.LogBuffer;
import xmg.mobilebase.lego.c_m2.bridge.VmBinder;
import xmg.mobilebase.lego.utils.NodeBuilder;
import xmg.mobilebase.lego.utils.ObjectPool;
import xmg.mobilebase.lego.utils.ThrowableUtils;
import xmg.mobilebase.lego.utils.VMReleaseHelper;

public class VMState {


    private static final String TAG = "Pdd.VMState";
    /**
     * Shared by every instance; each createNativePtr call takes the next value, so the first VM
     * created in the process gets id 1.
     */
    private static final AtomicInteger sessionIdAtomic = new AtomicInteger();
    /**
     * Stays 0 for the two-argument constructor, because only createNativePtr assigns it.
     */
    public int selfId = 0;
    /**
     * Set only by createNativePtr and cleared by release, so it is 0 after the two-argument
     * constructor and after release.
     */
    private long nativePtr;
    private LegoContext context;
    private LogBuffer logs;
    private JSFunction indexFunction;
    private JSFunction onDomReadyFunction;
    private final ObjectPool objectPool;
    /**
     * Nonzero only while an outermost call is being recorded; nested calls see the nonzero value
     * and leave it alone.
     */
    public int callingRootFunction;
    /**
     * Set together with seFlags bit 256 in the context constructor and in initWithContext; the
     * context-free constructor leaves it false.
     */
    public boolean flattenTransform;
    public boolean optMeasureTextElement;
    public boolean isPreCreated;
    /**
     * When present, release clears its native pointer before the VM itself is released.
     */
    public NativeReleasable vmReleaseRunnable;
    // -1 unknown, 1 true, 0 false
    private static int checkVMReleased = -1;

    public VMState() {
        objectPool = new ObjectPool();
        // Only bits 8 and 128 are considered here; because context is still null, createNativePtr
        // then takes its zero-screen branch.
        int seFlags = LegoAbFlags.isSeFlagBit3Enabled() ?
                1 << 3 : 0;

        if (LegoAbFlags.isSeFlagBit7Enabled() || LegoAbFlags.isSeFlagBit7AltEnabled()) {
            seFlags |= 128;
        }

        nativePtr = createNativePtr(seFlags, NodeBuilder.buffer, NodeBuilder.floatBuffer);

    }

    public VMState(LegoContext context) {
        // The timestamps t1 through t8 divide construction into phases whose durations are written
        // to the context at the end.
        long t1 = LegoUtils.nowNanos();
        this.context = context;
        VmBinder.initialize();
        long t2 = LegoUtils.nowNanos();
        this.objectPool = new ObjectPool();
        long t3 = LegoUtils.nowNanos();
        boolean enableIndexOk = context.enableIndexOk();
        long t4 = LegoUtils.nowNanos();
        // For example, with the bit-0 and bit-3 flags both on, seFlags starts as 1 | 8 = 9.
        int seFlags = (LegoAbFlags.isSeFlagBit0Enabled() ? 0x00000001 : 0) | (LegoAbFlags.isSeFlagBit3Enabled() ? 0x00000008 : 0);

        // Bit 32 can only be added when bit 4 (1 << 2) is also set, since both depend on
        // enableIndexOk.
        if (enableIndexOk) {
            seFlags |= (1 << 2);
            if (LegoAbFlags.isSeFlagBit5Enabled()) {
                seFlags |= 32;
            }
        }
        if (LegoAbFlags.isSeFlagBit7Enabled() || LegoAbFlags.isSeFlagBit7AltEnabled()) {
            seFlags |= 128;
        }

        // The assignment inside the condition also stores the flag in the field, so the field and
        // bit 256 always agree.
        if ((flattenTransform = LegoAbFlags.isFlatTransform())) {
            seFlags |= 256;
        }
        if ((optMeasureTextElement = LegoAbFlags.isOptMeasureTextElement())) {
            seFlags |= 512;
        }
        if (LegoAbFlags.isSeFlagBit10Enabled())
            seFlags |= 1024;
        if (LegoAbFlags.isSeFlagBit11Enabled()) {
            seFlags |= 2048;
        }
        if (LegoAbFlags.isSeFlagBit12Enabled()) {
            seFlags |= 4096;
        }
        if (LegoAbFlags.isSeFlagBit13Enabled()) {
            seFlags |= 8192;
        }
        if (LegoAbFlags.isSeFlagBit14Enabled()) {
            seFlags |= 16384;
        }

        long t5 = LegoUtils.nowNanos();
        if (context.isSeFlagBit30Enabled()) {
            seFlags |= 1 << 30;
        }

        if (context.isSeFlagBit31Enabled()) {
            // 0x80000000 is the int sign bit, so setting it makes seFlags negative.
            seFlags |= 0x80000000;
        }
        long t6 = LegoUtils.nowNanos();
        // context was assigned at the start, so createNativePtr passes real screen size, ratio and
        // density here.
        nativePtr = createNativePtr(seFlags, NodeBuilder.buffer, NodeBuilder.floatBuffer);
        long t7 = LegoUtils.nowNanos();
        // t8 is read right after t7, so postCost measures only the gap between two clock reads.
        long t8 = LegoUtils.nowNanos();
        context.binderCost = t2 - t1;
        context.poolCost = t3 - t2;
        context.abCost = t4 - t3;
        context.flagsCost = t5 - t4;
        context.optionCost = t6 - t5;
        context.createCost = t7 - t6;
        context.postCost = t8 - t7;
    }

    // use for pre-created, and initWithContext later
    public VMState(LegoContext context, boolean fake) {
        this.context = context;
        this.objectPool = new ObjectPool();
    }


    /**
     * Unlike the context constructor, this path never sets bits 8 or 128, does not assign selfId,
     * and configures the existing handle through the static native overload instead of creating a
     * new one.
     */
    public void initWithContext(LegoContext context) {
        isPreCreated = true;
        this.context = context;
        long t2 = LegoUtils.nowNanos();
        boolean enableIndexOk = context.enableIndexOk();
        long t4 = LegoUtils.nowNanos();
        int seFlags = LegoAbFlags.isSeFlagBit0Enabled() ? 0x00000001 : 0;

        if (enableIndexOk) {
            seFlags |= (1 << 2);
            if (LegoAbFlags.isSeFlagBit5Enabled()) {
                seFlags |= 32;
            }
        }

        if ((flattenTransform = LegoAbFlags.isFlatTransform())) {
            seFlags |= 256;
        }
        if ((optMeasureTextElement = LegoAbFlags.isOptMeasureTextElement())) {
            seFlags |= 512;
        }

        if (LegoAbFlags.isSeFlagBit10Enabled())
            seFlags |= 1024;
        if (LegoAbFlags.isSeFlagBit11Enabled()) {
            seFlags |= 2048;
        }
        if (LegoAbFlags.isSeFlagBit12Enabled()) {
            seFlags |= 4096;
        }
        if (LegoAbFlags.isSeFlagBit13Enabled()) {
            seFlags |= 8192;
        }
        if (LegoAbFlags.isSeFlagBit14Enabled()) {
            seFlags |= 16384;
        }

        long t8 = LegoUtils.nowNanos();
        if (context.isSeFlagBit30Enabled()) {
            seFlags |= 1 << 30;
        }

        if (context.isSeFlagBit31Enabled()) {
            seFlags |= 0x80000000;
        }
        long t6 = LegoUtils.nowNanos();
        initWithContext(getNativePtr(), seFlags, context.getScreenWidth(), context.getScreenHeight(), context.getDynamicRatio(), DisplayUtil.getDensity(context.getContext()));
        long t7 = LegoUtils.nowNanos();
        context.binderCost = 0;
        context.poolCost = 0;
        // abCost here covers only the enableIndexOk call, between t2 and t4; the binder, pool and
        // post phases do not happen on this path, so they are reported as 0.
        context.abCost = t4 - t2;
        context.flagsCost = t8 - t4;
        context.optionCost = t6 - t8;
        context.createCost = t7 - t6;
        context.postCost = 0;

    }


    /**
     * Called from constructors before nativePtr is assigned; it reads this.context, so the context
     * must be stored first. Both branches consume a session id, and `this` is passed so the native
     * side gets a reference to this object.
     */
    private long createNativePtr(int seFlags, long[] buffer, float[] floatBuffer) {
        long result;
        if (context != null) {
            selfId = sessionIdAtomic.incrementAndGet();
            result = createNative(this, selfId, seFlags, context.getScreenWidth(), context.getScreenHeight(),
                    context.getDynamicRatio(), DisplayUtil.getDensity(context.getContext()), buffer, floatBuffer);
        } else {
            selfId = sessionIdAtomic.incrementAndGet();
            result = createNative(this, selfId, seFlags, 0, 0,
                    0.0, 0.0, buffer, floatBuffer);
        }
        return result;
    }

    public static native void releaseNative(long nativePtr, boolean withObjectPool);

    public static native void updateScreenInfo(long nativePtr, int screenWidth, int screenHeight, double dynamicScreenRatio, double density);

    public static native void registerJniInterface();

    private static native void evalNativeNew(long nativePtr, String script, long[] result);

    private static native void jobWillWakeupImpl(long nativePtr);


    private static native long createNative(VMState vmState, int sessionId, int seFlags, int screenWidth, int screenHeight, double dynamicScreenRadio, double density, long[] objectBuffers, float[] floatBuffer);

    public static native boolean serializeCreateElement(long nativePtr, long funcId);

    private static native int functionDesc(long nativePtr, long funcId);

    private static native String getCallStackNative(long nativePtr);

    private static native void initWithContext(long nativePtr, int seFlags, int screenWidth, int screenHeight, double dynamicScreenRadio, double density);

    private static native boolean callJSFunctionFreeNative(long nativePtr, long funcId, long[] params, short[] resultTypes, long[] resultValues, boolean deleteFunction);


    private static native String[] getErrorBtNative(long nativePtr);

    private static native int[] getMemoryInfoImpl(long nativePtr);

    private static native void startCpuProfileImpl(long nativePtr);

    private static native void stopCpuProfileImpl(long nativePtr);

    private static native String getCpuProfileDataImpl(long nativePtr);


    public boolean isDebug() {
        return LegoContext.isDebugEnabled();
    }

    public long getNativePtr() {
        return nativePtr;
    }

    /**
     * Reports true only when the cached check flag is on and the handle has been zeroed; with the
     * flag off it returns false even after release.
     */
    public boolean released() {
        // check vm released really
        if (checkVMRelease()) {
            return nativePtr == 0;
        }
        return false;
    }

    private boolean checkVMRelease() {
        // The first call reads the AB flag, which defaults to false, and caches it as 1 or 0.
        if (checkVMReleased == -1) {
            checkVMReleased = LegoUtils.getAbFlag("ab_lego_android_check_vm_released_6860",
                    false) ? 1 : 0;
        }
        return checkVMReleased == 1;
    }


    public LogBuffer getLogs() {
        // Created lazily, on the first request.
        if (logs == null) {
            logs = new LogBuffer();
        }
        return logs;
    }

    public void jobWillWakeup() {
        // These thin wrappers pass the current nativePtr as it is, so after release they hand 0 to
        // native code.
        jobWillWakeupImpl(nativePtr);
    }


    public String[] getErrorBt() {
        return getErrorBtNative(nativePtr);
    }


    public int[] getMemoryInfo() {
        return getMemoryInfoImpl(nativePtr);
    }


    public void startCpuProfile() {
        startCpuProfileImpl(nativePtr);
    }


    public void stopCpuProfile() {
        stopCpuProfileImpl(nativePtr);
    }


    public String getCpuProfileData() {
        return getCpuProfileDataImpl(nativePtr);
    }

    /**
     * Zeroes nativePtr before the async native release, so released() and any later calls on this
     * instance see 0 rather than a pointer that is being freed; the old value is handed to
     * VMReleaseHelper only through the local copy. Every constructor creates an object pool, so
     * recycleAll always has a pool to clear.
     */
    public void release() {
        if (vmReleaseRunnable != null) {
            vmReleaseRunnable.clearNativePtr();
        }
        // The old handle survives only in this local copy, which is what the async release
        // receives.
        long p = nativePtr;
        nativePtr = 0;
        // An empty trace id is used when this VM was built without a context.
        String pageId = context != null ? context.getTraceId() : "";
        VMReleaseHelper.releaseAsync(selfId, p, pageId);

        objectPool.recycleAll(this);
    }

    public VMTValue callJSFunction(JSFunction function, VMTValue... args) throws CallJSException {
        long[] params = null;
        // A null varargs array sends null params; otherwise a pooled array is filled with each
        // argument's handle, in order.
        if (args != null) {
            params = objectPool.obtainLongArray(args.length);
            for (int i = 0; i < args.length; i++) {
                params[i] = args[i].getHandle();
            }
        }
        // One-element out arrays that the native call fills with the result's type and handle.
        short[] types = objectPool.obtainShortArray(1);
        long[] results = objectPool.obtainLongArray(1);
        boolean record = LegoAbFlags.isRecordRootFunc();
        // Only the outermost call, when callingRootFunction is still 0, stores its function
        // description, and only that call resets it afterwards.
        boolean isRoot = this.callingRootFunction == 0;
        if (record && isRoot) {
            callingRootFunction = functionDesc(nativePtr, function.getFunctionId());
        }
        VMTValue result;
        boolean success = false;
        boolean callNoFfi = LegoAbFlags.isCallNoFfiEnabled();
        // Two native paths. The no-FFI path deletes the function unless keepAlive is set and calls
        // releaseAfterCall itself. The other path never deletes and relies on releaseIfTemporary
        // below.
        if (callNoFfi) {
            result = callJSFunctionFreeNativeNew(nativePtr, function, params, types, results);
        } else {
            success = callJSFunctionFreeNativeWrapper(nativePtr, function, params, types, results);
            // A failed call becomes a type-6 value with a message; for function id 42 the message
            // is "call function 42 error".
            result = success ? VMTValue.fromTypeAndHandle(this, types[0], results[0]) : VMTValue.fromIntString(this, 6, String.format(Locale.ENGLISH, "call function %d error", function.getFunctionId()));
        }

        if (record && isRoot) {
            callingRootFunction = 0;
        }
        // The pooled arrays go back before the exception check, so they are returned even when a
        // CallJSException is thrown.
        objectPool.recycleShortArray(types);
        objectPool.recycleLongArray(results);
        if (params != null) {
            objectPool.recycleLongArray(params);
        }
        if (!callNoFfi) {
            function.releaseIfTemporary(this);
        }
        // Every argument is recycled here, so callers must not reuse the VMTValues they passed in.
        if (args != null)
            for (VMTValue arg : args) {
                arg.recycle(this);
            }
        checkCallJSException(result);
        return result;
    }

    private boolean callJSFunctionFreeNativeWrapper(long vmPtr, JSFunction fn, long[] params, short[] types, long[] results) {
        // The mismatch report always runs first. The call is skipped only when the check flag is
        // on and the function has no VM or a VM with a different handle.
        checkReportJSFunctionWithState(vmPtr, fn);
        if (!LegoAbFlags.isCheckFunctionWithState()) {
            return callJSFunctionFreeNative(vmPtr, fn.getFunctionId(), params, types, results, false);
        }

        VMState fnVmState = fn.getVmState();
        if (fnVmState == null || vmPtr != fnVmState.getNativePtr()) {
            // In that case it reports success with type 0 and handle 0, which callJSFunction turns
            // into a value through fromTypeAndHandle.
            return callJSFunctionNoEffect(types, results, fnVmState);
        } else {
            return callJSFunctionFreeNative(vmPtr, fn.getFunctionId(), params, types, results, false);

        }
    }

    private VMTValue callJSFunctionFreeNativeNew(long nativePtr, JSFunction fn, long[] params, short[] types, long[] results) {
        checkReportJSFunctionWithState(nativePtr, fn);
        if (!LegoAbFlags.isCheckFunctionWithState()) {
            return callJSFunctionInner(nativePtr, fn, params, types, results);
        }
        VMState vmState = fn.getVmState();
        if (vmState == null || nativePtr != vmState.getNativePtr()) {
            // On a mismatch this returns undefined without calling callJSFunctionInner, so
            // releaseAfterCall is not run for fn.
            return VMTValue.undefined(this);
        } else {
            return callJSFunctionInner(nativePtr, fn, params, types, results);

        }
    }


    private VMTValue callJSFunctionInner(long nativePtr, JSFunction fn, long[] params, short[] types, long[] results) {
        boolean success = false;
        // The last argument deletes the native function after the call unless fn is marked
        // keepAlive.
        if (callJSFunctionFreeNative(nativePtr, fn.getFunctionId(), params, types, results, !fn.keepAlive)) {
            success = true;
        }
        VMTValue result;
        if (success) {
            result = VMTValue.fromTypeAndHandle(this, types[0], results[0]);
        } else {
            result = VMTValue.fromIntString(this, 6, String.format(Locale.ENGLISH, "call function %d error", fn.getFunctionId()));
        }
        fn.releaseAfterCall(this);

        return result;
    }

    private static boolean callJSFunctionNoEffect(short[] types, long[] results, VMState fnVmState) {
        // Writes zeros into the out slots and claims success, so the caller treats the skipped
        // call as an ordinary result.
        types[0] = 0;
        results[0] = 0;
        return true;
    }

    public void callVoidJSFunction(JSFunction fn, VMTValue... args) throws CallJSException {
        // If callJSFunction throws, nothing is left here to free, because the exception path has
        // already freed the result.
        VMTValue result = callJSFunction(fn, args);
        result.free(this);
    }


    private void checkCallJSException(VMTValue result) throws CallJSException {
        // Type 5 marks a script exception: the value is freed, and the native error backtrace is
        // carried by the thrown exception.
        if (result.getType() == 5) {
            result.free(this);
            throw new CallJSException(getErrorBt());
        }
    }

    public Parser.Node evalNew(String result) throws CallJSException {
        long t1 = LegoUtils.nowNanos();
        long[] resultLongs = new long[5];
        // resultLongs[0] holds a count or status: above 0 means an index function id in slot 1,
        // above 1 also an onDomReady id in slot 2, and -1 means a script exception.
        evalNativeNew(nativePtr, result, resultLongs);
        long t2 = LegoUtils.nowNanos();
        // Writes timing to context, so this method needs a VM built with a context.
        context.evalCost = t2 - t1;
        if (resultLongs[0] > 0) {
            indexFunction = new JSFunction(resultLongs[1], this);
            // Persistent marking keeps these two functions usable for later calls rather than
            // treating them as one-shot.
            indexFunction.setPersistent(true);
            if (resultLongs[0] > 1) {
                onDomReadyFunction = new JSFunction(resultLongs[2], this);
                onDomReadyFunction.setPersistent(true);
            }

            long t3 = LegoUtils.nowNanos();
            context.postEvalCost = t3 - t2;
            // On success the caller gets an undefined node; the useful result is the stored
            // functions.
            return Parser.Node.undefinedNode();
        } else if (resultLongs[0] == -1) {
            PLog.e(TAG, "evalNew exception");
            throw new CallJSException(getErrorBt());
        } else {
            // A status of 0, or any negative value other than -1, logs and returns null without
            // throwing.
            PLog.e(TAG, "evalNew failed");
            return null;
        }


    }

    public JSFunction getIndexFunction() {
        return indexFunction;
    }

    public ObjectPool getObjectPool() {
        return objectPool;
    }

    public String getCallStack() {
        return getCallStackNative(nativePtr);
    }


    public LegoContext getContext() {
        return context;
    }


    /**
     * Runs only when the report flag is on or debug is enabled. It fires when the function has no
     * VM or a VM whose handle differs from vmPtr, which is the same test used to skip calls.
     */
    public void checkReportJSFunctionWithState(long vmPtr, JSFunction fn) {
        if (LegoAbFlags.isReportFunctionWithState() || isDebug()) {
            VMState fnVmState = fn.getVmState();
            if (fnVmState == null || vmPtr != fnVmState.getNativePtr()) {
                String preInstanceId = "preVmReleased";
                if (fnVmState != null && fnVmState.getContext() != null) {
                    preInstanceId = fnVmState.getContext().getTraceId();
                }

                String nowInstanceId = "NowReleasedPage";
                if (getContext() != null) {
                    nowInstanceId = getContext().getTraceId();
                }
                String errorMessage = getReportJSFunctionErrorMsg(fnVmState, preInstanceId, nowInstanceId);
                Map<String, String> extra = new HashMap<>();
                String stackTrace = ThrowableUtils.getStackTrace(new Throwable());
                // The captured stack is cut to its first 1900 characters; a 3000-character trace
                // keeps only characters 0 to 1899.
                extra.put("extra_errorMessage", stackTrace != null ? stackTrace.substring(0, Math.min(stackTrace.length(), 1900)) : "null");
                if (getContext() != null) {
                    getContext().getLogger().i(TAG, errorMessage + ", errorMessage is " + stackTrace);
                }
                LegoUtils.reportPageError(errorMessage, nowInstanceId, extra);
                // The final argument tells the dialog whether the function's VM is missing or
                // reports itself released.
                LegoUtils.showExecutionErrorDialog(nowInstanceId, preInstanceId, fn.getFunctionId(), fnVmState == null || fnVmState.released());

            }
        }
    }

    private String getReportJSFunctionErrorMsg(VMState fnVmState, String preInstanceId, String nowInstanceId) {
        // Two message forms: one for a missing VM, and one that also names the old VM's id and
        // handle.
        if (fnVmState == null) {
            return "call_js_function vm not same " + "preVM is null" + ", preInstanceId is " + preInstanceId + ", nowVm is " + selfId + ", instanceId is " + nowInstanceId;
        } else {
            return "call_js_function vm not same " + "preVM is " + fnVmState.selfId + ", " + "preNativePtr is " + fnVmState.getNativePtr() + ", preInstanceId is " + preInstanceId + " nowVm is " + selfId + ", instanceId is " + nowInstanceId;
        }
    }


    public JSFunction getOnDomReadyFunction() {
        return onDomReadyFunction;
    }

    public static void updateDynamicScreenRatio(VMState vmState) {
        // A null vmState is ignored. Its LegoContext, however, is used without a check, so only
        // VMs built with a context may be passed.
        if (vmState == null) {
            return;
        }
        LegoContext legoContext = vmState.getContext();
        // Does nothing when there is no Android Context, because the density lookup needs one.
        if (legoContext.getContext() == null)
            return;

        // Pushes the context's current screen size, dynamic ratio and density to the live native
        // handle.
        updateScreenInfo(vmState.getNativePtr(), legoContext.getScreenWidth(), legoContext.getScreenHeight(), legoContext.getDynamicRatio()
                , DisplayUtil.getDensity(legoContext.getContext()));
    }


}
