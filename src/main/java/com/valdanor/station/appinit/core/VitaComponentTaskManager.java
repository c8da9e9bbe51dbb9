/*
 * Keeps downloaded native-library components in step with the so build info packaged in the app.
 * initialize loads the build info into soBuildInfoMap, hands the virtual versions to the vita
 * manager as global params and requests upgrades for build types 2 and 4. It also compares each
 * installed component's virtualVersion with the build info, then registers this object as the
 * change listener. When a library component is removed and its version is not "0.0.0",
 * onCompRemoved tells DynamicSOTask about it on an IO thread using soBuildInfoMap. It then
 * broadcasts a component_update message.
 */
package com.valdanor.station.appinit.core;

import android.text.TextUtils;

import com.melvetor.android.common.build.SoBuildInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.NameVersion;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VitaComponentTaskManager implements VitaManager.ComponentEventListener {
    /**
     * Keyed by unique name. Cleared and refilled only by initialize, and read later on an IO
     * thread by reloadSoComponent.
     */
    Map<String,  SoBuildInfo> soBuildInfoMap = new HashMap<>();

    /**
     * Reports the build-time uniqueName and version from the map, not the removed component's
     * current version. Names missing from the map are ignored.
     */
    private void reloadSoComponent(String compName) {
        if (soBuildInfoMap.containsKey(compName)) {
            SoBuildInfo soBuildInfo = NullSafeOps.safeMapGet(soBuildInfoMap, compName);
            if (soBuildInfo != null) {
                DynamicSOTask.onCompUpdated(soBuildInfo.uniqueName, soBuildInfo.version);
            }
        }
    }

    /**
     * 判断主版本号大小比较, 只判断前两位.
     *
     * @param local 本地版本
     * @param so    SO构建信息
     */
    private boolean isBigVersionLarger(LocalComponentInfo local, SoBuildInfo so) {
        // Null infos, empty versions or identical version strings all return false.
        if (local == null || so == null) {
            return false;
        }
        String localVersion = local.version;
        String soVersion = so.version;
        if (TextUtils.isEmpty(localVersion) || TextUtils.isEmpty(soVersion)) {
            return false;
        }
        if (TextUtils.equals(localVersion, soVersion)) {
            return false;
        }
        String[] localArray = NullSafeOps.safeStringSplit(localVersion, "\\.");
        String[] soArray = NullSafeOps.safeStringSplit(soVersion, "\\.");
        // Only the first two dot-separated parts are compared. For example, local "3.2.0" against
        // so "3.1.9" gives 2 > 1, so true. "3.1.5" against "3.1.0" gives false because the third
        // part is ignored. Versions with fewer than two parts also give false.
        if (localArray.length >= 2 && soArray.length >= 2) {
            for (int i = 0; i < 2; i++) {
                int localInt = NumberUtils2.parseInt(localArray[i]);
                int soInt = NumberUtils2.parseInt(soArray[i]);
                if (localInt != soInt) {
                    return localInt > soInt;
                }
            }
        }
        return false;
    }


    private void reloadSo(String compName) {
        reloadSoComponent(compName);
    }


    @Override
    public void onCompStateChanged(String cn, String cv, String cvv) {

    }

    @Override
    public void onCompRemoved(String compName) {
        // Only names containing ".lib", ".v64lib" or ".v7alib" are treated as native-library
        // components that can be reloaded.
        if (!TextUtils.isEmpty(compName)) {
            if ((compName.contains(".lib") || compName.contains(".v64lib") || compName.contains(".v7alib"))) {
                // A reported version of "0.0.0" skips the reload, though the broadcast below still
                // happens.
                if (!NullSafeOps.safeStringEquals("0.0.0", VitaManager.getInstance().getCompVersion(compName))) {
                    // The reload runs as an IO task under the BS business, off the caller's
                    // thread.
                    ThreadPool.getInstance().ioTask(ThreadBiz.BS, "ComponentTaskManagerVitaImpl#onSoComponentUpdate",
                            () -> reloadSo(compName));
                }
            }
        }
        // 无论是否重新加载so，都广播组件更新消息
        JsonMessage msg = new JsonMessage("component_update");
        // The name is broadcast as given, even when it is empty or null.
        msg.put("component_name", compName);
        MessageCenter2.getInstance().sendMessage(msg);
    }

    public void initialize(VitaManager vitaManager) {
        Logger.i("Pdd.ComponentTaskMgrVita", "onCreate new");

        // Works on a copy, so the loop below does not depend on the source map staying unchanged.
        Map<String, SoBuildInfo> soInfos = new HashMap<>(SoBuildInfoMap.getSoInfoByUniqueName());

        List<NameVersion> upgradeComps = new ArrayList<>();
        HashMap<String, String> globalParams = new HashMap<>();
        // Clearing first means a repeated initialize does not keep entries from an earlier run.
        soBuildInfoMap.clear();
        for (String uniqueName : soInfos.keySet()) {
            if (TextUtils.isEmpty(uniqueName)) {
                continue;
            }
            SoBuildInfo soInfo = NullSafeOps.safeMapGet(soInfos, uniqueName);
            // Entries without a virtualVersion are left out of the map, the global params and the
            // upgrade list.
            if (soInfo == null || TextUtils.isEmpty(soInfo.virtualVersion)) {
                continue;
            }

            // Build types 2 and 4 are queued for upgrade with their build version.
            if (soInfo.soBuildType == 2 || soInfo.soBuildType == 4) {
                upgradeComps.add(new NameVersion(soInfo.uniqueName, soInfo.version));
            }
            NullSafeOps.safeMapPut(soBuildInfoMap, uniqueName, soInfo);

            // globalParams maps each unique name to its virtualVersion and is handed to the vita
            // manager after the loop.
            NullSafeOps.safeMapPut(globalParams, uniqueName, soInfo.virtualVersion);
        }

        List<String> removeCompInfo = new ArrayList<>();
        List<String> removeCompInfoForBigVersion = new ArrayList<>();
        Iterator localIterator = NullSafeOps.safeListIterator(vitaManager.getLocalComps());
        while (localIterator.hasNext()) {
            LocalComponentInfo localInfo = (LocalComponentInfo) localIterator.next();
            // A component is skipped unless it has private properties. These are parsed as JSON
            // that should hold "virtualVersion".
            if (TextUtils.isEmpty(localInfo.privateProperties)) {
                continue;
            }

            try {
                JSONObject jsonObject = new JSONObject(localInfo.privateProperties);
                String virtualVersion = jsonObject.optString("virtualVersion");
                Logger.i("Pdd.ComponentTaskMgrVita", "local virtualVersion, %s:%s", localInfo.uniqueName, virtualVersion);
                // optString gives "" when the key is missing, so such components are skipped.
                if (TextUtils.isEmpty(virtualVersion)) {
                    continue;
                }
                // Only components still present in the build info are compared. Any others are
                // left alone.
                if (soBuildInfoMap.containsKey(localInfo.uniqueName)) {
                    // 还在构建so的白名单内

                    SoBuildInfo soBuildInfo = NullSafeOps.safeMapGet(soBuildInfoMap, localInfo.uniqueName);
                    if (soBuildInfo == null) {
                        Logger.i("Pdd.ComponentTaskMgrVita", "remove compnent:%s, because virtualVersion not equal(%s->%s)", localInfo.uniqueName, virtualVersion, "empty");
                        removeCompInfo.add(localInfo.uniqueName);

                    } else if (!virtualVersion.equals(soBuildInfo.virtualVersion)) {
                        // A mismatch marks the component. For example, a local virtualVersion of
                        // "v2" against a build value of "v3" adds it to removeCompInfo.
                        Logger.i("Pdd.ComponentTaskMgrVita", "remove compnent:%s, because virtualVersion not equal(%s->%s)", localInfo.uniqueName, virtualVersion, soBuildInfo.virtualVersion);
                        removeCompInfo.add(localInfo.uniqueName);
                        // Mismatched components whose local major.minor version is above the build
                        // version also go on a second list.
                        if (isBigVersionLarger(localInfo, soBuildInfo)) {
                            Logger.i("Pdd.ComponentTaskMgrVita", "remove compnent:%s, because component big version:%s larger then so info version:%s", localInfo.uniqueName, localInfo.version, soBuildInfo.version);
                            removeCompInfoForBigVersion.add(localInfo.uniqueName);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The number of mismatched components not on the major-version list. For example, 5
        // mismatches with 2 major-version cases gives 3. It is only logged.
        long skip = (long) NullSafeOps.safeListSize(removeCompInfo) - NullSafeOps.safeListSize(removeCompInfoForBigVersion);
        Logger.i("Vita.SoDiff", "skip removeCompInfo size=" + skip);
        Iterator removeIterator = NullSafeOps.safeListIterator(removeCompInfoForBigVersion);
        while (removeIterator.hasNext()) {
            String uniqueName = (String) removeIterator.next();
            if (TextUtils.isEmpty(uniqueName)) {
                continue;
            }
            // Only the major-version list is passed to isCompAvailableLegacy, and its return value
            // is not used.
            vitaManager.isCompAvailableLegacy(uniqueName);
        }

        // Global params are handed over before the listener is registered and before upgrades are
        // requested.
        vitaManager.setGlobalParams(globalParams);

        // Registration comes after soBuildInfoMap is filled, so the removal callbacks always find
        // the current build info.
        vitaManager.registerChangeListenerLegacy(this);

        vitaManager.upgradeComps(upgradeComps);

        Logger.i("Pdd.ComponentTaskMgrVita", "finish ComponentTaskManagerVitaImpl init");
    }
}
