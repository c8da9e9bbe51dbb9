/*
 * Compares dotted version strings segment by segment as integers and checks whether the app's
 * version name lies within a minimum and maximum bound. Missing segments count as zero and each
 * segment goes through parseIntSafely. isVersionAtLeast combines an exact string match with
 * isVersionHigher, and the range check uses it for both bounds.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class VersionUtil {

  @Deprecated
  public static boolean isVersionLowerLegacy(String version1, String version2) {
    return isVersionLower(version1, version2);
  }

  /**
   * True when version1 is lower than version2. An empty version1 with a non-empty version2
   * returns true. Both empty, or equal, returns false.
   */
  public static boolean isVersionLower(String version1, String version2) {
    if (TextUtils.isEmpty(version1) && !TextUtils.isEmpty(version2)) {
      return true;
    }
    if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2) || TextUtils.equals(
        version1, version2)) {
      return false;
    }
    String[] replace = NullSafeOps.safeStringSplit(version1, "\\.");
    String[] replace2 = NullSafeOps.safeStringSplit(version2, "\\.");
    // The bound is the longer string's character count, which is at least its segment count, so
    // extra rounds compare 0 with 0 and change nothing.
    int length = Math.max(NullSafeOps.safeStringLength(version1),
        NullSafeOps.safeStringLength(version2));
    for (int i = 0; i < length; ++i) {
      int newValue;
      // Missing segments count as 0, so "1.2" and "1.2.0" pass the string-equality check above,
      // tie in every round and give false.
      if (i < replace.length) {
        newValue = SafeCalls.parseIntSafely(replace[i]);
      } else {
        newValue = 0;
      }
      int oldValue;
      if (i < replace2.length) {
        oldValue = SafeCalls.parseIntSafely(replace2[i]);
      } else {
        oldValue = 0;
      }
      if (newValue != oldValue) {
        // Returns true when the first differing segment is larger in version2. Example: "1.2"
        // against "1.10" gives 2 vs 10, so true.
        return oldValue > newValue;
      }
    }

    return false;
  }

  /**
   * 版本1大于等于版本2
   */
  public static boolean isVersionAtLeast(String version1, String version2) {
    // Equal strings, including two nulls, count as at least; otherwise the answer is
    // isVersionHigher.
    if (TextUtils.equals(version2, version1)) {
      return true;
    }
    return isVersionHigher(version1, version2);
  }

  /**
   * 版本1比版本2新
   */
  public static boolean isVersionHigher(String version1, String version2) {
    // An empty version1 is never higher, and any non-empty version1 is higher than an empty
    // version2.
    if (TextUtils.isEmpty(version1)) {
      return false;
    }
    if (TextUtils.isEmpty(version2)) {
      return true;
    }
    // version2 is split into version and version1 into minVersion, so oldValue comes from
    // version1: "2.0" against "1.9" compares 2 with 1 in the first round and returns true.
    String[] version = NullSafeOps.safeStringSplit(version2, "\\.");
    String[] minVersion = NullSafeOps.safeStringSplit(version1, "\\.");
    int length = Math.max(NullSafeOps.safeStringLength(version2),
        NullSafeOps.safeStringLength(version1));
    for (int i = 0; i < length; ++i) {
      int newValue;
      if (i < version.length) {
        newValue = SafeCalls.parseIntSafely(version[i]);
      } else {
        newValue = 0;
      }
      int oldValue;
      if (i < minVersion.length) {
        oldValue = SafeCalls.parseIntSafely(minVersion[i]);
      } else {
        oldValue = 0;
      }
      // Missing segments count as 0, so "1.0" and "1" compare equal here and return false.
      if (newValue != oldValue) {
        return oldValue > newValue;
      }
    }

    return false;
  }

  /**
   * Both bounds are inclusive, and "-∞" as minVersion or "+∞" as maxVersion removes that bound.
   * Example: current "6.1", min "6.0", max "+∞" gives isVersionAtLeast("6.1", "6.0") true, so the
   * version is in range.
   */
  public static boolean isCurrentVersionInRange(String minVersion, String maxVersion) {
    String currentVersionName = AppBuildConfig.getVersionName();
    return (TextUtils.equals(minVersion, "-∞")
        || isVersionAtLeast(currentVersionName, minVersion)) && (
        TextUtils.equals(maxVersion, "+∞") || isVersionAtLeast(maxVersion, currentVersionName));
  }
}
