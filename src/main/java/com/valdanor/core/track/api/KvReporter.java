/*
 * Sends key-value data under a numeric tag, with string context beside values that are floats,
 * strings or longs.
 */
package com.valdanor.core.track.api;

import java.util.Map;

public interface KvReporter {

  void reportMetrics(long tag, Map<String, String> context, Map<String, Float> metrics);

  void reportDetailed(long tag, Map<String, String> context, Map<String, String> detailedKv,
      Map<String, Long> details);

  void reportKv(long tag, Map<String, String> kvs);
}
