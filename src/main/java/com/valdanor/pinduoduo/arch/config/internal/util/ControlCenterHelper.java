/*
 * Resolves the control center from the remote config provider on first use and hands it out,
 * falling back to an empty default implementation when none is available.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.IControlCenter;
import com.valdanor.pinduoduo.arch.config.RcProvider;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public class ControlCenterHelper {
    public static final String TAG = "Apollo.ControlCenterHelper";
    /**
     * Volatile so that the unlocked first null check in getControlCenter sees an instance another
     * thread has fully published.
     */
    private static volatile IControlCenter sControlCenter;
    /**
     * Anonymous implementation that overrides nothing; it is returned whenever the provider is
     * null or supplies null.
     */
    private static IControlCenter sDefaultControlCenter = new IControlCenter() {
    };

    public static IControlCenter getControlCenter() {
        if (sControlCenter == null) {
            synchronized (ControlCenterHelper.class) {
                if (sControlCenter == null) {
                    RcProvider rcProvider = RemoteConfig.getRcProvider();
                    if (rcProvider != null) {
                        sControlCenter = rcProvider.getControlCenter();
                    }
                    if (sControlCenter == null) {
                        Logger.d(TAG, "getControlCenter get default control rcProvider: " + rcProvider);
                        // The default is returned without being stored, so sControlCenter stays
                        // null and each later call asks the provider again under the lock.
                        return sDefaultControlCenter;
                    }
                }
            }
        }
        return sControlCenter;
    }

    private ControlCenterHelper() {
    }
}
