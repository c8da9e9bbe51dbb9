/*
 * Checks whether a Context still belongs to a live Activity, unwrapping ContextWrapper layers
 * until it reaches an Activity or a plain context.
 */
package com.valdanor.pinduoduo.app_lego.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class ActivityUtils {
	public static boolean isContextAlive(Context context) {
		if(context == null) {
			return false;
		}
		// The Activity check must come before the ContextWrapper branch because Activity is itself
		// a ContextWrapper. Without that order it would recurse into the base context.
		if(context instanceof Activity) {
			Activity activity = (Activity)context;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return !activity.isDestroyed() && !activity.isFinishing();
			} else {
				return !activity.isFinishing();
			}
		} else if(context instanceof ContextWrapper) {
			return isContextAlive(((ContextWrapper)context).getBaseContext());
		}
		// A non-Activity base context, such as the application context, counts as alive.
		return true;
	}
}
