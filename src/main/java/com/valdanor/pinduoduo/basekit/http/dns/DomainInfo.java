/*
 * Plain holder for one resolved host: its name, URL, IP list, expired flag and extra string pairs,
 * with a multi-line toString that omits the expired flag.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomainInfo {
  public String host;
  public String url;
  public List<String> ip;
  public boolean expired;
  public Map<String, String> extraMap = new HashMap<>();

  /**
   * Null or empty gives ""; otherwise each value is followed by ", ", so ["a","b"] gives "a, b, ".
   */
  private String list2Str(List<String> list) {
    if (list == null || list.size() == 0) {
      return "";
    } else {
      StringBuilder sb = new StringBuilder();
      for (String value : list) {
        sb.append(value).append(", ");
      }
      return sb.toString();
    }
  }

  @Override
  public String toString() {
    return "host: " + host + "\n" +
        "url: " + url + "\n" +
        "extra: " + extraMap + "\n" +
        "ip: " + list2Str(ip);
  }
}
