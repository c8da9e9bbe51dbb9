package com.valdanor.pinduoduo.stub;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.device.ResultCallback;
import com.valdanor.pinduoduo.phoneinfo.provider.PhoneInfoProvider;
import com.valdanor.pinduoduo.q.typeface.TypefaceProvider;
import com.valdanor.pinduoduo.sensitive.SensitiveDelegate;
import com.valdanor.pinduoduo.sensitive.SensitiveProviders;

/**
 * The sensitive-API settings the app runs with: sensitive calls are allowed while the app is in
 * the foreground, each switch is its A/B flag, and a sensitive call made in the background is
 * logged. It names no typeface or phone-info provider, so their defaults apply.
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
                return null;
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

    /** Logs each sensitive call reported: the method and its caller. */
    public static class LogMonitor implements ResultCallback {
        @Override
        public void onResult(String method, String caller) {
            Logger.w("SA.SensitiveApiMonitor", "sensitive call %s by %s", method, caller);
        }
    }
}
