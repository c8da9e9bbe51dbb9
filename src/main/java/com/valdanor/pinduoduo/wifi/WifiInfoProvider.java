/*
 * Returns the current Wi-Fi connection info through a WifiInfoApi. The instance is built from
 * WifiInfoApiAdapter's implClass or falls back to its default, and is cached separately from the
 * adapter's own instance.
 */
package com.valdanor.pinduoduo.wifi;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valdanor.pinduoduo.reflect.Reflector;

public class WifiInfoProvider {

    /**
     * This cache is independent of WifiInfoApiAdapter's, so the two classes may each hold their
     * own implementation instance.
     */
    private static WifiInfoApi impl;


    public static WifiInfo getWifiInfo(WifiManager wifiManager, String caller) {
        return getWifiApi().getConnectionInfo(wifiManager, caller);
    }

    /**
     * Once impl is set it is kept. When implClass is null or construction throws, the exception is
     * dropped and the adapter's default, backed by SensitiveApiGuard, is used.
     */
    private static WifiInfoApi getWifiApi() {
        if (impl == null) {
            if (WifiInfoApiAdapter.implClass != null) {
                try {
                    Reflector reflector = Reflector.of(WifiInfoApiAdapter.implClass, "AccessLocationWithSceneApi#getLocation");
                    impl = (WifiInfoApi) reflector.newInstance();
                } catch (Exception ignore) {
                }
            }
            if (impl == null) {
                impl = new WifiInfoApiAdapter.DefaultWifiInfoApi();
            }
        }
        return impl;
    }

}
