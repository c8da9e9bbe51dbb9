/*
 * Answers whether the app has launched before, using the is_first flag in the private "setting"
 * preferences. A single shared instance opens those preferences once, when the class loads.
 */
package com.valdanor.station.biztools.utils;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mars.xlog.PLog;

public class FirstLaunchStore {
    public static FirstLaunchStore instance = new FirstLaunchStore();

    SharedPreferences prefs = PddActivityThread.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);

    public boolean isNotFirstLaunch() {
        // An absent key reads as true, so the method returns false until is_first has been stored
        // as false.
        boolean isFirst = prefs.getBoolean("is_first", true);
        PLog.i("KvStore","isFirst:"+isFirst);
        return !isFirst;
    }
}
