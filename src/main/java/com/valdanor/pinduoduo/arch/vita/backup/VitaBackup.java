/*
 * Defines the lookup of built-in backup components by id, compares their versions with locally
 * stored copies, and decompresses a backup component's assets while reporting progress to a
 * listener.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;

import java.util.List;
import java.util.Map;

public interface VitaBackup {

    IVitaComponent getBackupComp(String compId);

    boolean isBackupNewerThanLocal(String compId);

    boolean isBackupComp(String compId);

    String getBackupCompVersion(String compId);

    Map<String, IVitaComponent> getBackupCompMap();

    Map<String, List<String>> getBackupCompResourcesMap();

    boolean decompressAssetComp(IVitaComponent vitaComponent, VitaBackupListener vitaBackupListener);

}
