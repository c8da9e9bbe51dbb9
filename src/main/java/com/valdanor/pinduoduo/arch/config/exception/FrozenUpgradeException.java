/*
 * Checked IOException raised for config update failures that pairs an ErrorCode with a
 * RetryStrategy and a message. It can only be built through the static create overloads.
 */
package com.valdanor.pinduoduo.arch.config.exception;

import java.io.IOException;

public class FrozenUpgradeException extends IOException {

    public ErrorCode errorCode;
    public RetryStrategy strategy;
    public String errMsg;

    private FrozenUpgradeException(ErrorCode errorCode, RetryStrategy strategy, String errMsg) {
        super(errMsg != null ? errMsg : "");
        this.errorCode = errorCode;
        // A null strategy falls back to noMore, so strategy is never null.
        this.strategy = strategy == null ?  RetryStrategy.noMore() : strategy;
        this.errMsg = errMsg;
    }

    public static FrozenUpgradeException create(ErrorCode code) {
        return create(code, RetryStrategy.noMore(), null);
    }

    public static FrozenUpgradeException create(ErrorCode code, RetryStrategy strategy) {
        return create(code, strategy, null);
    }

    public static FrozenUpgradeException create(ErrorCode code, RetryStrategy strategy, String errMsg) {
        // A null message becomes an empty string here, so exceptions built by create always have a
        // non-null errMsg and getMessage.
        return new FrozenUpgradeException(code, strategy, errMsg == null ? "" : errMsg);
    }

    public static FrozenUpgradeException create(ErrorCode code, String errMsg) {
        return create(code, RetryStrategy.noMore(), errMsg);
    }
}
