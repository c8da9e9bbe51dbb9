/*
 * Turns on a VM StrictMode policy that detects all violations and only logs them. The same policy
 * is built on every API level; from Android P onward the call is wrapped so any Throwable is
 * logged instead of propagating to the caller.
 */
package android.app;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.valdanor.core.log.Logger;

/**
 * 封装安卓内部调用
 */
public class PddHiddenWrapper {


    /**
     * 启动VM的StrictMode
     */
    public static void startVmStrictMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        } else {
            try {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
            } catch (Throwable e) {
                Logger.e("HiddenWrapper", Log.getStackTraceString(e));
            }
        }
    }

}
