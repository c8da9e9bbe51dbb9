package com.valdanor.pinduoduo.util;

public interface StringResourceProvider {

    /**
     * 获取字符串
     *
     * @param resId res
     * @return str
     */
    String getString(int resId);

    /**
     * 获取格式化字符串
     *
     * @param resId      res
     * @param formatArgs 格式化参数
     * @return 字符串
     */
    String getFormattedString(int resId, Object... formatArgs);
}
