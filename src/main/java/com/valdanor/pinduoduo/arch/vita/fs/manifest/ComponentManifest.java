/*
 * Holds a component's name and version together with the file entries collected from its
 * manifest's keep section; only the keep collection is readable from outside.
 */
package com.valdanor.pinduoduo.arch.vita.fs.manifest;

import java.util.Collection;

public class ComponentManifest {
    private final Collection<String> keepFiles;
    private final String name;
    private final String version;

    public ComponentManifest(String name, String version, Collection<String> keepFiles) {
        this.name = name;
        this.version = version;
        this.keepFiles = keepFiles;
    }

    public Collection<String> getKeepFiles() {
        return this.keepFiles;
    }
}
