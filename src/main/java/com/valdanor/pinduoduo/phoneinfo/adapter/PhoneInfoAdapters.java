/*
 * Static entry points for the PhoneInfoAdapter lookups, each delegating to an adapter chosen anew
 * on every call. When adapterClass is set, a fresh instance is built through Reflector, so the
 * reflection interceptor can veto or record the construction; otherwise, or when that throws, the
 * nested default adapter is used. The default adapter gets the telephony service from the context
 * and reads values through SensitiveApiGuard.
 */
package com.valdanor.pinduoduo.phoneinfo.adapter;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valdanor.pinduoduo.reflect.Reflector;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class PhoneInfoAdapters {

    /**
     * Null means no custom adapter; nothing is cached, so each resolveAdapter call constructs a
     * new object.
     */
    private static Class<PhoneInfoAdapter> adapterClass = null;

    public static String getImei(Context context, String strNamespace) {
        return resolveAdapter().getImei(context, strNamespace);
    }

    public static String getImsi(Context context, String strNamespace) {
        return resolveAdapter().getImsi(context, strNamespace);
    }

    public static String getAndroidId(Context context, String strNamespace) {
        return resolveAdapter().getAndroidId(context, strNamespace);
    }

    // 未配置或创建失败时使用默认实现
    private static PhoneInfoAdapter resolveAdapter() {
        if (adapterClass != null) {
            try {
                // Any Exception, including ReflectInterceptedException when the interceptor vetoes
                // the class, drops through to the default below.
                return Reflector.of(adapterClass,
                        "PhoneInfoProviderAdapter#getPhoneInfo").newInstance();
            } catch (Exception e) {
                // do nothing
            }
        }
        return new DefaultPhoneInfoAdapter();
    }

    static class DefaultPhoneInfoAdapter implements PhoneInfoAdapter  {

        /**
         * Returns null for a null context or when getSystemService throws anything, so callers
         * need only a null check.
         */
        private TelephonyManager getTelephonyManager(Context context) {
            if (context == null) return null;
            TelephonyManager tm;
            try {
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Throwable throwable) {
                tm = null;
            }
            return tm;
        }

        @Override
        public String getImei(Context context, String strNamespace) {
            // The result stays empty when the manager is missing or the guard call throws;
            // otherwise it is whatever SensitiveApiGuard.getNetworkOperatorName returns.
            String imei = "";
            TelephonyManager tm = getTelephonyManager(context);
            if (tm != null) {
                try {
                    imei = SensitiveApiGuard.getNetworkOperatorName(tm);
                } catch (Exception e) {
                    imei = "";
                }

            }
            return imei;
        }

        @Override
        public String getImsi(Context context, String strNamespace) {

            String imsi = "";
            TelephonyManager tm = getTelephonyManager(context);
            if (tm != null) {
                try {
                    imsi = SensitiveApiGuard.getNetworkOperatorLabel(tm);
                } catch (Exception e) {
                    imsi = "";
                }

            }
            return imsi;
        }

        @Override
        public String getAndroidId(Context context, String strNamespace) {
            // There is no null check or catch here, so a null context or an exception from the
            // guard reaches the caller.
            return SensitiveApiGuard.getSecureSetting(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

}
