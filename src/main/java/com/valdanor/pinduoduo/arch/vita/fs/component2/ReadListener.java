/*
 * Callbacks named after the stages of a component read; every method defaults to doing nothing, so
 * an implementation overrides only the ones it needs.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component2;

public interface ReadListener {
    default void onReadBegin(String compId) {
    }

    default void onReadLocalCompExist(String compId, String compVersion, boolean doExtractBackup, long lockCost) {

    }

    default void onReadValidatePass(String compId, SizedVitaComp comp) {

    }

    default void onReadValidateFail(String compId, SizedVitaComp comp, String errMsg) {

    }

    default void onReadRelease(String compId, SizedVitaComp comp) {

    }
}
