package com.valdanor.pinduoduo.basekit.date;

/**
 * Lets callers replace the default "time ago" wording used by DateUtil.
 */
public interface DescriptionTimeFormatter {

    /**
     * 描述指定时间
     *
     * @param specifiedTime 指定时间
     * @param currentTime   当前时间
     * @return 描述
     */
    String describe(long specifiedTime, long currentTime);
}
