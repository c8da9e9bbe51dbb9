package com.valdanor.pinduoduo.apm.caton;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.utils.DebugUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Caton Detector.
 */
interface CatonDetector {

    /**
     * @return True if the Caton detector can check main thread is blocked long time.
     */
    boolean isEnabled();

    /**
     * @return True if need dump the main thread trace to check the cause of the Caton.
     */
    public boolean isDumpEnabled();

    /**
     * @return Threshold time in milliseconds.
     */
    int getThreshold();

    /**
     * Notify a main thread had been blocked.
     */
    default boolean notifyDetected(String trace, long costTime) {
        try {
            Log2.debug("Papm.Caton.Detector", "main thread stack trace is: \n" + trace);

            // An empty or null trace reports nothing and returns false. Any exception while
            // building the warning is logged and also returns false.
            if (TextUtils.isEmpty(trace)) {
                Log2.debug("Papm.Caton.Detector", "notifyCatonDetected trace is emtpy, return.");
                return false;
            }

            Map<String, String> tags = new LinkedHashMap<>();

            tags.put("trace：", trace);
            // 加上耗时
            tags.put("cost time：", costTime + "ms");

            DebugUtil.requestWarning("danger!!! find long time cost method", tags, "lag");

            return true;
        } catch (Exception e) {
            Log2.warnWithCause("Papm.Caton.Detector", "notifyCatonDetected error!", e);
        }

        return false;
    }
}
