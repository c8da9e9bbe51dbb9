/*
 * Makes sure the "pxing_android" native library is fetched and loaded before native reader calls.
 * ensureLoaded first asks DynamicSoUtil to fetch the library and waits briefly for its ready
 * callback, then calls loadSo. Two static flags record that the library became ready and that it
 * loaded, so later calls return at once.
 */
package com.valdanor.pinduoduo.pxing.convert;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoLoader {
    /**
     * Set by the ready callback, which can run on another thread, hence the atomic.
     */
    private static final AtomicBoolean ready = new AtomicBoolean(false);
    private static boolean loaded = false;

    /**
     * Returns false without loading when readiness isn't signalled in time. A failed loadSo is
     * logged and reported as false, and the next call tries again.
     */
    public static boolean ensureLoaded() {
        if (loaded) {
            return true;
        }
        boolean ready = awaitReady();
        if (!ready) {
            return false;
        }
        try {
            DynamicSoUtil.loadSo("pxing_android");
            loaded = true;
        } catch (Throwable t) {
            Logger.e("PXing.SoLoader", t);
            loaded = false;
        }
        return loaded;
    }

    public static void loadAsync(DynamicSoUtil.OnReadyListener listener, String tag) {
        DynamicSoUtil.checkAndFetchSoWithTag(Collections.singletonList("pxing_android"), listener, tag, true);
    }


    /**
     * Waits at most 300 ms. A callback arriving after the timeout still sets ready, so a later
     * call can succeed without waiting.
     */
    private static boolean awaitReady() {
        if (ready.get()) {
            return true;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        requestReady("pxing_android", ready, latch);
        try {
            latch.await(300L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.e("PXing.SoLoader", "await error", e);
        }
        // The await result is ignored; only the flag decides the outcome.
        return ready.get();
    }


    private static void requestReady(String soName, final AtomicBoolean ready, final CountDownLatch latch) {
        loadAsync(new DynamicSoUtil.OnReadyListener() {
            @Override
            public void onReady(String soName) {
                Logger.i("PXing.SoLoader", "onReady:%s", soName);
                ready.set(true);
                latch.countDown();
            }
        }, null);
    }

}
