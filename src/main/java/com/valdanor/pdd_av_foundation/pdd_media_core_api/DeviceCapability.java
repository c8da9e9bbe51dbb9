/*
 * Describes a capability that reports support, version, activity, readiness and a status code, and
 * accepts a listener whose only callback defaults to a no-op.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;

public interface DeviceCapability {
    interface CapabilityListener {
        default void onNetworkChanged() {}
    }

    boolean isSupported(Context context);
    int getVersionCode();
    boolean isActive();
    boolean isReady();
    int getStatusCode(Context context);
    void setListener(CapabilityListener listener);
}
