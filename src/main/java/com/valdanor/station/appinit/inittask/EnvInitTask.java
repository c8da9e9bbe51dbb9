/*
 * Picks the backend environment at startup and applies it to both Foundation's environment and
 * ServiceEnv. Only debug or silent builds honor the stored "env" switch; every other build is
 * forced to PROD, with ServiceEnv set to 0.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;

public class EnvInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        if (AppInfo.isDebugEnabled() || AppInfo.isSilent()) {
            // the stored "env" switch picks the backend; 2 means the test environment
            int env = ServiceEnv.startupSwitch.getInt("env", 0);
            // Any stored value other than 2 maps Foundation to PROD, including the default 0 when
            // the key is missing.
            if (env == 2) {
                Foundation.getInstance().getEnvironment().setEnv(Environment.Type.TEST);
            } else {
                Foundation.getInstance().getEnvironment().setEnv(Environment.Type.PROD);
            }
            env = ServiceEnv.startupSwitch.getInt("env", 0);
            // ServiceEnv receives the raw switch value, so a stored 1 reaches ServiceEnv unchanged
            // while Foundation still gets PROD.
            ServiceEnv.setEnv(env);
        } else {
            Foundation.getInstance().getEnvironment().setEnv(Environment.Type.PROD);
            ServiceEnv.setEnv(0);
        }
    }
}
