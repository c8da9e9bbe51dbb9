package meco.core.dexopt;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * What DexOptimizer asks of the meco core: its config, a file's hash, the handler and executor to
 * work on, and where the outcome goes (MecoComponentMgr implements it).
 */
public interface DexOptimizerCallback {

    String getConfig(String key, String defaultValue);

    String getFileHash(File file);

    Handler getHandler(Looper looper);

    void onDex2oatStart();

    void onDex2oatSuccess();

    void onDex2oatFail(String errorMsg);

    void execute(Runnable runnable, String tag);
}
