/*
 * Implements VitaManager.StatsReporter by only writing each stats event to the debug log through
 * Logger; nothing is sent anywhere else.
 */
package com.valdanor.pinduoduo.arch.vita.dummy;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.VitaManager;

import java.util.Map;

public class DummyVitaReporter implements VitaManager.StatsReporter {

  private static final String TAG = "vita.DummyVitaReporter";

  @Override
  public void onStats(
      String eventName,
      Map<String, String> tagsMap,
      Map<String, String> strValuesMap,
      Map<String, Float> floatDataMap,
      Map<String, Long> longDataMap) {
    // The event name and the four maps fill the five %s slots in order, so tagsMap appears under
    // "tagsMap" and strValuesMap under "strDataMap".
    Logger.d(
        TAG,
        "onStats, eventName: %s, tagsMap: %s, strDataMap: %s, floatDataMap: %s, longDataMap: %s",
        eventName,
        tagsMap,
        strValuesMap,
        floatDataMap,
        longDataMap);
  }

}
