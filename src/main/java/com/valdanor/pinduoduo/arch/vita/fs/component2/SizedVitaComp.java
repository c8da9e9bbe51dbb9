package com.valdanor.pinduoduo.arch.vita.fs.component2;

public interface SizedVitaComp extends VitaComp {

    String getDirName();


    /**
     * the number of bytes occupied by the component directory.
     *
     * @return size of the component directory.
     */
    long getSizeBytes();
}
