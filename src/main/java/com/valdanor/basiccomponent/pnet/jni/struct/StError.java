/*
 * Carries an error code, a message and an optional string payload whose keys include the two OS
 * errno constants.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.HashMap;

public class StError {
    /**
     * 错误操作系统errno
     */
    public static final String ERROR_PAYLOAD_OS_ERRNO = "os_errno";
    /**
     * 错误操作系统errno描述字符串
     */
    public static final String ERROR_PAYLOAD_OS_ERRNO_STRING = "os_errno_string";
    /**
     * 错误码
     */
    public int code;
    /**
     * 错误描述
     */
    public String msg;
    /**
     * 错误存储kv仓库
     */
    public HashMap<String, String> payload;

    public StError(int code, String msg, HashMap<String, String> payload) {
        this.code = code;
        this.msg = msg;
        this.payload = payload;
    }

    /**
     * Prints only code and msg, quoting msg and leaving the payload out. For example, new
     * StError(5, "x", null) gives StError{code=5, msg='x'}.
     */
    @Override
    public String toString() {
        return new StringBuffer("StError{")
                .append("code=")
                .append(code)
                .append(", msg='")
                .append(msg)
                .append('\'')
                .append('}')
                .toString();
    }
}
