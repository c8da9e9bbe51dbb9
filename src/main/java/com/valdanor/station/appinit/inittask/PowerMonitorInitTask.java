/*
 * Starts the power monitor SDK at application creation only when the AbUtils switch allows it. The
 * config is built with a fixed interval code, and the init result is logged.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power.base.config.PowerSdkConfig;
import com.valdanor.pinduoduo.power_monitor.init.PowerMonitorSdk;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.uikit.util.AbUtils;

public class PowerMonitorInitTask implements AppCreateCallback {
    @Override
    public void onAppCreate(Application application) {
        if (AbUtils.isPowerMonitor()) {
            PowerMonitorSdk.init(new PowerSdkConfig.ConfigBuilder()
                            .setIntervalPmmCode(91488L)
                            .build(),
                    (success, errorMessage) -> logInitResult(success, errorMessage)
            );
        }
    }

    /**
     * Only the error message is logged, at info level. The success flag isn't written, so a
     * successful init logs whatever message comes with it, null included.
     */
    private static void logInitResult(boolean success, String errorMessage) {
        Logger.i("PowerMonitorTask", "onInitResult == " + errorMessage);

    }
}
