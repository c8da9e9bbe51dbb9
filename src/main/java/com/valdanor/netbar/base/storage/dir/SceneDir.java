/*
 * Supplies the subdirectory name that InternalStorage creates under the files directory.
 */
package com.valdanor.netbar.base.storage.dir;

/**
 * Desc: 二级目录：一级目录下的二级目录
 */
public interface SceneDir {
    String getDir();
}
