/*
 * Declares the Java side of a native networking bridge. Every method is static native with package
 * access, so only classes in this package can call them and the bodies live in native code. The
 * calls cover lifecycle, host and IP settings, DNS lookups, multicast groups, push confirmation,
 * key-value config updates, and starting and cancelling tasks. The class holds no state and checks
 * no call order, so any order needed between calls such as Init, Start, Stop and Release rests
 * with the native side.
 */
package com.valdanor.basiccomponent.titan.jni;

import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanSyncRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriRequest;

import java.util.HashMap;
import java.util.List;

public class Java2C {
    /**
     * Each call needs the native library loaded and the method linked first; otherwise the JVM
     * throws UnsatisfiedLinkError at the call.
     */
    static native void Init(StNovaSetupConfig config);

    static native void Release();

    /**
     * taskConfig is a HashMap of boxed Integer keys and values, so the native side receives
     * Integer objects, not ints.
     */
    static native void Start(long signPrivateKey, boolean isCompress, int nonCheckBit, boolean secondGen, HashMap<Integer, Integer> taskConfig);

    static native void Stop();

    static native void SetHostFilter(int filter, String hostSep, String turnHost);

    static native void MakeSureLonglinkConnected(String outcomeInfo);

    static native void ManualDisconnect(String outcomeInfo, int signalKeepTime, boolean readWriteCheck);

    static native void SetPushLogOpen(boolean open);

    /**
     * Returns a bare int whose values are defined only on the native side.
     */
    static native int CheckLocalIpStack();

    static native boolean IsSessionReady(String outcomeInfo, boolean noDowngradable);

    static native void SetForceIpv6(boolean force);

    static native void SetIpv6First(boolean enable);

    static native void SetSessionDowngrade(boolean enable);

    static native void OnNetWorkChanged(boolean is_network_avail);

    /**
     * Hosts and ports go as two separate arrays rather than as host-port objects.
     */
    static native void SetHostPort(String[] hosts, int[] ports);

    static native void UpdatePowerStatus(boolean is_charging, boolean screen_on);

    static native void OnNetWorkChangeForNova();

    static native void SetHostDebugIpConfig(String host, int[] ports, String[] debug_ips, boolean use_first_debug_ip);

    static native void CancelTitanTask(long titan_task_id);

    static native void ConfirmPush(int bizCode, String msgId, String payload, boolean needAck, String destId);

    static native void ReportAppEvent(int bizCode, int eventCode, String eventData, boolean needUpgrade, String extras);

    static native void RegisterNativeXlog(String cacheDir, int maxLogSize);

    static native void ClearBlackIps(String host);

    static native void ClearWhiteIps(String host);

    static native void CancelDns(String host);

    static native void OnDefaultShardInfoChange(String defaultShardList, String ipv6ShardList);

    static native void SetGslbIps(String[] realDomains);

    static native void UpdateShardInfoList(StShardInfo[] shardInfos);

    static native void OnForeground(boolean isForeground);

    static native void SetNetworkConfig(NetworkConfig networkConfig);

    static native void SetHostBackupIps(String[] names, String[] ips);

    static native void SetMulticastGroupList(MulticastGroupInfo[] multicastGroupInfos);

    static native void SetMulticastHttpSyncUrl(String multicastHttpSyncUrl);

    static native void OnSuspendWake();

    static native void OnForegroundForNova(boolean IsForeground);

    /**
     * Five arrays, three of strings and two of ints, go across in one call without a wrapping
     * object.
     */
    static native void SetHostConfig(String[] hosts, int[] types, String[] uris, String[] alternativeUrls, int[] httpFlags);

    static native void SetGslbConfig(StGslbConfig gslbConfig);

    /**
     * Takes a map of String to String; BatchUpdateAbConfig instead takes String to boxed Boolean.
     */
    static native void BatchUpdateExpConfig(HashMap<String, String> configMap, boolean notify);

    static native void OnHostCnameChange(String topHost, String cname, boolean fromCache);

    static native void UpdateBannerConfig(StBannerConfig leagoIpsConfig, StBannerConfig longLinkConfig, StBannerConfig bnsKeyConfig);

    /**
     * Returns its lookup result as a String; ips is a Java List, which native code can only read
     * through JNI method calls.
     */
    static native String ResolveHostByGslb(String host, String bizName, String appName, String country, List<String> ips, int cacheMinute, boolean autoSpeed, int ipCount, boolean needIpv6);

