package com.valdanor.station.biztools.utils.policy;

import android.app.PddActivityThread;

import com.valdanor.station.util.StartupUtils;

/**
 * The privacy rule for sensitive platform calls (device ids, SIM operator, ...): none runs before
 * the user has agreed to the agreement that the first start shows.
 */
public class PolicyUtils {

    public static boolean isApiAllowed() {
        return PddActivityThread.getApplication() != null
                && !StartupUtils.isFirstLaunch(PddActivityThread.getApplication());
    }
}
