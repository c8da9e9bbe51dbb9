/*
 * Compares dotted version strings segment by segment as integers and checks the running app
 * version against a range. isRightLarger and leftLargerRightVersion run the same comparison with
 * the arguments swapped, differing only on empty input; leftLargerOrEqualRightVersion adds a
 * text-equality check, and isHitAppVersion combines two such calls.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildInfo;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class VersionUtils {
    @Deprecated
    public static boolean largerVersion(String v1, String v2) {
        return isRightLarger(v1, v2);
    }

    public static boolean isRightLarger(String v1, String v2) {
        // An empty left with a non-empty right counts as right larger; two empty values give
        // false.
        if (TextUtils.isEmpty(v1) && !TextUtils.isEmpty(v2)) {
            return true;
        }

        if (TextUtils.isEmpty(v1) || TextUtils.isEmpty(v2) || TextUtils.equals(v1, v2)) {
            return false;
        }

        String[] v1Array = SafeCalls.split(v1, "\\.");
        String[] v2Array = SafeCalls.split(v2, "\\.");
        // The loop runs up to the longer string's length, and positions past an array's end read
        // as 0, so "1.2" and "1.2.0" compare equal.
        int maxLen = Math.max(SafeCalls.length(v1), SafeCalls.length(v2));

        // Segments compare as numbers, not text: "1.2" against "1.10" stops at 2 versus 10 and
        // returns true.
        for (int i = 0; i < maxLen; i++) {
            int v1Num = 0;
            if (i < v1Array.length) {
                v1Num = SafeCalls.parseIntSafely(v1Array[i]);
            }
            int v2Num = 0;
            if (i < v2Array.length) {
                v2Num = SafeCalls.parseIntSafely(v2Array[i]);
            }

            if (v1Num != v2Num) {
                if (v2Num > v1Num) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }


    public static boolean leftLargerOrEqualRightVersion(String left, String right) {
        // Equality here is textual, so "1.0" against "1.0.0" falls through to
        // leftLargerRightVersion, finds every segment equal, and returns false.
        if (TextUtils.equals(right, left)) {
            return true;
        }
        return leftLargerRightVersion(left, right);
    }

    /**
     * 判断v1最新版本是否大于v2
     */
    public static boolean leftLargerRightVersion(String v1, String v2) {
        // An empty left is never larger, even when the right is also empty; otherwise an empty
        // right always loses.
        if (TextUtils.isEmpty(v1)) {
            return false;
        }

        if (TextUtils.isEmpty(v2)) {
            return true;
        }

        String[] v2Array = SafeCalls.split(v2, "\\.");
        String[] v1Array = SafeCalls.split(v1, "\\.");

        int maxLen = Math.max(SafeCalls.length(v2), SafeCalls.length(v1));
        for (int i = 0; i < maxLen; i++) {
            int v2Num = 0;

            if (i < v2Array.length) {
                v2Num = SafeCalls.parseIntSafely(v2Array[i]);
            }

            int v1Num = 0;
            if (i < v1Array.length) {
                v1Num = SafeCalls.parseIntSafely(v1Array[i]);
            }

            if (v2Num != v1Num) {
                if (v1Num > v2Num) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * 判断当前版本号是否再最小和最大版本号之间，包含前后版本号
     */
    public static boolean isHitAppVersion(String minVersion, String maxVersion) {
        String appVersion = AppBuildInfo.getVersionName();
        // "-∞" and "+∞" leave that side unbounded, and both bounds are inclusive: with app version
        // 6.5.0, min "6.5.0" and max "+∞" give true.
        return (TextUtils.equals(minVersion, "-∞") || VersionUtils.leftLargerOrEqualRightVersion(appVersion, minVersion))
                && (TextUtils.equals(maxVersion, "+∞") || VersionUtils.leftLargerOrEqualRightVersion(maxVersion, appVersion));
    }
}
