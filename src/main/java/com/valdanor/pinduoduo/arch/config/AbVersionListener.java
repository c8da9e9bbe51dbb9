package com.valdanor.pinduoduo.arch.config;

/**
 * Receives the previous and the new AB version numbers.
 */
public interface AbVersionListener {
    /**
     * ab version改变
     *
     * @param oldVer 旧值
     * @param newVer 新值
     */
    void onAbVersionChange(long oldVer, long newVer);
}
