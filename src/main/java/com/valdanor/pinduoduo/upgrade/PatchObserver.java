package com.valdanor.pinduoduo.upgrade;

/**
 * Asked by the upgrade listener where a patch type stands: its version and last action, or null
 * when nothing is installed or loaded.
 */
public interface PatchObserver {
    PatchStatInfo getPatchStat();
}
