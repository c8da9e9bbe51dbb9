/*
 * Keeps a per-component minimum-version table taken from a remote JSON list and answers whether a
 * local or preset component version hits that minimum. readListenerConfig copies the remote switch
 * into a key-value store, sets a "has opened" flag, then parses the config on a pool thread and
 * registers a listener that reparses on each change. parseConfig fills the shared concurrent map
 * and mirrors each entry as JSON in the store under its component id. updateMinVersion drops or
 * refreshes entries after a version change. The public queries first pass isOpenMinCompSwitch,
 * which needs both stored flags set, and they report every hit as a stats event.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.arch.foundation.Loggers;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.MinComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.BaseComponentLoggerUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MinCompVersionHelper {

    private static final String TAG = "Vita.MinCompVersionHelper";

    private static Loggers.TagLogger sLogger = BaseComponentLoggerUtil.getLogger(TAG);

    /**
     * A local version that is empty or equal to this value counts as not installed, and
     * parseConfig skips it.
     */
    private static String DEFAULT_VERSION = "0.0.0";

    /**
     * Maps a component id to its minimum-version entry. It is written from pool threads and read
     * by query callers, so it is a concurrent map.
     */
    private static Map<String, MinComponentInfo> sMinComponentInfoMap = new ConcurrentHashMap<>();

    private static Gson sGson = new Gson();

    /**
     * Same text as KEY_AB_OPEN_COMP_LONG_TAIL_CHECK, but this one is the store key, while the
     * other is the config-center key.
     */
    private static String MMKV_AB_OPEN_COMP_LONG_TAIL_CHECK = "open_comp_long_tail_check";

    private static String MMKV_COMP_LONG_TAIL = "comp_long_tail";

    private static String MMKV_KEY_HAS_OPEN_LONG_TAIL_CHECK = "has_open_long_tail_check";

    private static final String KEY_AB_OPEN_COMP_LONG_TAIL_CHECK = "open_comp_long_tail_check";

    private static final String KEY_MIN_COMPONENT_VERSION_CONFIG = "component.comp_long_tail_config";

    /**
     * Components whose dirName equals this value are matched by HTML file name instead of by their
     * own version.
     */
    private static String WEB_COMPONENT_DIR = "web.pinduoduo";

    private static String HTML_SUFFIX = ".html";

    /**
     * Created in readListenerConfig, or lazily in isOpenMinCompSwitch if a query runs first.
     */
    private static IVitaMMKV mmkv;

    /**
     * Becomes true only after the background task has parsed the initial config and registered the
     * listener. isHitPresetMinVersion uses it to decide whether to parse synchronously.
     */
    private static AtomicBoolean sHasRegister = new AtomicBoolean(false);

    public static void readListenerConfig() {
        // The store must exist before anything below reads or writes it.
        mmkv = VitaContext.getDelegate().createFetcher(MMKV_COMP_LONG_TAIL, true, null);
        IConfigCenter configCenter = VitaContext.getConfigCenter();
        // Without a config center, the switch value left in the store by an earlier call is used
        // as it is.
        if (configCenter != null) {
            boolean openCompLongTailCheck = configCenter.isFlowControl(KEY_AB_OPEN_COMP_LONG_TAIL_CHECK, false);
            mmkv.putBoolean(MMKV_AB_OPEN_COMP_LONG_TAIL_CHECK, openCompLongTailCheck).commit();
        }
        //是否打开开关
        boolean isOpenRegMister = mmkv.getBoolean(MMKV_AB_OPEN_COMP_LONG_TAIL_CHECK, false);
        sLogger.i("readListenerConfig isOpenRegMister : " + isOpenRegMister);
        // When the switch is off, clearing the "has opened" flag makes every later
        // isOpenMinCompSwitch call return false.
        if (!isOpenRegMister) {
            mmkv.putBoolean(MMKV_KEY_HAS_OPEN_LONG_TAIL_CHECK, false).commit();
            sLogger.i("readListenerConfig isOpenRegister is false");
            return;
        }
        if (!mmkv.getBoolean(MMKV_KEY_HAS_OPEN_LONG_TAIL_CHECK, false)) {
            mmkv.putBoolean(MMKV_KEY_HAS_OPEN_LONG_TAIL_CHECK, true).commit();
        }
        // Both the initial parse and the listener registration run off the caller's thread.
        // sHasRegister is set only once both have finished.
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "MinCompVersionHelper#readListenerConfig", () -> {
                    IConfigCenter configCenter1 = VitaContext.getConfigCenter();
                    if (configCenter1 != null) {
                        // The default "[]" parses to an empty list, and parseConfig then returns
                        // without changing anything.
                        parseConfig(configCenter1.getConfiguration(KEY_MIN_COMPONENT_VERSION_CONFIG, "[]"));
                    }
                    Configuration.getInstance().registerListener(KEY_MIN_COMPONENT_VERSION_CONFIG, new ConfigChangeListener() {
                        @Override
                        public void onConfigChanged(String key, String oldConfig, String newConfig) {
                            // Every change is reparsed on a pool thread. Because parseConfig is
                            // synchronized, overlapping reparses run one at a time.
                            ThreadPool.getInstance().computeTask(ThreadBiz.BS, "MinCompVersionHelper#parseConfig", () -> parseConfig(newConfig));
                        }
                    });
                    sHasRegister.set(true);
                });
    }

    /**
     * Gson turns the JSON array into MinComponentInfo items. Each item is then kept, refreshed or
     * removed according to the installed version of its component. Any exception stops processing
     * of the rest of the list, but items handled before it stay applied, and the error is logged
     * and reported with its stack trace.
     */
    private static synchronized void parseConfig(String config) {
        try {
            if (TextUtils.isEmpty(config)) {
                return;
            }
            List<MinComponentInfo> minComponentInfos = sGson.fromJson(config, new TypeToken<List<MinComponentInfo>>() {
            }.getType());
            if (minComponentInfos == null || minComponentInfos.isEmpty()) {
                return;
            }
            for (MinComponentInfo minComponentInfo : minComponentInfos) {
                if (minComponentInfo == null) {
                    continue;
                }
                // Items for components with no real local version leave both the map and the store
                // untouched.
                String localVersion = VitaContext.getFileManager().getComponentVersion(minComponentInfo.getCompId());
                if (TextUtils.isEmpty(localVersion) || DEFAULT_VERSION.equals(localVersion)) {
                    continue;
                }
                sLogger.i("parseConfig localVersion: " + localVersion + " minComponentInfo.getMinVersion(): " + minComponentInfo.getMinVersion());
                // An entry is kept only when largerVersion(localVersion, minVersion) returns true.
                // Otherwise the else branch removes it from the map and the store.
                if (VersionUtils.largerVersion(localVersion, minComponentInfo.getMinVersion())) {
                    // A JSON copy saved by an earlier parse lets an unchanged minimum skip the
                    // HTML rescan.
                    String minComponentInfoJson = mmkv.getString(minComponentInfo.getCompId(), "");
                    if (!TextUtils.isEmpty(minComponentInfoJson)) {
                        MinComponentInfo minComponentInfoMMKV = sGson.fromJson(minComponentInfoJson, MinComponentInfo.class);
                        if (minComponentInfoMMKV == null) {
                            continue;
                        }
                        String minVersion = minComponentInfo.getMinVersion();
                        // With no minimum version the item is skipped, and whatever the map
                        // already held for this id stays.
                        if (minVersion == null) {
                            continue;
                        }
                        sLogger.i("parseConfig minComponentInfoMMKV : " + minComponentInfoMMKV);
                        // For example, if the stored copy says 1.2.0 and the config still says
                        // 1.2.0, the stored copy with its HTML list is reused. If the config now
                        // says 1.4.0, the HTML list is rebuilt and the stored copy is overwritten.
                        if (minVersion.equals(minComponentInfoMMKV.getMinVersion())) {
                            sMinComponentInfoMap.put(minComponentInfo.getCompId(), minComponentInfoMMKV);
                            continue;
                        }
                        minComponentInfo = setHtmlListToComponentInfo(minComponentInfo);
                        sLogger.i("parseConfig minComponentInfo : " + minComponentInfo);
                        sMinComponentInfoMap.put(minComponentInfo.getCompId(), minComponentInfo);
                        mmkv.putString(minComponentInfo.getCompId(), sGson.toJson(minComponentInfo)).commit();
                        continue;
                    }
                    // No copy is stored yet, so the entry is built fresh, added to the map and
                    // persisted.
                    minComponentInfo = setHtmlListToComponentInfo(minComponentInfo);
                    sMinComponentInfoMap.put(minComponentInfo.getCompId(), minComponentInfo);
                    mmkv.putString(minComponentInfo.getCompId(), sGson.toJson(minComponentInfo)).commit();
                } else {
                    sLogger.i("parseConfig remove CompId: " + minComponentInfo.getCompId());
                    sMinComponentInfoMap.remove(minComponentInfo.getCompId());
                    mmkv.remove(minComponentInfo.getCompId()).commit();
                }
            }
        } catch (Exception e) {
            b_2.e(TAG, "parse config error", e);
            reportError(com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(e), "", null, null);
        }
    }

    /**
     * The query returns false when the switch is closed or the component is not installed.
     * Web-directory components are checked by HTML file. Any other component hits when it has an
     * entry and largerVersion returns true for its current local version, which is compared again
     * at query time because it can change after parsing. Each hit is reported.
     */
    public static boolean isHitMinVersion(String compId, String subFile) {
        if (!isOpenMinCompSwitch()) {
            return false;
        }
        LocalComponentInfo localComponentInfo = VitaFileManager.get().getLocalComponent(compId);
        if (localComponentInfo == null) {
            sLogger.w("isHitMinVersion componentKey: " + compId + " component info is null");
            return false;
        }
        sLogger.w("isHitMinVersion componentKey: " + compId + " dir: " + localComponentInfo.dirName);
        if (com.valdanor.pinduoduo.aop_defensor.SafeCalls.equals(WEB_COMPONENT_DIR, (Object) localComponentInfo.dirName)) {
            return isHitMinVersionWebDir(compId, subFile);
        } else {
            MinComponentInfo minComponentInfo = (MinComponentInfo) com.valdanor.pinduoduo.aop_defensor.SafeCalls.get(sMinComponentInfoMap, compId);
            sLogger.i("isHitMinVersion componentKey: " + compId + " fileName: " + subFile);
            boolean isHit = minComponentInfo != null
                    && VersionUtils.largerVersion(localComponentInfo.version, minComponentInfo.getMinVersion());
            if (isHit) {
                reportHitMinVersion(minComponentInfo, localComponentInfo.version, localComponentInfo.dirName, null);
            }
            return isHit;
        }
    }

    /**
     * A direct entry for compId counts as a hit at once. Otherwise every tracked id is scanned for
     * one whose HTML list contains subFile. The first match is reported with that component's
     * local version, or with "" if it is no longer installed. ConcurrentHashMap iteration order is
     * unspecified, so when several ids list the same file, which one gets reported is not fixed.
     */
    private static boolean isHitMinVersionWebDir(String compId, String subFile) {
        MinComponentInfo minComponentDirectInfo = (MinComponentInfo) com.valdanor.pinduoduo.aop_defensor.SafeCalls.get(sMinComponentInfoMap, compId);
        if (minComponentDirectInfo != null) {
            return true;
        }
        for (String key : sMinComponentInfoMap.keySet()) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            sLogger.i("isHitMinVersion key: " + key + " dir is web.pinduoduo");
            if (isHitHtml(key, subFile)) {
                LocalComponentInfo localComponentInfo1 = VitaFileManager.get().getLocalComponent(key);
                if (localComponentInfo1 != null) {
                    reportHitMinVersion((MinComponentInfo) com.valdanor.pinduoduo.aop_defensor.SafeCalls.get(sMinComponentInfoMap, key), localComponentInfo1.version, localComponentInfo1.dirName, null);
                } else {
                    reportHitMinVersion((MinComponentInfo) com.valdanor.pinduoduo.aop_defensor.SafeCalls.get(sMinComponentInfoMap, key), "", null, null);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a "min_comp_version" event. componentName and minVersion are added only when the entry
     * is non-null, and presetVersion only when it is non-empty. Exceptions are logged, so
     * reporting never fails the caller.
     */
    private static void reportHitMinVersion(MinComponentInfo minComponentInfo, String localVersion, String relativePath, String presetVersion) {
        try {
            VitaManager.StatsReporter iVitaReporter = VitaContext.getReporter();
            Map<String, String> tags = new HashMap<>();
            if (minComponentInfo != null) {
                tags.put("componentName", minComponentInfo.getCompId());
                tags.put("minVersion", minComponentInfo.getMinVersion());
            }
            tags.put("relativePath", relativePath);
            tags.put("localVersion", localVersion);
            if (!TextUtils.isEmpty(presetVersion)) {
                tags.put("presetVersion", presetVersion);
            }
            iVitaReporter.onStats("min_comp_version", null, tags, null, null);
        } catch (Exception e) {
            sLogger.e(e, "reportHitMinVersion exception");
        }
    }

    /**
     * Uses the same event name as hit reports but adds an error_msg tag. Empty component and
     * version arguments are left out of the tags.
     */
    private static void reportError(String msg, String componentKey, String version, String version2) {
        try {
            VitaManager.StatsReporter iVitaReporter = VitaContext.getReporter();
            Map<String, String> tags = new HashMap<>();
            if (!TextUtils.isEmpty(componentKey)) {
                tags.put("componentName", componentKey);
            }
            if (!TextUtils.isEmpty(version)) {
                tags.put("updateVersion", version);
            }
            if (!TextUtils.isEmpty(version2)) {
                tags.put("presetVersion", version2);
            }
            tags.put("error_msg", msg);
            iVitaReporter.onStats("min_comp_version", null, tags, null, null);
        } catch (Exception e) {
            sLogger.e(e, "reportError exception");
        }
    }

    /**
     * The match is an exact string comparison of fileName against the stored relative paths. A
     * missing entry or an empty HTML list gives false.
     */
    private static boolean isHitHtml(String compId, String fileName) {
        MinComponentInfo minComponentInfo = (MinComponentInfo) com.valdanor.pinduoduo.aop_defensor.SafeCalls.get(sMinComponentInfoMap, compId);
        if (minComponentInfo != null) {
            List<String> htmlList = minComponentInfo.getHtmlList();
            if (htmlList != null && !htmlList.isEmpty()) {
                sLogger.i("isHitMinVersion componentKey: " + compId + " fileName: " + fileName);
                return htmlList.contains(fileName);
            }
            return false;
        }
        return false;
    }

    /**
     * Only ids already in the map are touched, so an update never adds an entry.
     */
    public static void updateMinVersion(String compId, String version) {
        if (TextUtils.isEmpty(compId) || TextUtils.isEmpty(version)) {
            sLogger.w("updateMinVersion componentKey: " + compId + " version: " + version);
            return;
        }
        try {
            if (!isOpenMinCompSwitch()) {
                return;
            }
            if (sMinComponentInfoMap.containsKey(compId)) {
                MinComponentInfo minComponentInfo = (MinComponentInfo) com.valdanor.pinduoduo.aop_defensor.SafeCalls.get(sMinComponentInfoMap, compId);
                if (minComponentInfo != null) {
                    // Once the new version reaches the minimum (left >= right), the entry is no
                    // longer needed and is removed from both the map and the store.
                    if (VitaUtils.leftLargerOrEqualRightVersion(version, minComponentInfo.getMinVersion())) {
                        sLogger.w("updateMinVersion remove componentKey: " + compId + " version: " + version + " minVersion: " + minComponentInfo.getMinVersion());
                        sMinComponentInfoMap.remove(compId);
                        mmkv.remove(minComponentInfo.getCompId()).commit();
                        return;
                    }
                    // The version is still below the minimum, so the HTML list is rebuilt from the
                    // component's current files and the entry is persisted again.
                    minComponentInfo = setHtmlListToComponentInfo(minComponentInfo);
                    sMinComponentInfoMap.put(compId, minComponentInfo);
                    mmkv.putString(minComponentInfo.getCompId(), sGson.toJson(minComponentInfo)).commit();
                }
            }
        } catch (Exception e) {
            sLogger.e(e, "updateMinVersion exception");
            reportError(com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(e), compId, version, null);
        }
    }

    /**
     * Changes and returns the same object it was given. Only web-directory components that are
     * installed get a new HTML list, and an empty scan leaves any earlier list in place.
     */
    private static MinComponentInfo setHtmlListToComponentInfo(MinComponentInfo minComponentInfo) {
        LocalComponentInfo localComponentInfo = VitaFileManager.get().getLocalComponent(minComponentInfo.getCompId());
        if (localComponentInfo == null) {
            return minComponentInfo;
        }
        if (com.valdanor.pinduoduo.aop_defensor.SafeCalls.equals(WEB_COMPONENT_DIR, (Object) localComponentInfo.dirName)) {
            List<String> htmlFileList = new ArrayList<>();
            getHtmlFile(localComponentInfo, htmlFileList);
            if (!htmlFileList.isEmpty()) {
                minComponentInfo.setHtmlList(htmlFileList);
            }
        }
        return minComponentInfo;
    }

    /**
     * Appends to the caller's list each kept file whose relative path ends in ".html", with a
     * case-sensitive match. If an exception is raised, it is logged and the list may hold only the
     * paths gathered before it.
     */
    private static void getHtmlFile(LocalComponentInfo localComponentInfo, List<String> htmlFileList) {
        try {
            List<String> filesInRelativePath = VitaFileManager.get().readKeepFiles(localComponentInfo.dirName, localComponentInfo.uniqueName, localComponentInfo.version);
            for (String relativePath : filesInRelativePath) {
                if (relativePath.endsWith(HTML_SUFFIX)) {
                    htmlFileList.add(relativePath);
                }
            }
            for (String htmlFile : htmlFileList) {
                sLogger.i("htmlFile relativePath: " + htmlFile);
            }
        } catch (Exception e) {
            sLogger.e(e, "getHtmlFile exception");
        }
    }

    /**
     * Checks a preset version, rather than the installed one, against the configured minimum. Any
     * exception is logged and reported, and the method returns false.
     */
    public static boolean isHitPresetMinVersion(String compId, String version) {
        if (TextUtils.isEmpty(compId)) {
            sLogger.w("isHitPresetMinVersion compId is empty");
            return false;
        }
        try {
            if (!isOpenMinCompSwitch()) {
                return false;
            }
            // When nothing has been parsed yet and the background registration has not finished,
            // the config is parsed on the caller's thread so that an early call still sees the
            // minimums.
            if (sMinComponentInfoMap.isEmpty() && (!sHasRegister.get())) {
                IConfigCenter configCenter = VitaContext.getConfigCenter();
                if (configCenter != null) {
                    parseConfig(configCenter.getConfiguration(KEY_MIN_COMPONENT_VERSION_CONFIG, "[]"));
                }
            }
            if (!sMinComponentInfoMap.containsKey(compId)) {
                return false;
            }
            MinComponentInfo minComponentInfo = (MinComponentInfo) com.valdanor.pinduoduo.aop_defensor.SafeCalls.get(sMinComponentInfoMap, compId);
            if (minComponentInfo != null && VersionUtils.largerVersion(version, minComponentInfo.getMinVersion())) {
                LocalComponentInfo localComponentInfo = VitaFileManager.get().getLocalComponent(compId);
                // The installed version is reported alongside the preset version, or "" when the
                // component is not installed.
                reportHitMinVersion(minComponentInfo, localComponentInfo != null ? localComponentInfo.version : "", "", version);
                return true;
            }
        } catch (Exception e) {
            sLogger.e(e, "isHitPresetMinVersion exception");
            reportError(com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(e), compId, null, version);
        }
        return false;
    }

    /**
     * Returns true only when both the "has opened" flag and the stored remote switch are true, and
     * both are set only through readListenerConfig.
     */
    private static boolean isOpenMinCompSwitch() {
        if (mmkv == null) {
            mmkv = VitaContext.getDelegate().createFetcher(MMKV_COMP_LONG_TAIL, true, null);
        }
        if (!mmkv.getBoolean(MMKV_KEY_HAS_OPEN_LONG_TAIL_CHECK, false)) {
            sLogger.d("isOpenMinCompSwitch has not open long tail check");
            return false;
        }
        // When the switch has since closed, the "has opened" flag is cleared too, so later calls
        // stop at the first check.
        if (!mmkv.getBoolean(MMKV_AB_OPEN_COMP_LONG_TAIL_CHECK, false)) {
            sLogger.d("isOpenMinCompSwitch ab open comp long tail check is closed");
            mmkv.putBoolean(MMKV_KEY_HAS_OPEN_LONG_TAIL_CHECK, false).commit();
            return false;
        }
        return true;
    }
}
