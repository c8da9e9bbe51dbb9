/*
 * Decides whether the Spng path is used and caches the answer in a static flag. hitSpng is
 * synchronized. Below Android Q, its first call computes the result; later calls return the cached
 * value without checking types or calling ImageUtils again.
 */
package com.valdanor.pinduoduo.ut.util;

import android.content.Context;
import android.os.Build;

import com.valdanor.core.log.PddLogger;
import com.valdanor.pinduoduo.basekit.task.LogicStrategyManager;
import com.valdanor.pinduoduo.basekit.util.SpngTypeUtil;
import com.valdanor.pinduoduo.ut.track.ImageUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class Utils {
    private static final String TAG = "UT.Utils";

    private static boolean enabled = true;

    public static boolean isTaskReady() {
        return LogicStrategyManager.getInstance().isReady();
    }

    private static volatile AtomicBoolean readyFlag;
    private static boolean hitFlag;

    /**
     * 是否命中 Spng
     * @return bool
     */
    public static synchronized boolean hitSpng(Context context) {
        // On Android Q and above the answer is false every time, and nothing is cached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }

        if (readyFlag == null) {
            // expId takes the first matching type in the checked order (0 to 4) or stays -1; for
            // example, only the third type matching gives 2.
            int expId = -1;
            if (SpngTypeUtil.isFirstType()) {
                expId = 0;
            } else if (SpngTypeUtil.isSecondType()) {
                expId = 1;
            } else if (SpngTypeUtil.isThirdType()) {
                expId = 2;
            } else if (SpngTypeUtil.isFourthType()) {
                expId = 3;
            } else if (SpngTypeUtil.isFifthType()) {
                expId = 4;
            }
            // isFlowControl returns true for any input, so the result rests on expId and
            // ImageUtils.ready.
            boolean isFlowControl = isFlowControl(context, expId);
            boolean success = false;
            PddLogger.i(TAG, "isFlowControl: " + isFlowControl);
            if (isFlowControl) {
                if (expId >= 0) {
                    // With expId -1 ready is never called; a Throwable from it is logged and
                    // counts as failure, which is cached too.
                    try {
                        success = ImageUtils.ready(context, expId);
                    } catch (Throwable e) {
                        PddLogger.e(TAG, e.getMessage());
                    }
                }
                PddLogger.i(TAG, "spng ready: " + success);
            }
            readyFlag = new AtomicBoolean(isFlowControl && success);
        }
        return readyFlag.get();
    }

    private static boolean isFlowControl(Context context, int expId) {
        return true;
    }

}
