/*
 * Lists how a download's cached file name is derived, with an integer code on each constant.
 */
package com.valdanor.basiccomponent.iris.download;

/**
 * @Description OkDownload文件名模式
 */
public enum FileNameMode {

    RANDOM(0),
    URLMD5(1),
    CUSTOM_TASK_ID_MD5(2),
    ;

    private final int value;

    FileNameMode(int value) {
        this.value = value;
    }
}
