/*
 * Exposes four lazily computed strings through Lazies.memoize: three trimmed fields from the
 * remote-config provider's header, and an environment label. Each supplier computes its value on
 * its first get(). The provider header therefore has to be populated before that first call,
 * because the memoized result is reused afterwards.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;

public class ConfigEnvHolder {
    public static Supplier<String> configKeyA = Lazies.memoize(new Supplier<String>() {
        @Override
        public String get() {
            return NullSafeOps.safeStringTrim(RemoteConfig.getProvider().getHeader().appKey) ;
        }
    });

    public static Supplier<String> configKeyB = Lazies.memoize(new Supplier<String>() {
        @Override
        public String get() {
            return NullSafeOps.safeStringTrim(RemoteConfig.getProvider().getHeader().userId);
        }
    });

    public static Supplier<String> envName = Lazies.memoize(new Supplier<String>() {
        @Override
        public String get() {
            // There are only two labels: "prod" when the foundation environment reports
            // production, and "test" for every other environment.
            return Foundation.getInstance().getEnvironment().isProd() ? "prod" : "test";
        }
    });

    public static Supplier<String> configKeyC = Lazies.memoize(new Supplier<String>() {
        @Override
        public String get() {
            return NullSafeOps.safeStringTrim(RemoteConfig.getProvider().getHeader().channel);
        }
    });
}
