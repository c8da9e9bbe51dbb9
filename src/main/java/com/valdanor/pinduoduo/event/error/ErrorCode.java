package com.valdanor.pinduoduo.event.error;

/**
 * Numeric codes passed to ErrorReports.report; values are not in declaration order, so look up by
 * name.
 */
public interface ErrorCode {

    // 找不到上报URL
    int NO_URL = 101;
    // 找不到事件数据
    int NO_EVENT_DATA = 102;
    // 本地缓存超过上限, 裁减
    int TRIM_DATA = 103;
    // 事件上报出错
    int EVENT_TRANSFER_ERROR = 104;
    // 事件缺少必要数据
    int MISSING_REQUIRED_DATA = 100;
    // 网络请求没有回调
    int EVENT_NETWORK_NO_CALLBACK = 125;
    // 事件数据已编码
    int EVENT_DATA_ENCODED = 126;
}
