/*
 * Fixed second-level directory names for internal storage, exposed through SceneDir.getDir;
 * InternalStorage uses OTHER whenever a scene's name is empty.
 */
package com.valdanor.station.util.storage;

import com.valdanor.netbar.base.storage.dir.SceneDir;

/**
 * app内部存储目录-二级目录
 */
public enum SceneType implements SceneDir {

    /**
     * 批量签收-图片目录
     */
    BATCH_SIGN_IMAGES("batch_sign_images"),

    /**
     * 图片目录
     */
    PHOTOS("photos"),

    /**
     * 临时音频文件目录
     */
    TEMP_AUDIO("temp_audio"),
    /**
     * 不明确范围
     */
    OTHER("other");


    private String dirName;

    SceneType(String inDir) {
        dirName = inDir;
    }


    @Override
    public String getDir() {
        return dirName;
    }
}
