package com.valdanor.station.base.core.init;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;

/**
 * Created once the app is launched from the start screen; holds the base layer's record that the
 * launch happened in this process.
 */
public class BaseInitManager {

    private static volatile BaseInitManager instance;

    private BaseInitManager() {
        PLog.i("BaseInitManager", "base ready in " + ProcessUtils.currentProcessName());
    }

    public static BaseInitManager getInstance() {
        if (instance == null) {
            synchronized (BaseInitManager.class) {
                if (instance == null) {
                    instance = new BaseInitManager();
                }
            }
        }
        return instance;
    }
}
