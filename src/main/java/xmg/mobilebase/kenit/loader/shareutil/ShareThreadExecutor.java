package xmg.mobilebase.kenit.loader.shareutil;

/**
 * Runs the loader's reports off the calling thread.
 */
public class ShareThreadExecutor {

    public static void execute(Runnable runnable) {
        ShareKenitThread.run(runnable);
    }

    /**
     * Runs the task after the given delay in milliseconds.
     */
    public static void execute(Runnable runnable, long delayMillis) {
        ShareKenitThread.run(runnable, delayMillis);
    }
}
