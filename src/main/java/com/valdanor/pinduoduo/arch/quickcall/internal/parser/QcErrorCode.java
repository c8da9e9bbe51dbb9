/*
 * Holds negative integer error codes for quick-call failures: an exception thrown from the
 * response callback and a request timeout.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal.parser;

public class QcErrorCode {
    // 异常错误码
    public static final int ERROR_CODE_QUICKCALL_OnResponse_Throwable = -41500; // 响应回调抛出异常

    public static final int ERROR_CODE_QUICKCALL_REQUEST_TIMEOUT = -41601; // 请求超时


}
