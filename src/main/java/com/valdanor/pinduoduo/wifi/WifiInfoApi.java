/*
 * Reads SSID, BSSID, signal strength, link speed and connection info, with each call carrying a
 * caller label.
 */
package com.valdanor.pinduoduo.wifi;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public interface WifiInfoApi {

    String getSsid(WifiInfo wi, String caller);

    String getBssid(WifiInfo wi, String caller);

    int getRssi(WifiInfo wi, String caller);

    int getLinkSpeed(WifiInfo wi, String caller);

    WifiInfo getConnectionInfo(WifiManager wifiManager, String caller);
}
