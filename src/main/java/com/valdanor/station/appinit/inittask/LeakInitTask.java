/*
 * Builds a LeakConfig from experiment flags and passes it to the LeakManager singleton at
 * application creation. Leak tracking defaults to on, fragment tracking defaults to off and
 * activity tracking is always off.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.apm.leak.LeakManager;
import com.valdanor.pinduoduo.apm.leak.callback.LeakConfig;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.common.appinfo.AppInfo;

public class LeakInitTask implements AppCreateCallback {
    @Override
    public void onAppCreate(Application application) {
        LeakConfig leakConfig = new LeakConfig() {
            @Override
            public boolean isEnabled() {
                // Each flag is read when LeakManager calls the method, not when the config is
                // built.
                return AbTest.isTrue("app_station_leak_3010", true);
            }

            @Override
            public boolean isTrackFragment() {
                return AbTest.isTrue("app_station_leak_upload_3060", false);
            }

            @Override
            public boolean isTrackActivity() {
                return false;
            }

            @Override
            public boolean isLeakEnabledForProcess() { //pda关闭leak，除非实验命中
                // On PDA builds the flag decides, and it defaults to false. Other builds keep the
                // interface's default implementation.
                return AppInfo.isPda() ? AbTest.isTrue("ab_pda_leak_good_device_5000", false) : LeakConfig.super.isLeakEnabledForProcess();
            }
        };
        LeakManager.getInstance().init(leakConfig);
    }
}
