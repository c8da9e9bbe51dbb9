package com.valdanor.station.config;

/**
 * 文字拉取
 *
 */
public interface TextResolver {
    /**
     * 字符串ID解析
     * @param resid 字符串ID
     * @return 字符串值
     */
    String getString(int resid);

    /**
     * 字符串ID解析
     * @param resid 字符串ID
     * @param format 格式化参数
     * @return 字符串值
     */
    String formatString(int resid, Object... format);
}
