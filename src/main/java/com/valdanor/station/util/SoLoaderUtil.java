/*
 * Loads a native library by name with the application context. Any failure is logged instead of
 * thrown, so callers cannot tell whether loading succeeded.
 */
package com.valdanor.station.util;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.base.AppContextProvider;

public class SoLoaderUtil {
    public static void loadSo(String name) {
        PLog.i("PddsoLoaderUtil", "load name=%s", name);
        try {
            PddSoLoader.loadLibrary(AppContextProvider.getContext(), name);
        } catch (Throwable e) {
            PLog.i("PddsoLoaderUtil", Log.getStackTraceString(e));
        }
    }
}
