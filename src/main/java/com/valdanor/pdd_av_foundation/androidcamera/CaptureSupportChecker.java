package com.valdanor.pdd_av_foundation.androidcamera;

import android.app.Activity;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ActivityChecker;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.HorizonCompatShell;

/**
 * Checks an activity's state through the compat checker.
 */
public class CaptureSupportChecker {
    public static boolean isActivityBlacklisted(Activity activity) {
        // A null activity returns false.
        if (activity == null) {
            return false;
        }
        boolean activityWillBeDestroyed = false;
        ActivityChecker activityChecker = HorizonCompatShell.createHorizonCompat();
        // The result is false when no checker can be created. Otherwise it is true if the activity
        // is not visible or not resumed, or if any other listed state check returns true.
        if (activityChecker != null) {
            activityWillBeDestroyed = !activityChecker.isActivityVisible(activity)
                    || activityChecker.isActivityFinishing(activity)
                    || activityChecker.isActivityDestroyed(activity)
                    || activityChecker.isActivityPaused(activity)
                    || activityChecker.isActivityStopped(activity)
                    || !activityChecker.isActivityResumed(activity);
        }
        return activityWillBeDestroyed;
    }
}
