/*
 * Initializes Foundation at application creation. It first registers AppToolsImpl as the tools
 * class, then calls init with an error callback that logs through Logger and an InitConfig built
 * from session and build info.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.internal.AppToolsImpl;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.common.appinfo.AppInfo;

public class FoundationInitTask implements AppCreateCallback {

    /**
     * Puts the message text and the full stack trace of ex into a single error log line under the
     * FoundationInitTask tag.
     */
    private static void logException(String exception, Exception ex) {
        Logger.e("FoundationInitTask", "foundation exception %s %s", exception, Log.getStackTraceString(ex));
    }

    @Override
    public void onAppCreate(Application application) {
        // The tools class is registered before init is called; keep this order when editing.
        Foundation.setAppToolsClass(AppToolsImpl.class);
        // The InitConfig values come from AppSession and AppInfo: the app name is the session pid,
        // the token is the build name and the log level is the build code.
        Foundation.init((exception, ex) -> logException(exception, ex), application, new Foundation.InitConfig() {
            @Override
            public String getAppName() {
                return AppSession.getInstance().getPid();
            }

            @Override
            public String getToken() {
                return AppInfo.getBuildName();
            }

            @Override
            public int getLogLevel() {
                return AppInfo.getBuildCode();
            }
        });
    }
}
