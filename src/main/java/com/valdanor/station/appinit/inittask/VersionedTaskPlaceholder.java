package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.common.appinfo.AppInfo;

/**
 * The slot of the core tasks kept for version-bound work; it writes which version starts.
 */
public class VersionedTaskPlaceholder implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        PLog.i("VersionedTaskPlaceholder", "start version " + AppInfo.versionName + " (" + AppInfo.versionCode + ")");
    }
}
