/*
 * Loads the "yuv" native library through SoLoader, logging whether it succeeded and how long it
 * took in elapsed-realtime milliseconds.
 */
package com.valdanor.almighty.yuv;

import android.os.SystemClock;

import com.valdanor.almighty.loader.so.SoLoader;
import com.valdanor.core.log.Logger;

public class YuvLoader {

    /**
     * Synchronized on the class, so concurrent calls load one at a time.
     */
    public synchronized static boolean loadYuv() {
        long now1 = SystemClock.elapsedRealtime();
        boolean result = checkYuvSession();
        long time = SystemClock.elapsedRealtime() - now1;
        Logger.i("Almighty.Yuv", "load, %b, cost time:%d", result, time);

        return result;
    }

    private static boolean checkYuvSession() {
        return SoLoader.getInstance().tryLoad("yuv");
    }
}
