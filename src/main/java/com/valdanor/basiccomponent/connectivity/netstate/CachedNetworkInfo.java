package com.valdanor.basiccomponent.connectivity.netstate;

/**
 * One reading of the network's state, as NetworkCacheUtils hands it to main-thread readers. A new
 * one (before any reading) says there is no network.
 */
public class CachedNetworkInfo {
    public String netTypeString = NetworkUtils.NON_NETWORK_NAME;
    public int netWorkType = -1;
    public int netType = -1;
    public boolean mobile;
    public boolean wap;
    public boolean wifi;
    public boolean connected;
    public String netTypeStringForStat = "";
    public int statisticsNetType = -1;
    public String ssid;
}
