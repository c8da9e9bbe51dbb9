/*
 * Pairs a component id and version with its file entries. The collection is stored and returned by
 * reference, so the caller's later changes show through getFiles.
 */
package com.valdanor.pinduoduo.arch.vita.fs.manifest;

import java.util.Collection;

public class CompManifest {

    private final String compId;
    private final String version;
    private final Collection<String> files;

    public CompManifest(String compId, String version, Collection<String> files) {
        this.compId = compId;
        this.version = version;
        this.files = files;
    }

    public String getCompId() {
        return compId;
    }

    public String getVersion() {
        return version;
    }

    public Collection<String> getFiles() {
        return files;
    }
}
