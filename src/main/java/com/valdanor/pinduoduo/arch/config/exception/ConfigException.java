package com.valdanor.pinduoduo.arch.config.exception;

import java.io.IOException;

/**
 * IOException subclass so config failures travel through the same failure callbacks as network
 * errors.
 */
public class ConfigException extends IOException {

    public FailureType type;
    public ErrorReason reason;
    public String message;

    private ConfigException(FailureType type, ErrorReason reason, String message) {
        super(message != null ? message : "");
        this.type = type;
        // The reason is never null; a missing one becomes NO_MORE, meaning no retry.
        this.reason = reason == null ? ErrorReason.noMore() : reason;
        this.message = message;
    }

    /**
     * 创建带 FailureType 和 ErrorReason 的 ConfigException
     *
     * @param type   错误类型
     * @param reason 错误原因
     * @return ConfigException
     */
    public static ConfigException createWithReason(FailureType type, ErrorReason reason) {
        return create(type, reason, null);
    }


    public static ConfigException create(FailureType type, ErrorReason reason, String message) {
        // A null message becomes "", so getMessage() never returns null.
        return new ConfigException(type, reason, message == null ? "" : message);
    }

    /**
     * 以 NO_MORE 原因创建
     *
     * @param type    错误形式
     * @param message 错误细节
     * @return ConfigException
     */
    public static ConfigException createWithMessage(FailureType type, String message) {
        return create(type, ErrorReason.noMore(), message);
    }
}
