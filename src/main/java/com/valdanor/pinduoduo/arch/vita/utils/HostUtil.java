/*
 * Rewrites download URLs by swapping their host according to a host-to-host map read from
 * configuration. The map is loaded when the class initializes, and a listener registered at the
 * same time reloads it whenever that key changes. Lookups and reloads are synchronized on the
 * class, and a reload assigns a whole new map, so a lookup sees either the old or the new mapping.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostUtil {

  /**
   * Keys are hosts to replace and values the hosts to use; it starts empty, so no URL is rewritten
   * until valid configuration is loaded.
   */
  private static Map<String, String> hostMap = new HashMap<>();

  static {
    loadHostMap();
    // Registered once during class initialization; each change goes through the synchronized
    // reloadHosts rather than calling loadHostMap directly.
    Configuration.getInstance()
        .registerListener("component.download_host_replace", new ConfigChangeListener() {
          @Override
          public void onConfigChanged(String configKey, String value, String newValue) {
            Logger.i("Vita.HostUtil", "config change, %s", newValue);
            reloadHosts();
          }
        });
  }

  public static synchronized String replaceHost(String url) {
    String host = VitaUtils.getUrlHost(url);
    if (TextUtils.isEmpty(host)) {
      return url;
    }
    // With an entry from host A to host B, a URL whose host is A gets B in its place; a host with
    // no entry or an empty mapped value leaves the URL unchanged. Pattern.quote and
    // Matcher.quoteReplacement keep dots in the host and any dollar sign or backslash in the new
    // host literal.
    String newHost = (String) NullSafeOps.safeMapGet(hostMap, host);
    if (TextUtils.isEmpty(newHost)) {
      return url;
    }
    // Only the first occurrence of the host text is swapped, leaving any copy in the path or
    // query untouched.
    String newURL = url.replaceFirst(Pattern.quote(host), Matcher.quoteReplacement(newHost));
    Logger.i("Vita.HostUtil", "replace host from %s to %s, newURL is %s", host, newHost, newURL);
    return newURL;
  }

  public static synchronized boolean containsHost(String url) {
    String host = VitaUtils.getUrlHost(url);
    if (TextUtils.isEmpty(host)) {
      return false;
    }
    // Only checks for an entry; a host mapped to an empty value still counts here although
    // replaceHost would leave such a URL unchanged.
    return hostMap.containsKey(host);
  }

  /**
   * Synchronized with readers; it only assigns a new map reference and never edits the one readers use.
   */
  static synchronized void reloadHosts() {
    loadHostMap();
  }

  /**
   * Empty configuration or JSON that does not parse returns early and keeps the current map, so a
   * bad update keeps the previous mapping instead of clearing it.
   */
  private static void loadHostMap() {
    // Eg:
    // "{replacedHost1: newHost1, replacedHost2: newHost2}"
    String configration = Configuration.getInstance()
        .getConfiguration("component.download_host_replace", "");
    if (TextUtils.isEmpty(configration)) {
      return;
    }
    Map<String, String> tmpMap = GsonUtil2.fromJsonType(configration, new TypeToken<Map<String, String>>() {
    }.getType());
    if (tmpMap == null) {
      return;
    }
    hostMap = tmpMap;
  }
}
