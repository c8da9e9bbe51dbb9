package com.valdanor.pinduoduo.lego.v8.component;

public interface Releasable {
    /**
     * Frees the resources held by the implementing object.
     */
    void release();

    boolean isPaused();

    /**
     * Stops the object's work for now (LegoContext.pauseAll), keeping what release frees.
     */
    void pause();
}
