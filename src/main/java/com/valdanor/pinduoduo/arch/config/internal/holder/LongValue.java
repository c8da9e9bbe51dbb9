/*
 * Mutable Long holder whose getDefault returns one shared instance starting at 0, so any setValue
 * on it changes what every caller sees.
 */
package com.valdanor.pinduoduo.arch.config.internal.holder;

public class LongValue extends ValueHolder<Long> {
    private static final LongValue DEFAULT = new LongValue(0L);

    private LongValue(Long v) {
        super(v);
    }

    public static LongValue getDefault() {
        return DEFAULT;
    }

    public void setValue(Long v) {
        this.value = v;
    }

    public Long getValue() {
        return this.value;
    }
}
