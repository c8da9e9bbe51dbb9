package com.valdanor.pinduoduo.basekit.util;

import android.os.Build;
import android.os.PddSystemProperties;

/**
 * Whether the phone runs Meizu's Flyme: its build display id names it, or the maker is Meizu.
 */
public class FlymeUtil {

    public static boolean isFlyme() {
        String displayId = PddSystemProperties.get("ro.build.display.id");
        if (displayId != null && displayId.toLowerCase().contains("flyme")) {
            return true;
        }
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
