/*
 * Receives numbered upgrade events; returning true means the listener handled the event itself.
 */
package com.valdanor.app_upgrade;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;

import java.util.Map;

public interface AppUpgradeListener {
    boolean onAppUpgradeEvent(int event, AppUpgradeInfo upgradeInfo, Map<String, String> extras);
}
