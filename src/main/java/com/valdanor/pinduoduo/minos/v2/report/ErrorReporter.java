/*
 * Sends error events through the reporter of the current Minos provider and does nothing when no
 * provider is set. Each method tags the event with a type and the error code and reports under its
 * own fixed id.
 */
package com.valdanor.pinduoduo.minos.v2.report;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.minos.v2.Minos;

import java.util.HashMap;
import java.util.Map;

public class ErrorReporter {

  public static void reportError(int errorCode){
    Minos.Provider provider = Minos.getProvider();
    if (provider == null){
      return;
    }

    Map<String, String> tags = new HashMap<>();
    Map<String, String> fields = new HashMap<>();
    Map<String, Long> longs = new HashMap<>();
    Map<String, Float> floats = new HashMap<>();
    NullSafeOps.safeMapPut(tags, "type", "2");
    NullSafeOps.safeMapPut(tags, "error_code", String.valueOf(errorCode));
    provider.getReporter().report(91878L, tags, fields, floats, longs);
  }

  /**
   * Writes type and error_code into the caller's tags map, replacing any values already under
   * those keys.
   */
  public static void reportScoreUpdateError(int errorCode, Map<String, String> tags, Map<String, String> fields, Map<String, Float> floats, Map<String, Long> longs) {
      Minos.Provider provider = Minos.getProvider();
      if (provider == null)
          return;

      NullSafeOps.safeMapPut(tags, "type", "ScoreUpdateError");
      NullSafeOps.safeMapPut(tags, "error_code", String.valueOf(errorCode));

      provider.getReporter().report(92062L, tags, fields, floats, longs);
  }

}
