/*
 * Registers a new UserSessionImpl as the auth provider of the shared AppSession instance when the
 * application is created, so later session lookups go through it.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.melvetor.android.common.auth.session.UserSessionImpl;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.appinit.callback.AppCreateCallback;

public class AuthInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        AppSession.getInstance().setAuthProvider(new UserSessionImpl());
    }
}
