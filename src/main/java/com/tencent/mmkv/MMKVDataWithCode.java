/*
 * Holds the result of a key-value operation: a status code plus either the data read or the
 * outcome of a put. Zero means success, while 1 to 4, -1, -100 and 100 to 107 name failures.
 */
package com.tencent.mmkv;

public class MMKVDataWithCode {
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_DATA_CLEANED = 2;
    public static final int ERR_GET_KEY_NULL = 3;
    public static final int ERR_OP_KEY_NULL = 4;
    public static final int ERR_OTHER = -1;
    public static final int ERR_NATIVE_API = -100;
    public static final int ERR_INVALID_FILE = 100;
    public static final int ERR_TRUNCATE = 101;
    public static final int ERR_ZEROFILL = 102;
    public static final int ERR_ASHMEM_LENGTH = 103;
    public static final int ERR_FILE_INVALID_AFTER_REMAP = 104;
    public static final int ERR_KEY_EMPTY = 105;
    public static final int ERR_DATA_EMPTY = 106;
    public static final int ERR_MMAP_FILE = 107;


    /**
     * Although placed after the others, this value is 1 and sits among the low general codes, not
     * the 100-range file codes.
     */
    public static final int ERR_FILE_INVALID = 1;

    //result code, one of the ERR_ constants
    public int code = ERR_NATIVE_API;

    //the getvalue data
    public Object responseData;

    //the putValue state
    public boolean putDataState;

    //默认构造函数
    public MMKVDataWithCode() {
    }

    /**
     * Returns ERR_NATIVE_API (-100) unless something assigned code, so a result left untouched
     * reads as a failure.
     */
    public int getCode() {
        return code;
    }

    /**
     * Meaningful for reads only; it stays null unless a value was stored.
     */
    public Object getResponseData() {
        return responseData;
    }

    public boolean isPutDataState() {
        return putDataState;
    }
}
