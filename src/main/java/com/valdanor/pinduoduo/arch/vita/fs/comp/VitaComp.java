package com.valdanor.pinduoduo.arch.vita.fs.comp;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Component view whose file accessors take paths relative to the component root.
 */
public interface VitaComp {
    String EMPTY_VERSION = "0.0.0";
    /**
     * MAX_VERSION and DEBUG_VERSION are the same string, so the two cannot be told apart by value.
     */
    String MAX_VERSION = "999.999.999";
    String DEBUG_VERSION = "999.999.999";


    /**
     * @return comp version
     */
    String getVersion();

    /**
     * @return comp id
     */
    String getCompId();

    /**
     * @return comp install time
     */
    long getInstallTime();

    /**
     * @return list of all files path
     */
    List<String> listFiles();


    /**
     * @param path relative path of comp, file or directory
     * @return file of comp by relative path, it may be null if path is not exist
     */
    File getFile(String path);


    /**
     * get root dir of comp
     *
     * @return root dir
     */
    File getRootDir();


    /**
     * get input stream of relative path comp file
     *
     * @param path relative path of comp, must be file
     * @return input stream
     */
    InputStream getInputStream(String path);


    /**
     * @return type of comp
     */
    String getType();

    /**
     * @return whether comp released
     */
    boolean isReleased();


    /**
     * release comp
     */
    void release();
}
