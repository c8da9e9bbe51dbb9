package xmg.mobilebase.kenit.loader.shareutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Kenit's own values kept across starts, in one shared-preferences file of every process.
 */
public class KenitSpUtils {

    public static final String SP_NAME = "kenit_share_config";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static long getLong(Context context, String key, long defValue) {
        if (context == null) {
            return defValue;
        }
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putLong(key, value).commit();
    }
}
