/*
 * Contract for applying a downloaded diff to a component and for unpacking a component that ships
 * inside the app assets.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import com.valdanor.pinduoduo.arch.vita.backup.VitaBackupListener;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.vita.patch.inner.PatchApplier;

public interface ComponentPatch {

    boolean upgradeComponent(String diffFilePath, RemoteComponentInfo remoteCompInfo, Listener listener);

    boolean decompressAssetsComp(LocalComponentInfo compInfo, VitaBackupListener listener);

    /**
     * In ComponentPatchImpl these are called in the order onPatchStart, onPatchToExtraDirSucc,
     * onPatchUpgradeSucc, with onPatchFail ending the sequence early.
     */
    interface Listener {
        void onPatchStart(PatchApplier patcher);
        void onPatchToExtraDirSucc();
        void onPatchUpgradeSucc();
        void onPatchFail(Exception e);
    }
}
