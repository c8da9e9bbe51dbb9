/*
 * Integer result codes for MMKV writes, where 0 means success, positive values name file, cleanup
 * and key problems, and negative values mark other, normal or native write failures. OTHER_ERROR
 * and NORMAL_WRITE_FAILED both equal -1, so checking the value alone cannot tell them apart.
 */
package com.valdanor.pinduoduo.arch.config.exception;

/**
 * 写入mmkv 的错误码
 */
public  class WriteMMKVErrorCode {
    /**
     * mmkv 文件不完整
     */
    public final static int FILE_INVALID = 1;
    /**
     * 清理mmkv 时的异常
     */
    public final static int DATA_CLEAN_ERROR = 2;
    /**
     * key 不存在
     */
    public final static int KEY_NOT_EXIST_ERROR = 3;
    public final static int KEY_NULL_ERROR = 4;
    /**
     * 其他异常
     */
    public final static int OTHER_ERROR = -1;

    /**
     * 普通写入失败
     */
    public final static int NORMAL_WRITE_FAILED = -1;
    /**
     * native写入失败
     */
    public final static int NATIVE_ERROR_WRITE_FAILED = -100;
    /**
     * 成功写入
     */
    public final static int WRITE_SUCCESS = 0;

}
