package com.valdanor.pinduoduo.power.base;

import android.os.Debug;

import com.valdanor.pinduoduo.process_stats.ConMainInterface;

/**
 * The service side of the power IPC: a process answers the numbered actions of the other
 * processes (see runAction) and gives its own memory figures.
 */
public abstract class PowerActionBase extends ConMainInterface.Stub {

    @Override
    public abstract String runAction(int actionId);

    @Override
    public Debug.MemoryInfo getMemoryInfo() {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return info;
    }
}
