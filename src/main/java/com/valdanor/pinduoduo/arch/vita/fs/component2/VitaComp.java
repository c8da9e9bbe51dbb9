package com.valdanor.pinduoduo.arch.vita.fs.component2;

import java.io.File;
import java.util.List;

/**
 * An abstraction that represents a whole vita component.<br>
 * This is only a base interface that can be extended by more detailed sub interface.
 */
public interface VitaComp {

    /**
     * @return the real version of the component package.
     */
    String getVersion2();

    /**
     * Alongside getVersion2, the version reported for so content; DirVitaComp always answers "0"
     * here.
     */
    String getSoVirtualVersion2();

    String getCompId();

    List<String> listFiles2();

    File getFile2(String relPath);

    File getFileForPath(String path);

    boolean isPacked();

    File getRootDir2();

    /**
     * After release, implementations may refuse further reads; DirVitaComp reports an error and
     * returns a fallback value instead.
     */
    void release();

    /**
     * 判断是不是directory类型的component
     */
    default boolean isDirectory() {
        return false;
    }


}
