/*
 * Defaults: a window of 86,400,000 ms (24 × 60 × 60 × 1000) and a limit of 20 continuous failures.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StH3DowngradeConfig {
    //降级熔断周期限制，单位：毫秒
    public long downgradeDuration = 1000L * 60L * 60L * 24L; //默认1天
    //降级熔断失败事件数量限制，超过该限制，对下次请求降级为非h3
    public int requestFailContinuousCountLimit = 20;
}
