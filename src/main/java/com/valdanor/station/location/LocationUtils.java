/*
 * Entry point for pages that need location: makes sure location permission is held, asking for
 * fine location when it is missing, reports the outcome to an optional callback, and starts
 * LocationService once permission is granted.
 */
package com.valdanor.station.location;

import android.Manifest;
import android.app.Activity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.router.Router;
import com.valdanor.station.ICompactLocate;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.util.PermissionUtils;

public class LocationUtils {

    public static void requestLocation(Activity activity, String page, ValueConsumer<Boolean> callback) {
        // PDA devices also ask the compact location module to grant permission first; the
        // permission check below still runs afterwards.
        if (AppInfo.isPda()) { //PDA专属逻辑
            ICompactLocate locationService = Router.build("ms_compact_location").getModuleService(ICompactLocate.class);
            locationService.grantLocationPermission();
        }
        // With permission already held the callback gets true before the service starts; start()
        // ignores repeat calls while already started.
        if (PermissionUtils.hasLocationPermission()) {
            if (callback != null) {
                callback.accept(true);
            }
            PLog.i("LocationUtils", "startLocation");
            LocationService.getInstance().start();
            return;
        }
        // Otherwise asks for fine location on behalf of the given page; denial reports false and
        // leaves the service unstarted, while success reports true and then starts it.
        PermissionUtils.requestPermissions(new PermissionManager.CallBack() {
            @Override
            public void onFailedCallBack() {
                PLog.i("LocationUtils", "request permission fail");
                if (callback != null) {
                    callback.accept(false);
                }
            }

            @Override
            public void onSuccessCallBack() {
                PLog.i("LocationUtils", "request permission success");
                if (callback != null) {
                    callback.accept(true);
                }

                LocationService.getInstance().start();
            }
        }, page, false, Manifest.permission.ACCESS_FINE_LOCATION);

    }
}
