/*
 * Callbacks for the stages of reading a component: start, validation result, release, and finding
 * a local copy. Every method has an empty default, so an implementer overrides only the stages it
 * needs.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

public interface CompReadListener {

    default void onReadBegin(String compId) {
    }

    default void onReadValidateFail(String compId, ReadableVitaComp readableVitaComp) {
    }

    default void onReadValidatePass(String compId, ReadableVitaComp readableVitaComp) {
    }

    default void onReadRelease(String comId, ReadableVitaComp readableVitaComp) {
    }

    default void onReadLocalCompExist(String compId, String version, boolean isExtractBackup, long lockWaitMills) {
    }
}
