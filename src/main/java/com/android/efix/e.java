package com.android.efix;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdanor.pinduoduo.putils.NewBaseApplication;

/**
 * The efix key-value store that app code keeps its own efix flags in.
 */
public class e {
    private static volatile e instance;
    private volatile SharedPreferences prefs;

    public static e a() {
        if (instance == null) {
            synchronized (e.class) {
                if (instance == null) {
                    instance = new e();
                }
            }
        }
        return instance;
    }

    private SharedPreferences prefs() {
        if (prefs == null) {
            prefs = NewBaseApplication.getContext().getSharedPreferences("efix_app_store", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public boolean getBoolean(String key, boolean defVal) {
        return prefs().getBoolean(key, defVal);
    }

    public void putBoolean(String key, boolean val) {
        prefs().edit().putBoolean(key, val).apply();
    }
}
