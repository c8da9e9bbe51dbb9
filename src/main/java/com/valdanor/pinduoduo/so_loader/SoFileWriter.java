package com.valdanor.pinduoduo.so_loader;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Version checks of a library's so folders and in-memory copies against the versions this build
 * accepts for it: the version it was built with, then its compatible versions.
 */
public class SoFileWriter {
    private static final Set<String> skipCheckLibs = new CopyOnWriteArraySet<>();
    private static final Set<String> forceCheckLibs = new CopyOnWriteArraySet<>();

    public static void setSkipCheck(String libName, boolean skipCheck) {
        if (skipCheck) {
            skipCheckLibs.add(libName);
        } else {
            skipCheckLibs.remove(libName);
        }
    }

    public static void setForceCheck(String libName, boolean forceCheck) {
        if (forceCheck) {
            forceCheckLibs.add(libName);
        } else {
            forceCheckLibs.remove(libName);
        }
    }

    public static List<String> getVersionList(String libName) {
        List<String> versions = new ArrayList<>();
        String version = PddSoLoader.getLibToVersion(libName).get(libName);
        if (!TextUtils.isEmpty(version)) {
            versions.add(version);
        }
        String extra = PddSoLoader.getLibToExtraVersions(libName).get(libName);
        if (!TextUtils.isEmpty(extra)) {
            for (String v : extra.split(",")) {
                if (!TextUtils.isEmpty(v.trim()) && !versions.contains(v.trim())) {
                    versions.add(v.trim());
                }
            }
        }
        return versions;
    }

    /**
     * True when name (a folder or so file name, or an md5) carries none of the accepted versions.
     * A library with no known version, or one set to skip the check and not forced, never
     * mismatches.
     */
    public static boolean isVersionMismatch(String name, String libName, List<String> versionList, String reason) {
        if (skipCheckLibs.contains(libName) && !forceCheckLibs.contains(libName)) {
            return false;
        }
        if (versionList == null || versionList.isEmpty()) {
            return false;
        }
        if (name != null) {
            for (String version : versionList) {
                if (name.contains(version)) {
                    return false;
                }
            }
        }
        Logger.w("Pdd.SoFileWriter", "%s: %s of %s matches none of %s", reason, name, libName, versionList);
        return true;
    }

    public static boolean isDirMismatch(String dirPath, String libName, List<String> versionList, String reason) {
        return isVersionMismatch(dirPath == null ? null : new File(dirPath).getName(), libName, versionList, reason);
    }

    /**
     * Writes text to file, replacing what it held.
     */
    public static void writeString(File file, String text) throws java.io.IOException {
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        try {
            out.write(text == null ? new byte[0] : text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
