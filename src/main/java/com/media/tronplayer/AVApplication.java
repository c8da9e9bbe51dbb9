package com.media.tronplayer;

/**
 * Constant groups used as plain int codes; each nested interface is its own value space.
 */
public class AVApplication {


  public interface AppState {
    int FOREGROUND = 1;
    int BACKGROUND = 2;
  }

  public interface TcpDownGradeMode {
    int DOWNGRADE_MODE_V4 = 1;
  }

  /**
   * Values match the Linux socket family numbers AF_INET (2) and AF_INET6 (10), not 4 and 6.
   */
  public interface IPFamily {
    //ipv4
    int IPV4 = 2;

    //ipv6
    int IPV6 = 10;
  }

  public interface HttpDnsResp {
    int EMPTY = 1;
    int CACHE = 2;
    int TTL_TIMEOUT = 3;
  }

  public interface DNSType {
    //默认选择dns方式
    int DEFAULT = 0;
    //使用已有的 httpdns 结果
    int HTTP_DNS = 1;
    //使用客户的LOCALDNS 解析结果
    int LOCAL_DNS = 2;
    //使用客户 DNSCACHE 解析
    int DNS_CACHE = 3;
    //从客户IP队列中使用 RACE 选取最优IP
    int RACE_IP = 4;
    //使用自定义IP解析域名
    int OUT_DIRECT_IP = 5;
    //重定向的ip
    int REDIRECT_IP = 6;
  }

  public interface RefreshType {
    //不刷新
    int NO_REFRESH = 0;
    //刷新一次url
    int REFRESH_URL = 1;
    //不断开当前链接，并直接刷新队列
    int REFRESH_ON_SAME_SOCKET = 2;
    //不断开当前链接，并换IP请求
    int REFRESH_FORCE_CHANGE_IP = 3;
    //不断开当前链接，并阻塞换IP请求
    int REFRESH_BLOCK_CHANGE_IP = 4;
  }

}
