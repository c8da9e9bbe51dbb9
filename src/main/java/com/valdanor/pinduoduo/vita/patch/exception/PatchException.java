/*
 * Checked exception for patch synthesis failures, carrying only a detail message.
 */
package com.valdanor.pinduoduo.vita.patch.exception;

/**
 * <p>
 * 合成异常
 * </p>
 */
public class PatchException extends Exception {

    /**
     * 构造器没有私有化，所以可以在外部构造
     */
    public PatchException(String detailMessage) {
        super(detailMessage);
    }
}
