/*
 * Mutable String holder; getDefault returns one shared instance starting at "0", so setValue on it
 * is visible to all its users.
 */
package com.valdanor.pinduoduo.arch.config.internal.holder;

public class StringValue extends ValueHolder<String> {
    private static final StringValue DEFAULT = new StringValue("0");

    private StringValue(String v) {
        super(v);
    }

    public static StringValue getDefault() {
        return DEFAULT;
    }

    public void setValue(String v) {
        this.value = v;
    }

    public String getValue() {
        return this.value;
    }
}
