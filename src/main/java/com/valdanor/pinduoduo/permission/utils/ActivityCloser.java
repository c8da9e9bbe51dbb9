package com.valdanor.pinduoduo.permission.utils;

import android.app.Activity;

/**
 * Closes the blank activity a permission request ran in, once it is done with.
 */
public class ActivityCloser {

    /** Finishes the activity unless it is gone or already finishing. */
    public static void close(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.finish();
    }
}
