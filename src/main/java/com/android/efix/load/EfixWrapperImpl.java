/*
 * Adapts outside calls to the loader. install and scanInstall build a PatchUpgradeInfo and hand it
 * to the EfixHandler singleton, notifyOccasion schedules a startup load, and uninstall resets the
 * patch mode, version record and patch info. The resource callbacks pass each AssetManager to
 * ResourcesInsurance.
 */
package com.android.efix.load;

import android.app.PddActivityThread;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.android.efix.EfixPatchProxy;
import com.android.efix.external.ActivityResourceCallback;
import com.android.efix.external.IPatchInstallCallback;
import com.android.efix.storage.StorageHelper;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;

public class EfixWrapperImpl implements ActivityResourceCallback {

    /**
     * Read once at class initialization: the application asset check runs unless that marker file
     * exists in the files directory.
     */
    static final boolean ENABLE_APP = !AbFiles.existsInFilesDir("ab_efix_disable_application_insurance_77100");

    public void install(String tempPath, long version, int scheduleType,  int patchSource) {
        PatchUpgradeInfo upgradeInfo = new PatchUpgradeInfo();
        upgradeInfo.patchVersion = version;
        upgradeInfo.trigger = scheduleType;
        upgradeInfo.applyProcess = patchSource;

        // The last argument is the exp_efix_dex_opt_68500 flag, false when unset.
        EfixHandler.getInstance(PddActivityThread.getApplication()).installPatch(upgradeInfo, tempPath, AbConfig.getAbBoolean("exp_efix_dex_opt_68500",false));
    }

    public void notifyOccasion(String occasion) {
        StartupPatchLoader.schedulePatchLoad(occasion);
    }

    @Override
    public void onActivityGetAssets(Resources resources, AssetManager assets) {
        ResourcesInsurance.checkActivityAssets(assets);
    }

    @Override
    public void onActivityGetResources(Resources resources) {
        AssetManager assets = resources.getAssets();
        ResourcesInsurance.checkActivityAssets(assets);
    }

    public void onApplicationGetAssets(AssetManager assets) {
        if (ENABLE_APP) {
            ResourcesInsurance.checkApplicationAssets(assets);
        }
    }

    public void scanInstall(String upgradeJson, IPatchInstallCallback installCallback) {
        // Gson maps the JSON fields onto PatchUpgradeInfo; the callback is set on the handler
        // before handlePatch runs, so it is in place for that install.
        PatchUpgradeInfo upgradeInfo = new Gson().fromJson(upgradeJson, PatchUpgradeInfo.class);
        EfixHandler efixHandler = EfixHandler.getInstance(PddActivityThread.getApplication());
        efixHandler.setInstallCallback(installCallback);
        efixHandler.handlePatch(upgradeInfo);
    }

    public void uninstall() {

        EfixPatchProxy.setMode(0);
        StorageHelper storageHelper = new StorageHelper(PddActivityThread.getApplication());
        storageHelper.clearVersionRecord();
        EfixUtils.setPatchInfo("", 0);

    }
}
