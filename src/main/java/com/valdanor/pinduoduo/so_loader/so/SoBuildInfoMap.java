/*
 * Holds the build-time descriptions of the app's native libraries for the device ABI in two maps,
 * one keyed by so name and one by unique name. Each registered entry's version also goes into
 * PddSoLoader, and each non-type-2 name is passed on as a dynamic name. ensureInit runs the full
 * load once under a lock, and every map getter calls it first. parseSoInfoByName can register a
 * single library before that, and falls back to the full load when the name is not found.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SoBuildInfoMap {
    private static final Object initLock = new Object();
    /**
     * Initial capacities come from AppBuildConfig fields chosen by ABI, the same ones doInit uses
     * for its list sizes.
     */
    private static final Map<String, SoBuildInfo> soInfoByName = new ConcurrentHashMap<>(DeviceUtils.is64Bit()
            ? AppBuildConfig.maxPoolSize : AppBuildConfig.maxThreadCount);
    private static final Map<String, SoBuildInfo> soInfoByUniqueName = new ConcurrentHashMap<>(DeviceUtils.is64Bit()
            ? AppBuildConfig.maxPoolSize : AppBuildConfig.maxThreadCount);
    private static volatile boolean initialized = false;

    public static Map<String, SoBuildInfo> getSoInfoByName() {
        ensureInit();
        return soInfoByName;
    }

    public static Map<String, SoBuildInfo> getSoInfoByUniqueName() {
        ensureInit();
        return soInfoByUniqueName;
    }

    /**
     * Returns the entries whose soBuildType equals soType. Only types 2 to 4 are accepted; any
     * other type logs an error and returns an empty list.
     */
    public static List<SoBuildInfo> getSoInfosByType(int soType) {
        List<SoBuildInfo> infoList = new ArrayList<>();
        if (soType <= 1 || soType > 4) {
            Logger.e("SoBuildInfoMap", "soType illegal return empty");
            return infoList;
        }
        Map<String, SoBuildInfo> infoMap = getSoInfoByName();
        for (SoBuildInfo info : infoMap.values()) {
            if (info == null) {
                continue;
            }

            if (info.soBuildType == soType) {
                infoList.add(info);
            }
        }
        return infoList;
    }

    /**
     * Copies a type 2 entry found by name into a BuildInSoInfo. Returns null for a null or unknown
     * name, another type, or fields that fail isValid.
     */
    static BuildInSoInfo getBuildInSoInfo(String soName) {
        if (soName == null) {
            return null;
        }
        SoBuildInfo soInfo = NullSafeOps.safeMapGet(getSoInfoByName(), soName);
        if (soInfo == null) {
            return null;
        }
        // only build-in so (type 2) are described here
        if (soInfo.soBuildType != 2) {
            return null;
        }
        BuildInSoInfo buildInSoInfo = new BuildInSoInfo();
        buildInSoInfo.soName = soInfo.soName;
        buildInSoInfo.vVersion = soInfo.virtualVersion;
        buildInSoInfo.md5 = soInfo.md5;
        buildInSoInfo.version = soInfo.version;
        if (!buildInSoInfo.isValid()) {
            return null;
        }
        return buildInSoInfo;
    }

    public static void init() {
        ensureInit();
    }

    /**
     * Does nothing once initialised or when the name is already present. 64-bit devices look the
     * name up with findSoBuildInfoByName and others with findSoBuildInfo. A found non-type-2 entry
     * is also added to PddSoLoader's dynamic names. An unknown name triggers the full load
     * instead.
     */
    public static void parseSoInfoByName(String soName) {
        if (initialized) {
            return;
        }
        if (soInfoByName.containsKey(soName)) {
            return;
        }
        SoBuildInfo soBuildInfo = null;
        if (DeviceUtils.is64Bit()) {
            soBuildInfo = AppBuildConfig.findSoBuildInfoByName(soName);
        } else {
            soBuildInfo = AppBuildConfig.findSoBuildInfo(soName);
        }

        if (soBuildInfo != null) {
            Logger.i("SoBuildInfoMap", "parseSoBuildInfoByName " + soName);
            registerSoInfo(soBuildInfo);
            if (soBuildInfo.soBuildType != 2) {
                PddSoLoader.addDynamicSoName(soBuildInfo.soName);
            }
        } else {
            Logger.i("SoBuildInfoMap", "parseSoBuildInfoByName all");
            ensureInit();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Uses double-checked locking on the volatile flag. The flag is set only after doInit returns,
     * so getters wait instead of returning partly filled maps.
     */
    private static void ensureInit() {
        if (initialized) return;
        synchronized (initLock) {
            if (initialized) return;
            doInit();
            initialized = true;
        }
    }

    /**
     * Fills a list with the build infos for the device ABI, registers each one, and then hands all
     * collected non-type-2 names to PddSoLoader in one call.
     */
    private static void doInit() {
        Set<String> dynamicSoNames = new HashSet<>();
        List<SoBuildInfo> componentInfos;
        if (DeviceUtils.is64Bit()) {
            componentInfos = new ArrayList<>(AppBuildConfig.maxPoolSize);
            Logger.i("SoBuildInfoMap", "init 64");
            AppBuildConfig.addSoBuildInfosV64(componentInfos);
        } else {
            componentInfos = new ArrayList<>(AppBuildConfig.maxThreadCount);
            Logger.i("SoBuildInfoMap", "init v7a");
            AppBuildConfig.addSoBuildInfosV7(componentInfos);
        }
        loadComponentSo(componentInfos, dynamicSoNames);
        PddSoLoader.setDynamicSoNames(dynamicSoNames);
    }

    private static void loadComponentSo(List<SoBuildInfo> componentInfos, Set<String> dynamicSoNames) {
        Logger.v("SoBuildInfoMap", "loadComponentSo list size:" + NullSafeOps.safeListSize(componentInfos));
        if (componentInfos.isEmpty()) {
            return;
        }
        // An exception ends the loop, but earlier entries stay registered and the names collected
        // so far are still handed on. ensureInit still marks initialisation done.
        try {
            for (SoBuildInfo componentInfo : componentInfos) {
                registerSoInfo(componentInfo);
                if (componentInfo.soBuildType != 2) {
                    dynamicSoNames.add(componentInfo.soName);
                }
            }
        } catch (Exception e) {
            Logger.e("SoBuildInfoMap", "loadComponentSo error:%s" + e);
        }
    }

    /**
     * Records the virtual version, and the compat version when it is not empty, in PddSoLoader,
     * then stores the entry under both keys. A later entry with the same key replaces the earlier
     * one.
     */
    private static void registerSoInfo(SoBuildInfo soInfo) {
        PddSoLoader.putLibToVersion(soInfo.soName, soInfo.virtualVersion);
        if (!TextUtils.isEmpty(soInfo.compatVersion)) {
            PddSoLoader.putLibToExtraVersions(soInfo.soName, soInfo.compatVersion);
        }
        NullSafeOps.safeMapPut(soInfoByUniqueName, soInfo.uniqueName, soInfo);
        NullSafeOps.safeMapPut(soInfoByName, soInfo.soName, soInfo);
    }
}
