/*
 * Supplies the component clean configuration, read as JSON from the config center under a fixed
 * key, with a built-in default JSON handed over as the fallback value.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.arch.vita.cleaner.CleanConfig;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

public class CleanConfigUtil {
  /**
   * Passed to the config lookup as its fallback, so this is the text parsed when no stored
   * configuration is returned.
   */
  private static final String DEFAULT_CLEAN_CONFIG_JSON = "{"
      + "\"file_threshold\":340,"
      + "\"target_size\":320,"
      + "\"active_days\":30,"
      + "\"cold_start_times\":7,"
      + "\"days_without_use\":30,"
      + "\"keep_tags\":[\"so\",\"builtInOnly\"],"
      + "\"clean_tags\":[\"resource\",\"code\"]"
      + "}";

  public static CleanConfig getCleanConfig() {
    String conf = VitaContext.getConfigCenter()
        .getConfiguration("component.vita_clean_config", DEFAULT_CLEAN_CONFIG_JSON);
    CleanConfig conf2 = JSONFormatUtils.fromJson(conf, CleanConfig.class);
    // A null parse result gives a CleanConfig built with its no-argument constructor, so the
    // defaults there apply rather than those in the JSON above.
    if (conf2 == null) {
      return new CleanConfig();
    }
    return conf2;
  }
}
