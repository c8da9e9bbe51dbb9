package com.tencent.mars.comm;

import android.content.Context;
import android.os.Handler;

/**
 * What the network stack reads from the platform: the application context and the handler it
 * posts to, and the Wi-Fi network it is on.
 */
public class PlatformComm {

    public static Context context = null;
    public static Handler handler = null;

    public static void init(Context ctx, Handler hdl) {
        context = ctx;
        handler = hdl;
    }

    public static class WifiInfo {
        public String ssid;
        public String bssid;
        public int rssi;
        public int networkId;
    }
}
