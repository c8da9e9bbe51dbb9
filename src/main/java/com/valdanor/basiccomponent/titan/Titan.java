/*
 * Static entry point for the Titan networking layer. Initialization decides whether this process
 * is the dedicated Titan process, by comparing its process name with the package name plus a
 * suffix. It then picks a local or a remote service proxy. After that, most calls are forwarded to
 * that proxy, to the native TitanLogic bindings, or to push, multicast and header dispatcher
 * registries. The shared static state is the initialized flag, the process names, the proxy, the
 * replaceable listener slots, a buffer for custom headers and a cached IP-stack result. Header
 * changes made before init are buffered and flushed when init completes, and API requests made
 * before init fail at once.
 */
package com.valdanor.basiccomponent.titan;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.TitanApiCall;
import com.valdanor.basiccomponent.titan.api.TitanApiCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.TitanHasNotInitException;
import com.valdanor.basiccomponent.titan.api.helper.ApiNetChannelSelector;
import com.valdanor.basiccomponent.titan.client.ITitanServiceProxy;
import com.valdanor.basiccomponent.titan.client.LocalTitanServiceProxy;
import com.valdanor.basiccomponent.titan.client.TitanServiceRemoteProxy;
import com.valdanor.basiccomponent.titan.customheader.TitanCustomHeaderDispatcher;
import com.valdanor.basiccomponent.titan.customheader.TitanCustomHeaderHandler;
import com.valdanor.basiccomponent.titan.inbox.Inbox;
import com.valdanor.basiccomponent.titan.inbox.InboxProvider;
import com.valdanor.basiccomponent.titan.info.DeviceInfo;
import com.valdanor.basiccomponent.titan.info.TaskInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.multicast.ITitanMulticastHandler;
import com.valdanor.basiccomponent.titan.multicast.MulticastDispatcher;
import com.valdanor.basiccomponent.titan.status.TitanMultiConnectStatusDispather;
import com.valdanor.basiccomponent.titan.push.ITitanPushBinaryHandler;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.basiccomponent.titan.push.ITitanUnicastActionHandler;
import com.valdanor.basiccomponent.titan.push.RemoteControlPushOld2NewCompat;
import com.valdanor.basiccomponent.titan.push.TitanMulticastHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanPushBinaryHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanUnicastActionProvider;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.util.IpStackUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.LazyAbHelper;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.titan_annotations.TitanPushHandlerCollection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Titan {
    private static final String logTag = "Titan";

    public static final int LONGLINK_STATUS_UNKNOWN = -1;
    public static final int LONGLINK_STATUS_CONNECTING = 3;
    public static final int LONGLINK_STATUS_CONNECTED = 4;
    public static final int LONGLINK_STATUS_NO_CONNECTED = 6;
    public static final int LONGLINK_STATUS_SESSION_UNKNOW = 50;
    public static final int LONGLINK_STATUS_SESSION_DONE_NO_AUTH = 51;
    public static final int LONGLINK_STATUS_SESSION_DONE_AUTH = 52;
    public static final int LONGLINK_STATUS_SESSION_FAIL_NO_AUTH = 53;
    public static final int LONGLINK_STATUS_SESSION_FAIL_AUTH = 54;
    private static String titanFeatureProcName = "titan";
    /**
     * Assigned only in initTitan; until then getServiceProxy hands out a fallback instance chosen
     * by process instead of this field.
     */
    private static ITitanServiceProxy serviceProxy;
    /**
     * Holds the most recent instance handed out by getServiceProxy while serviceProxy was still
     * null; it is rewritten on every such call.
     */
    private static ITitanServiceProxy fallbackServiceProxy;
    /**
     * The listener slots here start as placeholder objects. Their setters ignore null, so the
     * schedule, token, extension and downgrade getters never return null. Reporter and app
     * delegate can be nulled through the deprecated setters, so their getters substitute the
     * placeholder.
     */
    private static ITitanReporter reporter = ITitanReporter.PLACEHOLDER_REPORTER;
    private static ITitanAppDelegate appDelegate = ITitanAppDelegate.PLACE_HOLDER;
    private static IScheduleInfoChangeListener scheduleInfoChangeListener = IScheduleInfoChangeListener.PLACEHOLDER_SCHEDULEINFO_CHANGE;
    private static ITitanTokenErrorListener tokenErrorListener = ITitanTokenErrorListener.PLACEHOLDER;
    private static IExtensionInfoListener extensionInfoListener = IExtensionInfoListener.PLACEHOLDER_EXTENSION_INFO_LISTENER;
    private static ITitanDowngradeConfigListener downgradeConfigListener = ITitanDowngradeConfigListener.PLACEHOLDER_LISTENER;
    /**
     * Set to true only as the last state change of initTitan, after the proxy is initialized and
     * annotated push handlers are registered; never set back to false here.
     */
    private static boolean initialized = false;
    private static Context applicationContext = null;

    private static String packageName;
    private static String currentProcessName;

    /**
     * Concurrent buffer for custom headers that arrive before initialization; it is drained by
     * flushPendingCustomHeaders.
     */
    private static ConcurrentHashMap<String, String> pendingCustomHeaders = new ConcurrentHashMap<>();

    private static final LazyAbHelper newDeviceInfoChangeSwitch = new LazyAbHelper("ab_force_use_old_device_info_change_logic_71500", false, true);

    /**
     * When true, together with the A/B switch, this makes onDeviceInfoChange a no-op.
     */
    private static boolean useNewStyleForPddidChange = false;

    private static final Object ipStackLock = new Object();
    // -1 表示尚未缓存
    private static volatile int cachedLocalIpStack = -1;
    /**
     * Window in milliseconds within which checkLocalIpStackCache may answer from the cached value,
     * measured from IpStackUtils.lastCheckTime.
     */
    private static long ipStackCacheTimeoutMs = 5 * 1000L;

    public static final String AB_AIDL_CALLBACK_ASYNC = "ab_titan_aidl_callback_async_4690";

    public static final String LOCAL_IP_KEY = "localIp";
    public static final String LOCAL_PORT_KEY = "localPort";
    public static final String REMOTE_IP_KEY = "remoteIp";
    public static final String REMOTE_PORT_KEY = "remotePort";

    public static void onAppInfoChange() {
        getServiceProxy().onAppinfoChange();
    }

    /**
     * Once initialized, headers go straight to the proxy. Before that they are merged into the
     * pending buffer, so a later value for the same key replaces an earlier one.
     */
    public static void onChangeCustomHeaders(HashMap<String, String> customHeaders) {
        if (hasInit()) {
            getServiceProxy().onChangeCustomHeaders(customHeaders);
            Logger.i(logTag, "onChangeConfigHeaders:hasInit:%s", customHeaders != null ? customHeaders.toString() : "null");
        } else {
            try {
                if (customHeaders != null) {
                    pendingCustomHeaders.putAll(customHeaders);
                    // Headers buffered while init flushes are delivered here.
                    flushPendingCustomHeaders();
                }
                Logger.i(logTag, "onChangeConfigHeaders:noInit:%s", customHeaders != null ? customHeaders.toString() : "null");
            } catch (Throwable throwable) {
                // Any failure drops the whole buffer, including entries added by earlier calls,
                // not just this call's headers.
                pendingCustomHeaders.clear();
                Logger.e(logTag, "onChangeConfigHeaders:%s", NullSafeOps.safeThrowableMessage(throwable));
            }
        }
    }

    public static void setRunTitanFeatureProcName(String run_titan_feature_proc_name) {
        titanFeatureProcName = run_titan_feature_proc_name;
    }

    /**
     * Does nothing before initialization or when the buffer is empty. It is called both at the end
     * of initTitan and from onChangeCustomHeaders.
     */
    private static void flushPendingCustomHeaders() {
        if (hasInit() && pendingCustomHeaders.size() > 0) {
            Logger.i(logTag, "doSupplementLogic");
            // The proxy receives a snapshot copy, so the copied entries can be removed from the
            // concurrent buffer right away and later puts do not change the map already handed over.
            HashMap<String, String> copyMap = new HashMap<>(pendingCustomHeaders);
            for (Map.Entry<String, String> entry : copyMap.entrySet()) {
                // The two-argument remove deletes an entry only if its value is still the copied
                // one. If another thread stored a new value for the same key meanwhile, that newer
                // value stays buffered for the next flush. For example, with copy {a=1}, a
                // concurrent put a=2 survives this loop.
                pendingCustomHeaders.remove(entry.getKey(), entry.getValue());
            }
            getServiceProxy().onChangeCustomHeaders(copyMap);
        }
    }

    public static boolean hasInit() {
        return initialized;
    }

    public static void setScheduleInfoChangeListener(IScheduleInfoChangeListener scheduleInfoChangeListener) {
        if (scheduleInfoChangeListener != null) {
            Titan.scheduleInfoChangeListener = scheduleInfoChangeListener;
        }
    }

    public static void setITitanTokenErrorListener(ITitanTokenErrorListener tokenErrorListener) {
        if (tokenErrorListener != null) {
            Titan.tokenErrorListener = tokenErrorListener;
        }
    }

    public static void setExtensionInfoListener(IExtensionInfoListener extensionInfoListener) {
        if (extensionInfoListener != null) {
            Titan.extensionInfoListener = extensionInfoListener;
        }
    }

    public static void setTitanDowngradeConfigListener(ITitanDowngradeConfigListener downgradeConfigListener) {
        if (downgradeConfigListener != null) {
            Titan.downgradeConfigListener = downgradeConfigListener;
        }
    }

    public static ITitanDowngradeConfigListener getTitanDowngradeConfigListener() {
        return downgradeConfigListener;
    }

    /**
     * Returns the id the dispatcher assigns; pass that id together with the same domain to
     * unregisterCustomHeaderHandlerV2.
     */
    public static int registerCustomHeaderHandlerV2(String domain, TitanCustomHeaderHandler handler) {
        return TitanCustomHeaderDispatcher.registerHandler(domain, handler);
    }

    public static void unregisterCustomHeaderHandlerV2(String domain, int actionId) {
        TitanCustomHeaderDispatcher.unregisterHandler(domain, actionId);
    }

    /**
     * Legacy form that binds the handler to one fixed domain string; it shares the registry with
     * the V2 methods.
     */
    @Deprecated
    public static int registerCustomHeaderHandler(TitanCustomHeaderHandler handler) {
        return TitanCustomHeaderDispatcher.registerHandler("PDD-CONFIG", handler);
    }

    @Deprecated
    public static void unregisterCustomHeaderHandler(int actionId) {
        TitanCustomHeaderDispatcher.unregisterHandler("PDD-CONFIG", actionId);
    }

    public static void updatePowerStatus(boolean isPowerSave, boolean isCharging) {
        TitanLogic.updatePowerStatus(isPowerSave, isCharging);
    }

    public static void startApi(TitanApiRequest titanApiRequest, TitanApiCallBack callback) {
        startApi(titanApiRequest, callback, null, null);
    }

    /**
     * Before init, the callback is failed synchronously with TitanHasNotInitException. The
     * precheck end timestamp is recorded only on this path. A null callback makes the call a
     * silent no-op. After init, the request is wrapped in a call object carrying the pass-through
     * map and monitor, and enqueued.
     */
    public static void startApi(TitanApiRequest titanApiRequest, TitanApiCallBack callback, Map<String, String> passThroughMap, RequestDetailModel requestDetailMonitor) {
        if (!hasInit()) {
            if (callback != null) {
                if (requestDetailMonitor != null) {
                    requestDetailMonitor.llPrecheckEndTs = SystemClock.elapsedRealtime();
                }
                callback.onFailure(TitanApiCall.newCall(titanApiRequest), new TitanHasNotInitException("startApi but not init titan"));
            }
            return;
        }
        if (requestDetailMonitor != null) {
            // Stores the IPC-buffer flag as the string "true" or "false" in the monitor's
            // pass-through fields.
            NullSafeOps.safeMapPut(requestDetailMonitor.passThroughFieldsMap, "isIPCBuffer", "" + titanApiRequest.isUseIPCBuffer());
        }
        TitanApiCall.newCallWithExtensionMaps(titanApiRequest, passThroughMap, requestDetailMonitor).enqueue(callback);
    }

    public static boolean isConnected() {
        // Reads the field directly rather than through getServiceProxy, so a call before init
        // returns false without creating a fallback proxy or logging a stack trace.
        if (serviceProxy == null) {
            return false;
        }
        return getServiceProxy().isConnected();
    }

    /**
     * Returns null in any process other than the main one; callers must handle that.
     */
    public static List<String> GetDowngradeKeyList() {
        if (isInMainProcess()) {
            return getServiceProxy().GetDowngradeKeyList();
        }
        return null;
    }

    public static void SetWhiteIps(String hostString, String[] whiteIps) {
        TitanLogic.setWhiteIps(hostString, whiteIps);
    }

    public static void SetBlackIps(String hostString, String[] blackIps) {
        TitanLogic.setBlackIps(hostString, blackIps);
    }

    public static void ClearBlackIps(String hostString) {
        TitanLogic.clearBlackIps(hostString);
    }

    public static void ClearWhiteIps(String hostString) {
        TitanLogic.clearWhiteIps(hostString);
    }

    public static void SetHeartbeatInterval(HashMap<Integer, StHeartbeatConfig> heartBeatConfigMap) {
        TitanLogic.setHeartbeatInterval(heartBeatConfigMap);
    }

    public static void SetHostConfig(String[] hosts, int[] ports, String[] backupIps, String[] ips4, int[] weights) {
        TitanLogic.setHostConfig(hosts, ports, backupIps, ips4, weights);
    }

    public static void SetDowngradeConfig(TitanDowngradeConfig titanDowngradeConfig) {
        // Ignored outside the main process and for a null config.
        if (isInMainProcess() && titanDowngradeConfig != null) {
            getServiceProxy().SetDowngradeConfig(titanDowngradeConfig);
        }
    }

    public static void makesureLongLinkConnected() {
        getServiceProxy().makesureLongLinkConnected();
    }

    public static void setTitanLogLevel(int logLevel) {
        TitanLogic.setTitanLogLevel(logLevel);
    }

    public static void setIpv6First(boolean isIpv6First) {
        TitanLogic.setIpv6First(isIpv6First);
    }

    public static void OnTitanIdChange(String titanId) {
        TitanLogic.onTitanIdChange(titanId);
    }

    public static void OnSuspendWake() {
        Logger.i(logTag, "OnSuspendWake");
        getServiceProxy().OnSuspendWake();
    }

    public static void SetHostDebugIp(String[] hosts, String[] debugIpList, int[] debugIpFlags) {
        TitanLogic.setHostDebugIp(hosts, debugIpList, debugIpFlags);
    }

    public static void SetHostBackupIps(String[] hosts, String[] backupIps) {
        TitanLogic.setHostBackupIps(hosts, backupIps);
    }

    public static void SetHostPort(String[] hosts, int[] ports) {
        TitanLogic.setHostPort(hosts, ports);
    }

    public static void setGslbConfig(StGslbConfig gslbConfig) {
        NovaWrapper.setGslbConfig(gslbConfig);
    }

    public static int getLonglinkStatus() {
        return getServiceProxy().getLonglinkStatus();
    }

    public static void OnHostCnameMapChange(HashMap<String, String> newHostCnameMap, boolean updateCname) {
        getServiceProxy().OnHostCnameMapChange(newHostCnameMap, updateCname);
    }

    public static void OnHostCnameChange(String server, String cname, boolean updateCname) {
        getServiceProxy().OnHostCnameChange(server, cname, updateCname);
    }

    public static void SetHostDebugIpConfig(String hostname, int[] debugIpFlags, String[] debugIpList, boolean isReplace) {
        getServiceProxy().SetHostDebugIpConfig(hostname, debugIpFlags, debugIpList, isReplace);
    }

    public static void SetHostIpConfig(String hostname, int[] ipFamilyList, String[] hostIpList, boolean isReplace) {
        getServiceProxy().SetHostIpConfig(hostname, ipFamilyList, hostIpList, isReplace);
    }

    /**
     * If context is null, only the start timestamp is written and initialized stays false. The
     * proxy is chosen before any use of getServiceProxy in this method, so the field is already
     * set by then. Network config is applied before the proxy's init, and the initialized flag is
     * set only after annotated push handlers are registered. Buffered headers are flushed last
     * because the flush requires the flag.
     */
    private static void initTitan(Context context, TitanNetworkConfig titanNetworkConfig, TitanDowngradeConfig titanDowngradeConfig) {
        TitanInitDetailModel titanInitDetailModel = TitanInitDetailMonitor.getTitanInitDetailModel();
        titanInitDetailModel.titanInitStartTs = SystemClock.elapsedRealtime();
        if (context == null) {
            Logger.e(logTag, "init but context is null");
            return;
        }
        // Process and package names must be set before isInTitanProcess and isInMainProcess are
        // consulted below; while they are empty, both checks fall back to treating this as the
        // main process.
        currentProcessName = ProcessUtils.currentProcessName();
        packageName = NullSafeOps.safeGetPackageName(context);

        applicationContext = context;

        if (isInTitanProcess()) {
            Logger.i(logTag, "titan process:%s init serviceProxy", currentProcessName);
            serviceProxy = LocalTitanServiceProxy.getInstance();
        } else {
            Logger.i(logTag, "other process:%s init serviceProxy", currentProcessName);
            serviceProxy = TitanServiceRemoteProxy.getInstance();
        }

        // Host configs of type 1 set the main long-link host and type 2 the multicast host; other
        // types and null entries are skipped. If several entries share a type, the last one wins.
        if (titanNetworkConfig != null) {
            if (titanNetworkConfig.hostNetConfigs != null && titanNetworkConfig.hostNetConfigs.length > 0) {
                for (int i = 0; i < titanNetworkConfig.hostNetConfigs.length; i++) {
                    HostNetConfig hostNetConfig = titanNetworkConfig.hostNetConfigs[i];
                    if (hostNetConfig != null && hostNetConfig.type == 1) {
                        TitanLogic.MAIN_LONG_LINK_HOST = hostNetConfig.originHost;
                        Logger.i(logTag, "mainTitanLinkHost:%s", TitanLogic.MAIN_LONG_LINK_HOST);
                    } else if (hostNetConfig != null && hostNetConfig.type == 2) {
                        TitanLogic.MULTICAST_LONG_LINK_HOST = hostNetConfig.originHost;
                        Logger.i(logTag, "multicastLongLinkHost:%s", TitanLogic.MULTICAST_LONG_LINK_HOST);
                    }
                }
            }
        }

        titanInitDetailModel.apiNetChannelSelectorInitStartTs = SystemClock.elapsedRealtime();
        // The selector receives the long-link-enabled host list as a List view over the array, or
        // null when the config or its array is missing.
        ApiNetChannelSelector.getInstance().init(titanNetworkConfig != null && titanNetworkConfig.longLinkEnableHosts != null ? Arrays.asList(titanNetworkConfig.longLinkEnableHosts) : null);
        titanInitDetailModel.apiNetChannelSelectorInitEndTs = SystemClock.elapsedRealtime();
        // The main-process flag is passed to the proxy before its init call, so the proxy knows
        // its role during initialization.
        getServiceProxy().setIsMainProcess(isInMainProcess());
        getServiceProxy().init(context, titanNetworkConfig, titanDowngradeConfig, currentProcessName);

        titanInitDetailModel.registerPushHandlerStartTs = SystemClock.elapsedRealtime();
        Logger.i(logTag, TitanPushHandlerCollection.printDetail());
        // Handler classes come from the annotation-built collection. An entry is skipped when its
        // class name is empty or it has no biz types. Otherwise it is registered only if its
        // annotation allows the current process, checking main first and then Titan.
        List<String> handlerList = TitanPushHandlerCollection.getTitanPushHandlerLists();
        if (handlerList != null && !handlerList.isEmpty()) {
            Iterator<String> iterator = NullSafeOps.safeListIterator(handlerList);
            while (iterator.hasNext()) {
                String handlerClassName = iterator.next();
                if (TextUtils.isEmpty(handlerClassName)) {
                    continue;
                }
                Set<Integer> bizTypeSet = TitanPushHandlerCollection.getBiztype(handlerClassName);
                if (bizTypeSet == null || bizTypeSet.size() <= 0) {
                    continue;
                }
                if (isInMainProcess() && TitanPushHandlerCollection.registerInMainProc(handlerClassName)) {
                    registerAnnotatedPushHandler(handlerClassName, bizTypeSet, "main");
                } else if (isInTitanProcess() && TitanPushHandlerCollection.registerInTitanProc(handlerClassName)) {
                    registerAnnotatedPushHandler(handlerClassName, bizTypeSet, "titan");
                }

            }
        }
        titanInitDetailModel.registerPushHandlerEndTs = SystemClock.elapsedRealtime();
        initialized = true;
        // Delivers headers that onChangeCustomHeaders buffered while initialized was still false.
        flushPendingCustomHeaders();
        titanInitDetailModel.titanInitEndTs = SystemClock.elapsedRealtime();
    }

    /**
     * Creates one instance by reflection, which requires a public no-argument constructor, and
     * registers that same instance for every biz type. The binary interface is checked first, so a
     * class implementing both interfaces is registered only as a binary handler. Null or -1 biz
     * types are logged and skipped. Any reflection or registration error is caught and logged, so
     * one bad class cannot abort init.
     */
    private static void registerAnnotatedPushHandler(String handlerClassName, Set<Integer> bizTypeSet, String procType) {
        try {
            Class<?> clazz = Class.forName(handlerClassName);
            Object instance = clazz.newInstance();
            if (instance instanceof ITitanPushBinaryHandler) {
                for (Integer bizType : bizTypeSet) {
                    if (bizType != null && bizType != -1) {
                        Logger.i(logTag, "register bizType:%d ITitanPushBinaryHandler by annotations in %s", bizType, procType);
                        registerTitanBinaryPushHandler(bizType, (ITitanPushBinaryHandler) instance);
                    } else {
                        Logger.e(logTag, "class:%s bizType is UNKNOW", handlerClassName);
                    }
                }
            } else if (instance instanceof ITitanPushHandler) {
                for (Integer bizType : bizTypeSet) {
                    if (bizType != null && bizType != -1) {
                        Logger.i(logTag, "register bizType:%d ITitanPushHandler by annotations in %s", bizType, procType);
                        registerTitanPushHandler(bizType, (ITitanPushHandler) instance);
                    } else {
                        Logger.e(logTag, "class:%s bizType is UNKNOW", handlerClassName);
                    }
                }
            } else {
                Logger.e(logTag, "class: %s why use TitanHandler Annotation?", handlerClassName);
            }
        } catch (Throwable e) {
            Logger.e(logTag, "reflect error %s , error:%s", handlerClassName, NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Reporter and delegate are stored before initTitan runs so they are in place during
     * initialization; a null argument keeps the current value (the placeholder by default).
     */
    public static void init(Context context, TitanNetworkConfig titanNetworkConfig, TitanDowngradeConfig titanDowngradeConfig, ITitanAppDelegate delegate, ITitanReporter titanReporter) {
        if (titanReporter != null) {
            reporter = titanReporter;
        } else {
            Logger.w(logTag, "init reporter is null");
        }

        if (delegate != null) {
            appDelegate = delegate;
        } else {
            Logger.w(logTag, "init delegate is null");
        }

        initTitan(context, titanNetworkConfig, titanDowngradeConfig);
    }

    /**
     * Builds a comma-separated payload: cmdId, origin host, a literal 0, cgi, then the Base64 (no
     * line wrap) of the request JSON bytes in the platform default charset. For example, cmdId 5,
     * host "h", cgi "/c" and JSON "{}" give "5,h,0,/c,e30=". A null JSON leaves the last field
     * empty ("5,h,0,/c,"). The payload is reported as a float-window app event.
     */
    public static void sendCommonTitanTaskWrapper(String cgi, String originHost, int cmdId, String requestJsonString) {
        String payload = "";
        if (requestJsonString != null) {
            payload = Base64.encodeToString(requestJsonString.getBytes(), Base64.NO_WRAP);
        }
        payload = cmdId + "," + originHost + ",0," + cgi + "," + payload;
        Logger.i(logTag, "sendCommonTitanTaskWrapper bizType:%d, payload:%s", cmdId, payload);
        if (getServiceProxy() != null) {
            getServiceProxy().reportAppEvent(ETitanAppEventType.kAppEventFloatWindow, cmdId, payload);
        } else {
            Logger.e(logTag, "Titan.getServiceProxy() is null");
        }
    }

    /**
     * Only the main process forwards foreground changes; in other processes the call is just
     * logged.
     */
    public static void onForeground(boolean foreground) {
        if (isInMainProcess()) {
            getServiceProxy().setForeground(foreground);
        } else {
            Logger.w(logTag, "onForeground is called,not in mianProcess");
        }
    }

    public static void MulticastEnterGroup(int group, String groupId) {
        MulticastEnterGroup(group, groupId, true);
    }

    /**
     * The two-argument overload passes needPull as true.
     */
    public static void MulticastEnterGroup(int group, String groupId, boolean needPull) {
        getServiceProxy().MulticastEnterGroup(group, groupId, needPull);
    }

    public static void MulticastLeaveGroup(int group, String groupId) {
        getServiceProxy().MulticastLeaveGroup(group, groupId);
    }

    @Deprecated
    public static void onDeviceInfoChange(DeviceInfo deviceInfo) {
        // The call is dropped only when the new style is on and the A/B switch reports disabled;
        // in every other combination it falls through to onAppInfoChange.
        if (useNewStyleForPddidChange && !newDeviceInfoChangeSwitch.isEnabled()) {
            Logger.i(logTag, "useNewStyleforPddidChange ignore this call");
        } else {
            onAppInfoChange();
        }
    }

    public static void onPreLinkInfoChange() {
        // Forwarded only inside the Titan process, where the native logic is called directly.
        if (isInTitanProcess()) {
            TitanLogic.onPreLinkInfoChange();
        } else {
            Logger.w(logTag, "ignore onPreLinkInfoChange not in titan Process");
        }
    }

    /**
     * 探测本机可用的IP类型
     */
    private static int detectLocalIpStack() {
        // The native check is used when the native library is loaded. If it is not loaded, a
        // Java-side check with argument 50 is used, but only when the provider returns an
        // interface that enables it. Every other case goes to the native check.
        if (TitanSoManager.isSoLoaded()) {
            return TitanLogic.checkLocalIpStack();
        }
        AbstractTitanInterface titanInterface = AbstractTitanInterfaceProvider.getInsance();
        if (titanInterface == null) {
            return TitanLogic.checkLocalIpStack();
        }
        if (titanInterface.enableCheckIpStackFromJava()) {
            return IpStackUtils.getIpStack(50L);
        }
        return TitanLogic.checkLocalIpStack();
    }

    /**
     * True only when the current process name equals the package name, a colon and the configured
     * suffix. For example, package "app" with the default suffix gives "app:titan". Returns false
     * while either name is unknown, so before init nothing counts as the Titan process.
     */
    public static boolean isInTitanProcess() {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(currentProcessName)) {
            Logger.e(logTag, "isInMainProcess but packageName:%s, processName:%s, default in main process", packageName, currentProcessName);
            return false;
        }
        return NullSafeOps.safeStringEquals(currentProcessName, packageName + ":" + titanFeatureProcName);
    }


    /**
     * Mirror of isInTitanProcess, but with the opposite default: unknown names count as the main
     * process. Otherwise the process name must equal the package name exactly.
     */
    private static boolean isInMainProcess() {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(currentProcessName)) {
            Logger.e(logTag, "isInMainProcess but packageName:%s, processName:%s, default in main process", packageName, currentProcessName);
            return true;
        }
        return NullSafeOps.safeStringEquals(packageName, currentProcessName);
    }

    public static void destroy() {
        getServiceProxy().destroy();
    }

    /**
     * 获取本机IP类型，缓存时间范围内优先使用缓存结果
     */
    public static int checkLocalIpStackCache() {
        // If more than 5000 ms have passed since IpStackUtils.lastCheckTime, a fresh detection is
        // returned without touching the cache; for example, last check 10000 and now 16000 gives
        // 6000 > 5000. Inside the window, the first caller fills the cache under a double-checked
        // lock. A cached 0 is never served, and each such call detects again.
        if (SystemClock.elapsedRealtime() - IpStackUtils.lastCheckTime.get() > ipStackCacheTimeoutMs) {
            return detectLocalIpStack();
        }
        if (cachedLocalIpStack == -1) {
            synchronized (ipStackLock) {
                // The second check inside the lock stops threads that waited on the lock from
                // running detection again after the first one stored a value.
                if (cachedLocalIpStack == -1) {
                    cachedLocalIpStack = detectLocalIpStack();
                }
            }
        }
        if (cachedLocalIpStack == 0) {
            return detectLocalIpStack();
        }
        return cachedLocalIpStack;
    }

    /**
     * Always runs a fresh detection and never reads or writes cachedLocalIpStack.
     */
    public static int checkLocalIpStack() {
        return detectLocalIpStack();
    }

    public static boolean isUseNewProto() {
        return true;
    }

    public static void confirmPush(int cmdId, String txtRecordStr, String msgId) {
        getServiceProxy().confirmPush(cmdId, txtRecordStr, msgId);
    }

    public static void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener connectionStatusChangeListener) {
        getServiceProxy().unregisterConnectionStatusChangeListener(connectionStatusChangeListener);
    }

    public static void registerConnectionStatusChangeListener(ConnectionStatusChangeListener connectionStatusChangeListener) {
        getServiceProxy().registerConnectionStatusChangeListener(connectionStatusChangeListener);
    }

    @Deprecated
    public static void registerInbox(int bizType, Inbox inbox) {
        InboxProvider.registerInbox(bizType, inbox);
    }

    @Deprecated
    public static void unregisterInbox(int bizType, Inbox inbox) {
        InboxProvider.unregisterInbox(bizType, inbox);
    }

    public static boolean isPushLogOpen() {
        return getServiceProxy().isPushLogOpen();
    }

    public static void setPushLogOpen(boolean isOpen) {
        getServiceProxy().setPushLogOpen(isOpen);
    }

    @Deprecated
    public static void registerUnicastActionHandler(int actionId, ITitanUnicastActionHandler handler) {
        if (handler == null) {
            Logger.e(logTag, "actionId:%d, handler is null, ignore", actionId);
            return;
        }
        Logger.i(logTag, "registerUnicastActionHandler actionId:%d, handler:%s", actionId, handler.toString());
        TitanUnicastActionProvider.registerHandler(actionId, handler);
        RemoteControlPushOld2NewCompat.registerActionHandler(actionId);
    }

    @Deprecated
    public static void unregisterUnicastActionHandler(int actionId, ITitanUnicastActionHandler handler) {
        Logger.i(logTag, "unregisterAllUnicastActionHandler actionId:%d, handler:%s", actionId, handler);
        TitanUnicastActionProvider.unregisterHandler(actionId, handler);
        RemoteControlPushOld2NewCompat.unregisterActionHandler(actionId);
    }

    @Deprecated
    public static void unregisterUnicastActionHandler(int actionId) {
        Logger.i(logTag, "unregisterUnicastActionHandler actionId:%d", actionId);
        // Passing null as the handler is how this overload differs from the one that names a
        // specific handler.
        TitanUnicastActionProvider.unregisterHandler(actionId, null);
        RemoteControlPushOld2NewCompat.unregisterActionHandler(actionId);
    }

    @Deprecated
    public static void unregisterAllUnicastActionHandler(int actionId) {
        Logger.i(logTag, "unregisterAllUnicastActionHandler actionId:%d", actionId);
        TitanUnicastActionProvider.unregisterHandler(actionId, null);
        RemoteControlPushOld2NewCompat.unregisterActionHandler(actionId);
    }

    /**
     * Two-argument push and multicast registrations default to dispatching off the main thread.
     * The returned id is what the matching unregister method needs.
     */
    public static int registerTitanBinaryPushHandler(int bizType, ITitanPushBinaryHandler handler) {
        return registerTitanBinaryPushHandler(bizType, handler, false);
    }

    public static void unregisterTitanBinaryPushHandler(int bizType, int handlerId) {
        TitanPushDispatcher.unregisterBinaryHandler(bizType, handlerId);
    }

    public static void unregisterAllTitanBinaryPushHandler(int bizType) {
        TitanPushDispatcher.unregisterAllBinaryHandlers(bizType);
    }

    public static int registerTitanMulticastHandler(int bizType, ITitanMulticastHandler handler) {
        return registerTitanMulticastHandler(bizType, handler, false);
    }

    public static void unregisterTitanMulticastHandler(int bizType, int handlerId) {
        MulticastDispatcher.unregisterHandler(bizType, handlerId);
    }

    public static void unregisterAllTitanMulticastHandler(int bizType) {
        MulticastDispatcher.unregisterAllHandlers(bizType);
    }

    public static int registerMultiConnectStatusListener(int group, ITitanMultiConnectStatusListener listener) {
        return TitanMultiConnectStatusDispather.registerListener(group, listener);
    }

    public static void unRegisterMultiConnectStatusListener(int group, int id) {
        TitanMultiConnectStatusDispather.unregisterListener(group, id);
    }

    public static void unregisterAllMultiConnectStatusListener(int group) {
        TitanMultiConnectStatusDispather.unregisterAllListener(group);
    }

    /**
     * Wraps the handler in a delegate that carries the main-thread dispatch flag, then registers
     * the delegate, not the handler itself. The dispatcher's id refers to that delegate.
     */
    public static int registerTitanMulticastHandler(int bizType, ITitanMulticastHandler handler, boolean runOnUiThread) {
        TitanMulticastHandlerDelegate hanlderDelegate = new TitanMulticastHandlerDelegate(handler);
        hanlderDelegate.setDispatchInMainThread(runOnUiThread);
        return MulticastDispatcher.registerHandler(bizType, hanlderDelegate);
    }

    /**
     * Same wrapping as the multicast case; the binary handler lives in the push dispatcher's
     * binary table.
     */
    public static int registerTitanBinaryPushHandler(int bizType, ITitanPushBinaryHandler handler, boolean runOnUiThread) {
        TitanPushBinaryHandlerDelegate handlerDelegate = new TitanPushBinaryHandlerDelegate(handler);
        handlerDelegate.setDispatchInMainThread(runOnUiThread);
        return TitanPushDispatcher.registerBinaryHandler(bizType, handlerDelegate);
    }

    public static int registerTitanPushHandler(int bizType, ITitanPushHandler handler) {
        return registerTitanPushHandler(bizType, handler, false);
    }

    public static void unregisterTitanPushHandler(int bizType, int handlerId) {
        TitanPushDispatcher.unregisterHandler(bizType, handlerId);
    }

    public static void unregisterAllTitanPushHandler(int bizType) {
        TitanPushDispatcher.unregisterAllHandlers(bizType);
    }

    /**
     * Text push handlers share TitanPushDispatcher with binary ones but use its non-binary
     * register and unregister methods.
     */
    public static int registerTitanPushHandler(int bizType, ITitanPushHandler handler, boolean runOnUiThread) {
        TitanPushHandlerDelegate handlerDelegate = new TitanPushHandlerDelegate(handler);
        handlerDelegate.setDispatchInMainThread(runOnUiThread);
        return TitanPushDispatcher.registerHandler(bizType, handlerDelegate);
    }

    public static void cancelDns(String host) {
        TitanLogic.cancelDns(host);
    }

    public static void setPollingEnable(boolean enable) {

    }

    /**
     * Runs only after init and only in the Titan process, because it calls the native logic
     * directly; any other caller is just logged.
     */
    public static void ManualDisconnect(String connectionId, int index, boolean delaySend) {
        if (hasInit() && isInTitanProcess()) {
            TitanLogic.manualDisconnect(connectionId, index, delaySend);
        } else {
            Logger.e(logTag, "ignore this call ManualDisconnect");
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    @Deprecated
    public static void setDebugIP(String host, int[] ports) {
        // Empty or null host strings are ignored. Otherwise the single host goes in as a
        // one-element debug IP list with an empty hostname and replace set to true.
        if (!TextUtils.isEmpty(host)) {
            SetHostDebugIpConfig("", ports, new String[]{host}, true);
        }
    }

    /**
     * Read by onDeviceInfoChange to decide whether the deprecated path is skipped.
     */
    public static void setUseNewStyleforPddidChange(boolean userNewStyleforPddidChange) {
        useNewStyleForPddidChange = userNewStyleforPddidChange;
        Logger.i(logTag, "setUseNewStyleforPddidChange:" + useNewStyleForPddidChange);
    }

    @Deprecated
    public static void setAppDelegateImp(ITitanAppDelegate appDelegateImp) {
        appDelegate = appDelegateImp;
    }

    @Deprecated
    public static void setReporter(ITitanReporter titanReporter) {
        reporter = titanReporter;
    }

    public static List<String> getHostByName(String hostName, int enableHttpDns, long timeout) {
        // The native lookup returns a JSON array string, which is parsed into a list of strings.
        return JSONFormatUtils.fromJson2List(TitanLogic.getHostByName(hostName, enableHttpDns, timeout), String.class);
    }

    public static void SetForceIpv6(boolean isEnable) {
        getServiceProxy().SetForceIpv6(isEnable);
    }

    /**
     * The fallback matters because the deprecated setReporter and setAppDelegateImp accept null.
     */
    public static ITitanReporter getReporter() {
        return reporter == null ? ITitanReporter.PLACEHOLDER_REPORTER : reporter;
    }

    public static ITitanAppDelegate getAppDelegate() {
        return appDelegate == null ? ITitanAppDelegate.PLACE_HOLDER : appDelegate;
    }

    public static IScheduleInfoChangeListener getScheduleInfoChangeListener() {
        return scheduleInfoChangeListener;
    }

    public static ITitanTokenErrorListener getTitanTokenErrorListener() {
        return tokenErrorListener;
    }

    public static IExtensionInfoListener getExtensionInfoListener() {
        return extensionInfoListener;
    }

    public static boolean isUseNewStyleforPddidChange() {
        return useNewStyleForPddidChange;
    }

    /**
     * Never returns the null field. Before init it creates a fallback chosen by process, and
     * because the names are still empty then, that is the remote proxy. Each such call logs a
     * warning with the caller's stack trace. After init it returns the proxy picked in initTitan.
     */
    public static ITitanServiceProxy getServiceProxy() {
        if (serviceProxy == null) {
            Logger.w(logTag, "getServiceProxy but serviceProxy is null, e:%s", Log.getStackTraceString(new Exception()));
            if (isInTitanProcess()) {
                fallbackServiceProxy = LocalTitanServiceProxy.getInstance();
            } else {
                fallbackServiceProxy = TitanServiceRemoteProxy.getInstance();
            }
            return fallbackServiceProxy;
        }
        return serviceProxy;
    }

    public static void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener titanPushMessageStatusListener) {
        getServiceProxy().setTitanPushMessageStatusListener(titanPushMessageStatusListener);
    }

    /**
     * The handler is rejected when either it or the key is empty. Otherwise it is wrapped in an
     * AIDL stub that turns the JSON strings and raw maps from the service into typed objects
     * before calling the handler, and the stub is registered under the key.
     */
    public static void setTaskInfoHandler(String key, final TaskInfoHandler taskInfoHandler) {
        if (taskInfoHandler == null || TextUtils.isEmpty(key)) {
            Logger.e(logTag, "handler cannot be null!");
            return;
        }
        getServiceProxy().registerTaskInfoHandler(new Pair<>(key, new TitanTaskInfoHandler.Stub() {
            // Cost is endTaskTime minus startTaskTime. An errCode of 0 becomes the HTTP 200 code
            // value. channelSelect 2 gives netType 1 and anything else gives 2, so the default of
            // 1 gives 2. Sizes come from the last history linker, and the IP from the last linker
            // that has one. For example, [{sendSize 10, receiveSize 20, ip a}, {sendSize 30,
            // receiveSize 40}] gives 30, 40 and a. An empty or missing list means no callback.
            @Override
            public void handle(String resultMap) {
                if (TextUtils.isEmpty(resultMap)) {
                    Logger.e(logTag, "info is empty");
                    return;
                }
                try {
                    Logger.d(logTag, resultMap);
                    JSONObject jsonObject = new JSONObject(resultMap);
                    String cgi = jsonObject.optString("cgi", "");
                    jsonObject.optInt("cmdId", 0);
                    int costTime = jsonObject.optInt("endTaskTime", 0) - jsonObject.optInt("startTaskTime", 0);
                    int channelSelect = jsonObject.optInt("channelSelect", 1);
                    int taskId = jsonObject.optInt("taskId", -1);
                    int errCode = jsonObject.optInt("errCode", 0);
                    errCode = 0 == errCode ? TitanApiErrorCode.TITAN_HTTP_STATUS_CODE_200.getValue() : errCode;
                    int netType = channelSelect == 2 ? 1 : 2;
                    int reqSize = 0, repSize = 0;
                    String backupIp = "";
                    JSONArray netlinkers = jsonObject.optJSONArray("historyNetLinkers");
                    if (netlinkers != null && netlinkers.length() != 0) {
                        for (int i = 0; i < netlinkers.length(); i++) {
                            // 只要最后一个
                            JSONObject jo = netlinkers.getJSONObject(i);
                            reqSize = jo.optInt("sendSize");
                            repSize = jo.optInt("receiveSize");

                            if (jo.has("ip")) {
                                backupIp = jo.getString("ip");
                            } else {
                                Logger.w(logTag, "ip not found, info:%s", resultMap);
                            }
                        }
                        taskInfoHandler.handleTaskInfo(new TaskInfo(cgi, costTime, reqSize, repSize, errCode, netType, taskId, backupIp));
                    } else {
                        Logger.e(logTag, "netlinkers size is 0. info:" + resultMap);
                    }

                } catch (JSONException e) {
                    Logger.e(logTag, "JSONException:%s, info:%s", e.getMessage(), resultMap);
                }
            }

            // Empty JSON is ignored. Parse failures, and any exception thrown by the handler, are
            // caught here and logged.
            @Override
            public void handlePushProfile(String pushProfileJson) {
                if (TextUtils.isEmpty(pushProfileJson)) {
                    Logger.w(logTag, "handlePushProfile but pushProfile is empty.");
                    return;
                }
                try {
                    TitanPushProfile titanPushProfile = JSONFormatUtils.fromJson(pushProfileJson, TitanPushProfile.class);
                    taskInfoHandler.handlePushProfile(titanPushProfile);
                } catch (Exception e) {
                    Logger.e(logTag, "fromJson exeption:%s, pushProfile:%s", e.toString(), pushProfileJson);
                }
            }

            // Null raw maps from the service are replaced with empty HashMaps, and the others are
            // cast unchecked to the typed maps the handler expects. Any throwable, including one
            // from the handler, is caught and logged so it does not propagate back to the caller
            // of the stub.
            @Override
            public void handleTitanTask(Map requestHeader, Map requestExtension, Map requestAttachment, String requestJsonString, long timeCost) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, String> realRequestHeader = requestHeader == null ? new HashMap<String, String>() : (Map<String, String>) requestHeader;
                    @SuppressWarnings("unchecked")
                    Map<String, String> realRequestExtension = requestExtension == null ? new HashMap<String, String>() : (Map<String, String>) requestExtension;
                    @SuppressWarnings("unchecked")
                    Map<String, Long> realRequestAttachment = requestAttachment == null ? new HashMap<String, Long>() : (Map<String, Long>) requestAttachment;
                    taskInfoHandler.handleTitanTask(realRequestHeader, realRequestExtension, realRequestAttachment, requestJsonString, timeCost);
                } catch (Throwable throwable) {
                    Logger.e(logTag, "handleTitanTask:%s", NullSafeOps.safeThrowableMessage(throwable));
                }
            }
        }));
    }

}
