package xmg.mobilebase.kenit.loader.shareutil;

import android.util.Log;

import xmg.mobilebase.kenit.lib.util.KenitLog;

/**
 * The loader side's log: goes to the app's KenitLog logger when one is set, else to
 * android.util.Log.
 */
public class ShareKenitLog {

    public static void e(String tag, String format, Object... args) {
        KenitLog.LoggerInterface imp = KenitLog.getImpl();
        if (imp != null) {
            imp.e(tag, format, args);
        } else {
            Log.e(tag, args == null || args.length == 0 ? format : String.format(format, args));
        }
    }
}
