/*
 * Starts PLog when the application is created, writing under the app's files directory with a
 * per-process name suffix. PLoggerImpl is registered with LogImplRegistry only when PLog reports
 * that its library loaded. Any other return code is logged as an error and nothing is registered.
 */
package com.valdanor.station.appinit.xlog;

import android.app.Application;
import android.app.PddActivityThread;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.core.PLoggerImpl;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.util.StartupUtils;

public class XlogInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        int initXlog;
        String logPath = XlogUtil.getLogPath(application);
        String subName = StartupUtils.getProcessSuffix(application);
        // Silent or debug builds pass level 0 and true as the last argument. All other builds pass
        // level 2 and false.
        if (AppInfo.isSilent() || AppInfo.isDebugEnabled()) {
            initXlog = PLog.initWithDefaultPublicKey(application, PddActivityThread.currentProcessName(),
                    false, 0, 0, logPath, subName, true);
            PLog.i("XLogInitTask", "is debug packet.");
        } else {
            initXlog = PLog.initWithDefaultPublicKey(application, PddActivityThread.currentProcessName(),
                    false, 2, 0, logPath, subName, false);
            PLog.i("XLogInitTask", "is release packet.");
        }
        if (initXlog == PLog.RET_LOAD_LIB_SUCCESS) {
            com.valdanor.core.log.LogImplRegistry.register(PLoggerImpl.class);
            PLog.i("XLogInitTask", "initXLog suc.");
        } else {
            PLog.e("XLogInitTask", "initXLog failed:" + initXlog);
        }
    }
}
