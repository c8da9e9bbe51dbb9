/*
 * Callbacks for the upgrade flow: a start with the patch type, progress updates with a
 * PatchObserver, actions with a length, and a final success flag.
 */
package com.valdanor.pinduoduo.upgrade.listener;

import com.valdanor.pinduoduo.upgrade.PatchType;
import com.valdanor.pinduoduo.upgrade.PatchObserver;
import com.valdanor.pinduoduo.volantis2.PatchAction;

public interface UpgradeListener {
    void onFinish(boolean isSuccess);

    void onStart(PatchType patchType);

    void onUpdate(PatchType patchType, PatchObserver observer);

    void onAction(PatchAction action, PatchType patchType, long length);
}
