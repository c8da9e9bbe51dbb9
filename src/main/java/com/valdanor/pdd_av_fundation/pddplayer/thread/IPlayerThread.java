package com.valdanor.pdd_av_fundation.pddplayer.thread;

/**
 * Three posting targets: a private work thread, the thread that created the implementation, and
 * the main thread.
 */
public interface IPlayerThread {

    /**
     * run at work thread
     *
     * @param r runnable
     */
    void runOnWorkThread(Runnable r);

    /**
     * run at work thread
     *
     * @param r        runnable
     * @param delayMs  delay time
     */
    void runOnWorkThread(Runnable r, long delayMs);

    /**
     * run at caller thread
     *
     * @param r        runnable
     */
     void runOnExternalThread(Runnable r);

    /**
     * run at caller thread
     *
     * @param r        runnable
     * @param delayMs  delay time
     */
    void runOnExternalThread(Runnable r, long delayMs);

    /**
     * run at main thread
     *
     * @param r        runnable
     */
    void runOnMainThread(Runnable r);

    /**
     * run at main thread
     *
     * @param r        runnable
     * @param delayMs  delay time
     */
    void runOnMainThread(Runnable r, long delayMs);


    /**
     * remove all pending external and main thread messages
     */
    void removeAllExternalMessages();

    /**
     * release
     */
    void release();
}
