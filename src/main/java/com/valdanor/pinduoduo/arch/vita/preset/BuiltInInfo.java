/*
 * Supplies the built-in component list and the map from component key to resource paths that
 * VitaPresetImpl filters per process. Both public factories return a new, empty collection on each
 * call. The private factory wraps fixed values in an IVitaComponent.
 */
package com.valdanor.pinduoduo.arch.vita.preset;

import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuiltInInfo {

    /**
     * Each accessor returns a captured final parameter, with backupType returning presetType.
     * toString gives "uniqueName:version", e.g. "a.b" and "1.2.0" yield "a.b:1.2.0".
     */
    private static IVitaComponent createVitaComponent(final String uniqueName, final String version,
                                                      final String dirName, final String type,
                                                      final String buildNumber, final long fileSize,
                                                      final int presetType, final int subType) {
        return new IVitaComponent() {
            @Override
            public int backupType() {
                return presetType;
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
                return fileSize;
            }

            @Override
            public String toString() {
                return uniqueName + ":" + version;
            }
        };
    }

    /**
     * A fresh list on each call, so the caller may modify it freely.
     */
    public static List<IVitaComponent> createVitaComponents() {
        return new ArrayList<>();
    }

    /**
     * A fresh map on each call.
     */
    public static Map<String, List<String>> createVitaPresetFileMap() {
        // KEY component keys, VALUE source paths
        return new HashMap<>();
    }
}
