/*
 * Sets startup flags stored as ConfigInitializer booleans. init first decides whether this launch
 * counts as a first launch. It then records, for each of the exp, AB and config stores, whether a
 * full update has happened, judged by whether that store has a bottom data file. The static
 * getters let other code read these flags; isFirstLaunch reads true until a value has been stored.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.internal.ITrigger;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpWorker;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.config.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.util.MUtils;

public class AppStatusHelper {
    private static final String TAG = "Apollo.AppStatusHelper";

    protected void init(ITrigger.IContext iContext) {
        // 判断当前版本是否是首次启动
        setFirstLaunch(iContext);

        setUpdateInitStatus(iContext);
    }

    /**
     * A flag that is already true is left as is. A false or missing flag is set to whether the
     * store now has a bottom file, so it is checked again on each init until a file appears.
     */
    private void setUpdateInitStatus(ITrigger.IContext iContext) {
        boolean hasFullUpdateExp = getUpdateInitStatus("exp_has_full_update");
        boolean hasFullUpdateAB = getUpdateInitStatus("ab_has_full_update");
        boolean hasFullUpdateConfig = getUpdateInitStatus("config_has_full_update");
        Logger.info(TAG, "setUpdateInitStatus hasFullUpdateExp: " + hasFullUpdateExp + " hasFullUpdateAB: " + hasFullUpdateAB + " hasFullUpdateConfig: " + hasFullUpdateConfig);

        if (!hasFullUpdateExp) {
            boolean hasBottomFile = iContext.getAbExpNewStore().hasDataBottomFile();
            Logger.info(TAG, "setUpdateInitStatus hasFullUpdateExp hasBottomFile: " + hasBottomFile);
            updateInitStatus("exp_has_full_update", hasBottomFile);
        }

        if (!hasFullUpdateAB) {
            boolean hasBottomFile = iContext.getAbNewStore().hasDataBottomFile();
            Logger.info(TAG, "setUpdateInitStatus hasFullUpdateAB hasBottomFile: " + hasBottomFile);
            updateInitStatus("ab_has_full_update", hasBottomFile);
        }

        if (!hasFullUpdateConfig) {
            boolean hasBottomFile = LocalConfigFile.get().hasDataBottomFile();
            Logger.info(TAG, "setUpdateInitStatus hasFullUpdateConfig hasBottomFile: " + hasBottomFile);
            updateInitStatus("config_has_full_update", hasBottomFile);
        }
    }

    // 仅在另一进程未运行时，根据本地 AB、实验与配置的版本判断是否首次启动
    private void setFirstLaunch(ITrigger.IContext iContext) {
        // Once a launch has stored false, later launches skip this check entirely.
        if (!isFirstLaunch()) {
            return;
        }

        Logger.info(TAG, "setFirstLaunch process:" + ProcessUtils.isMainProcess() + "   " + ProcessUtils.getProcessName());

        boolean isMainProcessRunning = MUtils.isProcessRunning(PddActivityThread.currentPackageName());
        boolean isTitanProcessRunning = MUtils.isProcessRunning(PddActivityThread.currentPackageName() + ":titan");

        // The flag is decided only when the main process runs without the ":titan" process, or the
        // ":titan" process runs without the main one. If both are up, nothing is written and the
        // stored value stays.
        if ((ProcessUtils.isMainProcess() && !isTitanProcessRunning) || (ProcessUtils.isTitanProcess() && !isMainProcessRunning)) {
            // A first launch means there is no local AB header version, no experiment version and
            // no config version, all three at once.
            boolean firstLaunch = ABWorker.curHeaderVer() == 0
                    && ABExpWorker.curVer(iContext) == 0
                    && TextUtils.isEmpty(LocalConfigFile.get().getLocalVersion().cv);
            Logger.info(TAG, "setFirstLaunch isFirstLaunch: " + firstLaunch + " process: " + ProcessUtils.getProcessName());

            ConfigInitializer.getInstance().putBoolean("is_first_launch", firstLaunch);
        }
    }

    public static boolean isFirstLaunch() {
        return ConfigInitializer.getInstance().getBoolean("is_first_launch", true);
    }

    /**
     * Missing keys read as false, meaning no full update has been recorded yet.
     */
    public static boolean getUpdateInitStatus(String updateType) {
        return ConfigInitializer.getInstance().getBoolean(updateType, false);
    }

    public static void updateInitStatus(String updateType, boolean hasValue) {
        ConfigInitializer.getInstance().putBoolean(updateType, hasValue);
    }
}
