package com.valdanor.station.common;

import android.content.Context;
import android.content.Intent;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.app.session.AccountInfo;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.router.Router;

/**
 * The station's sign-in state as the screens see it: whether someone is signed in, signing out
 * (the stored token and user id are cleared, "message_login_status_changed" goes out with
 * login=false, and the login page opens on a fresh task), and which main screen the signed-in
 * station's business line starts on.
 */
public class LogoutHelper {
    private static final String TAG = "Station.LogoutHelper";
    /**
     * Business line of a rural co-delivery station; every other value is a town station.
     */
    private static final int BIZ_TYPE_RURAL = 2;

    public static boolean isLoggedIn() {
        return AppSession.getInstance().getUserInfo().isLogin();
    }

    public static void logout(Context context, String source, String reason) {
        performLogout(context, false, true, source, reason);
    }

    /**
     * @param silent    true to sign out without telling the running screens
     * @param openLogin true to open the login page afterwards
     */
    public static void performLogout(Context context, boolean silent, boolean openLogin, String source, String reason) {
        PLog.i(TAG, "logout by %s, reason: %s, was logged in: %b", source, reason, isLoggedIn());
        AccountInfo account = AppSession.getInstance().getUserInfo();
        account.updateAccount("", "");
        if (!silent) {
            JsonMessage message = new JsonMessage();
            message.name = "message_login_status_changed";
            message.put("login", false);
            MessageCenter2.getInstance().sendMessageOptionally(message, true);
        }
        if (openLogin) {
            gotoLogin(context);
        }
    }

    /**
     * Opens the login page on a new task, so no signed-in screen stays behind it.
     */
    public static void gotoLogin(Context context) {
        if (context == null) {
            PLog.e(TAG, "gotoLogin without context");
            return;
        }
        Router.build("login")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .go(context);
    }

    public static String getMainActivityRoute() {
        return AppSession.getInstance().getUserInfo().getBizType() == BIZ_TYPE_RURAL
                ? "rural_main_activity" : "station_main_activity";
    }

    public static String getDefaultPage() {
        return getMainActivityRoute();
    }
}
