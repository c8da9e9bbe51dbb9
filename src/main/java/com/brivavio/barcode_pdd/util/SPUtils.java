package com.brivavio.barcode_pdd.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The scanner library's own settings, kept in one SharedPreferences file.
 */
public class SPUtils {
    private static final String NAME = "brivavio_barcode";
    private static SPUtils instance;
    private final SharedPreferences sp;

    private SPUtils(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SPUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SPUtils(context);
        }
        return instance;
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
