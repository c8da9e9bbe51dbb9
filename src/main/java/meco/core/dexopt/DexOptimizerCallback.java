package meco.core.dexopt;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * What DexOptimizer asks of its caller: the handler to work on and where the outcome goes. The
 * meco core's callback (MecoComponentMgr) also offers its config, a file's hash and its executor;
 * callers that have none of these keep the defaults.
 */
public interface DexOptimizerCallback {

    Handler createHandler(Looper looper);

    void onStart();

    void onSuccess();

    void onFail(String errorMsg);

    default String getConfig(String key, String defaultValue) {
        return defaultValue;
    }

    default String getFileHash(File file) {
        return null;
    }

    default void execute(Runnable runnable, String tag) {
        runnable.run();
    }
}
