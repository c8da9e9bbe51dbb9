/*
 * Checked exception that carries only a message, with no cause.
 */
package com.valdanor.pinduoduo.arch.quickcall;

public class NeedReturnException extends Exception {

    public NeedReturnException(String message) {
        super(message);
    }
}
