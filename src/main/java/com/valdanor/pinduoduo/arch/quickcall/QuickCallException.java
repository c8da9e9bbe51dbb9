/*
 * A checked exception carrying only a message.
 */
package com.valdanor.pinduoduo.arch.quickcall;

public class QuickCallException extends Exception {
    public QuickCallException(String msg) {
        super(msg);
    }
}
