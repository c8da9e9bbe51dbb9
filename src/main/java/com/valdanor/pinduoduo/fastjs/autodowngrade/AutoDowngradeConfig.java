/*
 * Holds auto-downgrade thresholds and options as mutable public fields with no validation, so
 * anything left unset stays 0, false or null.
 */
package com.valdanor.pinduoduo.fastjs.autodowngrade;

import java.util.Arrays;

public class AutoDowngradeConfig {
    //崩溃次数
    public int crashCount;
    //降级有效期(天)
    public int expireDay;
    //SDK初始化失败的次数
    public int initFailCount;
    //是否要根据崩溃时间刷新
    public boolean timeRefresh;
    //是否要根据版本号刷新
    public boolean versionRefresh;
    //需要监听的stack信息
    public String[] stacks;
    //存活时长(s)
    public int liveTimeInSeconds;
    //时间间隔(s)
    public int intervalTimeInSeconds;
    //进程名列表
    public String[] processNames;
    //功能扩展字段
    public String extend;
    //允许的最大堆栈长度
    public int maxStackLength;

    @Override
    public String toString() {
        // Arrays.toString prints the stack entries themselves, and prints "null" when stacks is
        // unset, instead of an array identity hash.
        return "AutoDowngradeConfig{" +
                "crashCount=" + crashCount +
                ", expireDay=" + expireDay +
                ", initFailCount=" + initFailCount +
                ", timeRefresh=" + timeRefresh +
                ", versionRefresh=" + versionRefresh +
                ", stacks=" + Arrays.toString(stacks) +
                ", extend='" + extend + '\'' +
                ", maxStackLength=" + maxStackLength +
                '}';
    }
}
