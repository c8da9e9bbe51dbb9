/*
 * Base for the debuggers: holds the switch, a store that starts as a DefaultConfig placeholder,
 * and a name. setEnabled logs, stores the switch, then calls onEnableChanged so subclasses can
 * swap stores.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.security.DefaultConfig;

public abstract class Debugger {

    protected volatile boolean enabled;

    protected ConfigStore config = new DefaultConfig();

    protected String name;

    public void setEnabled(boolean enabled) {
        Logger.i("PinRC.IDebugger", this.name + " Debugger enable: " + enabled);
        this.enabled = enabled;
        onEnableChanged();
    }

    protected abstract void onEnableChanged();


    public boolean isEnabled(String key) {
        return enabled;
    }
}
