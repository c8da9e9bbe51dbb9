/*
 * Lists preload feature switches, each pairing an experiment key with a default that is passed
 * along when the switch is read. isEnabled resolves a constant through LegoUtils.getAbFlag, while
 * the static getFlag takes any key and asks the host's flow-control check directly.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;

public enum LegoPreloadAbFlag {

  LEGO_FIX_CACLE_DIRECT_LOAD(
      "ab_lego_android_fix_cache_direct_load_7010", false), LEGO_CLOSE_POPUP_WHEN_RESET(
      "ab_lego_android_close_popup_when_reset_6960", false), LEGO_LDS_CACHE_LOAD_ENABLE(
      "ab_lego_android_cache_load_enable_6630", true), ;

  private String abKey;

  /**
   * The false initializer is always replaced by the constructor argument.
   */
  private boolean defaultValue = false;

  LegoPreloadAbFlag(String abKey, boolean defaultValue) {
    this.abKey = abKey;
    this.defaultValue = defaultValue;
  }

  public static boolean getFlag(String abKey, boolean defaultValue) {
    return LegoDependency.getHost().isFlowControl(abKey, defaultValue);
  }

  public boolean isEnabled() {
    return LegoUtils.getAbFlag(abKey, defaultValue);
  }

}
