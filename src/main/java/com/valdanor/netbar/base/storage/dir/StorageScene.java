/*
 * Fixed scene subdirectory names; OTHER is the fallback InternalStorage uses for a missing or
 * empty name.
 */
package com.valdanor.netbar.base.storage.dir;

/**
 * Desc: 二级目录：一级目录下的二级目录
 */
public enum StorageScene implements SceneDir {

    STARTUP("start_up"),
    OTHER("other");

    private String dirName;

    StorageScene(String dirName) {
        this.dirName = dirName;
    }

    @Override
    public String getDir() {
        return dirName;
    }
}
