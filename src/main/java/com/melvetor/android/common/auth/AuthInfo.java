package com.melvetor.android.common.auth;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;

/**
 * Who is signed in, as the chat entities ask it: the user id of the current session ("" when
 * signed out).
 */
public class AuthInfo {

    public static String getUid() {
        return AppSession.getInstance().getUserInfo().getUid();
    }
}
