/*
 * IOException that carries an integer error code next to its message, readable through
 * getErrorCode.
 */
package com.valdanor.pinduoduo.net_base.hera.exception;

import java.io.IOException;

/**
 * Description: hera内部异常
 */
public class ErrorCodeException extends IOException {
    
    int errorCode = 0;
    
    public ErrorCodeException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
