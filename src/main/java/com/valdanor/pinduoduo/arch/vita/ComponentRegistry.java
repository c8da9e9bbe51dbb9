/*
 * Lets callers check whether a component is installed, resolve a path inside it and register one.
 * ComponentInfo is a mutable record of id, version, md5, tag, fetch outcome and local path; the
 * constructor's tag argument is stored as extra.
 */
package com.valdanor.pinduoduo.arch.vita;

public interface ComponentRegistry {

    boolean isInstalled(String compId);

    String getComponentPath(String compId, String path);

    void register(ComponentInfo compInfo);

     class ComponentInfo
    {
        public String compId;
        public String compVersion;
        public String md5;
        public ComponentTag extra;
        public FetchReporter.FetchOutcome status;
        public String localPath;

        public ComponentInfo(String compId, String compVersion, String md5, ComponentTag tag, FetchReporter.FetchOutcome status, String localPath) {
            this.compId = compId;
            this.compVersion = compVersion;
            this.md5 = md5;
            this.extra = tag;
            this.status = status;
            this.localPath = localPath;
        }
    }
    interface ComponentTag
    {

    }
}
