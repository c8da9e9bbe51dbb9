/*
 * A mutable record of one connection attempt. It holds string codes from the constants below, the
 * fields describing the connection, and a map of extra entries. clone() builds a new instance
 * through the full constructor, so the copy gets its own extInfo map holding the same entries.
 * Changing the copy's map therefore leaves the original unchanged, but the string values
 * themselves are shared.
 */
package com.valdanor.pinduoduo.arch.http.api;

import java.util.HashMap;
import java.util.Map;

public class ConnectProfile implements Cloneable {
  public static final String CODE_SUCC = "0";
  // 超时
  public static final String CODE_TIMEOUT = "-1";
  // 连接失败
  public static final String CODE_SOCKET_ERROR = "-2";
  // 服务器IP：glsb
  public static final String IPTPYE_GLSB = "1";
  // 服务器IP：dns解析
  public static final String IPTPYE_HTTPDNS = "2";
  // 服务器IP：localdns解析
  public static final String IPTPYE_LOCAL_DNS = "3";
  // 服务器IP：备份IP
  public static final String IPTPYE_BACK_UP = "4";
  // 代理类型：http代理
  public static final String PROXY_HTTP = "1";

  // proxy provide API for returning:
  // 0: bypass api
  // 1: http
  // 2: socket
  // 3: other
  public static final String NO_PROXY = "0";
  // 代理类型：socket代理
  public static final String PROXY_SOCKET = "2";
  // 代理类型：其它代理，如：https代理
  public static final String PROXY_OTHER = "3";
  // 后台
  public static final String ON_BACKGROUND = "0";
  // 前台
  public static final String ON_FOREGROUND = "1";

  public String cip;
  public String vip;
  public String ipType;
  public String host;
  public String proxyType;
  public boolean foreground;
  public String code;
  /**
   * Created empty for every instance. The full constructor only adds to it, so a copy starts with
   * fresh map storage.
   */
  public Map<String, String> extInfo = new HashMap<>();
  public boolean realConn = false;

  public ConnectProfile() {
  }

  public ConnectProfile(
      String cip,
      String vip,
      String ipType,
      String host,
      String proxyType,
      boolean foreground,
      String code, Map<String, String> extremeMap, boolean realConn) {
    this.cip = cip;
    this.vip = vip;
    this.ipType = ipType;
    this.host = host;
    this.proxyType = proxyType;
    this.foreground = foreground;
    this.code = code;
    // Copies the entries rather than keeping the caller's map. A null argument leaves extInfo
    // empty.
    addExtraInfo(extremeMap);
    this.realConn = realConn;
  }

  @Override
  public ConnectProfile clone() {
    // Passing extInfo to the constructor copies its entries into the new object's own HashMap.
    return new ConnectProfile(cip, vip, ipType, host, proxyType, foreground, code, extInfo, realConn);
  }

  private void addExtraInfo(Map<String, String> extremeMap) {
    // extInfo is public and can be set to null from outside, in which case nothing is copied.
    if (extremeMap != null && extInfo != null) {
      extInfo.putAll(extremeMap);
    }
  }

  @Override
  public String toString() {
    return "ConnectProfile{" +
        "cip='" + cip + '\'' +
        ", vip='" + vip + '\'' +
        ", ipType='" + ipType + '\'' +
        ", host='" + host + '\'' +
        ", proxyType='" + proxyType + '\'' +
        ", foreground=" + foreground +
        ", code='" + code + '\'' +
        ", extInfo=" + extInfo +
        ", realConn=" + realConn +
        '}';
  }
}
