/*
 * Holds one SharedPreferences file of long values, with a separate file name for 64-bit processes.
 * init must run before getLong or putLong2; otherwise prefs is still null and they throw
 * NullPointerException.
 */
package meco.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class EnvironmentUtil {

    private static final boolean is64Bit = CompVersionComparator.isCoreAvailable();
    private static final String prefsName = is64Bit ? "meco64_storage_sp" : "meco_storage_sp";

    private static SharedPreferences prefs;

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so the call does not
     * block.
     */
    public static void putLong2(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
