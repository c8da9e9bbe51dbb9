/*
 * Decides once per process whether report initialization may go ahead, using a flag persisted in a
 * per-process key-value store and the crash plugin's recent exception list. If the stored flag is
 * already false, init is refused at once. Otherwise, when the last crashLimit exceptions all
 * contain the configured keyword in their stacks, the flag is persisted as false and an error
 * event is tracked. isAllowed caches the first check's result, and any throwable during the check
 * allows init.
 */
package com.valdanor.pinduoduo.pmm.cmt;

import com.valdanor.core.kv.StoreFactory.Store;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.pmm.config.PddReportConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitCrashGuard {

    private static volatile InitCrashGuard instance = null;

    public static InitCrashGuard getInstance() {
        if (instance == null) {
            instance = SingletonHolder.INSTANCE;
        }
        return instance;
    }

    private boolean allowed = true;
    private boolean checked = false;

    /**
     * Builds the store name from the process name: "app:push" splits into two parts and gives
     * "BC_CMTCrash-push", while "app" or a null name gives "BC_CMTCrash-main", so each process
     * keeps its own flag.
     */
    private String buildCrashTag() {
        // BC_CMTCrash-[main|process suffix]
        String tag = "";
        String processName = ProcessUtils.currentProcessName();
        String[] splitProcess = null;
        if (processName != null) {
            splitProcess = NullSafeOps.safeStringSplit(processName, ":");
        }
        if (splitProcess != null && splitProcess.length == 2) {
            tag = "-" + splitProcess[1];
        } else {
            tag = "-main";
        }
        return "BC_CMTCrash" + tag;
    }

    private void reportCrashLimit(int limit, String exceptionInfo) {
        Map<String, String> extra = new HashMap<>();
        NullSafeOps.safeMapPut(extra, "cmtCrashCount", String.valueOf(limit));
        NullSafeOps.safeMapPut(extra, "exceptionInfo", exceptionInfo);
        ITracker.error().module(30200)
                .errorCode(-6)
                .msg("init crash reach limit, downgrade")
                .payload(extra)
                .track();
    }

    /**
     * The first call runs the check and caches its result in unsynchronized fields, so two threads
     * making the first call at once may each run the check.
     */
    public boolean isAllowed() {
        if (!checked) {
            allowed = checkAllowInit();
            checked = true;
        }
        return allowed;
    }

    public boolean checkAllowInit() {
        try {
            Store store = StoreManager.getInstance().getStore(buildCrashTag(), false);
            if (!store.getBoolean("isAllowInit", true)) {
                return false;
            }
            int crashLimit = PddReportConfiguration.getInstance().getCrashLimit();
            String crashKeyword = PddReportConfiguration.getInstance().getCrashKeyword();
            List<ExceptionBean> exceptionList = CrashPlugin.getInstance().getExceptionList(crashLimit);
            // Only a full window of exactly crashLimit exceptions is judged; a shorter or null
            // list allows init.
            if (exceptionList != null && exceptionList.size() == crashLimit) {
                for (ExceptionBean exceptionBean : exceptionList) {
                    // One exception whose stacks lack the keyword is enough to allow init; the
                    // loop only falls through when every one matches.
                    if (!exceptionBean.getCrashStacks().contains(crashKeyword)) {
                        return true;
                    }
                }
                // Once persisted, later launches stop at the isAllowInit read and never consult
                // the crash list again.
                store.putBoolean("isAllowInit", false);
                reportCrashLimit(crashLimit, exceptionList.get(0).getExceptionInfo());
                return false;
            }
            return true;
        } catch (Throwable t) {
            Logger.e("PddReport.CrashManager", "isAllowInit throw:" + t);
        }
        return true;
    }

    private static class SingletonHolder {
        static final InitCrashGuard INSTANCE = new InitCrashGuard();
    }
}
