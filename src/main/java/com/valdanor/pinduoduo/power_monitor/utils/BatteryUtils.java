/*
 * Reads battery facts: remaining charge from BatteryManager, and plug state and temperature from
 * the battery-changed intent, requested with a null receiver. Each method falls back to 0 or false
 * when the data cannot be obtained.
 */
package com.valdanor.pinduoduo.power_monitor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.station.biztools.utils.IntentSender;

public class BatteryUtils {
    public static long getChargeCounter(Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            long uA = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            Logger.i("Pdd.BatteryUtil", "getChargingBattery:" + uA + " uAh");
            // The property is in microampere-hours, and integer division gives milliampere-hours,
            // so 3,456,789 uAh becomes 3456. Any throwable, including a missing service, yields 0.
            return uA / 1000L;
        } catch (Throwable throwable) {
            Logger.e("Pdd.BatteryUtil", throwable);
        }
        return 0;
    }

    public static boolean isCharging() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = IntentSender.registerReceiverSafe(NewBaseApplication.getContext(), null, intentFilter, "com.valdanor.pinduoduo.power_monitor.utils.a_5", "a");
        if (batteryStatus == null) {
            Logger.e("Pdd.BatteryUtil", "isCharging.null intent received");
            return false;
        }
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Any value other than 0 counts as charging, so the result follows the plug state rather
        // than the charge status.
        return plugged != 0;
    }

    public static int getBatteryTemperature() {
        Intent batteryStatus = IntentSender.registerReceiverSafe(NewBaseApplication.getContext(),
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                "com.valdanor.pinduoduo.power_monitor.utils.a_5",
                "getBatteryTemperature");
        if (batteryStatus != null) {
            // The extra is in tenths of a degree Celsius, and dividing by 10 truncates, so 318
            // becomes 31. A missing intent gives 0, and so does a missing extra.
            return batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
        }
        return 0;
    }
}
