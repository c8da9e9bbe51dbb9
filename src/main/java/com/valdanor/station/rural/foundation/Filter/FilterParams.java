/*
 * Holds request values keyed by filter name, with "-1" meaning no value. get answers "-1" for
 * missing keys, toParams drops every "-1" entry and adds the page size, and hasActiveFilter
 * compares stored values with the first option a FilterDataStore holds for each key to tell
 * whether anything differs from the default.
 */
package com.valdanor.station.rural.foundation.Filter;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.rural.foundation.Filter.filter_more.FilterDataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterParams {
  private final Map<String, String> params = new HashMap<>();
  public String extra;
  /**
   * Static, so every instance sends the same page_size.
   */
  public static int pageSize = 20;

  private static final List<String> filterKeys = Arrays.asList(
      "duration_status",
      "retention_days",
      "notify_status",
      "notify_status",
      "content",
      "start_time",
      "end_time"
  );

  public FilterParams(int code) {}

  public static boolean isFilterKey(String key) {
    return filterKeys.contains(key);
  }

  /**
   * Example: options "a", "b", "c" with "a" and "c" selected give "a,c"; a null list or no
   * selection gives "-1". Null entries are skipped.
   */
  public static String joinSelectedCodes(List<RuralFilterStringEntity> filterList) {
    if (filterList == null) {
      return "-1";
    }

    List<String> codes = new ArrayList<>();
    Iterator iterator = NullSafeOps.safeListIterator(filterList);
    while (iterator.hasNext()) {
      RuralFilterStringEntity entity = (RuralFilterStringEntity) iterator.next();
      if (entity != null && entity.isSelect()) {
        codes.add(entity.getCode());
      }
    }

    String result;
    if (NullSafeOps.safeListSize(codes) > 0) {
      result = TextUtils.join(",", codes);
    } else {
      result = "-1";
    }
    return result;
  }

  /**
   * Changed only when the value is set, non-empty and differs from the first option's code.
   * Example: options "0", "3", "7" with "3" stored is a change, "0" is not. With no options any
   * set value counts.
   */
  private boolean isChanged(String key, FilterDataStore store) {
    String currentValue = get(key);
    boolean isDefault;
    if (NullSafeOps.safeListSize(store.getItems(key)) > 0) {
      isDefault = TextUtils.equals(currentValue, NullSafeOps.safeListGet(store.getItems(key), 0).getCode());
    } else {
      isDefault = false;
    }
    return !NullSafeOps.safeStringEquals("-1", currentValue)
        && !TextUtils.isEmpty(currentValue)
        && !isDefault;
  }

  public void put(String key, String value) {
    NullSafeOps.safeMapPut(params, key, value);
  }

  public void remove(String key) {
    params.remove(key);
  }

  public String get(String key) {
    return (String) NullSafeOps.safeMapGet(params, key) != null ? (String) NullSafeOps.safeMapGet(params, key) : "-1";
  }

  public void clear() {
    params.clear();
  }

  public Map<String, Object> toParams() {
    HashMap<String, Object> result = new HashMap<>();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      String value = entry.getValue();
      // Unset values are left out of the request entirely.
      if (TextUtils.equals("-1", value)) {
        continue;
      }

      String key = entry.getKey();
      NullSafeOps.safeMapPut(result, (String) entry.getKey(), value);
    }

    NullSafeOps.safeMapPut(result, "page_size", pageSize);
    return result;
  }

  /**
   * Stops at the first changed key, in the order listed.
   */
  public boolean hasActiveFilter(FilterDataStore store) {
    return isChanged("retention_days", store)
        || isChanged("track_order_type", store)
        || isChanged("print_tag", store)
        || isChanged("pick_code_type", store)
        || isChanged("receiver_mobile_is_empty", store)
        || isChanged("package_property", store)
        || isChanged("sms_transfer_tag", store)
        || isChanged("mixed_scan", store);
  }
}
