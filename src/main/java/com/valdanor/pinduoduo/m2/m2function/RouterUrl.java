/*
 * Builds location-style fields from the router URL held by the context, exposes them to scripts,
 * and forwards script requests to replace the location. parseRouterUrl returns the fields as a
 * map, which applyRouterUrl copies into a script table. buildUrlParts returns the same fields as a
 * flat array of alternating keys and values. origin, protocol and host are fixed strings, while
 * href, pathname, search and port are taken from the URL.
 */
package com.valdanor.pinduoduo.m2.m2function;

import static com.valdanor.pinduoduo.m2.value.OpDispatcher.getArg;
import static com.valdanor.pinduoduo.m2.value.OpDispatcher.getArgCount;
import static com.valdanor.pinduoduo.m2.value.OpDispatcher.pushTable;
import static com.valdanor.pinduoduo.m2.value.OpDispatcher.pushUndefined;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouterUrl {

  /**
   * Pushes undefined when the context has no routerUrl property; otherwise it pushes a table with
   * one string entry per parsed field.
   */
  public static void applyRouterUrl(ExpressionContext L, LegoContext context) {
    String netUrl = (String) context.getProperty("routerUrl");

    if (netUrl == null) {
      pushUndefined(L);
      return;
    }
    HashMap<Object, JsValue> value = new HashMap<>();
    Map<String, String> map = parseRouterUrl(netUrl);
    for (Map.Entry<String, String> entry : map.entrySet()) {
      NullSafeOps.safeHashMapPut(value, entry.getKey(), new JsValue(entry.getValue()));
    }
    pushTable(value, L);
  }

  public static Map<String, String> parseRouterUrl(String netUrl) {
    Uri uri = Uri.parse(netUrl);
    Map<String, String> map = new HashMap<>();
    String defaultOriginStr = "pinduoduo://com.valdanor.pinduoduo/";
    NullSafeOps.safeMapPut(map, "origin", defaultOriginStr);
    // A leading slash is dropped so it is not doubled after the origin's trailing slash; for
    // example, "/goods.html?id=1" gives an href of the origin followed by "goods.html?id=1".
    String cacheStr = netUrl.startsWith("/") ? SafeOperations.safeSubstring(netUrl, 1) : netUrl;
    NullSafeOps.safeMapPut(map, "href", defaultOriginStr + cacheStr);
    String protocolStr = "pinduoduo:";
    NullSafeOps.safeMapPut(map, "protocol", protocolStr);
    String hostStr = "com.valdanor.pinduoduo";
    NullSafeOps.safeMapPut(map, "host", hostStr);
    NullSafeOps.safeMapPut(map, "pathname", uri.getPath());
    // With no query, getEncodedQuery returns null and search is then empty.
    String searchStr = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
    NullSafeOps.safeMapPut(map, "search", searchStr);
    // Uri.getPort returns -1 when the URL has no port, so port is then the string "-1".
    NullSafeOps.safeMapPut(map, "port", uri.getPort() + "");
    return map;
  }

  /**
   * Passes the first argument, as a string, to the context's location replace. An empty string is
   * ignored, and undefined is pushed in every case.
   */
  public static void locationReplace(ExpressionContext L, LegoContext context) {
    if (getArgCount(L) == 0) {
      pushUndefined(L);
      return;
    }
    String url = getArg(0, L).toString();
    if (!TextUtils.isEmpty(url)) {
      context.onLocationReplace(url);
    }
    pushUndefined(L);
  }

  /**
   * Holds the same fields as parseRouterUrl, laid out as key and value pairs: even slots hold the
   * names and odd slots the values, 14 entries in all.
   */
  public static String[] buildUrlParts(String netUrl) {
    Uri uri = Uri.parse(netUrl);
    List<String> map = new ArrayList<>();

    map.add("origin");
    map.add("pinduoduo://com.valdanor.pinduoduo/");

    String cacheStr = netUrl.startsWith("/") ? SafeOperations.safeSubstring(netUrl, 1) : netUrl;
    map.add("href");
    map.add("pinduoduo://com.valdanor.pinduoduo/" + cacheStr);

    String protocolStr = "pinduoduo:";
    map.add("protocol");
    map.add(protocolStr);

    String hostStr = "com.valdanor.pinduoduo";
    map.add("host");
    map.add(hostStr);

    map.add("pathname");
    map.add(uri.getPath());

    String searchStr = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
    map.add("search");
    map.add(searchStr);

    map.add("port");
    map.add(uri.getPort() + "");

    return map.toArray(new String[map.size()]);
  }
}
