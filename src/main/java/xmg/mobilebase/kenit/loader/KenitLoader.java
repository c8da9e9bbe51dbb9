package xmg.mobilebase.kenit.loader;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;

import xmg.mobilebase.kenit.loader.app.KenitApplication;

/**
 * Looks for an installed patch before the app's own code runs and tells the result in an intent.
 * A patch is installed as patch.info in the app's "kenit" folder; with none, the app runs as built.
 */
public class KenitLoader {

    public static final String INTENT_RETURN_CODE = "intent_return_code";
    public static final String INTENT_PATCH_COST_TIME = "intent_patch_cost_time";
    public static final int LOAD_OK = 0;
    public static final int LOAD_DISABLED = -1;
    public static final int LOAD_NO_PATCH = -2;
    public static final int LOAD_UNSUPPORTED = -3;

    public Intent tryLoad(KenitApplication app) {
        long begin = SystemClock.elapsedRealtime();
        Intent result = new Intent();
        int code;
        if (app.getKenitFlags() == 0) {
            code = LOAD_DISABLED;
        } else if (!new File(new File(app.getApplicationInfo().dataDir, "kenit"), "patch.info").isFile()) {
            code = LOAD_NO_PATCH;
        } else {
            // Loading patched code needs the platform's class loader hooks, which this loader doesn't have.
            code = LOAD_UNSUPPORTED;
        }
        result.putExtra(INTENT_RETURN_CODE, code);
        result.putExtra(INTENT_PATCH_COST_TIME, SystemClock.elapsedRealtime() - begin);
        return result;
    }
}
