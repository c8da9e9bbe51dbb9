/*
 * Holds process-wide OCR settings in static fields and derives several of them from the logged-in
 * user's type. For user type 2, the locally set pre-query flag and save URL apply. For other
 * users, the pre-query flag comes from the basic-setting pre-check result and the save URL is
 * null. Setters only store values, so a setter must run before the matching getter returns
 * anything but its default.
 */
package com.valdanor.station.biztools.ocr;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.device.DeviceModels;
import com.valdanor.station.entity.BasicSettingEntity;

public class OcrConfig {

    private static boolean scanning = false;
    private static boolean preQueryAllowed;
    private static String saveUrl;
    private static boolean ocrOptEnabled;

    public static boolean isScanning() {
        return scanning;
    }

    public static void setScanning(boolean scanning) {
        OcrConfig.scanning = scanning;
    }

    public static boolean isOcrOptEnabled() {
        return ocrOptEnabled;
    }

    public static boolean isPreQueryAllowed() {
        if (AppSession.getInstance().getUserInfo().getUserType() == 2) {
            return preQueryAllowed;
        }

        // A missing pre-check result counts as not allowed.
        return BasicSettingManager.getPreCheckResult() != null && BasicSettingManager.getPreCheckResult().allowPreQuery;
    }

    public static void setPreQueryAllowed(boolean preQueryAllowed) {
        OcrConfig.preQueryAllowed = preQueryAllowed;
    }

    public static String getSaveApiPath() {

        if (AppSession.getInstance().getUserInfo().getUserType() == 2) {
            // The save path depends only on user type: type 2 gets the codelivery path and every
            // other type gets the orion path.
            return "/logistics/codelivery/ocr/record/save";
        }
        return "/api/orion/rigel/ocr/save";
    }

    public static void setSaveUrl(String saveUrl) {
        OcrConfig.saveUrl = saveUrl;
    }

    public static String getSaveUrl() {
        if (AppSession.getInstance().getUserInfo().getUserType() == 2) {
            return saveUrl;
        }
        return null;
    }

    public static boolean isContinuousOcr() {
        boolean switchOn = false;
        // Non-PDA devices and models that DeviceModels does not list always get false, whatever
        // the remote switches say.
        if (AppInfo.isPda() && isSupportedDevice()) {
            BasicSettingEntity.GrayConfigDTO grayConfig = BasicSettingManager.getGrayConfig();
            // && binds tighter than ||, so the gray-config switch alone turns this on for any user
            // type, while the AB flag only counts for user type 2.
            switchOn = (grayConfig != null && grayConfig.pdaContinuousRecognize)
                    || AbTest.isTrue("ab_continuous_ocr_opt_2320", true)
                            && AppSession.getInstance().getUserInfo().getUserType() == 2;
        }
        return switchOn;
    }

    private static boolean isSupportedDevice() {
        return DeviceModels.isSupported(DeviceUtil2.getModel());
    }

}
