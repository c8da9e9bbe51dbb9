package com.valdanor.pinduoduo.basekit.commonutil;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The app's version name and dotted-version comparison.
 */
public class VersionUtils {
    private static final String PREFS_NAME = "version_upgrade_keys";

    public static String getVersionName() {
        return getVersionName(PddActivityThread.getApplication());
    }

    /**
     * "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True when newer is a higher dotted version than older ("1.2.10" is higher than "1.2.9"); a
     * missing part counts as 0 and a part that is no number as -1.
     */
    public static boolean versionCompare(String older, String newer) {
        String[] a = TextUtils.isEmpty(older) ? new String[0] : older.split("\\.");
        String[] b = TextUtils.isEmpty(newer) ? new String[0] : newer.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? NumberUtils2.parseInt(a[i], -1) : 0;
            int y = i < b.length ? NumberUtils2.parseInt(b[i], -1) : 0;
            if (x != y) {
                return y > x;
            }
        }
        return false;
    }

    /**
     * True once for a key after each app upgrade (and on first use): the version last seen under
     * the key differs from the running one.
     */
    public static boolean needUpgrade(Context context, String key) {
        String current = getVersionName(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (TextUtils.equals(prefs.getString(key, null), current)) {
            return false;
        }
        prefs.edit().putString(key, current).apply();
        return true;
    }
}
