package com.valdanor.pinduoduo.entity;

/**
 * One reason a buyer can pick when cancelling an order: a key sent back to the server and the
 * text shown. OrderConfig hands out copies (clone) so callers can't change its own list.
 */
public class CancelReason implements Cloneable {
    public String key;
    public String text;

    public CancelReason(String key, String text) {
        this.key = key;
        this.text = text;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
