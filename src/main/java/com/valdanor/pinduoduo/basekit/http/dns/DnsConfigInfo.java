/*
 * Holds the HTTP DNS settings that Gson fills from JSON, and builds the ordered list of resolver
 * request URLs from them. getHttpdnsRequestUrls fills two cached lists, IPv4 and IPv6, on first
 * use through randomUrls, and falls back to fixed URLs if that throws. banRequestUrl moves a URL
 * to the end of those same lists, so later calls try it last. Both methods are synchronized on the
 * instance because they share the cached lists. isValidHost filters host names with an optional
 * blacklist regex, then an optional whitelist regex plus preloadHostList, compiling each pattern
 * once.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class DnsConfigInfo {
  private static final String TAG = "DnsConfigInfo";

  @Expose(deserialize = false, serialize = false)
  private List<String> sortedRequestList = new ArrayList<>();

  @Expose(deserialize = false, serialize = false)
  private List<String> sortedIpv6RequestList = new ArrayList<>();

  @SerializedName("dns_ttl_max")
  public int dns_ttl_max = 60;

  @SerializedName("dns_bg_ttl_min_mobile")
  public int dns_bg_ttl_min_mobile = 600;

  @SerializedName("dns_bg_ttl_min")
  public int dns_bg_ttl_min = 600;

  @SerializedName("refresh_interval")
    public int refresh_interval = 500;

  @SerializedName("scheme")
  public String scheme = "http";

  @SerializedName("path")
  public String path = "/d";
  @SerializedName("encryKey")
  public String encryKey = "";

  @SerializedName("hosts")
  public List<String> hosts = new ArrayList<>();

  @SerializedName("hosts_ipv6")
  public List<String> hostsIpv6 = new ArrayList<>();

  @SerializedName("params")
  public HashMap<String, String> params = new HashMap<>();

  @SerializedName("preload_host_list")
  public List<String> preloadHostList = new CopyOnWriteArrayList<>();

  @SerializedName("persistent_host_list")
  public List<String> persistentHostList = new CopyOnWriteArrayList<>();

  @SerializedName("pattern_str")
  public String patternStr = "";
  @SerializedName("black_pattern_str")
  public String blackPatternStr = "";

  @SerializedName("max_persistent_time")
  public long maxPersistentTime = 86400_000L;

  /**
   * Compiled from patternStr on first use and then reused, so changing patternStr afterwards has
   * no effect on it; transient keeps it out of serialization.
   */
  private transient Pattern pattern;
  private transient Pattern blackPattern;

  /**
   * Gson calls this no-arg constructor before applying JSON, so these defaults stay unless the
   * JSON sets the field, and a list in the JSON replaces the default list rather than adding to
   * it.
   */
  public DnsConfigInfo() {
    scheme = "http";
    hosts.add("101.35.212.35");
    hosts.add("101.35.204.35");
    path = "/d";
    params.put("ttl", "1");
    params.put("id", "YOUR_APP_ID");
    hostsIpv6.add("2402:4e00:1401:5602:0:98ad:4542:1130");
    encryKey = getDefaultAppKey();
  }

  private static String getDefaultAppKey() {
    StringBuilder key = new StringBuilder();
    key.append("YOUR_APP");
    key.append("_KEY");
    return  key.toString();
  }

  private List<String> randomUrls(List<String> hostList, boolean hostIsIpv6) throws URISyntaxException {
    List<String> tempUrls = new ArrayList<>();
    String userId = DnsDelegateProvider.getInstance().getUserId();
    // The day index is the millisecond clock divided by 86,400,000, so the digest, and with it the
    // host order, stays the same for one user for one day.
    String daily = MD5Utils.digest(userId + (System.currentTimeMillis() / (24L * 60 * 60 * 1000)));
    // A null digest falls back to a code of 1.
    int daliyCode = Math.abs(daily != null ? daily.hashCode() : 1);
    StringBuffer pathBuffer = new StringBuffer("");

    if (params != null) {
      for (Map.Entry<String, String> next : params.entrySet()) {
        if (next != null && !TextUtils.isEmpty(next.getKey()) && !TextUtils.isEmpty(next.getValue())) {
          pathBuffer.append(next.getKey()).append("=").append(next.getValue()).append("&");
        }
      }
      // Drops the trailing '&' left by the loop, so {ttl=1, id=x} gives "ttl=1&id=x" in map
      // iteration order; entries with an empty key or value are skipped.
      if (pathBuffer.length() > 0) {
        pathBuffer.deleteCharAt(pathBuffer.length() - 1);
      }
    }

    if (hostList.size() < 1) {
      throw new IllegalStateException("hosts is null");
    }


    // Works on a copy, so removing entries here leaves the config's host list intact.
    List<String> hosts = new ArrayList<>(hostList);

    while (!hosts.isEmpty()) {
      // Picks the next host by the same code each round, e.g. code 7 over [A,B,C] takes index 1
      // (B), then 7%2=1 over [A,C] (C), then A, giving B,C,A.
      int removeIndex = (daliyCode % hosts.size());
      String removeHost = hosts.remove(removeIndex);
      if (!TextUtils.isEmpty(removeHost)) {
        if (hostIsIpv6) {
          // An IPv6 literal must be bracketed to be used as a URI host.
          removeHost = "[" + removeHost + "]";
        }
        tempUrls.add((new URI(scheme, removeHost, path, pathBuffer.toString(), null)).toString());
      }
    }
    Logger.i(TAG, "random httpdns request urls:%s", tempUrls);
    return tempUrls;
  }

  /**
   * 将指定请求地址移到列表末尾
   */
  public synchronized void banRequestUrl(String url) {
    // Matches by equals, and a URL in neither list is ignored; removing then re-adding keeps the
    // other entries in their order.
    if (sortedRequestList.contains(url)) {
      sortedRequestList.remove(url);
      Logger.i(TAG, "banRequestUrl:%s", url);
      sortedRequestList.add(url);
    }
    if (sortedIpv6RequestList.contains(url)) {
      sortedIpv6RequestList.remove(url);
      Logger.i(TAG, "banRequestUrl:%s", url);
      sortedIpv6RequestList.add(url);
    }
  }

  /**
   * 获取httpdns 请求地址，按需排序
   */
  public synchronized List<String> getHttpdnsRequestUrls() {
    int ipStackType = DnsDelegateProvider.getInstance().getIpStackType();
    try {
      // Each list is built only while it is empty, so later changes to hosts or params are not
      // picked up once it has been filled.
      if (sortedRequestList.isEmpty()) {
        sortedRequestList.addAll(randomUrls(hosts, false));
      }

      if (sortedIpv6RequestList.isEmpty() && ipStackType == 2) {
        sortedIpv6RequestList.addAll(randomUrls(hostsIpv6, true));
      }
    } catch (Exception e) {
      List<String> default_url = new ArrayList<>();
      default_url.add("http://101.35.212.35/d?ttl=1&id=YOUR_APP_ID");
      default_url.add("http://101.35.204.35/d?ttl=1&id=YOUR_APP_ID");
      if (sortedRequestList.isEmpty()) {
        sortedRequestList = default_url;
      }
      if (DnsDelegateProvider.getInstance().getIpStackType() == 2) {
        List<String> default_url_ipv6 = new ArrayList<>();
        default_url_ipv6.add("http://[2402:4e00:1401:5602:0:98ad:4542:1130]/d?ttl=1&id=YOUR_APP_ID");
        sortedIpv6RequestList = default_url_ipv6;
      }
      Logger.e(TAG, "getHttpdnsRequestUrl:%s use default url:%s", e.getMessage(), sortedRequestList);
    }
    // Returns a fresh copy, so callers cannot change the cached order.
    List<String> httpdnsRequestList = new ArrayList<>();
    //ipStackType 为 2 且有 IPV6 地址时，优先使用 IPV6 地址
    if (ipStackType == 2 && (!sortedIpv6RequestList.isEmpty())) {
      httpdnsRequestList.addAll(sortedIpv6RequestList);
      httpdnsRequestList.addAll(sortedRequestList);
    } else {
      httpdnsRequestList.addAll(sortedRequestList);
    }
    Logger.i(TAG, "get httpdns request urls:%s", httpdnsRequestList);
    return httpdnsRequestList;
  }

  /**
   * Returns false for an empty host or a full match of the blacklist. It returns true when no
   * whitelist is set, and otherwise requires a full whitelist match or an exact entry in
   * preloadHostList.
   */
  public boolean isValidHost(String host) {
    if (TextUtils.isEmpty(host)) {
      return false;
    }
    try {
      if (!TextUtils.isEmpty(blackPatternStr)) {
        if (blackPattern == null) {
          blackPattern = Pattern.compile(blackPatternStr);
        }
        if (blackPattern.matcher(host).matches()) {
          return false;
        }
      }
      if (TextUtils.isEmpty(patternStr)) {
        return true;
      }
      if (pattern == null) {
        pattern = Pattern.compile(patternStr);
      }
      if (pattern != null) {
        boolean valid = pattern.matcher(host).matches();
        if (!valid && preloadHostList != null) {
          valid = preloadHostList.contains(host);
        }
        return valid;

      }
      return false;
    } catch (Throwable t) {
      Logger.w(TAG, "isValidHost error:%s", t);
    }
    return true;
  }

  @Override
  public String toString() {
    return "DnsConfigInfo{" +
        ", dns_ttl_max=" + dns_ttl_max +
        ", dns_bg_ttl_min_mobile=" + dns_bg_ttl_min_mobile +
        ", dns_bg_ttl_min=" + dns_bg_ttl_min +
        ", refresh_interval=" + refresh_interval +
        ", scheme='" + scheme + '\'' +
        ", path='" + path + '\'' +
        ", encryKey='" + encryKey + '\'' +
        ", hosts=" + hosts +
        ", params=" + params +
        ", preloadHostList=" + preloadHostList +
        ", persistentHostList=" + persistentHostList +
        ", patternStr='" + patternStr + '\'' +
        ", blackPatternStr='" + blackPatternStr + '\'' +
        ", pattern=" + pattern +
        ", blackPattern=" + blackPattern +
        ", maxPersistentTime=" + maxPersistentTime +
        '}';
  }
}
