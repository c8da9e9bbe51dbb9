/*
 * Describes how a failed upgrade may be retried. NO_MORE makes UpgradeFrozen blacklist the cv, and
 * SLEEP makes it wait with growing delays before the same cv is tried again.
 */
package com.valdanor.pinduoduo.arch.config.mango.exception;

public class RetryStrategy {

    public enum StrategyCode {
        NO_MORE, SLEEP
    }

    private RetryStrategy(StrategyCode code, String retryReason) {
        this.code = code;
        this.retryReason = retryReason;
    }

    public static RetryStrategy create(StrategyCode code, String retryReason) {
        return new RetryStrategy(code, retryReason);
    }

    public static RetryStrategy create(StrategyCode code) {
        return new RetryStrategy(code, null);
    }

    /**
     * Builds a new instance on each call rather than returning a shared constant.
     */
    public static RetryStrategy noMore() {
        return new RetryStrategy(StrategyCode.NO_MORE, null);
    }

    public StrategyCode code;
    String retryReason;
}
