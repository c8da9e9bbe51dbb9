package com.valdanor.basiccomponent.nova_adaptor;

import android.content.Context;

import java.util.HashMap;

/**
 * Host-supplied callbacks for reporting and library loading. NovaAdapter.delegate is the default:
 * its report methods do nothing and it loads through SoLoaderUtil.
 */
public interface NovaReporter {

  /**
   * Stats reporter
   *
   * @param intExtras int extras
   * @param extras string extras
   * @param errInfoMap error info map
   * @param sampleRateMap sample rate map
   */
  void reportStats(
      int intExtras,
      HashMap<String, String> extras,
      HashMap<String, String> errInfoMap,
      HashMap<String, Long> sampleRateMap);

  /**
   * Event reporter
   *
   * @param intExtras int extras
   * @param eName event name
   * @param extras string extras
   * @param errInfoMap error info map
   * @param sampleRateMap sample rate map
   */
  void reportEvent(
      int intExtras,
      String eName,
      HashMap<String, String> extras,
      HashMap<String, String> errInfoMap,
      HashMap<String, Long> sampleRateMap);

  /**
   * Load library
   *
   * @param context context
   * @param libName library name
   * @return if load library success return true, or return false
   */
  boolean loadLibrary(Context context, String libName);
}
