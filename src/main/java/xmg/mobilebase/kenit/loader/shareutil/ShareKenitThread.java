package xmg.mobilebase.kenit.loader.shareutil;

/**
 * Where kenit runs its background work: on the app's thread implementation once set, else on a
 * new thread.
 */
public class ShareKenitThread {

    public interface KenitThreadImp {
        void run(Runnable runnable);

        void run(Runnable runnable, int delay);
    }

    private static volatile KenitThreadImp threadImp;

    public static void setThreadImp(KenitThreadImp imp) {
        threadImp = imp;
    }

    public static void run(Runnable runnable) {
        KenitThreadImp imp = threadImp;
        if (imp != null) {
            imp.run(runnable);
        } else {
            new Thread(runnable, "Kenit#ShareThread").start();
        }
    }

    public static void run(final Runnable runnable, final long delayMillis) {
        KenitThreadImp imp = threadImp;
        if (imp != null) {
            imp.run(runnable, (int) delayMillis);
        } else {
            new Thread(() -> {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    return;
                }
                runnable.run();
            }, "Kenit#ShareThread").start();
        }
    }
}
