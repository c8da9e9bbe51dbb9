/*
 * Singleton that reads the device's integer network level and maps it onto a TNetType enum. It
 * wraps the numeric value of that enum in a new TNetInfo for callers.
 */
package com.valdanor.basiccomponent.pnet;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.basiccomponent.pnet.jni.struct.TNetInfo;
import com.valdanor.basiccomponent.pnet.jni.struct.TNetType;
import com.valdanor.core.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class PnetManager {

    private static final long startTime = System.currentTimeMillis();

    private static volatile PnetManager instance = null;

    private static AtomicBoolean reported = new AtomicBoolean(false);

    private AtomicBoolean networkChanged = new AtomicBoolean(false);


    private PnetManager() {
    }

    public static PnetManager getInstance() {
        if (instance == null) {
            synchronized (PnetManager.class) {
                if (instance == null) {
                    instance = new PnetManager();
                }
            }
        }
        return instance;
    }

    /**
     * -1 maps to NoNet, 0 to Unknown, 1 to Wifi, 2 to 2G, 3 to 3G, 4 to 4G, 5 to Other and 6 to
     * 5G. Any other value, such as 7 or -2, keeps the Unknown default.
     */
    public static TNetType toNetType(int value) {
        TNetType tNetType = TNetType.kNetTypeUnknown;
        if (value == -1) {
            tNetType = TNetType.kNetTypeNoNet;
        } else if (value == 0) {
            tNetType = TNetType.kNetTypeUnknown;
        } else if (value == 1) {
            tNetType = TNetType.kNetTypeWifi;
        } else if (value == 2) {
            tNetType = TNetType.kNetType2G;
        } else if (value == 3) {
            tNetType = TNetType.kNetType3G;
        } else if (value == 4) {
            tNetType = TNetType.kNetType4G;
        } else if (value == 5) {
            tNetType = TNetType.kNetTypeOther;
        } else if (value == 6) {
            tNetType = TNetType.kNetType5G;
        }
        return tNetType;
    }

    public TNetInfo getNetInfo() {
        int networkLevel = NetworkUtils.getNetworkLevel();
        TNetInfo tNetInfo = new TNetInfo();
        // Only netType is assigned here; for example, a level of 1 stores kNetTypeWifi.value().
        tNetInfo.netType = toNetType(networkLevel).value();
        Logger.i("PnetworkChangeManger", "netType:%d, networkID:%s", tNetInfo.netType, tNetInfo.networkID);
        return tNetInfo;
    }

}
