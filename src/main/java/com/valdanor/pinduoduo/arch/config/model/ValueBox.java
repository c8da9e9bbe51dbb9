/*
 * Mutable holder pairing an int level with an untyped payload and a boolean flag. The fields start
 * at 0, null and false and change only through the setters.
 */
package com.valdanor.pinduoduo.arch.config.model;

public class ValueBox {
    private int level;
    private Object payload;
    private boolean flag;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
