/*
 * Keeps a weak reference to a play controller and registers itself as a feature-switch state
 * observer as soon as it is built, so callers must call unregister to drop that registration. The
 * enabled and active flags are only stored here, and readiness is read from the shared AV common
 * instance.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;

public class ControllerListener implements FeatureSwitch.StateObserver {
    private final String tag = "" + NullSafeOps.safeObjectHashCode(this);
    /**
     * Weak, so holding this listener does not by itself keep the controller reachable.
     */
    private WeakReference<InnerPlayController> controllerRef;
    private boolean enabled = false;
    private boolean active = false;

    public ControllerListener(InnerPlayController controller) {
        this.controllerRef = new WeakReference<>(controller);
        FeatureSwitchShell.getInstance().registerObserver(this);
    }

    public void unregister() {
        FeatureSwitchShell.getInstance().unregisterObserver(this);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isReady() {
        return AVCommonShell.getInstance().isReady();
    }

}
