/*
 * Says whether a failed config operation should be given up or retried after a pause. Both
 * factories leave message null.
 */
package com.valdanor.pinduoduo.arch.config.exception;

public class ErrorReason {

    public enum ReasonType {
        NO_MORE,//不需要重试
        SLEEP,//SLEEP一会
    }

    public ReasonType type;
    String message;

    private ErrorReason(ReasonType type, String message) {
        this.type = type;
        this.message = message;
    }

    public static ErrorReason of(ReasonType reason) {
        return new ErrorReason(reason, null);
    }

    public static ErrorReason noMore() {
        return new ErrorReason(ReasonType.NO_MORE, null);
    }
}
