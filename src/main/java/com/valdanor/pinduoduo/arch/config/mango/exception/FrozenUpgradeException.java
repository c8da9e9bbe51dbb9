/*
 * An IOException that also carries an ErrorCode and a RetryStrategy, so it can pass through
 * IOException-based failure paths. UpgradeFrozen reads the strategy to decide between blacklisting
 * a cv and backing off, and MTrigger checks the code to report sign-verify failures.
 */
package com.valdanor.pinduoduo.arch.config.mango.exception;

import java.io.IOException;

public class FrozenUpgradeException extends IOException {

    public ErrorCode errorCode;
    public RetryStrategy strategy;
    public String errMsg;

    private FrozenUpgradeException(ErrorCode errorCode, RetryStrategy retryStrategy, String msg) {
        super(msg != null ? msg : "");
        this.errorCode = errorCode;
        // A null strategy falls back to noMore, so code that reads strategy.code does not meet a
        // null strategy.
        this.strategy = (retryStrategy == null) ? RetryStrategy.noMore() : retryStrategy;
        this.errMsg = msg;
    }

    public static FrozenUpgradeException create(ErrorCode errorCode) {
        return create(errorCode, RetryStrategy.noMore(), null);
    }

    public static FrozenUpgradeException create(ErrorCode errorCode, RetryStrategy strategy) {
        return create(errorCode, strategy, null);
    }

    public static FrozenUpgradeException create(ErrorCode errorCode, RetryStrategy retryStrategy, String msg) {
        // A null message becomes an empty string first, so errMsg and the exception message are
        // both empty, never null, when built through create.
        return new FrozenUpgradeException(errorCode, retryStrategy, msg != null ? msg : "");
    }

    public static FrozenUpgradeException create(ErrorCode errorCode, String msg) {
        return create(errorCode, RetryStrategy.noMore(), msg);
    }

}
