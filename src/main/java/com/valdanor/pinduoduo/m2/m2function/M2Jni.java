/*
 * Static entry points that take a VMState, whose LegoContext may already be released. They route
 * console output, leak reports, unhandled promise rejections and timer wakeups to logging, error
 * reporting or the UI thread, while init loads the native library through VmBinder. A null VM is
 * ignored or only logged.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.bridge.VmBinder;
import xmg.mobilebase.lego.utils.VMReleaseHelper;

public class M2Jni {
    private static final String TAG = "M2Jni";

    public static void consoleLog(VMState vm, int type, String msg) {
        if (vm == null) {
            return;
        }
        LegoContext legoCtx = vm.getContext();
        // Levels 0, 1 and 2 go to info, warn and error under the tag "lego:", and any other level
        // is dropped.
        switch (type) {
            case 0:
                legoCtx.getLogger().i("lego:", msg);
                break;
            case 1:
                legoCtx.getLogger().w("lego:", msg);
                break;
            case 2:
                legoCtx.getLogger().e("lego:", msg);
                break;
            default:
                break;
        }
    }

    private static void handleLeak(VMState vm, int a2, int a3, int a4) {
        String tag;
        // Without a live VM and context, the tag falls back to the last release tag recorded by
        // VMReleaseHelper.
        if (vm != null && vm.getContext() != null) {
            tag = vm.getContext().getCacheKey();
        } else {
            tag = VMReleaseHelper.lastReleaseTag;
        }
        LegoUtils.reportLeak(tag, a2, a3, a4);
        if (LegoDependency.getHost().isDebugEnabled()) {
            // The lambda needs an effectively final copy because tag is assigned in two branches.
            String finalTag = tag;
            LegoHandler.runOnMain(() -> {
                LegoUtils.showLeakDialog(finalTag, a2, a3, a4);
            });
        }
    }

    public static void handleRejection(VMState vm) {
        if (vm == null) {
            return;
        }
        LegoContext ctx = vm.getContext();
        // A released VM has no context, so the error is only written to PLog, using the message at
        // index 1 and the backtrace at index 2 of the error array.
        if (ctx == null) {
            String[] bt = vm.getErrorBt();
            PLog.i(TAG, "handleRejection context is null (released), js error = " + bt[1] + "(in promise), bt:[" + bt[2] + "]");
            return;
        }
        TaggedLogger logger = ctx.getLogger();
        String[] errorBt = vm.getErrorBt();
        String message = errorBt[1];
        // The in-promise suffix is written into the array in place, while the onError callback
        // below still gets the bare message.
        errorBt[1] = message + "(in promise)";
        try {
            logger.e("ExpressionContext","js error = " + errorBt[1]);
            logger.e("ExpressionContext","js bt:[" + errorBt[2] + "]");
            if (ctx != null) {
                ctx.callOnError(new Parser.Node(message));
            }
        } catch (Throwable e) {
            logger.e("ExpressionContext","error occurs again", e);
        }
        String errorMsg = "call js exception: " + errorBt[0] + ", " + errorBt[1] + ", " + "bt:[" + errorBt[2] + "]";
        // The report uses code 1003 and all three entries of the error array, so the array must
        // hold at least three elements.
        ctx.getErrorHandler().reportError(ctx, ctx.getContext(), 1003, errorMsg);
    }

    public static void init() {
        VmBinder.loadNativeLibrary();
    }

    public static void timeout0(VMState vm) {
        if (vm == null) {
            PLog.i(TAG,"timeout0 vm is null (released)");
            return;
        }
        // The method reference binds vm at this point, and the wakeup runs later on the UI thread
        // under the label timeout0.
        LegoDependency.getHost().runOnUiThread("timeout0", vm::jobWillWakeup);
    }
}
