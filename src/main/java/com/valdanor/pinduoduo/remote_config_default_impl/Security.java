/*
 * Loads the configImpl native library when the class initializes, then exposes two native lookups
 * keyed by an integer id.
 */
package com.valdanor.pinduoduo.remote_config_default_impl;

import com.valdanor.station.util.SoLoaderUtil;

public class Security {

    static {
        SoLoaderUtil.loadSo("configImpl");
    }

    public native static String getString(int identifyId);

    public native static byte[] getByte(int identifyId);

}
