/*
 * Runs a task and contains its exceptions. AsyncTaskRunner.of wraps a PopupTask, and execute runs
 * it. In debuggable builds, a failure is rethrown; otherwise it is logged, reported if the AB flag
 * allows, and followed by the fallback task. The finally task runs on every path, including a
 * rethrow.
 */
package com.valdanor.pinduoduo.amui.safe;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.amui.util.AbFlags;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

/**
 * 异常兜底工具类
 */
public class ExceptionSafe {

    /**
     * Any failure while reporting is caught and logged, so reporting can never replace the
     * original exception inside execute's catch block.
     */
    private static void reportSafeException(Exception e, String tag) {
        try {
            PLog.i(ExceptionSafe.TAG, "reportRhino");
            CrashPlugin.getInstance().reportAopHandled(e);
        } catch (Exception e1) {
            PLog.printErrStackTrace(ExceptionSafe.TAG, e1, "VoidChain");
        }
    }

    private static final String TAG = "ExceptionSafe";

    public static class AsyncTaskRunner {
        private PopupTask action;

        private PopupTask finallyAction;

        private PopupTask fallbackAction;

        private AsyncTaskRunner(PopupTask action) {
            this.action = action;
        }

        public static AsyncTaskRunner of(PopupTask action) {
            return new AsyncTaskRunner(action);
        }

        public void execute(String bizTag) {
            try {
                if (action != null)
                    action.accept();
            } catch (Exception e) {
                if (NewAppConfig.debuggable()) {
                    // Rethrowing compiles without a throws clause because accept declares no
                    // checked exceptions. The fallback is skipped here, but the finally block
                    // still runs.
                    throw e;
                }
                PLog.printErrStackTrace(TAG, e, "VoidChain, execute");
                if (AbFlags.isExceptionSafeReportEnabled()) {
                    reportSafeException(e, bizTag);
                }
                if (fallbackAction != null) {
                    // The fallback itself is not guarded, so an exception from it propagates after
                    // the finally task has run.
                    fallbackAction.accept();
                }
            } finally {
                if (finallyAction != null) {
                    finallyAction.accept();
                }
            }
        }
    }
}
