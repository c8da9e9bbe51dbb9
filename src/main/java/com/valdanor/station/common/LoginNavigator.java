package com.valdanor.station.common;

import android.app.Activity;
import android.os.Bundle;

import com.valdanor.router.Router;

/**
 * Where a screen opened from outside (a notification, a deep link) sends the user first.
 */
public class LoginNavigator {

    /**
     * When the given screen is the only one in its task (the app was started by the link itself),
     * the home tab of the business line's main screen is opened first, so that the page the link
     * then opens sits above the home and going back lands there. Otherwise nothing happens.
     */
    public static void goHomeTabIfSingleTop(Activity activity) {
        if (activity == null || !activity.isTaskRoot()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("login_go_home_tab", true);
        Router.build(LogoutHelper.getMainActivityRoute()).with(bundle).go(activity);
    }
}
