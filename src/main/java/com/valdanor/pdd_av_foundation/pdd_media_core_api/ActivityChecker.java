/*
 * Declares six lifecycle queries, each taking an Activity and answering one yes-or-no question
 * about its state. HorizonCompatShell creates the implementation.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.app.Activity;

public interface ActivityChecker {
    boolean isActivityVisible(Activity activity);
    boolean isActivityDestroyed(Activity activity);
    boolean isActivityFinishing(Activity activity);
    boolean isActivityPaused(Activity activity);
    boolean isActivityResumed(Activity activity);
    boolean isActivityStopped(Activity activity);
}
