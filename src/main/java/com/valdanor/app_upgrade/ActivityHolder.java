/*
 * Tracks an Activity without keeping it alive, and tells callers whether it is still usable. It
 * reads either a weakly held activity or, when no activity reference is set, the activity of a
 * weakly held fragment.
 */
package com.valdanor.app_upgrade;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class ActivityHolder {
    private WeakReference<Activity> activityRef;
    private WeakReference<Fragment> fragmentRef;

    public ActivityHolder(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns null once the referent has been garbage-collected, so callers must null-check the
     * result on every use.
     */
    public Activity getActivity() {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        } else {
            Fragment fragment = fragmentRef.get();
            if (fragment != null) activity = fragment.getActivity();
        }
        return activity;
    }

    /**
     * Activity branch: invalid when the activity is collected, finishing, or destroyed.
     * isDestroyed is only consulted on API 17 and above, where that method exists. Fragment
     * branch: invalid when the fragment is gone, hidden, detached, being removed or has no host
     * activity.
     */
    public boolean isInvalid() {
        boolean invalid = false;
        if (activityRef != null) {
            Activity activity = activityRef.get();
            invalid = activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
        } else {
            Fragment fragment = fragmentRef.get();
            invalid = fragment == null || fragment.isHidden() || fragment.isDetached() || fragment.isRemoving() || fragment.getActivity() == null;
        }
        return invalid;
    }
}
