package com.valdanor.station.biztools.pda;

import android.os.Build;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.device.DeviceModels;

/**
 * Whether the app runs in PDA mode: the PDA build on a scanner device the app supports. Worked
 * out once by init (at the start's idle tasks); asked before that, it is worked out then.
 */
public class PdaHelper {

    private static volatile Boolean pdaMode;

    public static void init() {
        String model = Build.MODEL;
        DeviceModels.Vendor vendor = DeviceModels.vendorByModel.get(model);
        pdaMode = AppInfo.isPda() && vendor != null && DeviceModels.isSupported(model);
        PLog.i("PdaHelper", "model " + model + ", vendor " + vendor + ", pda mode " + pdaMode);
    }

    public static boolean isPdaMode() {
        if (pdaMode == null) {
            init();
        }
        return pdaMode;
    }
}
