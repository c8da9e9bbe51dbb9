/*
 * Loads the native library "xdl" until one call succeeds. A failure is logged, and the next call
 * tries again.
 */
package com.valdanor.pinduoduo.apm.xdl;

import com.valdanor.core.log.Logger;
import com.valdanor.station.util.SoLoaderUtil;

public class XdlLoader {

    private static boolean loaded = false;

    public static synchronized boolean loadXdl() {
        if (!loaded) {
            try {
                SoLoaderUtil.loadSo("xdl");
                loaded = true;
            } catch (Throwable e) {
                Logger.i("Papm.XDL", "XDL init fail.", e);
            }
        }
        return loaded;
    }
}
