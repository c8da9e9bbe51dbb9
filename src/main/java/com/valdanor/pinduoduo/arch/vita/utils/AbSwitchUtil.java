/*
 * Answers feature-switch queries by reading experiment values, either strings from the config
 * center parsed as booleans or direct AbTest flags, and most switches are forced on in beta
 * builds. Six switches are memoized in static Boolean fields, so the first call fixes their answer
 * for the rest of the process, while the others are re-read on every call. Some switches combine
 * others: auto clean depends on both recorder switches, and the pull-push fetch and query switches
 * are gated on a config-update check or the all-components switch.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class AbSwitchUtil {
  /**
   * Null means not yet read; each cached getter fills its field on the first call and returns the
   * stored value afterwards, so later experiment changes are not seen within this process.
   */
  private static Boolean accessRecorderEnabled;
  private static Boolean visitEnabled;
  private static Boolean versionRecorderEnabled;
  private static Boolean v3SoEnabled;
  private static Boolean defaultV3SoEnabled;
  private static Boolean predictAutoUpgradeEnabled;

  public static boolean isAccessRecorderEnabled() {
    if (accessRecorderEnabled == null) {
      // The config value is parsed before the beta flag is checked, so the config center is
      // queried even in beta builds; a missing key falls back to "false".
      accessRecorderEnabled =
          SafeCalls.parseBooleanSafely(VitaContext.getConfigCenter().getExpValue("ab_vita_access_recorder_7000", "false")) || AppBuildConfig.isBeta;
    }
    return UnboxGuard.unboxBoolean(accessRecorderEnabled);
  }

  public static boolean isVisitEnabled() {
    if (visitEnabled == null) {
      visitEnabled = SafeCalls.parseBooleanSafely(VitaContext.getConfigCenter().getExpValue("ab_vita_visit_7100", "false")) || AppBuildConfig.isBeta;
    }
    return UnboxGuard.unboxBoolean(visitEnabled);
  }

  public static boolean isVersionRecorderEnabled() {
    if (versionRecorderEnabled == null) {
      // Beta is checked first here, so on beta builds the config center is not consulted at all.
      versionRecorderEnabled = AppBuildConfig.isBeta
          || SafeCalls.parseBooleanSafely(VitaContext.getConfigCenter().getExpValue("ab_vita_version_recorder_6490", "false"));
    }
    return UnboxGuard.unboxBoolean(versionRecorderEnabled);
  }

  public static boolean isV3SoEnabled() {
    if (v3SoEnabled == null) {
      v3SoEnabled = AppBuildConfig.isBeta || AbTest.isTrue("vita_v3_so_7200", false);
    }
    return UnboxGuard.unboxBoolean(v3SoEnabled);
  }

  public static boolean isDefaultV3SoEnabled() {
    if (defaultV3SoEnabled == null) {
      defaultV3SoEnabled = AppBuildConfig.isBeta || AbTest.isTrue("vita_default_v3_so_7260", false);
    }
    return UnboxGuard.unboxBoolean(defaultV3SoEnabled);
  }

  public static boolean isPredictAutoUpgradeEnabled() {
    if (predictAutoUpgradeEnabled == null) {
      // Unlike its cached neighbours, this switch has no beta override: it is on only when the
      // experiment says so.
      predictAutoUpgradeEnabled = AbTest.isTrue("vita_predict_auto_upgrade_7240", false);
    }
    return UnboxGuard.unboxBoolean(predictAutoUpgradeEnabled);
  }

  /**
   * Not cached: outside beta the config value is re-read on each call.
   */
  public static boolean isPatrolReportMetaInfoEnabled() {
    return AppBuildConfig.isBeta || SafeCalls.parseBooleanSafely(VitaContext.getConfigCenter().getExpValue(
        "ab_vita_patrol_report_meta_info_6770", "false"));
  }

  /**
   * Outside beta, auto clean needs all three of access recording, version recording and its own
   * config flag; the recorder getters run first, so a false recorder skips the config lookup.
   */
  public static boolean isAutoCleanEnabled() {
    return AppBuildConfig.isBeta || (isAccessRecorderEnabled() && isVersionRecorderEnabled() && SafeCalls.parseBooleanSafely(
        VitaContext.getConfigCenter().getExpValue("ab_vita_auto_clean_6660", "false")));
  }

  /**
   * No beta override and no caching; this switch also opens the gate in the two pull-push switches
   * below.
   */
  public static boolean isPullPushAllComponentsEnabled() {
    return AbTest.isTrue("ab_vita_client_all_component_use_pull_push_6810", false);
  }

  /**
   * Defaults to true when the key is absent, the only switch here with that default.
   */
  public static boolean isRefreshInSubThreadEnabled() {
    return SafeCalls.parseBooleanSafely(VitaContext.getConfigCenter().getExpValue("ab_vita_refresh_in_sub_thread_6840", "true"));
  }

  public static boolean isPullPushFetchEnabled() {
    // The gate is checked before the beta flag, so even a beta build returns false while the
    // config has not updated and the all-components switch is off.
    if (!ConfigUpdateChecker.isConfigUpdated() && !isPullPushAllComponentsEnabled()) {
      return false;
    }
    return AppBuildConfig.isBeta || AbTest.isTrue("ab_vita_pull_push_fetch_6380", false);
  }

  public static boolean isPullPushQueryEnabled() {
    // Same gate as the fetch switch; only the final experiment key differs.
    if (!ConfigUpdateChecker.isConfigUpdated() && !isPullPushAllComponentsEnabled()) {
      return false;
    }
    return AppBuildConfig.isBeta || AbTest.isTrue("ab_vita_pull_push_query_6380", false);
  }

  public static boolean isForbidModeEnabled() {
    return AbTest.isTrue("vita_forbid_mode_7190", false) || AppBuildConfig.isBeta;
  }

  public static boolean isOptFetchComponentEnabled() {
    return AbTest.isTrue("vita_opt_fetch_component_7230", false)
            || AppBuildConfig.isBeta;
  }

  public static boolean isMergeRequestEnabled() {
    return AbTest.isTrue("vita_opt_merge_request_7230", false)
            || AppBuildConfig.isBeta;
  }
}
