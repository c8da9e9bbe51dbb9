/*
 * Integer results of a store write: zero for success, positive values for specific failures, and
 * negative values for generic or native failures.
 */
package com.valdanor.pinduoduo.arch.config.mango.exception;

public class WriteMMKVErrorCode {

    public static final int WRITE_SUCCESS = 0;
    // file invalid
    public static final int FILE_INVALID = 1;

    public static final int DATA_CLEAN_ERROR = 2;

    // key not exist
    public static final int KEY_NOT_EXIST_ERROR = 3;
    // key is null
    public static final int KEY_NULL_ERROR = 4;

    // other error
    public static final int OTHER_ERROR = -1;
    /**
     * Shares -1 with OTHER_ERROR, so the two cannot be told apart by value.
     */
    public static final int NORMAL_WRITE_FAILED = -1;

    public static final int NATIVE_ERROR_WRITE_FAILED = -100;
}
