/*
 * Picks a bundle name by comparing the app's version name against a JSON array of single-key
 * objects, each mapping a version to a bundle. matchVersion walks the parsed entries in array
 * order and compares each one through compareVersion. It returns the shared default or downgrade
 * result, or a new hit that carries the entry's bundle name.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.app.Application;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.commonutil.VersionUtils;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按版本映射选择bundle
 */
public class VersionMapMatcher {

    /**
     * 版本匹配结果的kind:
     * <p>
     * 0 -> 默认
     * 1 -> 命中版本，使用bundleName
     * 2 -> 需要降级但没有命中版本
     */
    static final VersionMatchResult defaultResult = new VersionMatchResult(0, "");
    static final VersionMatchResult downgradeResult = new VersionMatchResult(2, "");

    /**
     * One parsed array element: its first key and that key's string value.
     */
    static class VersionEntry {
        public String version;
        public String bundleName;

        public VersionEntry(String version, String bundleName) {
            this.version = version;
            this.bundleName = bundleName;
        }
    }

    public static class VersionMatchResult {
        final int kind;
        final String bundleName;

        public VersionMatchResult(int kind, String bundleName) {
            this.kind = kind;
            this.bundleName = bundleName;
        }
    }

    public static VersionMatchResult matchVersion(JSONArray configVersionMap) {
        if (configVersionMap == null || configVersionMap.length() == 0) {
            return defaultResult;
        }
        List<VersionEntry> list = parseVersionMap(configVersionMap);
        // Elements that are not objects or have no keys are dropped, so an array holding only
        // those also yields the default.
        if (SafeCalls.size(list) <= 0) {
            return defaultResult;
        }
        for (int i = 0; i < SafeCalls.size(list); i++) {
            final VersionEntry entry = SafeCalls.getAt(list, i);
            String versionStart = entry.version;
            String versionBundle = entry.bundleName;
            int cmp = compareVersion(versionStart);
            // Only the first entry can return the default: -1 ends the search, 0 is a hit, and 1
            // moves on. Later entries hit on -1 or 0. E.g. with results 1 then -1, the second
            // entry's bundle is used.
            if (i == 0) {
                //第一项
                if (cmp < 0) {
                    return defaultResult;
                } else if (cmp == 0) {
                    PLog.i("legoV8.vMapProcess", "hit version: " + "versionStart:" + versionStart + ", versionBundle:" + versionBundle);
                    return new VersionMatchResult(1, versionBundle);
                }
            } else {
                if (cmp <= 0) {
                    PLog.i("legoV8.vMapProcess", "hit version: " + "versionStart:" + versionStart + ", versionBundle:" + versionBundle);
                    return new VersionMatchResult(1, versionBundle);
                }
            }
        }
        // Reached when every entry compared as 1.
        PLog.i("legoV8.vMapProcess", "should downgrade but not hit version");
        return downgradeResult;
    }

    /**
     * Returns -1 when VersionUtils.versionCompare(version, current version name) is true, 0 when
     * the two strings are equal, and 1 otherwise. The equality check runs only when the first test
     * is false.
     */
    private static int compareVersion(String version) {
        Application application = LegoDependency.getHost().getApplication();
        if (VersionUtils.versionCompare(version, LegoDependency.getHost().getVersionName(application))) {
            return -1;
        } else if (TextUtils.equals(LegoDependency.getHost().getVersionName(application), version)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 每个对象取第一个key作为版本号，对应的值作为bundle
     */
    private static List<VersionEntry> parseVersionMap(JSONArray configVersionMap) {
        List<VersionEntry> list = new ArrayList<>();
        for (int i = 0; i < configVersionMap.length(); i++) {
            // Elements that are not objects, and objects with no keys, are skipped; only one key
            // is read from each object.
            JSONObject object = configVersionMap.optJSONObject(i);
            if (object != null) {
                Iterator<String> iterator = object.keys();
                if (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = object.optString(key);
                    list.add(new VersionEntry(key, value));
                }
            }
        }
        return list;
    }
}
