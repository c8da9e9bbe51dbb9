/*
 * Entry point that instrumented methods call to run a replacement implementation. Every call form
 * checks the volatile mode, asks PatchConfig for an invoker by method id, packs the arguments into
 * an array and passes them to invokePatch. A mode of 0, a missing invoker or a handled failure
 * yields the shared DEFAULT_RESULT, whose handled flag is false. invokePatch reads a flag file
 * once to choose between two catch policies, rethrows exceptions the patched code declares, and
 * sends other failures to handleException, which logs them, may report them and may rethrow them
 * on an IO pool thread.
 */
package com.android.efix;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.load.AbFiles;
import com.android.efix.load.PatchConfig;
import com.android.efix.utils.EfixException;
import com.android.efix.utils.EfixUserDeclareException;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.bridge.BridgeConfig;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Arrays;

public class EfixPatchProxy {
    /**
     * One shared instance with every flag false and result null; every fallback path returns this
     * same object, so writing to it would change what all later fallback callers see.
     */
    public static final PatchResult DEFAULT_RESULT = new PatchResult();

    /**
     * Set after the first read of the optimized-invoke flag file even when that read throws, so
     * the file is normally read once per process, though two threads entering together may each
     * read it.
     */
    private static volatile boolean initialized = false;
    /**
     * Selects the catch policy in invokePatch; stays false when the flag file is absent or reading
     * it failed.
     */
    private static boolean useOptimizedPatch;
    /**
     * Zero makes every entry point return DEFAULT_RESULT at once without touching PatchConfig; any
     * other value enables lookup. Volatile, so a setMode on one thread is seen by callers on
     * others.
     */
    private static volatile int mode;
    /**
     * A one-element array holding null, not an empty array, so invoke0 hands the invoker
     * args.length == 1 with args[0] == null.
     */
    private static final Object[] EMPTY_ARGS = new Object[]{null};

    /**
     * Accepts any int without checking it; the dispatch methods only compare it with 0.
     */
    public static void setMode(int mode) {
        EfixPatchProxy.mode = mode;
        EfixLogger.infoFormat("EfixPatchProxy", "setMode: %s.", mode);
    }

