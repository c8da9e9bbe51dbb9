/*
 * Callback interface for patch upgrade progress; every method is a default no-op, so implementers
 * override only the events they need.
 */
package com.valdanor.pinduoduo.upgrade;

import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;

public interface PatchListener {
    default void onResult(PatchUpgradeInfo result) {
    }

    default void onEvent(String tag, long version) {
    }

    default void onStart() {
    }

    default void onPatchAction(PatchAction action) {
    }
}
