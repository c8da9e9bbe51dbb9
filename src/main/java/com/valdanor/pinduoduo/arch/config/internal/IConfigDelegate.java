/*
 * Declares what a config delegate must offer: manual updates, version notifications, the request
 * header, value lookups, the update status with its lock, and clearing.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.pinduoduo.arch.config.HeaderInteractor;

public interface IConfigDelegate {
    void updateConfigManually(String source);

    void onConfigVersion(String cv, boolean isCvvVersion);

    HeaderInteractor header();

    String getConfigCurVersion();

    boolean getIsUpdatingDuringProcess();

    Object getSaveFlagLock();

    void clear();

    String get(String key, String def);

    String getCVVIgnoreAppVersion();
}