    /**
     * Gate shared by the fixed-arity forms: return DEFAULT_RESULT when mode is 0 or no invoker
     * exists for the id, otherwise pack the arguments in order and call invokePatch. Each call
     * allocates a new array, e.g. invoke1(x, 12) passes {x} with method 12.
     */
    public static PatchResult invoke1(Object a0, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0}, method);
    }

    /**
     * Packs two arguments, e.g. invoke2(a, b, 7) passes {a, b} with method 7; null arguments are
     * packed as null, not skipped.
     */
    public static PatchResult invoke2(Object a0, Object a1, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, a1}, method);
    }

    /**
     * Three arguments in declared order; the array length equals the number of object parameters,
     * here 3.
     */
    public static PatchResult invoke3(Object a0, Object a1, Object a2, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, a1, a2}, method);
    }

    /**
     * Four arguments; the method id is always the last parameter and is never placed in the array.
     */
    public static PatchResult invoke4(Object a0, Object a1, Object a2, Object a3, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, a1, a2, a3}, method);
    }

    /**
     * Five arguments; when mode is 0 no array is built, so a disabled proxy costs only the
     * volatile read.
     */
    public static PatchResult invoke5(Object a0, Object a1, Object a2, Object a3, Object a4, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, a1, a2, a3, a4}, method);
    }

    /**
     * Six arguments, the largest fixed-arity form here; larger sets can only use the array-based
     * forms.
     */
    public static PatchResult invoke6(Object a0, Object a1, Object a2, Object a3, Object a4, Object a5, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, a1, a2, a3, a4, a5}, method);
    }

    /**
     * Passes the shared EMPTY_ARGS instead of allocating, so a patch that wrote into its argument
     * array here would change it for every later invoke0 call.
     */
    public static PatchResult invoke0(int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, EMPTY_ARGS, method);
    }

    /**
     * Appends a trailing null slot: invoke1WithNull(x, 3) passes {x, null}, length 2, with method
     * 3.
     */
    public static PatchResult invoke1WithNull(Object a0, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, null}, method);
    }

    /**
     * Two arguments plus a trailing null, giving length 3.
     */
    public static PatchResult invoke2WithNull(Object a0, Object a1, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, a1, null}, method);
    }

    /**
     * Three arguments plus a trailing null, giving length 4.
     */
    public static PatchResult invoke3WithNull(Object a0, Object a1, Object a2, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, a1, a2, null}, method);
    }

    /**
     * Four arguments plus a trailing null, giving length 5.
     */
    public static PatchResult invoke4WithNull(Object a0, Object a1, Object a2, Object a3, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, a1, a2, a3, null}, method);
    }

    /**
     * Five arguments plus a trailing null gives length 6, the same length invoke6 produces; only
     * the last slot's content differs.
     */
    public static PatchResult invoke5WithNull(Object a0, Object a1, Object a2, Object a3, Object a4, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, new Object[]{a0, a1, a2, a3, a4, null}, method);
    }

    /**
     * Copies args into a new array one slot longer and puts extra in that slot, e.g. args {a, b}
     * and extra r give {a, b, r}; the caller's array is left unchanged. A null args throws
     * NullPointerException, but only after the mode and invoker checks pass.
     */
    public static PatchResult invokeWithExtraArg(Object[] args, Object extra, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        int originalLength = args.length;
        Object[] newArgs = Arrays.copyOf(args, originalLength + 1);
        newArgs[originalLength] = extra;
        return invokePatch(invoker, newArgs, method);
    }


    /**
     * The other forms the instrumented methods call: each passes the method's arguments, then the
     * receiver when there is one, and last the method id. The array forms pass the arguments packed.
     */
    static PatchResult invokePacked(Object[] argsAndMethod) {
        // The method id sits in the last slot and is unboxed from Integer, e.g. {x, recv, 42}
        // becomes args {x, recv} with method 42. The copy is made before the mode check, so it
        // happens even when patching is off. An empty array throws ArrayIndexOutOfBoundsException,
        // a non-Integer last slot ClassCastException, and a null one NullPointerException on
        // unboxing.
        int last = argsAndMethod.length - 1;
        return invokeArgs(Arrays.copyOf(argsAndMethod, last), (Integer) argsAndMethod[last]);
    }

    /**
     * Same gate as the fixed-arity forms, but it takes an already built array and uses it as is.
     */
    static PatchResult invokeArgs(Object[] args, int method) {
        if (mode == 0) {
            return DEFAULT_RESULT;
        }
        PatchMethodInvoker invoker = getPatchInvoker(method);
        if (invoker == null) {
            return DEFAULT_RESULT;
        }
        return invokePatch(invoker, args, method);
    }

    /**
     * Each varargs form from here down to proxyWithoutArgs forwards its array unchanged to
     * invokePacked, so they differ only in name; the last element must be the method id, and an
     * int written there is autoboxed to Integer.
     */
    public static PatchResult check(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult checkWithTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    /**
     * A caller passing a single Object[] to a varargs form hands over that array itself as
     * argsAndMethod, so its last element is taken as the id.
     */
    public static PatchResult dispatch(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    /**
     * This name is also overloaded by an (Object[], Object, int) form below; a call matching those
     * three parameters exactly binds there, because Java tries fixed arity before varargs.
     */
    public static PatchResult dispatchArgArray(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchFiveArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchFourArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchInstance(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    /**
     * For a packed array holding only {id}, the invoker receives a zero-length array, unlike
     * invoke0, which passes a one-element array.
     */
    public static PatchResult dispatchNoArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchNoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchOneArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchStatic(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchStaticTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchThreeArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchWithArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchWithArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult dispatchWithTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult intercept(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult interceptFourArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult interceptNoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult interceptOneArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult interceptStatic(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult interceptStaticTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult interceptTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult interceptWithArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult interceptWithFourArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult interceptWithThreeArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invoke(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invoke0WithThis(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    /**
     * A primitive argument arrives boxed in its slot, e.g. a long becomes a Long, and the invoker
     * receives the boxed object.
     */
    public static PatchResult invokeLongArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invokeNoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invokeNonStatic(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invokeOneArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invokeStatic(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invokeStaticFourArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invokeStaticOneArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invokeStaticTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invokeThreeArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult invokeTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult patch(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult patchNoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult patchOneArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult patchThreeArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult patchTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxy(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyFiveArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyFourArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyInstance(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyInstanceNoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyInstanceOneArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyInstanceThreeArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyInstanceTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyInstanceWithArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyInstanceWithTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyNoArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyNoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyOneArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyStatic(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyStaticFiveArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyStaticFourArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyStaticNoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyStaticOneArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyStaticThreeArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyStaticTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyStaticWithByte(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyStaticWithTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyThreeArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyWithArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyWithArgArray(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyWithArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyWithFiveArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    /**
     * Both the int argument and the int id are boxed; only the last element is taken as the id,
     * e.g. {5, 9} means argument 5 for method 9.
     */
    public static PatchResult proxyWithInt(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyWithObjectInt(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyWithOneArg(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyWithThreeArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyWithTwoArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    public static PatchResult proxyWithoutArgs(Object... argsAndMethod) {
        return invokePacked(argsAndMethod);
    }

    /**
     * Fixed-arity overload of the varargs dispatchArgArray; it reaches invokeWithExtraArg, so the
     * receiver becomes the last argument, e.g. {a, b} and r with 7 give {a, b, r} for method 7.
     */
    public static PatchResult dispatchArgArray(Object[] args, Object receiver, int method) {
        return invokeWithExtraArg(args, receiver, method);
    }

    /**
     * Same as above under the proxy name; a call passing only one Object[] still goes to the
     * varargs proxy.
     */
    public static PatchResult proxy(Object[] args, Object receiver, int method) {
        return invokeWithExtraArg(args, receiver, method);
    }

    public static PatchResult proxyArgs(Object[] args, Object receiver, int method) {
        return invokeWithExtraArg(args, receiver, method);
    }

    public static PatchResult proxyWithArgArray(Object[] args, Object receiver, int method) {
        return invokeWithExtraArg(args, receiver, method);
    }

    /**
     * None of these array overloads change the caller's array, since invokeWithExtraArg works on a
     * copy.
     */
    public static PatchResult proxyWithArgs(Object[] args, Object receiver, int method) {
        return invokeWithExtraArg(args, receiver, method);
    }

    /**
     * Logs the failure, reports it through CrashPlugin when the report flag file exists, and
     * swallows any error from that step. Then, in the cases the condition below allows, it logs
     * the cause and queues an IO task that throws the original wrapped in EfixException on a pool
     * thread; this method itself returns normally.
     */
    public static void handleException(Throwable t) {
        try {
            EfixLogger.errorWithThrowable("EfixPatchProxy", "handleException in", t);
            if (AbFiles.existsInFilesDir(AbFiles.reportExceptionAb)) {
                CrashPlugin.getInstance().reportHandled(t);
            }
        } catch (Throwable e) {
            EfixLogger.errorWithThrowable("EfixPatchProxy", "handleException exception %s.", e);
        }

        // True when AppBuildConfig.enabled is false or BridgeConfig reports configured; only the
        // case of enabled with no bridge skips the rethrow.
        if (!AppBuildConfig.enabled || BridgeConfig.isConfigured()) {
            if (t.getCause() != null) {
                Logger.e("EfixPatchProxy", t.getCause());
            }

            // The Runnable captures t and throws after this method has already returned, so what
            // happens to that exception depends on how the pool handles it.
            ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "PatchProxy#handleException", new Runnable() {
                @Override
                public void run() {
                    throw new EfixException(t);
                }
            });
        }
    }

    /**
     * Returns null when getPatch throws, after logging and handleException; a null from getPatch
     * itself also passes through, and both send the caller to DEFAULT_RESULT.
     */
    private static PatchMethodInvoker getPatchInvoker(int method) {
        PatchMethodInvoker invoker;
        try {
            invoker = PatchConfig.getInstance().getPatch(method);
        } catch (Throwable t) {
            EfixLogger.errorWithThrowable("EfixPatchProxy", "proxy exception", t);
            handleException(t);
            return null;
        }
        return invoker;
    }

    /**
     * On success returns a fresh PatchResult with handled set and the invoker's return value, so
     * handled state is never shared between calls.
     */
    static PatchResult invokePatch(PatchMethodInvoker invoker, Object[] args, int method) {
        PatchResult result;
        // initialized is set after the read whether or not it threw, so a failed read is not
        // retried and leaves the plain policy in force.
        if (!initialized) {
            try {
                EfixLogger.info("EfixPatchProxy", "init opt ab");
                useOptimizedPatch = AbFiles.existsInFilesDir(AbFiles.optInvokeAb);
                EfixLogger.info("EfixPatchProxy", "opt ab: " + useOptimizedPatch);
            } catch (Throwable ignored) {
            }
            initialized = true;
        }

        // The optimized policy catches only EfixException and the listed linkage and verification
        // errors; any other RuntimeException or Error thrown by the patch leaves this method and
        // reaches the instrumented caller.
        if (useOptimizedPatch) {
            try {
                result = new PatchResult();
                result.setHandled(callPatch(args, invoker, method));
                return result;
            } catch (EfixUserDeclareException e) {
                EfixLogger.info("EfixPatchProxy", "catch user declare exception " + e.target.getMessage());
                // sneakyThrow throws by itself; the throw keyword lets the compiler see that the
                // branch ends. The target, which may be a checked exception, reaches the caller as
                // the patched method threw it.
                throw sneakyThrow(e.target);
            } catch (EfixException e) {
                EfixLogger.info("EfixPatchProxy", "InvokeUtils reflect exception: " + e.getMessage());
                handleException(e);
            } catch (IllegalAccessError | NoSuchFieldError | NoSuchMethodError e) {
                EfixLogger.info("EfixPatchProxy", "patch dex error: " + e.getMessage());
                handleException(e);
            } catch (VerifyError | NoClassDefFoundError e) {
                EfixLogger.info("EfixPatchProxy", "patch dex error: " + e.getMessage());
                handleException(e);
            }
            // Reached only after one of the handled failures above, because a success has already
            // returned.
            return DEFAULT_RESULT;
        } else {
            // The plain policy catches every Throwable except the user-declared wrapper, so any
            // other patch failure becomes DEFAULT_RESULT after handleException.
            try {
                result = new PatchResult();
                result.setHandled(callPatch(args, invoker, method));
                return result;
            } catch (EfixUserDeclareException e) {
                EfixLogger.info("EfixPatchProxy", "catch user declare exception " + e.target.getMessage());
                throw sneakyThrow(e.target);
            } catch (Throwable t) {
                handleException(t);
            }
        }
        return DEFAULT_RESULT;
    }

    /**
     * Passes the id along with the args, so the invoker receives the same id that was used to look
     * it up.
     */
    private static Object callPatch(Object[] args, PatchMethodInvoker invoker, int method) throws EfixUserDeclareException {
        return invoker.invoke(method, args);
    }

    // Rethrows the exception declared by the patched method without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased to Throwable, so no runtime check happens; at the call site T is
        // inferred as RuntimeException, which lets a checked exception escape without a throws
        // clause.
        throw (T) thrown;
    }

}
