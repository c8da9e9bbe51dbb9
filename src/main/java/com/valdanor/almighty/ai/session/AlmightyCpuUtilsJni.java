/*
 * Exposes a native check of whether the current CPU can do fp16 arithmetic, implemented in native
 * code.
 */
package com.valdanor.almighty.ai.session;

/**
 * Cpu信息相关的Native方法
 */
public class AlmightyCpuUtilsJni {

    private static boolean fp16Checked = false;
    private static boolean fp16Supported = false;

    /**
     * 判断当前cpu是否支持fp16计算
     *
     * @return 是否支持fp16
     */
    public static native boolean isSupportFp16();

}
