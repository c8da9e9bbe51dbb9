/*
 * Handles the JS call login by logging the current user out. When SessionState.INSTANCE.flag is
 * set, it first resets that state and calls LogoutHelper.performLogout; otherwise it calls
 * LogoutHelper.logout. setContext must run first, as both paths pass the stored context's
 * activity.
 */
package com.valdanor.station.web.module;

import com.valdanor.core.log.Logger;
import com.valdanor.station.biztools.utils.state.SessionState;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

public class StationLogin  implements JsApiModule {

    public static final String TAG="Module_login";

    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        this.mJsApiContext = context;
    }

    public StationLogin() {
    }

    @JsInterface
    public void login(String params, JsApiCallback callback) {
        try {
            if(SessionState.INSTANCE.flag){
                SessionState.INSTANCE.reset();
                LogoutHelper.performLogout(mJsApiContext.activity, false, true, "StationLogin", "success");
            }else{
                LogoutHelper.logout(mJsApiContext.activity, "StationLogin", "success");
            }
        } catch (Exception e) {
            // Exceptions are only logged. The callback is not used on any path, so the page gets
            // no reply from this call.
            Logger.e(TAG,e);
        }
    }
}
