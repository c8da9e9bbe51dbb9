/*
 * Gives the whole process one shared one-shot gate: callers of await block until some thread calls
 * countDown once, or until three seconds pass. The latch cannot be reset, so after the first
 * countDown every later await returns true at once.
 */
package com.valdanor.station.biztools.commodity.util;

import android.util.Log;

import com.tencent.mars.xlog.PLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GoodsCountDown {

    /**
     * volatile lets the double-checked lazy creation below publish a fully built instance to other
     * threads.
     */
    private volatile static GoodsCountDown instance;
    private final CountDownLatch latch = new CountDownLatch(1);

    private GoodsCountDown(){}

    public static GoodsCountDown getInstance() {

        if (instance == null) {
            synchronized (GoodsCountDown.class) {
                if (instance == null) {
                    instance = new GoodsCountDown();
                }
            }
        }
        return instance;
    }

    public boolean await() {
        try {
            PLog.i("GoodsCountDown", "await");
            // Returns false on timeout; an interrupt is logged and also ends in false.
            return latch.await(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            PLog.e("GoodsCountDown", Log.getStackTraceString(e));
        }
        return false;
    }

    public void countDown() {
        latch.countDown();
        PLog.i("GoodsCountDown", "countDown");
    }

    public long getCount() {
        return latch.getCount();
    }
}
