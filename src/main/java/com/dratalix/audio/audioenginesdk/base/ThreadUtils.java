package com.dratalix.audio.audioenginesdk.base;

/**
 * Thread helpers of the audio engine.
 */
public class ThreadUtils {
    /**
     * Waits up to timeoutMs for thread to end, going on waiting when interrupted; the interrupt is
     * set again afterwards. Returns whether the thread has ended.
     */
    public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        long remaining = timeoutMs;
        while (remaining > 0) {
            try {
                thread.join(remaining);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                remaining = deadline - System.currentTimeMillis();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
