package com.valdanor.pinduoduo.arch.vita.fs.executor;

import java.util.concurrent.Executor;

/**
 * Executor whose pausable queued work can be held back and later restored.
 */
public interface PauseAbleExecutor extends Executor {

    /**
     * Pause executor
     */
    void pause();

    /**
     * Resume executor
     */
    void resume();

    /**
     * @return true if executor paused
     */
    boolean isPaused();
}
