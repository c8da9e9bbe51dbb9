/*
 * Builds the built-in backup component data that the backup layer reads at startup. Both public
 * factories return a new empty collection on each call, so callers see no built-in components or
 * resource lists. The private helper wraps fixed values in an anonymous IVitaComponent that
 * returns them unchanged.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuiltInInfo {

    /**
     * Each accessor of the returned component returns the matching captured argument; fileSize
     * returns size and backupType returns backupType.
     */
    private static IVitaComponent createVitaComponent(final String uniqueName, final String version, final String dirName, final String type, final String buildNumber, final long size, final int backupType, final int idDzip){

        return new IVitaComponent() {
            @Override
            public int backupType() {
                return backupType;
            }
            @Override
            public String uniqueName() {
                return uniqueName;
            }
            @Override
            public String version() {
                return version;
            }
            @Override
            public String dirName() {
                return dirName;
            }
            @Override
            public String type() {
                return type;
            }
            @Override
            public String buildNumber() {
                return buildNumber;
            }
            @Override
            public long fileSize() {
                return size;
            }
            // Prints as name and version joined by a colon, for example "home:1.2.0" for
            // uniqueName "home" and version "1.2.0", which keeps log lines short.
            @Override
            public String toString() {
                return uniqueName + ":" + version;
            }
        };
    }

    public static Map<String, List<String>> createVitaBackupFileMap() {
        return new HashMap<>();
    }


    public static List<IVitaComponent> createVitaComponents() {
        return new ArrayList<>();
    }

}
