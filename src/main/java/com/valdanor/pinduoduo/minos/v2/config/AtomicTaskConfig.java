/*
 * Atomic task config whose getReportId always returns one fixed constant group id.
 */
package com.valdanor.pinduoduo.minos.v2.config;

public class AtomicTaskConfig extends BaseTaskConfig {

    //原子任务上报id
    public static final long DEFAULT_ATOMIC_TASK_GROUP_ID = 90757l;

    public long getReportId(){
        return DEFAULT_ATOMIC_TASK_GROUP_ID;
    }

}
