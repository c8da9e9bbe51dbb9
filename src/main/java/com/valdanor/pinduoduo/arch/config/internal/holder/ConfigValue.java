/*
 * Holds a mutable local config version; getDefault always hands out one shared instance seeded
 * with ("0","0"), so setValue on it is seen by every user of that instance.
 */
package com.valdanor.pinduoduo.arch.config.internal.holder;

import com.valdanor.pinduoduo.arch.config.model.LocalConfigVer;

public class ConfigValue extends ValueHolder<LocalConfigVer> {
    private static final ConfigValue DEFAULT = new ConfigValue(new LocalConfigVer("0", "0"));

    private ConfigValue(LocalConfigVer v) {
        super(v);
    }

    public static ConfigValue getDefault() {
        return DEFAULT;
    }

    public void setValue(LocalConfigVer v) {
        this.value = v;
    }

    public LocalConfigVer getValue() {
        return this.value;
    }
}
