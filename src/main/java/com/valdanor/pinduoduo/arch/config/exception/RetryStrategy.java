/*
 * Tells a caller whether to stop or to wait before retrying, with an optional reason. Instances
 * come only from the static factories.
 */
package com.valdanor.pinduoduo.arch.config.exception;

public class RetryStrategy {

    public StrategyCode code;
    String retryReason;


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
     * Returns a new NO_MORE instance with no reason on every call.
     */
    public static RetryStrategy noMore() {
        return new RetryStrategy(StrategyCode.NO_MORE, null);
    }


    public enum StrategyCode {
        NO_MORE,
        SLEEP
    }
}
