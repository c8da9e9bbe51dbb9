/*
 * Holds the settings for one CDN fetch: timeout, retry counts, feature switches, an opaque tag,
 * query parameters, headers and one or more CdnNetMetrics monitors. Parameters and headers live in
 * ConcurrentHashMaps, which reject null keys and values, so the add methods filter out nulls with
 * a warning before inserting anything.
 */
package com.valdanor.basiccomponent.cdn.fetch;

import com.valdanor.basiccomponent.cdn.monitor.CdnNetMetrics;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CdnRequestOptions {


  private CdnNetMetrics monitor;

  /**
   * Created by addMonitor on first use and null until the first non-null monitor arrives, so
   * getMonitors can return null.
   */
  private List<CdnNetMetrics> monitors;

  /**
   * 待请求的 timeout 超时时间
   */
  public long timeout;

  /**
   * 指定某个请求的重试次数
   */
  public int retryCount = 0;

  private final Map<String, String> params = new ConcurrentHashMap<>();
  private final Map<String, String> headers = new ConcurrentHashMap<>();

  /**
   * Defaults are three connect retries and three read retries, with caching and reporting off and
   * fallback on; timeout and retryCount both start at 0.
   */
  public int connectRetries = 3;

  public int readRetries = 3;
  public boolean cacheEnabled = false;
  public boolean reportEnabled = false;
  public boolean fallbackEnabled = true;

  public Object tag;
  public void addHeader(String key, String value) {
    if (key == null || value == null) {
      Logger.w("Cdn.Options", "key or value may be null, key:" + key + ", value:" + value);
      return;
    }
   NullSafeOps.safeMapPut(headers, key, value);
  }

  public void addHeaders(Map<String, String> headers) {
    if (headers == null || NullSafeOps.safeMapSize(headers) == 0) {
      Logger.w("Cdn.Options", "headers or headers.size() may be null");
      return;
    }
    // Merges into the existing headers entry by entry; a null key or value in the argument is
    // dropped with a warning.
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      addHeader(entry.getKey(), entry.getValue());
    }
  }

  public void addParam(String key, String value) {
    if (key == null || value == null) {
      Logger.w("Cdn.Options", "key or value may be null, key:" + key + ", value:" + value);
      return;
    }
   NullSafeOps.safeMapPut(params, key, value);
  }

  /**
   * Returns the live map rather than a copy, so changes the caller makes apply to this request.
   */
  public Map<String, String> getParams() {
    return params;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public CdnNetMetrics getMonitor() {
    return monitor;
  }

  public void setMonitor(CdnNetMetrics monitor) {
    this.monitor = monitor;
  }

  public List<CdnNetMetrics> getMonitors() {
    return monitors;
  }

  public void addMonitor(CdnNetMetrics monitor) {
    if(monitor == null){
      return;
    }
    if(monitors == null){
      monitors = new CopyOnWriteArrayList<>();
    }
    monitors.add(monitor);
  }
}
