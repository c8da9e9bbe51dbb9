package com.valdanor.pinduoduo.upload.task;

/**
 * Error codes of a transfer that did not get an HTTP answer; an HTTP failure is reported as its
 * status code instead.
 */
public class TransferErrors {

    public enum ErrorCode {
        kECOK(0),
        kECOther(-1),
        kECLocalInvalidParam(-2);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
