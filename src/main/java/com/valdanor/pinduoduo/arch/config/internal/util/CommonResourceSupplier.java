/*
 * Holds four shared string suppliers that other config code reads. Three take an app number or app
 * key from the remote config provider's meta info, and the fourth maps the foundation environment
 * to "prod" or "test". Each one wraps an anonymous Supplier in Functions.cache. The fields are
 * public and non-final, so callers can reassign them.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

public class CommonResourceSupplier {

    /**
     * Reads remoteConfigAppNumber, which is a different meta info field from the configAppNumber
     * that appNumberSupplier reads below.
     */
    public static Supplier<String> oldAppNumberSupplier = Functions.cache(
            new Supplier<String>() {
                @Override
                public String get() {
                    return SafeCalls.safeString(RemoteConfig.getRcProvider().provideMetaInfo().remoteConfigAppNumber);
                }
            });

    public static Supplier<String> appNumberSupplier = Functions.cache(
            new Supplier<String>() {
                @Override
                public String get() {
                    return SafeCalls.safeString(RemoteConfig.getRcProvider().provideMetaInfo().configAppNumber);
                }
            });

    public static Supplier<String> envSupplier = Functions.cache(
            new Supplier<String>() {
                @Override
                public String get() {
                    // Any environment for which isProd() is false yields "test", not only a test
                    // one.
                    return Foundation.getInstance().getEnvironment().isProd() ? "prod" : "test";
                }
            });

    public static Supplier<String> appKeySupplier = Functions.cache(
            new Supplier<String>() {
                @Override
                public String get() {
                    // Reads abtestAppKey from the same meta info object that the app number
                    // suppliers use.
                    return SafeCalls.safeString(RemoteConfig.getRcProvider().provideMetaInfo().abtestAppKey);
                }
            });
}
