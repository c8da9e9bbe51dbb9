/*
 * Reports app details to the efix library. The version code comes from AppInfo, and the app type
 * is STATION_PDA when AppInfo.isPda() is true, STATION otherwise. Every other getter returns a
 * fixed constant that ignores runtime state.
 */
package com.valdanor.station.appinit.efix;

import com.android.efix.AppType;
import com.android.efix.EfixEnvironment;
import com.valdanor.station.common.appinfo.AppInfo;

public class EfixConfigImpl implements EfixEnvironment {
    @Override
    public int getVersionCode() {
        return AppInfo.versionCode;
    }

    @Override
    public AppType getAppType() {
        return AppInfo.isPda() ? AppType.STATION_PDA : AppType.STATION;
    }

    @Override
    public String getVersionName() {
        return "ab_efix_load_apply_mode_31401";
    }

    @Override
    public String getChannel() {
        return "ab_efix_exception_to_pmm_31401";
    }

    @Override
    public String getDeviceId() {
        return "ab_key_enable_catch_exp_opt_52200";
    }

    @Override
    public long getFirstInstallTime() {
        // Both time getters return the same constant on every call.
        return 92251;
    }

    @Override
    public long getLastUpdateTime() {
        return 92251;
    }


}
