package meco.core.dexopt;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import dalvik.system.DexFile;
import java.io.File;

/**
 * Compiles a dex/apk ahead of its first load (dex2oat), off the caller's thread: the optimized
 * output goes to an "oat" folder beside the file. The callback gives the handler and hears the outcome.
 */
public class DexOptimizer {

    private DexOptimizerCallback callback;

    public void setCallback(DexOptimizerCallback callback) {
        this.callback = callback;
    }

    /**
     * True once the oat folder beside the file holds its optimized output.
     */
    public boolean isOptimized(String dexPath) {
        return odexFile(new File(dexPath)).isFile();
    }

    private static File odexFile(File dex) {
        String name = dex.getName();
        int dot = name.lastIndexOf('.');
        return new File(new File(dex.getParentFile(), "oat"), (dot > 0 ? name.substring(0, dot) : name) + ".odex");
    }

    public void optimize(final String dexPath, final Context context) {
        final DexOptimizerCallback cb = callback;
        HandlerThread thread = new HandlerThread("DexOptimizer");
        thread.start();
        Handler handler = cb != null ? cb.createHandler(thread.getLooper()) : null;
        if (handler == null) {
            handler = new Handler(thread.getLooper());
        }
        final HandlerThread owner = thread;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cb != null) {
                        cb.onStart();
                    }
                    File dex = new File(dexPath);
                    if (!dex.isFile()) {
                        throw new IllegalArgumentException("dex file not found: " + dexPath);
                    }
                    File oatDir = new File(dex.getParentFile(), "oat");
                    if (!oatDir.isDirectory() && !oatDir.mkdirs()) {
                        throw new IllegalStateException("cannot create " + oatDir);
                    }
                    String odex = odexFile(dex).getAbsolutePath();
                    DexFile.loadDex(dex.getAbsolutePath(), odex, 0).close();
                    if (cb != null) {
                        cb.onSuccess();
                    }
                } catch (Throwable t) {
                    if (cb != null) {
                        cb.onFail(String.valueOf(t.getMessage()));
                    }
                } finally {
                    owner.quitSafely();
                }
            }
        });
    }
}
