/*
 * Startup sequence for native-library handling. init() first applies two block lists to
 * PddSoLoader, one from an A/B key as skip-check names and one from remote configuration as
 * force-check names, and keeps each current through change listeners. It then runs the fix-config
 * check, the main component check, the built-in fix tasks, an optional report of libraries already
 * loaded, and an MD5-based cleanup, in that order.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.content.Context;

import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.SoUtil;
import com.valdanor.pinduoduo.so_loader.so.BuildInSoFixManager;

import java.util.Set;

public class LoadSoInitTask {

    private static class BlackConfigListener implements ConfigChangeListener {

        /**
         * The callback's arguments are ignored; the whole list is read again from Configuration.
         */
        @Override
        public void onConfigChanged(String pattern, String key, String value) {
            Logger.i("Pdd.LoadSoInitTask", "loadDynamicSoBlackConfig onConfigChanged");
            reloadBlackConfig();
        }
    }

    private void checkIllegalLoadedSo() {
        Set<String> loadedSos = SoUtil.getLoadedSos();
        // Each library already loaded when init runs is reported one by one as possibly loaded at
        // an illegal time.
        if (!loadedSos.isEmpty()) {
            Logger.w("Pdd.LoadSoInitTask", "maybe load so in illegal time:" + loadedSos);
            for (String soName : loadedSos) {
                SoMonitor.reportIllegalLoadSo(soName);
            }
        }
    }

    private void registerBlackAbListener() {
        // The current value is applied before listening, so the list holds from startup even if
        // the key never changes; the listener itself is registered only when immediate blocking is
        // enabled.
        loadBlackSoAb();
        if (DynamicSoUtils.isBlackImmediateEnabled()) {
            AbTest.registerKeyChangeListener("ab_dynamic_so_enable_black_so_6930", false, new ExpKeyChangeListener() {
                @Override
                public void onExpKeyChange() {
                    Logger.i("Pdd.LoadSoInitTask", "loadDynamicSoBlackAb onExpKeyChange");
                    loadBlackSoAb();
                }
            });
        }
    }

    private void loadBlackSoAb() {
        // A missing key yields an empty list string.
        String blackSoList = AbTest.getStringValue("ab_dynamic_so_enable_black_so_6930", "");
        boolean forceVerifyEnabled = DynamicSoUtils.isBlackImmediateEnabled();
        PddSoLoader.setLibSkipCheck(blackSoList, forceVerifyEnabled);
    }

    private static void initBlackConfigListener() {
        String configKey = getBlackConfigKey();
        loadBlackConfig();
        // Unlike the A/B listener, this one is registered unconditionally.
        Configuration.getInstance().registerListener(configKey, new BlackConfigListener());
    }

    private static String getBlackConfigKey() {
        // 64-bit devices read a separate config key from 32-bit ones.
        return DeviceUtils.is64Bit() ? "component.dynamic_so_black_config_v64" : "component.dynamic_so_black_config_v7a";
    }

    private static void loadBlackConfig() {
        String configKey = getBlackConfigKey();
        String blackSoList = Configuration.getInstance().getConfiguration(configKey, "");
        boolean forceVerifyEnabled = DynamicSoUtils.isBlackImmediateEnabled();
        PddSoLoader.setLibForceCheck(blackSoList, forceVerifyEnabled);
    }

    static void reloadBlackConfig() {
        loadBlackConfig();
    }

    private static void initDynamicSoTask() {
        Logger.i("Pdd.LoadSoInitTask", "loadDynamicSo init task");
        DynamicSOTask.checkMainSoComponent();
    }

    public void init(Context context) {

        registerBlackAbListener();
        initBlackConfigListener();

        // 检查远程的修复配置
        String soFixStatus = AbTest.getStringValue("ab_dynamic_so_enable_fix_6910", "true");
        // The key defaults to "true", so the fix check runs unless the experiment sets another
        // value; case is ignored.
        if (NullSafeOps.safeStringEqualsIgnoreCase("true", soFixStatus)) {
            SoAdvancedFixTask.checkSoFixConfig();
        }

        initDynamicSoTask();

        // 执行内置 so 的修复
        BuildInSoFixManager.checkRemainTasks();

        // 检查是否提前加载对应的 so 部分
        boolean isCheckLoadedSoEnable = DynamicSoUtils.isReportMaybeIllegalLoadEnabled();
        if (isCheckLoadedSoEnable) {
            checkIllegalLoadedSo();
        }

        // 检查不合法的 so 并删除
        DynamicSoUtils.checkAndRemoveInvalidSoByMd5();
    }
}
