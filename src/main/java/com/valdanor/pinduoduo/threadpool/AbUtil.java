/*
 * Declares key strings as constants on two source-retained annotation types, AbKey and
 * AbKeyGlobal, alongside a private directory path and a volatile initialized flag.
 */
package com.valdanor.pinduoduo.threadpool;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AbUtil {
    /**
     * SOURCE retention drops the annotation from class files. Its members are implicitly public
     * static final String constants, referenced as AbKey.NAME and inlined by the compiler at each
     * use.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AbKey {
        String AB_ASYNC_TASK_REPLACER = "ab_enable_asynctask_replacer_61000";
        String AB_THREAD_TASK = "ab_thread_task_61000";
        // 是否启用混沌栓记录interrupt详细日志
        String AB_RECORD_INTERRUPT = "ab_enable_record_interrupt_63400";
        String AB_IGNORE_LOGS = "ab_threadpool_ignore_logs_59000";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AbKeyGlobal {
        String AB_DEFAULT_IGNORE_LOG = "ab_thread_default_ignore_log_6890";
    }

    /**
     * On Android this builds "/data/data/com.valdanor.pinduoduo/files/apm/thread_ab"; only the
     * first separators come from File.separator.
     */
    private static final String abDataDir = File.separator + "data" + File.separator + "data" + File.separator
            + "com.valdanor.pinduoduo/files/apm/thread_ab";

    private static volatile boolean initialized = false;
}
