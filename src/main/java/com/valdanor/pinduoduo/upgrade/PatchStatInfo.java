/*
 * Pairs a patch version with a PatchAction; neither field has a getter, so the values surface only
 * through toString, which prints both.
 */
package com.valdanor.pinduoduo.upgrade;

import com.valdanor.pinduoduo.volantis2.PatchAction;

public class PatchStatInfo {
    private long patchVersion;
    private PatchAction action;

    public PatchStatInfo(long patchVersion, PatchAction action) {
        this.patchVersion = patchVersion;
        this.action = action;
    }

    @Override
    public String toString() {
        return "PatchStatInfo{" +
                "patchVersion=" + patchVersion +
                ", action=" + action +
                '}';
    }
}
