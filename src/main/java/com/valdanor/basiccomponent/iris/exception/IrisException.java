/*
 * Checked exception that carries only a message and no cause.
 */
package com.valdanor.basiccomponent.iris.exception;

/**
 * Iris通用异常类
 */
public class IrisException extends Exception{
    public IrisException(String message) {
        super(message);
    }
}
