/*
 * Collects the app upgrade service and patch handlers keyed by integer type for
 * VolantisManager.init to read. setUpgradeCallbacks stores the service and wires its listener,
 * dialog options and installer in one step. registerPatch stores a handler and gives it its
 * listener and reporter. Both setters return the builder, so calls can be chained.
 */
package com.valdanor.pinduoduo.volantis;

import com.valdanor.app_upgrade.ApkInstaller;
import com.valdanor.app_upgrade.AppUpgradeListener;
import com.valdanor.app_upgrade.AppUpgradeService;
import com.valdanor.app_upgrade.UpgradeDialogOptions;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.upgrade.PatchListener;
import com.valdanor.pinduoduo.patch.PatchHandler;
import com.valdanor.pinduoduo.upgrade.listener.UpgradeListener;

import java.util.HashMap;
import java.util.Map;

public final class VolantisBuilder {

    private AppUpgradeService upgradeManager;
    /**
     * Keys are patch types; VolantisManager reads only types 0 and 3.
     */
    private Map<Integer, PatchHandler> patchesByType = new HashMap<>();
    private UpgradeListener reporter;

    public UpgradeListener getReporter() {
        return reporter;
    }

    public VolantisBuilder setUpgradeCallbacks(AppUpgradeService upgradeManager,
                                               AppUpgradeListener upgradeListener,
                                               UpgradeDialogOptions upgradeDialogOptions,
                                               ApkInstaller apkInstaller) {
        this.upgradeManager = upgradeManager;
        // A null service is stored as null, and the listener, options and installer are then
        // dropped.
        if (null != upgradeManager) {
            upgradeManager.setUpgradeListener(upgradeListener);
            upgradeManager.setDialogOptions(upgradeDialogOptions);
            upgradeManager.setApkInstaller(apkInstaller);
        }
        return this;
    }

    public AppUpgradeService getUpgradeManager() {
        return upgradeManager;
    }

    /**
     * A null handler makes the whole call a no-op, including the reporter; the reporter is handed
     * to the handler through setPatchLoader.
     */
    public VolantisBuilder registerPatch(Integer type, PatchHandler patchHandler, PatchListener listener,
                                           UpgradeListener reporter) {
        if (patchHandler != null) {
            NullSafeOps.safeMapPut(patchesByType, type, patchHandler);
            patchHandler.setPatchListener(listener);
            patchHandler.setPatchLoader(reporter);
            // A null reporter never clears an earlier one, so getReporter returns the last
            // non-null reporter registered.
            if (reporter != null) {
                this.reporter = reporter;
            }
        }
        return this;
    }

    public Map<Integer, PatchHandler> getPatchesByType() {
        return patchesByType;
    }
}
