/*
 * Answers identifier queries by forwarding them to one lazily created PhoneInfoProvider, whose
 * class comes from SensitiveApi.getProviders().getFeatureClass(). The provider is built once
 * through Reflector and shared by all callers.
 */
package com.valdanor.pinduoduo.phoneinfo.provider;

import android.content.Context;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.sensitive.SensitiveApi;
import com.valdanor.pinduoduo.reflect.Reflector;

public class PhoneInfo {
    private static class ProviderHolder {
        private static volatile PhoneInfoProvider provider = null;

        public static PhoneInfoProvider getProvider() {
            // Double-checked locking: volatile makes the fully constructed provider visible to
            // other threads. If creation throws, the exception is logged and the field stays null,
            // so the next call tries again.
            if (provider == null) {
                synchronized (ProviderHolder.class) {
                    if (provider == null) {
                        try {
                            Class<?> providerClass = SensitiveApi.getProviders().getFeatureClass();
                            provider = (PhoneInfoProvider) Reflector.of(providerClass,
                                    "PhoneInfoProvider#getProvider").newInstance();
                        } catch (Exception e) {
                            Logger.e("SA.PhoneInfoProvider", e);
                        }
                    }
                }
            }
            return provider;
        }
    }

    public static String query(Context context, String type) {
        return ProviderHolder.getProvider().query(context, type);
    }
}
