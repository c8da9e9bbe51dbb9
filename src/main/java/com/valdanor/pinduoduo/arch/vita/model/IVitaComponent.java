package com.valdanor.pinduoduo.arch.vita.model;

/**
 * Vita组件对象
 */
public interface IVitaComponent {

    /**
     * 解析好的unique_name字符串
     * @return 组件的uniqueName
     */
    String uniqueName();

    /**
     * 解析好的详细的version
     * @return 版本号
     */
    String version();

    /**
     * get type
     *
     * @return type
     */
    String type();

    /**
     * get dir name
     *
     * @return dir name
     */
    String dirName();

    /**
     * get build number
     *
     * @return build number
     */
    String buildNumber();

    /**
     * get file size
     *
     * @return file size
     */
    long fileSize();

    /**
     * 获取备份模式，默认为0
     * @return the back up type
     */
    default int backupType() {
        return 0;
    }

}
