/*
 * Reads a remote config that maps so names to wanted versions, picks the built-in so libraries it
 * asks to change, and requests a download for each one not already installed. checkSoFixConfig
 * builds a list of (SoBuildInfo, target version) pairs and passes it to fetchSoFixes. fetchSoFixes
 * scans the installed so directories through findMatchingVersion and fetches only when no
 * directory matches. After a fetch reports ready, the same scan runs again, and
 * SoMonitor.reportSoAdvancedFix records start and then success or fake_success.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.DeviceUtils;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SoAdvancedFixTask {

    /**
     * Any exception from parsing or lookup is caught and logged here, so a bad config never
     * reaches the caller; an empty or unparsable config, or an empty map, returns early.
     */
    static void checkSoFixConfig() {
        try {
            // The key depends on whether the device is 64-bit, so the two ABIs can be given
            // separate version maps.
            String configKey = DeviceUtils.is64Bit() ? "component.dynamic_so_fix_6910_v64" : "component.dynamic_so_fix_6910_v7a";
            String configStr = Configuration.getInstance().getConfiguration(configKey, "");
            Logger.i("SoAdvancedFixTask", "loadSoFixConfig configStr:" + configStr);
            Map<String, String> soNameMap = JSONFormatUtils.parseJson(configStr, new TypeToken<Map<String, String>>() {
            });
            if (soNameMap == null || soNameMap.isEmpty()) {
                return;
            }
            List<Pair<SoBuildInfo, String>> fetchList = new ArrayList<>();
            Set<String> soNameSet = soNameMap.keySet();
            for (String soName : soNameSet) {
                String version = (String) NullSafeOps.mapGet(soNameMap, soName);
                // Entries with an empty name or version are skipped, as are names with no
                // SoBuildInfo in SoBuildInfoMap.
                if (!TextUtils.isEmpty(soName) && !TextUtils.isEmpty(version)) {
                    SoBuildInfo info = (SoBuildInfo) NullSafeOps.mapGet(SoBuildInfoMap.getSoInfoByName(), soName);
                    if (info != null) {
                        // A pair is queued only when DynamicSoUtils.isNewerVersion returns true
                        // for the built-in version against the configured one.
                        if (DynamicSoUtils.isNewerVersion(info.version, version)) {
                            fetchList.add(new Pair<>(info, version));
                        }
                    }
                }
            }
            if (fetchList.isEmpty()) {
                return;
            }
            fetchSoFixes(fetchList);
        } catch (Exception e) {
            Logger.e("SoAdvancedFixTask", "checkSoFixConfig", e);
        }
    }

    private static void fetchSoFixes(List<Pair<SoBuildInfo, String>> fixSoList) {
        final String[] listDirs = DynamicSOTask.listSoDirs();
        if (listDirs.length == 0) {
            return;
        }
        final String soDirPath = PddSoLoader.getSoDirPath();
        if (TextUtils.isEmpty(soDirPath)) {
            return;
        }
        for (Iterator<Pair<SoBuildInfo, String>> iterator = NullSafeOps.safeListIterator(fixSoList);
             iterator.hasNext(); ) {
            Pair<SoBuildInfo, String> pair = iterator.next();
            final SoBuildInfo info = pair.first;
            final String targetVersion = pair.second;
            // When a suitable directory is already installed, this so gets no fetch and no monitor
            // report, only a log line.
            Pair<Boolean, String> result = findMatchingVersion(listDirs, soDirPath, info, targetVersion);
            if (UnboxGuard.unboxBoolean(result.first)) {
                Logger.i("SoAdvancedFixTask", "checkFetch soName:" + info.soName + ",target version:" + targetVersion + ",already find version:" + result.second);
                continue;
            }
            Logger.i("SoAdvancedFixTask", "checkFetch soName:" + info.soName + ",target version:" + targetVersion + ",start");
            SoMonitor.reportSoAdvancedFix("start", info, targetVersion, null);
            // One fetch is started per so name; the listener captures info, targetVersion and the
            // outer soDirPath, which is why they are final, and reuses that path in onReady.
            DynamicSOTask.checkAndFetchSo(Arrays.asList(new String[]{info.soName}), new DynamicSOTask.SoReadyListener() {
                @Override
                public void onReady(String unique_name) {
                    // Rescan the so directories to verify the fetched version really arrived
                    String[] listDirs = DynamicSOTask.listSoDirs();
                    Pair<Boolean, String> result = findMatchingVersion(listDirs, soDirPath, info, targetVersion);
                    Logger.i("SoAdvancedFixTask", "checkFetch soName:" + info.soName + ",result:" + result.first + ",target version:" + targetVersion + ",find version:" + result.second);
                    // fake_success marks a fetch that reported ready although the rescan still
                    // finds no matching directory.
                    SoMonitor.reportSoAdvancedFix(UnboxGuard.unboxBoolean(result.first) ? "success" : "fake_success", info, targetVersion, (String) result.second);
                }

                @Override
                public void onFail(String unique_name, String error) {
                }
            }, "BS", true, true, 20000L, true);

        }
    }

    /**
     * Looks for an installed directory "lib{soName}_{virtualVersion}_..." whose version is not below the
     * target version and that contains the so file; returns whether one was found and its version.
     */
    private static Pair<Boolean, String> findMatchingVersion(String[] allDirs, String soDirPath, SoBuildInfo info, String targetVersion) {
        // For soName foo and virtualVersion 3 the prefix is libfoo_3_, so a directory libfoo_3_abc
        // is considered and must contain libfoo.so.
        String prefix = "lib" + info.soName + "_" + info.virtualVersion + "_";
        // Directories are tried in array order and the first one that passes both checks wins; if
        // none does, the result is (false, "").
        for (String dirName : allDirs) {
            if (dirName.startsWith(prefix)) {
                String dirVersion = DynamicSOTask.findVersionFromDir(soDirPath + "/" + dirName);
                if (!DynamicSoUtils.isNewerVersion(dirVersion, targetVersion)) {
                    File soFile = new File(soDirPath + "/" + dirName, "lib" + info.soName + ".so");
                    if (NullSafeOps.safeFileExists(soFile)) {
                        return new Pair<>(true, dirVersion);
                    }
                }
            }
        }
        return new Pair<>(false, "");
    }

}
