/*
 * Declares reporting calls: counters keyed by an int element with a delta, optionally an increment
 * or a daily variant; key-value maps as one object map or split by value type; a model-keyed
 * variant; and a tag set.
 */
package com.valdanor.almighty.report;

import java.util.Map;
import java.util.Set;

public interface AlmightyReporter {

    void reportCount(int element, int delta);

    void reportCount(int element, int delta, int inc);

    void reportCountDaily(int element, int delta);

    void reportKV(int element, Map<String, Object> map);

    void reportKV(int elementId, Map<String, String> string,
                  Map<String, String> errorIssue, Map<String, Long> longMap, Map<String, Float> floatMap);

    void reportPMM(long modelId, Map<String, String> string, Map<String, String> parsed,
                   Map<String, Long> longMap, Map<String, Float> floatMap);

    void setTags(Set<String> set);

}
