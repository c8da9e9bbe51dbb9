/*
 * Caches the string from ProcessUtil.getProcessName, given BusinessProxy.getVersion(), and whether
 * it equals "titan". Both getters call load on first use. getTitanConfig calls it again on each
 * call while the string is null, and isTitanEnabled stops loading once any load has run.
 */
package com.valdanor.pinduoduo.glide.util;

import com.valdanor.basiccomponent.cdn.util.ProcessUtil;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;

public class TitanConfig {

    private static String titanConfig;

    private static boolean initialized = false;

    private static boolean titanEnabled = false;

    public static boolean isTitanEnabled() {
        if (initialized) {
            return titanEnabled;
        }

        load();
        return titanEnabled;
    }

    public static String getTitanConfig() {
        if (titanConfig != null) {
            return titanConfig;
        }
        load();
        return titanConfig;
    }

    private static void load() {
        titanConfig = ProcessUtil.getProcessName(BusinessProxy.getVersion());
        titanEnabled = NullSafeOps.safeStringEquals("titan", titanConfig);
        initialized = true;
    }
}
