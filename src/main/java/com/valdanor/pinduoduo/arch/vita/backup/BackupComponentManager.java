/*
 * Contract for backup components: look them up by id, compare their versions with installed
 * copies, unpack them with progress callbacks, and expose the whole id-to-component map.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.pinduoduo.arch.vita.model.VitaComponent;

import java.util.Map;

public interface BackupComponentManager {
    VitaComponent getComponent(String compId);

    boolean hasBackup(String compId);

    String getVersion(String compId);

    boolean isBackupAvailable(String compId);

    boolean decompressComponent(VitaComponent vitaComponent, DecompressListener decompressListener);

    Map<String, VitaComponent> getBackupComponentMap();
}
