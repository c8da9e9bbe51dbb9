/*
 * Callback that receives the old and new status strings whenever the config status changes.
 */
package com.valdanor.pinduoduo.arch.config;

public interface ConfigStatListener {
    void onConfigStatChange(String oldStat, String newStat);
}
