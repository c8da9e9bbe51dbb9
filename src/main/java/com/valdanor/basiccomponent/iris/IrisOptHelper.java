/*
 * Wraps a lazily read A/B switch and parses a custom task id embedded in an iris id.
 */
package com.valdanor.basiccomponent.iris;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.LazyAbHelper;

public class IrisOptHelper {
    private static final LazyAbHelper optLogicAb = new LazyAbHelper("ab_use_opt_iris_logic_72700", false, true);

    public static boolean isEnabled() {
        return optLogicAb.isEnabled();
    }

    /**
     * Splits the id on '#' and returns the text after "cti=" in the first part that starts with
     * it, e.g. "x#cti=42#y" gives "42". Returns null for an empty id, when no part matches, or on
     * any error.
     */
    public static String getCustomTaskId(String irisId) {
        String TAG = "IrisOptHelper";
        String taskId = null;
        try {
            if (!TextUtils.isEmpty(irisId)) {
                String[] splits = irisId.split("#");
                for (String split : splits) {
                    if (split.startsWith("cti=")){
                        taskId = split.substring(4);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.i(TAG, "getCustomTaskIdFromIrisId error:" + NullSafeOps.safeThrowableMessage(e));
        }
        return taskId;
    }


}
