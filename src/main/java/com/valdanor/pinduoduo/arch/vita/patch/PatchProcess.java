/*
 * Declares the callbacks a patch run reports through: start, which receives the applier in use,
 * then applied, success, or failure with its exception.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import com.valdanor.pinduoduo.vita.patch.inner.PatchApplier;

public interface PatchProcess {

    interface Listener {

        void onPatchStart(PatchApplier patcher);

        void onPatchApplied();

        void onPatchSuccess();

        void onPatchFailed(Exception exception);

    }

}
