package com.valdanor.station.functional;

import com.valdanor.station.common.appinfo.AppInfo;

/**
 * Whether the app runs on an ordinary phone rather than a scanning PDA; only a phone can place
 * calls, so dialling is offered only there.
 */
public class PhoneUtil {

    public static boolean isPhone() {
        return !AppInfo.isPda();
    }

    public static boolean isPhoneDevice() {
        return isPhone();
    }

    public static boolean isMobileDevice() {
        return isPhone();
    }

    public static boolean isPhoneVersion() {
        return isPhone();
    }
}
