package com.valdanor.pinduoduo.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Whether a page can still be used: an activity that is finishing or destroyed (or missing) is not,
 * so callbacks arriving after it closed leave it alone.
 */
public class ActivityUtil {

    public static boolean isValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityValid(Activity activity) {
        return isValid(activity);
    }

    public static boolean isAlive(Activity activity) {
        return isValid(activity);
    }

    /** A context is valid unless it is (or wraps) an activity that is no longer valid. */
    public static boolean isContextValid(Context context) {
        if (context == null) {
            return false;
        }
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return isValid((Activity) c);
            }
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) {
                break;
            }
            c = base;
        }
        return true;
    }

    public static boolean isValid(Context context) {
        return isContextValid(context);
    }
}
