/*
 * Plain mutable record of Titan start-up: timestamps for each init phase, mostly as Start/End
 * pairs, plus flags and scene codes.
 */
package com.valdanor.basiccomponent.titan;

public class TitanInitDetailModel {
    /**
     * Timestamps stay 0 until stamped, so a phase's span is End minus Start only when both are
     * non-zero.
     */
    public long titanInitTaskRunTs = 0;
    public boolean isYzApp = false;
    public boolean delayInitTitan = false;
    public int doTitanLogicScene = 0;
    public long postDoTitanInitLogicTs = 0;
    public long executeDoTitanInitLogicTs = 0;
    public boolean isSoFileReady = false;
    public long titanHelperOnCreateStartTs = 0;
    public long titanInitStartTs = 0;
    public long apiNetChannelSelectorInitStartTs = 0;
    public long apiNetChannelSelectorInitEndTs = 0;
    public long titanServiceRemoteProxyInitStartTs = 0;

    /**
     * Starts at -1 rather than 0, so an unset value differs from a recorded 0;
     * tryRelateServiceWhenInit follows the same rule.
     */
    public int novaHasInit = -1;
    public boolean loadSoFail = false;
    public long loadSoAndInitNovaStartTs = 0;
    public long loadSoAndInitNovaEndTs = 0;

    public int tryRelateServiceWhenInit = -1;
    public long relateServiceStartTs = 0;
    public long relateServiceEndTs = 0;

    public long registerPushHandlerStartTs = 0;
    public long registerPushHandlerEndTs = 0;
    public long titanServiceRemoteProxyInitEndTs = 0;
    public long titanInitEndTs = 0;
    public long titanHelperOnCreateEndTs = 0;
    public boolean hasReported = false;

    public long firstTcpConnectingTs = 0;
    public long firstTcpConnectTs = 0;
    public long firstSessionDoneTs = 0;

    public long getTitanNetworkConfigStartTs = 0;
    public long endTitanNetworkConfigEndTs = 0;
}
