package meco.core.dexopt;

import android.os.Handler;
import android.os.Looper;

/** What a {@link DexOptimizer} asks of its caller: the handler it runs on, and the outcome of a run. */
public interface DexOptimizerCallback {

    Handler createHandler(Looper looper);

    void onStart();

    void onSuccess();

    void onFail(String errorMsg);
}
