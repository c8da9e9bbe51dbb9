/*
 * Gathers the remote-config strings stored under exp_record_fixed_0 up to exp_record_fixed_(N-1)
 * into a new map, where N comes from configuration with a default of 4.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class ExposureRecordUtil {
  private static final int maxFixedExpCount = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.max_fixed_exp_cnt", "4"), 4);
  public static Map<String, String> getFixedExposureRecords() {
    Map<String, String> result = new HashMap<>();
    for (int i = 0; i < maxFixedExpCount; i++) {
      String key = "exp_record_fixed_" + i;
      String fixedValue = RemoteConfig.getInstance().getStringWithDefault(key,"");
      // Empty or absent values are dropped, so with N = 4 and only key 2 set, the map holds one
      // entry.
      if (!TextUtils.isEmpty(fixedValue)) {
        NullSafeOps.safeMapPut(result, key, fixedValue);
      }
    }
    return result;
  }
}