    static native String GetHostByName(String host, int tryCount, long cacheFactor);

    static native String GetHostByNameFromNova(String host, String bizName, String appName, String country, List<String> ips, int cacheMinute, boolean autoSpeed, boolean needIpv6, int connectTimeout, int readTimeout, boolean needSpeedTest, int countryIsp, int ipCount, boolean forceUpdate, boolean enableBalance, boolean useHttp, int currentNetType, int environment);

    static native String GetNewVersionAbTestKeyList();

    static native void OnHostCnameMapChange(HashMap<String, String> hostCnameMap, boolean fromCache);

    /**
     * Returns a long task id, the same type that CancelTitanTask takes and GetNextTaskId returns,
     * while TaskInfo stores its taskId as an int.
     */
    static native long StartTitanTask(TitanUriRequest uriRequest, String hostname);

    static native long GetNextTaskId();

    static native void BatchUpdateKVConfig(HashMap<String, String> updateMap, boolean isVip);

    static native void BatchUpdateAbConfig(HashMap<String, Boolean> updateMap, boolean notify);

    static native String GetKVKeyList();

    static native String GetDowngradeKeyList();

    /**
     * Keys are Strings and values StShardInfo objects, so each entry crosses as a Java object.
     */
    static native void BatchRefreshGslb(HashMap<String, StShardInfo> forceMap);

    static native void SetWhiteIps(String host, String[] ips);

    static native void SetBlackIps(String host, String[] ips);

    static native void SetCloseInvokeAppEvent(boolean isClose);

    /**
     * Heartbeat settings keyed by boxed Integer.
     */
    static native void SetHeartbeatInterval(HashMap<Integer, StHeartbeatConfig> hbConfigMap);

    static native void OnAppInfoChange();

    static native void UpdateKVConfig(String key, String value);

    static native void UpdateExpConfig(String key, String value);

    static native void UpdateAbConfig(String key, boolean value);

    static native void UpdatePreLinkInfoConfig(StPreLinkShardInfoItem[] preLinkShardInfos);

    /**
     * The response body passes as a raw byte array.
     */
    static native void OnMulticastSyncResp(byte[] response);

    static native void OnScreenEvent(boolean screenOn);

    static native String GetExpKeyList();

    /**
     * Hands an HTTP result back keyed by notifiedTaskId, a long, together with the code, the
     * message and the raw bytes.
     */
    static native void OnHttpResponse(long notifiedTaskId, int errorCode, String errorMsg, byte[] response);

    /**
     * Has a matching getter, GetCloseGslb, which returns a boolean from the native side.
     */
    static native void SetCloseGslb(boolean closeGslb);

    static native boolean GetCloseGslb();

    static native void SetCloseSvrPing(boolean closeSvrPing);

    /**
     * Enter and leave take bizType and groupId as separate values, while SetMulticastGroupList
     * takes whole MulticastGroupInfo objects.
     */
    static native void MulticastEnterGroup(int bizType, String groupId, boolean notify);

    static native void MulticastLeaveGroup(int bizType, String groupId);

    static native void OnTitanIdChange(String titanId);

    static native String GetAbTestKeyList();

    static native String GetAllBizRedirectInfo(String domain, String ext, String bizName, String appName, List<String> ips, int cacheMinute, boolean autoSpeed);

    static native String GetGslbRedirectInfo(String domain, String ext, String bizName, String appName, List<String> ips, int cacheMinute, boolean autoSpeed);

    static native void SetBackgroundReconnectTimeout(long timeoutS);

    static native void DoTitanSync(TitanSyncRequest request);

    static native void SetTitanLogLevel(int level);

    static native void SetHostIpConfig(String host, int[] ports, String[] clean_ips, boolean use_http);

    static native void SetHttpDnsConfig(StHttpDnsConfig config);

    static native void SetUa(String userAgent);

    static native void BannerUpdateIp(String host, boolean isReport);

    /**
     * Hosts pair with a boolean array, the only boolean array in this bridge.
     */
    static native void SetDowngradeConfig(String[] hosts, boolean[] connectors);

    /**
     * Debug IPs go as string arrays beside an int array of ports, as in SetHostDebugIpConfig but
     * with an array of hosts.
     */
    static native void SetHostDebugIp(String[] hosts, String[] debugIps, int[] ports);
}
