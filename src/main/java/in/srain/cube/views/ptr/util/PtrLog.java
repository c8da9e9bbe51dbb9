/*
 * Wraps Android logging and drops messages by a static level: debug passes only at level 1 or
 * less, and error only at 4 or less.
 */
package in.srain.cube.views.ptr.util;

import android.util.Log;

public class PtrLog {

    private static int logLevel;

    public static void debug(String tag, String msg, Object... obj) {
        if (logLevel > 1) {
            return;
        }
        if (obj.length > 0) {
            msg = String.format(msg, obj);
        }
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (logLevel > 4) {
            return;
        }
        Log.e(tag, msg);
    }
}
