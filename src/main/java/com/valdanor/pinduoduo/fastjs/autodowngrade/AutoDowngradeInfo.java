/*
 * Records downgrade state as public fields with no logic: the flag, its time and version, the init
 * failure count, and the latest crash's time and stack.
 */
package com.valdanor.pinduoduo.fastjs.autodowngrade;

public class AutoDowngradeInfo {
    //最近一次降级的版本号
    public int downgradeVersion;
    //SDK初始化失败的次数
    public int initFailCount;
    //最近一次出现崩溃的时间
    public long crashTime;
    //降级时间
    public long downgradeTime;
    //是否降级
    public boolean downgrade;
    //最近一次崩溃的stack
    public String crashStack;

    @Override
    public String toString() {
        // crashStack is quoted, so an empty stack prints as '' and can be told apart from null.
        return "AutoDowngradeInfo{" +
                "downgradeVersion=" + downgradeVersion +
                ", initFailCount=" + initFailCount +
                ", crashTime=" + crashTime +
                ", downgradeTime=" + downgradeTime +
                ", downgrade=" + downgrade +
                ", crashStack='" + crashStack + '\'' +
                '}';
    }
}
