package com.valdanor.pinduoduo.stub;

import android.content.Context;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.device.ResultCallback;
import com.valdanor.pinduoduo.phoneinfo.adapter.PhoneInfoAdapters;
import com.valdanor.pinduoduo.phoneinfo.provider.PhoneInfoProvider;
import com.valdanor.pinduoduo.q.typeface.TypefaceProvider;
import com.valdanor.pinduoduo.sensitive.SensitiveDelegate;
import com.valdanor.pinduoduo.sensitive.SensitiveProviders;

/**
 * The sensitive-API settings the app runs with: sensitive calls are allowed while the app is in
 * the foreground, each switch is its A/B flag, and a sensitive call made in the background is
 * logged. It names no typeface provider, so its default applies; phone info is the device's
 * android id, read through the phone-info adapters under the caller's namespace.
 */
public class StubConfigProvider implements SensitiveDelegate {

    @Override
    public boolean isAllowed() {
        return AppStatusManager.isAppForeground();
    }

    @Override
    public SensitiveProviders getProviders() {
        return new SensitiveProviders() {
            @Override
            public Class<? extends TypefaceProvider> getCoreClass() {
                return null;
            }

            @Override
            public Class<? extends PhoneInfoProvider> getFeatureClass() {
                return AndroidIdProvider.class;
            }

            @Override
            public Class<? extends ResultCallback> getMonitorClass() {
                return LogMonitor.class;
            }
        };
    }

    @Override
    public boolean checkAllowed(String key, boolean force) {
        return AbTest.isTrue(key, force);
    }

    /** The device's android id; the key is the namespace of the caller asking for it. */
    public static class AndroidIdProvider implements PhoneInfoProvider {
        @Override
        public String query(Context context, String phoneKey) {
            return PhoneInfoAdapters.getAndroidId(context, phoneKey);
        }
    }

    /** Logs each sensitive call reported: the method and its caller. */
    public static class LogMonitor implements ResultCallback {
        @Override
        public void onResult(String method, String caller) {
            Logger.w("SA.SensitiveApiMonitor", "sensitive call %s by %s", method, caller);
        }
    }
}
