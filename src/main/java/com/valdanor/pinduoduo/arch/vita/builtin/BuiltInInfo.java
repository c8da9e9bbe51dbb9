/*
 * Supplies a built-in component list and a preset file map, and both factories shown here return
 * them empty. A private helper wraps fixed values in an anonymous IVitaComponent whose getters
 * return those values unchanged.
 */
package com.valdanor.pinduoduo.arch.vita.builtin;

import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuiltInInfo {
    /**
     * Each getter returns the captured argument as given, and `style` is what backupType reports.
     */
    private static IVitaComponent createVitaComponent(String uniqueName, String version, String dirName, String type, String buildNumber, long fileSize, int style, int priority) {
        return new IVitaComponent() {
            @Override
            public int backupType() {
                return style;
            }

            public int priority() {
                return priority;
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
                // For example, uniqueName "a" and version "1.0" print as "a:1.0".
                return uniqueName +":"+ version;
            }
        };
    }

    /**
     * Builds a new mutable list on every call, so one caller's additions never reach another
     * caller.
     */
    public static List<IVitaComponent> createVitaComponents(){
        return new ArrayList<>();
    }

    /**
     * Maps a string key to a list of strings, and each call returns its own new empty map.
     */
    public static Map<String,List<String>> createVitaPresetFileMap(){
        return new HashMap<>();
    }
}
