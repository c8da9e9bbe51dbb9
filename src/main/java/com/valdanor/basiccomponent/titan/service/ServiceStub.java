/*
 * Binder-side hub between client processes and the native networking layer: client calls such as
 * startApi, initConfig and the register/unregister methods go into TitanLogic, and native
 * callbacks come back through the C2Java.ICallBack methods. Most native callbacks are reposted to
 * a dedicated push thread or a background thread before they reach listeners. Pushes, multicast
 * messages and connection events are then routed to per-process entries keyed by procName. The
 * entry whose procName equals packageName is tried first, the others in queue order, and anything
 * still unhandled goes to LocalTitanServiceProxy. API requests are tied to their completion
 * through newProtoTaskMap, keyed by task id, from startApi until OnTitanTaskEnd. App info is
 * cached statically under appinfoLock, and foreground changes received before the first
 * updateConfig are parked and replayed by doSupplementLogic.
 */
package com.valdanor.basiccomponent.titan.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.titan.ConnectDetailModel;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.GetDowngradeConfigInterface;
import com.valdanor.basiccomponent.titan.aidl.OnRefreshGroupInfoList;
import com.valdanor.basiccomponent.titan.aidl.TaskWrapper;
import com.valdanor.basiccomponent.titan.aidl.TitanConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.aidl.TitanCustomHeadersFilter;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanMulticastMsgFilter;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter;
import com.valdanor.basiccomponent.titan.aidl.TitanService;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.RetryLogicManager;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.TitanApiResponse;
import com.valdanor.basiccomponent.titan.api.TitanDetailModel;
import com.valdanor.basiccomponent.titan.RequestChannelSelector;
import com.valdanor.basiccomponent.titan.client.LocalTitanServiceProxy;
import com.valdanor.basiccomponent.titan.constant.TitanReportHelper;
import com.valdanor.basiccomponent.titan.customheader.TitanCustomHeaderDispatcher;
import com.valdanor.basiccomponent.titan.jni.C2Java;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanError;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsgItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriResponse;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.internal.TitanClientCacheInfo;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.GzipUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basiccomponent.titan.MultiConnectStatusListener;
import com.valdanor.pinduoduo.net_base.hera.AggregatedConfigManager;
import com.valdanor.pinduoduo.net_base.hera.IPCBuffer;
import com.valdanor.pinduoduo.net_base.hera.LazyAbHelper;
import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStub extends TitanService.Stub implements C2Java.ICallBack {

    private static final String TAG = "Titan.ServiceStub";
    /**
     * Connection-status listeners, at most one kept per procName by the register method, which
     * removes an existing same-name entry before adding. notifyConnectionStatusChange drops any
     * entry whose binder call throws, so a dead client process disappears on the next status
     * change.
     */
    private final ConcurrentLinkedQueue<ConnectionStatusEntry> connectionListeners = new ConcurrentLinkedQueue<>();
    /**
     * Push filters. The entry whose procName equals packageName acts as the main-process filter
     * and is consulted first in OnTitanPush. The rest are tried in insertion order, skipping that
     * main entry.
     */
    private final ConcurrentLinkedQueue<PushMessageFilterEntry> filters = new ConcurrentLinkedQueue<>();
    /**
     * Multicast filters, routed by OnMulticastData in the same main-first, then-others order as
     * push filters.
     */
    private final ConcurrentLinkedQueue<MulticastMsgFilterEntry> multicastMsgFilters = new ConcurrentLinkedQueue<>();
    /**
     * Custom header filters, consulted by doDispatcherExtensionHeaders in plain queue order, with
     * no main-process preference and no procName exclusion.
     */
    private final ConcurrentLinkedQueue<CustomHeadersFilterEntry> titanCustomHeadersFilters = new ConcurrentLinkedQueue<>();
    /**
     * Listeners for per-channel status. Unlike connectionListeners, a failing entry is only logged
     * in notifyMultiConnectionStatusInfo and stays registered.
     */
    private final ConcurrentLinkedQueue<MultiConnectStatusEntry> multiConnectStatusListeners = new ConcurrentLinkedQueue<>();
    /**
     * Task info handlers keyed by procMark. A new registration for the same mark overwrites the
     * old one, and lookups with an empty mark fall back to the packageName key.
     */
    private final ConcurrentHashMap<String, TitanTaskInfoHandler> titanTaskInfoHandlerMaps = new ConcurrentHashMap<>();
    /**
     * Handler on a thread created per instance in the constructor. Native callbacks post here so
     * that the native caller returns at once and the posted work runs one item at a time, in
     * posting order.
     */
    private final Handler pushHandler;
    /**
     * Last network config that was applied. initConfig compares incoming configs against it with
     * equals so an identical re-init does not reconnect.
     */
    private TitanNetworkConfig config;
    private Context context;
    /**
     * Handler supplied by the creator; here it is used only by cancelTask to deliver the synthetic
     * cancel result.
     */
    private final Handler handler;
    private static final String DEVICE_NAME = Build.MANUFACTURER + "-" + Build.MODEL;
    private static final String DEVICE_TYPE = "android" + "-" + Build.VERSION.SDK_INT;
    /**
     * When null, OnRefreshMulticastGroupListOld answers a refresh request by clearing the native
     * group list instead of asking a client.
     */
    private OnRefreshGroupInfoList refreshGroupInfoList = null;
    /**
     * Preferred source in GetDowngradeConfig; while null, the local listener from Titan is used.
     */
    private GetDowngradeConfigInterface getDowngradeConfigInterface = null;

    /**
     * Guards cacheAppinfo and useBadTokenCountMap, and the writes to badAccessToken, across
     * GetTitanAppInfo, OnTitanError and onAppInfoChange.
     */
    private static final Object appinfoLock = new Object();
    /**
     * Byte threshold in OnTitanTaskEnd. A body longer than this is gzipped, and if the compressed
     * body is still longer the response is sent without a body as a big-body error.
     */
    private static final int BODY_SIZE_COMPRESSED_LIMIT = 900000;
    /**
     * Token text taken from a 622/623/624 error whose message matched the cached token.
     * onAppInfoChange counts how often the provider hands this same token back.
     */
    private static String badAccessToken = null;
    /**
     * Per-token repeat counts for badAccessToken. It is a plain HashMap, read and written only
     * inside appinfoLock in onAppInfoChange.
     */
    private static final HashMap<String, Integer> useBadTokenCountMap = new HashMap<>(3);
    //新版本Proto，发送接口上下文
    private static final Map<Long, ProtoTaskContext> newProtoTaskMap = new ConcurrentHashMap<>();

    private static final Map<Integer, TaskWrapper> TASK_ID_TO_WRAPPER = new ConcurrentHashMap<>();

    /**
     * Static, so it is shared by every instance. It is filled lazily by GetTitanAppInfo and
     * replaced by OnTitanError and onAppInfoChange, always under appinfoLock.
     */
    private static TitanAppInfo cacheAppinfo = null;
    /**
     * Merged by onChangeCustomHeaders with putAll and never pruned, so a header once set stays
     * until overwritten; GetCustomHeaders hands out copies.
     */
    private static final ConcurrentHashMap<String, String> customHeaders = new ConcurrentHashMap<>();
    /**
     * Overwritten by each constructor call. Filters, listeners and task handlers registered under
     * this name are treated as the main process.
     */
    private static String packageName = "";
    /**
     * Makes the 103 "use bad accessToken" error report fire at most once per process, whichever
     * thread sees the ignored token first.
     */
    private static final AtomicBoolean hasReportUseBadAccessToken = new AtomicBoolean(false);
    /**
     * Switch read in onAppInfoChange; when off, repeated bad tokens are never counted or ignored.
     */
    private static final LazyAbHelper enalbeLimitUseBadAccessTokenAb = new LazyAbHelper("ab_enable_limit_titan_use_bad_accesstoken", false, true);

    /**
     * Each instance starts its own push thread, so every ServiceStub has an independent serial
     * queue for native callbacks.
     */
    public ServiceStub(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        packageName = NullSafeOps.safeGetPackageName(context);
        // 推送使用独立线程
        pushHandler = ThreadRegistry.attachHandler(ThreadRegistry.createCustomThread());
    }

    /**
     * Asks the app info provider every time, with no caching; callers that store the result into
     * cacheAppinfo do so while holding appinfoLock.
     */
    private TitanAppInfo GetTitanAppInfoNoCache() {
        TitanAppInfo titanAppInfo = Titan.getAppDelegate().getAppInfoProvider().getAppInfo();
        Logger.i(TAG, "GetTitanAppInfoNoCache call in java, appInfo:%s", titanAppInfo);
        return titanAppInfo;
    }

    @Override
    public TitanAppInfo GetTitanAppInfo() {
        synchronized (appinfoLock) {
            TitanAppInfo curAppInfo = ServiceStub.cacheAppinfo;
            if (curAppInfo == null) {
                ServiceStub.cacheAppinfo = GetTitanAppInfoNoCache();
            } else {
                Logger.i(TAG, "GetTitanAppInfo call in java, appInfo:%s", curAppInfo);
            }
            return ServiceStub.cacheAppinfo;
        }
    }

    @Override
    public String GetAppFilePath() {
        // Reads the field once into a local. It returns null when there is no context or
        // getFilesDir throws; the result of mkdirs is not checked, so the path is returned even if
        // creation failed.
        Context context = this.context;
        if (context == null) {
            return null;
        }
        try {
            File filesDir = context.getFilesDir();
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            return filesDir.toString();
        } catch (Exception e) {
            Logger.e(TAG, "", e);
            return null;
        }
    }

    @Override
    public HashMap<String, String> GetCustomHeaders() {
        // Returns a fresh HashMap so the caller cannot change the shared static map. If copying
        // throws, whatever was copied so far (possibly nothing) is returned.
        HashMap<String, String> headers = new HashMap<>();
        try {
            headers.putAll(customHeaders);
            Logger.i(TAG, "GetCustomHeaders:%s", headers.toString());
        } catch (Throwable e) {
            Logger.e(TAG, "GetCustomHeaders:%s", NullSafeOps.safeThrowableMessage(e));
        }
        return headers;
    }

    /**
     * Java调用GetDowngradeConfigInterface 或 titanDowngradeConfigListener获取降级配置
     *
     * @return 返回Java的降级配置Bean
     */
    @Override
    public TitanDowngradeConfig GetDowngradeConfig() {
        // A client-supplied interface wins when set. Only a RemoteException from it falls back to
        // the local listener; any other exception propagates to the native caller.
        try {
            if (getDowngradeConfigInterface != null) {
                Logger.i(TAG, "getDowngradeConfigInterface not null");
                return getDowngradeConfigInterface.GetDowngradeConfig();
            }

            Logger.i(TAG, "getDowngradeConfigInterface is null");
            return Titan.getTitanDowngradeConfigListener().getTitanDowngradeConfig();
        } catch (android.os.RemoteException e) {
            Logger.i(TAG, " remoteException:e:" + e.getMessage());
            return Titan.getTitanDowngradeConfigListener().getTitanDowngradeConfig();
        }
    }

    /**
     * 获取降级key列表
     *
     * @return 降级key列表
     */
    @Override
    public String GetDowngradeKeyList() {
        return TitanLogic.getDowngradeKeyList();
    }


    /**
     * 设置降级配置
     */
    @Override
    public void SetDowngradeConfig(TitanDowngradeConfig config) {

        // No null check here; initConfig only calls this with a non-null config.
        TitanLogic.SetDowngradeConfig(config);
    }

    @Override
    public void DoMulticastSync(String url, String header, byte[] body) {
        // Sends the request only when url, header and body are all non-null, otherwise it returns
        // silently. The header is a JSON object string turned into a flat map, e.g. {"k":"v"}
        // becomes k=v. A parse failure is logged and no request is sent.
        Logger.i(TAG, "DoMulticastSync");
        if (url != null && header != null && body != null) {
            try {
                JSONObject jsonObject = new JSONObject(header);
                HashMap<String, String> headers = JSONFormatUtils.json2Map(jsonObject);
                if (headers != null) {
                    Titan.getAppDelegate().getHttpRequestDelegate().sendHttpRequest("POST", url, headers, body, null, new ITitanAppDelegate.IHttpRequestCallback() {
                        @Override
                        public void onFailure(Exception exception) {
                            Logger.e(TAG, "DoMulticastSync:OnFailure:" + NullSafeOps.safeExceptionMessage(exception));
                        }

                        @Override
                        public void onResponse(int code, Map<String, String> headers, byte[] responseBody) {
                            try {
                                if (responseBody != null) {
                                    TitanLogic.onMulticastSyncResp(responseBody);
                                } else {
                                    Logger.i(TAG, "responseBody is null");
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "msg:" + NullSafeOps.safeExceptionMessage(e));
                            }
                        }
                    });
                } else {
                    Logger.i(TAG, "headersMap is null ignore this request");
                }
            } catch (Exception e) {
                Logger.e(TAG, "e:" + NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    @Override
    public void MulticastEnterGroup(int bizType, String groupId, boolean needSync) {
        Logger.i(TAG, "MulticastEnterGroup bizType:%d,groupId:%s,needSync:%s", bizType, groupId, needSync);
        TitanLogic.multicastEnterGroup(bizType, groupId, needSync);
    }

    @Override
    public void MulticastLeaveGroup(int bizType, String groupId) {
        Logger.i(TAG, "MulticastLeaveGroup bizType:%d,groupId:%s", bizType, groupId);
        TitanLogic.multicastLeaveGroup(bizType, groupId);
    }

    @Override
    public HashMap<String, String> GetPreLinkShardKeyInfo(String[] paramArrayOfString) {
        // The delegate's result, possibly null, goes straight back to the native caller.
        HashMap<String, String> preLinkShardKeyInfoMap = Titan.getAppDelegate().getBizFuncDelegate().getPreLinkShardKeyInfo(paramArrayOfString);
        Logger.i(TAG, "GetPreLinkShardKeyInfo:keys:%s, reslult:%s", Arrays.toString(paramArrayOfString), preLinkShardKeyInfoMap);
        return preLinkShardKeyInfoMap;
    }


    @Override
    public void OnCommonScheduleInfo(final String info) {
        // Returns to the native caller at once; the schedule listener runs later on the push
        // thread through OnCommonScheduleInfoOld.
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "OnCommonScheduleInfo async");
                OnCommonScheduleInfoOld(info);
            }
        });
    }


    public void OnCommonScheduleInfoOld(String info) {
        try {
            // Exceptions from the listener are logged and swallowed so they cannot escape the push
            // thread.
            Titan.getScheduleInfoChangeListener().OnScheduleInfoChange(info);
        } catch (Exception e) {
            Logger.e(TAG, "exception:" + NullSafeOps.safeExceptionMessage(e));
        }
    }

    @Override
    public void OnExtensionInfo(final int type, final String info) {
        // Deferred to the push thread like OnCommonScheduleInfo; the routing happens in
        // OnExtensionInfoOld.
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "OnExtensionInfo async");
                OnExtensionInfoOld(type, info);
            }
        });
    }

    /**
     * Type 2 carries custom-header JSON and goes to doDispatcherExtensionHeaders, which waits a
     * further two seconds; an empty payload of that type is dropped. Every other type goes
     * straight to the extension info listener.
     */
    public void OnExtensionInfoOld(int type, String info) {
        try {
            // type为2时是自定义Header扩展信息
            if (type == 2) {
                if (!TextUtils.isEmpty(info)) {
                    doDispatcherExtensionHeaders(info);
                } else {
                    Logger.e(TAG, "KTitanEhCustomHeader is null");
                }
            } else {
                Titan.getExtensionInfoListener().OnExtensionInfoListener(type, info);
            }
        } catch (Exception exception) {
            Logger.e(TAG, "exception:" + NullSafeOps.safeExceptionMessage(exception));
        }
    }

    @Override
    public void OnHostCnameChange(String host, String cnameStr, boolean needUpdateSession) {
        TitanLogic.onHostCnameChange(host, cnameStr, needUpdateSession);
    }

    @Override
    public void OnHostCnameMapChange(Map cnameMap, boolean paramBoolean) {
        // A null or empty map is never forwarded. A non-empty one is cast to HashMap, so a caller
        // passing another Map type would get a ClassCastException here.
        if (cnameMap != null && NullSafeOps.safeMapSize(cnameMap) > 0) {
            TitanLogic.onHostCnameMapChange((HashMap) cnameMap, paramBoolean);
        }
    }

    @Override
    public boolean OnMulticastData(String json) {
        Logger.i(TAG, "OnMulticastData");
        if (!TextUtils.isEmpty(json)) {
            final List<TitanMulticastMsg> msgs = JSONFormatUtils.fromJson2List(json,
                    TitanMulticastMsg.class);
            if (msgs != null) {
                convertBase64PayLoad2Str(msgs);
                Logger.v(TAG, "onMulticastData:" + msgs.toString());
                ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        // For each message the main-process filter is tried first, then the other
                        // filters in queue order until one returns true. A message that nobody
                        // claims, or that every filter threw on, goes to LocalTitanServiceProxy.
                        for (int index = 0; index < NullSafeOps.safeListSize(msgs); ++index) {
                            TitanMulticastMsg mul_msg = NullSafeOps.safeListGet(msgs, index);
                            if (mul_msg != null) {
                                int bizType = mul_msg.getBizType();
                                String groupId = mul_msg.getGroupId();
                                // Looked up again for every message, so a main filter registered
                                // or replaced partway through a batch takes effect for the
                                // remaining messages.
                                MulticastMsgFilterEntry mainFilter = findMainProcMulticastFilter();
                                boolean handled = false;

                                if (mainFilter != null) {
                                    try {
                                        handled = mainFilter.filterMulticastMsg(bizType, groupId, mul_msg);
                                    } catch (RemoteException e) {
                                        Logger.w(TAG, "main filter onRecvMulticast exception, bizType:%d,groupId:%s", bizType, groupId);
                                        // Only a failure on the first message resets the native
                                        // group list with null, so a batch whose main filter keeps
                                        // failing clears the list once, not once per message.
                                        if (index == 0) {
                                            SetMulticastGroupList(null);
                                            Logger.i(TAG, "sync_goupIdList_when_OnMulticastData");
                                        }
                                    }
                                }

                                if (!handled) {
                                    for (MulticastMsgFilterEntry filter : multicastMsgFilters) {
                                        try {
                                            // The main-process entry is skipped here because it
                                            // was already asked above.
                                            if (!TextUtils.equals(filter.procName, packageName)
                                                    && filter.filterMulticastMsg(bizType, groupId, mul_msg)) {
                                                handled = true;
                                                break;
                                            }
                                        } catch (RemoteException e) {
                                            Logger.w(TAG, "filter onRecvMulticast exception, bizType:%d,groupId:%s", bizType, groupId);
                                        }
                                    }
                                }
                                Logger.d(TAG, "OnMulticastData:push handled by app: %s, bizType:%d,groupId:%s", handled ? "true" : "false", bizType, groupId);
                                if (!handled) {
                                    Logger.w(TAG, "OnMulticastData:push message Unhandled by app: false, bizType:%d,groupId:%s", bizType, groupId);
                                    // 未被处理的消息交给数据转发总线
                                    LocalTitanServiceProxy.getInstance().handleMulticastMessage(bizType, groupId, mul_msg);
                                }
                            }
                        }
                    }
                }, 0);
            }
        }
        return true;
    }

    @Override
    public void OnRefreshMulticastGroupList() {
        // Deferred to the push thread; the work is done in OnRefreshMulticastGroupListOld.
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "OnRefreshMulticastGroupList async");
                OnRefreshMulticastGroupListOld();
            }
        });
    }

    /**
     * With no listener set, or when the binder call throws, the native group list is reset with
     * null rather than left stale.
     */
    public void OnRefreshMulticastGroupListOld() {
        try {
            if (refreshGroupInfoList != null) {
                Logger.i(TAG, "OnRefreshMulticastGroupList not null");
                refreshGroupInfoList.OnRefreshMulticastGroupList();
            } else {
                Logger.i(TAG, "refreshGroupInfoList is null set emtpy");
                SetMulticastGroupList(null);
            }
        } catch (android.os.RemoteException e) {
            Logger.i(TAG, "OnRefreshMulticastGroupList:e:" + e.getMessage());
            SetMulticastGroupList(null);
        }
    }

    @Override
    public void OnSuspendWake() {
        TitanLogic.onSuspendWake();
    }

    @Override
    public void OnTitanError(final TitanError error) {
        Logger.i(TAG, "OnTitanError error:%s", error == null ? "null" : error.toString());
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    boolean needClearAccessTokenAndUID = false;
                    HashMap<String, String> extraReport = new HashMap<>();
                    // Any other code skips the token handling and only produces the final scene
                    // report.
                    if (error.errorCode == 622
                            || error.errorCode == 623
                            || error.errorCode == 624) {

                        synchronized (appinfoLock) {
                            //无论哪种情况,都需要更新appinfo
                            cacheAppinfo = GetTitanAppInfoNoCache();

                            if (cacheAppinfo != null) {
                                //增加了uid的上报
                                NullSafeOps.safeMapPut(extraReport, "access_token", HeraNetUtils.maskToken(cacheAppinfo.accessToken));
                                NullSafeOps.safeMapPut(extraReport, "uid", cacheAppinfo.uid);

                                // Compared without regard to case: a cached token "AbC" and
                                // errorMsg "abc" match. An empty cached token never matches, even
                                // if errorMsg is also empty.
                                boolean isSameToken = !TextUtils.isEmpty(cacheAppinfo.accessToken) && NullSafeOps.safeStringEqualsIgnoreCase(cacheAppinfo.accessToken, error.errorMsg);

                                if (isSameToken) {
                                    needClearAccessTokenAndUID = true;
                                }
                                if (needClearAccessTokenAndUID) {
                                    Logger.w(TAG, "accessToken %s is same as errorMsg, clear uid and accessToken", HeraNetUtils.maskToken(cacheAppinfo.accessToken));
                                    // 清空本地uid、accessToken
                                    cacheAppinfo.accessToken = "";
                                    cacheAppinfo.uid = "";
                                    if (!TextUtils.isEmpty(error.errorMsg)) {
                                        // An empty errorMsg leaves the previous badAccessToken in
                                        // place.
                                        badAccessToken = error.errorMsg;
                                    }
                                }

                                // The native layer is told about the change whenever fresh info
                                // was obtained, whether or not the token was cleared.
                                TitanLogic.onAppInfoChange();
                            } else {
                                Logger.w(TAG, "OnTitanError GetTitanAppInfo null");
                                // A null provider result takes the token-error path too, so the
                                // business listener and report 101 fire even though nothing was
                                // cleared.
                                needClearAccessTokenAndUID = true;
                            }
                        } // end of synchronized

                        // 通知业务层token异常
                        if (needClearAccessTokenAndUID) {
                            // Runs after the lock is released, so a listener that calls back into
                            // GetTitanAppInfo cannot deadlock on appinfoLock.
                            Titan.getTitanTokenErrorListener().onTitanTokenError(error.errorCode, error.errorMsg);
                            Titan.getReporter().errorReport(1, 101, "" + error.errorCode, null);
                        } else {
                            Titan.getReporter().errorReport(1, 102, "" + error.errorCode, null);
                        }
                    }
                    NullSafeOps.safeMapPut(extraReport, "error_code", "" + error.errorCode);
                    NullSafeOps.safeMapPut(extraReport, "error_msg", "" + error.errorMsg);
                    // access_token and uid are present only when the refresh path ran and returned
                    // info; otherwise the report holds just the code and message.
                    Titan.getReporter().titanSceneReport(1, 1, null, extraReport, null, null);
                }
            }
        });
    }

    @Override
    public boolean OnTitanPush(String pushId,
                               final HashMap<Integer, TitanPushBizList> bizLists) {
        // Returns false only for a null or empty map. Otherwise it returns true at once, before
        // any filter has seen a message, because routing runs on a background thread.
        if (bizLists != null && !bizLists.isEmpty()) {
            ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    for (java.util.Map.Entry<Integer, TitanPushBizList> entry : bizLists.entrySet()) {
                        int bizType = UnboxGuard.unboxInteger(entry.getKey());
                        TitanPushBizList pushList = entry.getValue();
                        if (pushList != null && pushList.getPushBizInfosList() != null) {
                            Iterator iterator = NullSafeOps.safeListIterator(pushList.getPushBizInfosList());
                            while (iterator.hasNext()) {
                                TitanPushBizInfo pushBizInfo = (TitanPushBizInfo) iterator.next();
                                // Looked up per message, like the multicast path, so the current
                                // main-process filter is used for each message.
                                PushMessageFilterEntry mainFilter = findMainProcPushFilter();
                                boolean handled = false;
                                if (mainFilter != null) {
                                    try {
                                        handled = mainFilter.filterPushMessage(bizType, pushBizInfo);
                                    } catch (RemoteException exception) {
                                        Logger.w(TAG, "main filter onRecv exception, bizType:%d", bizType);
                                    }
                                }

                                if (!handled) {
                                    for (PushMessageFilterEntry filter : filters) {
                                        try {
                                            // Skips the main-process entry, which was already
                                            // asked above.
                                            if (!TextUtils.equals(filter.procName, packageName) && filter.filterPushMessage(bizType, pushBizInfo)) {
                                                handled = true;
                                                break;
                                            }
                                        } catch (RemoteException exception) {
                                            Logger.w(TAG, "filter onRecv exception, bizType:%d", bizType);
                                        }
                                    }
                                }

                                Logger.d(TAG, "push handled by app: %s, bizType:%d", handled ? "true" : "false", bizType);
                                if (!handled) {
                                    Logger.w(TAG, " push message Unhandled by app: false, bizType:%d", bizType);
                                    // 未被处理的消息交给数据转发总线
                                    LocalTitanServiceProxy.getInstance().handlePushMessage(bizType, pushBizInfo, mainFilter == null ? true : false);
                                }
                            }
                        } else {
                            Logger.e(TAG, "bizType:%d, pushMessages is empty.");
                        }
                    }
                }
            }, 0);
        } else {
            Logger.e(TAG, "OnTitanPush but pushResp is empty.");
            return false;
        }
        return true;
    }

    @Override
    public boolean OnTitanReportMulticast(String str) {
        // Does no work and reports false for every input.
        return false;
    }

    @Override
    public void OnTitanReportPush(TitanPushProfile titanPushProfile) {
        Logger.i(TAG, "OnTitanReportPush profile:%s", titanPushProfile == null ? "null" : titanPushProfile.toString());
        // Profiles always go to the handler registered under packageName. Without one, the profile
        // is dropped after logging, and a null profile is skipped without any error.
        TitanTaskInfoHandler titanTaskInfoHandler = findTaskInfoHandler(packageName);
        if (titanTaskInfoHandler == null) {
            Logger.e(TAG, "titanTaskInfoHandler is null");
            return;
        }
        if (titanPushProfile != null) {
            try {
                titanTaskInfoHandler.handlePushProfile(new Gson().toJson(titanPushProfile));
            } catch (RemoteException exception) {
                Logger.e(TAG, "OnTitanReportPush failed! e:%s", exception.toString());
            }
        }
    }

    @Override
    public int OnTitanTaskEnd(long taskId, TitanError titanError,
                              TitanUriResponse titanUriResponse) {
        Logger.i(TAG, "OnTitanTaskEnd taskId:%d", taskId);

        ProtoTaskContext apiContext = newProtoTaskMap.remove(taskId);
        if (apiContext == null) {
            Logger.e(TAG, "OnTitanTaskEnd taskId:%d, but no apiContext", taskId);
            return 0;
        }
        // This is the start timestamp taken with elapsedRealtime in startApi; TitanDetailModel
        // receives start and end times, not a duration.
        long costTime = apiContext.startTime;
        long endTime = SystemClock.elapsedRealtime();
        boolean hasSend = true;
        NetworkOptExpModel optExpModel = apiContext.optExpModel;
        if (titanError != null) {
            hasSend = titanError.hasSend;
        }
        TitanDetailModel titanDetailModel = new TitanDetailModel(costTime, endTime, hasSend);

        if (apiContext.request == null) {
            Logger.e(TAG, "OnTitanTaskEnd taskId:%d, but no request", taskId);
        }
        String url = apiContext.request.getUrl();
        if (apiContext.callBack == null) {
            Logger.e(TAG, "OnTitanTaskEnd taskId:%d, but no callBack", taskId);
        }
        int sendState = 0;
        try {
            int errorCode = TitanApiErrorCode.TITAN_SUCCESS.getValue();
            String errorMsg = null;
            if (titanError != null) {
                errorCode = titanError.errorCode;
                errorMsg = titanError.errorMsg;
                sendState = titanError.sendState;
            }
            boolean isgzip = false;
            boolean bodyBigAndCantprocess = false;
            TitanUriResponse tmpResp = titanUriResponse;
            if (titanUriResponse != null && titanUriResponse.body != null) {
                // Example: a 1,200,000-byte body that compresses to 300,000 is delivered gzipped
                // with isgzip true. One that compresses to 950,000 is still over the limit, so the
                // code becomes big-body and no body is sent. A body of exactly 900000 bytes is not
                // compressed.
                if (titanUriResponse.body.length > BODY_SIZE_COMPRESSED_LIMIT) {
                    // The helper rewrites titanUriResponse.body and returns the same object, so
                    // titanUriResponse holds the compressed body from here on.
                    TitanUriResponse compressRes = compressTitanUriResponse(titanUriResponse);
                    isgzip = true;
                    if (isExceedBodySizeLimit(compressRes)) {
                        bodyBigAndCantprocess = true;
                        errorCode = TitanApiErrorCode.TITAN_API_BIG_BODY.getValue();
                        if (url != null) {
                            try {
                                URI myUri = new URI(url);
                                errorMsg = myUri.getPath();
                                Logger.i(TAG, "this api body too big,record this:" + errorMsg);
                            } catch (Exception exception) {
                                Logger.e(TAG, exception.getMessage());
                            }
                        }
                    }

                    tmpResp = compressRes;
                }
            }


            if (apiContext.callBack != null) {
                // The callback crosses a process boundary. A parcel too large for the binder
                // surfaces as TransactionTooLargeException and is handled in the catch below.
                apiContext.callBack.onResponse(errorCode, errorMsg, castResponse(isgzip, bodyBigAndCantprocess, url, tmpResp, titanDetailModel, optExpModel), sendState);
            } else {
                Logger.e(TAG, "OnTitanTaskEnd taskId:%d, but apiContext.callBack is null", taskId);
            }
        } catch (Exception exception) {
            // 跨进程传输过大时，不带响应体回调一个大包错误
            Logger.e(TAG, "OnTitanTaskEnd RemoteException:%s", Log.getStackTraceString(exception));
            try {
                // Only that exception, with a response present, gets a second, bodiless callback.
                // Any other exception is logged and the caller receives no callback for this task.
                if (exception instanceof TransactionTooLargeException
                        && titanUriResponse != null) {


                    int errorCode = TitanApiErrorCode.TITAN_API_BIG_BODY.getValue();
                    String errorMsg = "";
                    if (url != null) {
                        URI myUri = new URI(url);
                        errorMsg = myUri.getPath();
                        Logger.i(TAG, "this api requestbody and RespBody too big,record this:" + errorMsg);
                    }

                    TitanApiResponse.Builder builder = null;
                    if (titanUriResponse != null) {
                        // The retry keeps the status code and headers but sends no body and marks
                        // it as not gzipped, so the parcel is small enough to pass.
                        builder = TitanApiResponse.with().code(titanUriResponse.statusCode).headers(titanUriResponse.headers)
                                .isGizpCompressed(false).bodyBytes(null).titanDetailModel(titanDetailModel);
                    }

                    if (builder != null && optExpModel != null) {
                        String jsonStr = NetworkOptExpModel.toJsonStr(optExpModel);
                        if (jsonStr != null) {
                            builder.networkOptExpModelJson(jsonStr);
                        }
                    }
                    TitanApiResponse resp = null;
                    if (builder != null) {
                        resp = builder.build();
                    }


                    if (apiContext.callBack != null) {
                        apiContext.callBack.onResponse(errorCode, errorMsg, resp, sendState);
                    } else {
                        Logger.e(TAG, "OnTitanTaskEnd taskId:%d, but apiContext.callBack is null", taskId);
                    }
                    // The big-body event is also recorded as a key-value metric with url, path and
                    // code.
                    reportcmtv(url, errorMsg, errorCode);
                }
            } catch (Throwable e) {
                // A failure in the retry, including a second binder error, is swallowed, so the
                // task ends with no callback.
                Logger.e(TAG, "retry_transactionTooLarge too large e:%s", NullSafeOps.safeThrowableMessage(e));
            }
        }
        return 0;
    }

    @Override
    @Deprecated
    public void PrepareSessionConfig() {
    }


    @Override
    public void confirmPush(int bizType, String logId, String token) {
        Logger.i(TAG, "confirmPush bizType:%d, msgId:%s, paylaod:%s", bizType, logId, token);

        if (logId == null || token == null) {
            return;
        }
        TitanLogic.confirmPush(bizType, logId, token);
    }

    @Override
    public void onAppInfoChange() {
        // 收到appinfo变化:
        // 1.如果是重复的bad token,暂时忽略;
        // 2.否则,通知c++层
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                // The switch and the limit are read on every run, outside the lock. The limit
                // defaults to 2 when no value is configured.
                boolean enableLimitUseBadAccessToken = enalbeLimitUseBadAccessTokenAb.isEnabled();
                int limitUseBadAccessTokenCount = AggregatedConfigManager.getInstance().getInt(AggregatedConfigManager.AggregatedConfigKey.titan_use_bad_accesstoken_limit, 2);
                boolean ignoreAppInfo = false;

                synchronized (appinfoLock) {
                    TitanAppInfo curAppInfo = GetTitanAppInfoNoCache();

                    // Counting needs the switch on, a recorded bad token, and the provider's
                    // current token equal to it exactly, with case counted here, unlike the
                    // case-insensitive match in OnTitanError.
                    if (enableLimitUseBadAccessToken && curAppInfo != null && !TextUtils.isEmpty(badAccessToken)
                            && TextUtils.equals(badAccessToken, curAppInfo.accessToken)) {

                        // Example with limit 2: the first and second returns of the bad token give
                        // counts 1 and 2 and are still applied; the third gives 3 > 2 and is
                        // ignored. Counts are never reset here.
                        Integer usedCount = (Integer) NullSafeOps.safeHashMapGet(useBadTokenCountMap, curAppInfo.accessToken);
                        if (usedCount == null || UnboxGuard.unboxInteger(usedCount) == 0) {
                            usedCount = 1;
                        } else {
                            usedCount += 1;
                        }
                        NullSafeOps.safeHashMapPut(useBadTokenCountMap, curAppInfo.accessToken, usedCount);

                        if (usedCount > limitUseBadAccessTokenCount) {
                            ignoreAppInfo = true;
                            Logger.i(TAG, "ignore this appinfoChange badToken:" + HeraNetUtils.maskToken(curAppInfo.accessToken));
                        }
                    }

                    if (!ignoreAppInfo) {
                        List<String> rightKeyList = Titan.getAppDelegate().getAppInfoProvider().whiteKeyListInCommonPayLoad();
                        // With no cached info yet, the comparison is skipped and the native layer
                        // is always notified. When only whitelisted payload fields differ, the
                        // cache is still swapped so those fields stay current.
                        if (cacheAppinfo != null && cacheAppinfo.equalsIgnoreCommonPayload(curAppInfo, rightKeyList)) {
                            // 除白名单内的公共负载字段外没有变化，不通知底层
                            cacheAppinfo = curAppInfo;
                            Logger.w(TAG, "ignore same appinfo!");
                        } else {
                            cacheAppinfo = curAppInfo;
                            TitanLogic.onAppInfoChange();
                            Logger.i(TAG, "real AppInfoChange:%s", curAppInfo);
                        }
                    }
                }// end of sync

                if (ignoreAppInfo) {
                    // Only the first ignored token in the process is reported, even if later
                    // tokens differ.
                    if (hasReportUseBadAccessToken.compareAndSet(false, true)) {
                        HashMap<String, String> extraReport = new HashMap<>();
                        NullSafeOps.safeHashMapPut(extraReport, "badAccessToken", HeraNetUtils.maskToken(badAccessToken));
                        Titan.getReporter().errorReport(1, 103, "use bad accessToken", extraReport);
                    }

                }
            }
        });
    }

    @Override
    public void onChangeCustomHeaders(Map headersMap) {
        try {
            if (headersMap != null && headersMap.size() > 0) {
                HashMap<String, String> customHeaderMap = (HashMap<String, String>) headersMap;
                Logger.i(TAG, "onChangeConfigHeaders:%s", customHeaderMap);
                customHeaders.putAll(customHeaderMap);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "onChangeConfigHeaders:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    @Override
    public void registerConnectionStatusChangeListener(
            TitanConnectionStatusChangeListener listener, String procName) {
        Logger.i(TAG, "registerConnectionStatusChangeListener listener:%s, proceName:%s cur listeners size:%s", listener, procName, connectionListeners.size());
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(procName)) {
            procName = String.valueOf(System.currentTimeMillis());
        }
        Iterator<ConnectionStatusEntry> itoer = connectionListeners.iterator();
        while (itoer.hasNext()) {
            ConnectionStatusEntry entry = itoer.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "registerConnectionStatusChangeListener:procName:%s will be replace", procName);
                itoer.remove();
                break;
            }
        }
        final ConnectionStatusEntry newEntry = new ConnectionStatusEntry(listener, procName);
        connectionListeners.add(newEntry);
        JSONObject extra = new JSONObject();
        String localIp = TitanClientCacheInfo.getInstance().getlonglinkLocalIp();
        String localPort = TitanClientCacheInfo.getInstance().getlonglinkLocalPort();
        String remoteIp = TitanClientCacheInfo.getInstance().getLongLinkRemoteIp();
        String remotePort = TitanClientCacheInfo.getInstance().getLongLinkRemotePort();
        try {
            extra.put("localIp", TextUtils.isEmpty(localIp) == true ? "" : localIp);
            // A non-numeric port throws before the remaining puts run, so the extra then holds
            // only localIp; an empty port is stored as an empty string instead of a number.
            extra.put("localPort", TextUtils.isEmpty(localPort) == true ? "" : Integer.parseInt(localPort));
            extra.put("remoteIp", TextUtils.isEmpty(remoteIp) == true ? "" : remoteIp);
            extra.put("remotePort", TextUtils.isEmpty(remotePort) == true ? "" : remotePort);
        } catch (JSONException e) {
            Logger.e(TAG, "local ip&port parse error");
        } catch (NumberFormatException e) {
            Logger.e(TAG, "local port not number:" + localPort);
        }
        final JSONObject finalExtra = extra;
        // The status is read when the runnable runs, not at registration, so a change made within
        // the 50 ms is reflected.
        pushHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int status = TitanClientCacheInfo.getInstance().getConnectStatus();
                // 状态为4且主长连可用时，按token是否有效细分为52或51
                Logger.i(TAG, "registerConnectionStatusChangeListener:" + TitanLogic.MAIN_LONG_LINK_HOST);
                if (status == 4 && TitanClientCacheInfo.getInstance().isSessionDone(TitanLogic.MAIN_LONG_LINK_HOST)) {
                    boolean tokenOk = false;
                    TitanAppInfo titanAppInfo = GetTitanAppInfoNoCache();
                    if (titanAppInfo != null) {
                        if (!TextUtils.isEmpty(titanAppInfo.uid) && !TextUtils.isEmpty(titanAppInfo.accessToken)) {
                            tokenOk = true;
                        }
                    }
                    if (TitanClientCacheInfo.getInstance().isSessionDone(TitanLogic.MAIN_LONG_LINK_HOST) && tokenOk) {
                        status = 52;
                    } else {
                        status = 51;
                    }
                }
                try {
                    // Only the new listener gets this initial status; the other registered
                    // listeners are not called.
                    listener.onConnectionChange(status, finalExtra.toString());
                } catch (RemoteException exception) {
                    Logger.e(TAG, "RemoteException:%s", exception.toString());
                }
                Logger.i(TAG, "registerConnectionStatusChangeListener notifyConnectionStatusChange, status:" + status);
            }
        }, 50);
    }

    @Override
    public void registerCustomHeaderFilter(TitanCustomHeadersFilter titanCustomHeadersFilter, String procName) {
        if (titanCustomHeadersFilter == null) {
            Logger.w(TAG, "registerCustomHeaderFilter is null return!");
            return;
        }
        if (TextUtils.isEmpty(procName)) {
            procName = String.valueOf(System.currentTimeMillis());
        }
        Iterator<CustomHeadersFilterEntry> itoer = titanCustomHeadersFilters.iterator();
        while (itoer.hasNext()) {
            CustomHeadersFilterEntry entry = itoer.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "registerCustomHeaderFilter:procName:%s will be replace", procName);
                itoer.remove();
                break;
            }
        }
        CustomHeadersFilterEntry newEntry = new CustomHeadersFilterEntry(titanCustomHeadersFilter, procName);
        titanCustomHeadersFilters.add(newEntry);
        Logger.i(TAG, "registerCustomHeaderFilter:procName:%s", procName);
    }


    @Override
    public void registerPushMessageFilter(
            TitanPushMessageFilter pushMessageFilter, String procName) {
        if (pushMessageFilter == null) {
            Logger.w(TAG, "registerPushMessageFilter is null return!");
            return;
        }
        if (TextUtils.isEmpty(procName)) {
            procName = String.valueOf(System.currentTimeMillis());
        }
        Iterator<PushMessageFilterEntry> itoer = filters.iterator();
        while (itoer.hasNext()) {
            PushMessageFilterEntry entry = itoer.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "registerPushMessageFilter:procName:%s will be replace", procName);
                itoer.remove();
                break;
            }
        }
        PushMessageFilterEntry newEntry = new PushMessageFilterEntry(pushMessageFilter, procName);
        filters.add(newEntry);
        Logger.i(TAG, "registerPushMessageFilter:procName:%s", procName);
    }

    /**
     * Returns the first entry whose procName equals packageName, or null when the main process has
     * not registered a push filter.
     */
    public final PushMessageFilterEntry findMainProcPushFilter() {
        ConcurrentLinkedQueue<PushMessageFilterEntry> filtersT = filters;
        if (filtersT != null) {
            for (PushMessageFilterEntry entry : filtersT) {
                if (TextUtils.equals(entry.procName, packageName)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first multicast entry registered under packageName, or null, which sends
     * OnMulticastData straight to the non-main filters.
     */
    public final MulticastMsgFilterEntry findMainProcMulticastFilter() {
        ConcurrentLinkedQueue<MulticastMsgFilterEntry> multicastMsgFiltersT = multicastMsgFilters;
        if (multicastMsgFiltersT != null) {
            for (MulticastMsgFilterEntry entry : multicastMsgFiltersT) {
                if (TextUtils.equals(entry.procName, packageName)) {
                    return entry;
                }
            }
        }
        return null;
    }


    @Override
    public void registerMultiMessageFilter(TitanMulticastMsgFilter multicastMsgFilter, String procName) {
        if (multicastMsgFilter == null) {
            Logger.w(TAG, "registerMultiMessageFilter is null return!");
            return;
        }

        if (TextUtils.isEmpty(procName)) {
            procName = String.valueOf(System.currentTimeMillis());
        }

        Iterator<MulticastMsgFilterEntry> iterator = multicastMsgFilters.iterator();
        while (iterator.hasNext()) {
            MulticastMsgFilterEntry entry = iterator.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "registerMultiMessageFilter:procName:%s will be replace", procName);
                iterator.remove();
                break;
            }
        }
        MulticastMsgFilterEntry newEntry = new MulticastMsgFilterEntry(multicastMsgFilter, procName);
        multicastMsgFilters.add(newEntry);
        Logger.i(TAG, "registerMultiMessageFilter:procName:%s", procName);
    }

    @Override
    public void registerTaskInfoHandler(TitanTaskInfoHandler taskInfoHandler, String procMark) {
        if (taskInfoHandler != null && !TextUtils.isEmpty(procMark)) {
            NullSafeOps.safeConcurrentMapPut(titanTaskInfoHandlerMaps, procMark, taskInfoHandler);
            Logger.i(TAG, "registerTaskInfoHandler:porcMark:%s", procMark);
        } else {
            Logger.w(TAG, "registerTaskInfoHandler is null,procMark:%s", procMark);
        }
    }

    /**
     * An empty mark resolves to the handler registered under packageName. The result is null when
     * nothing is registered for the resolved key.
     */
    public TitanTaskInfoHandler findTaskInfoHandler(String procMark) {
        if (TextUtils.isEmpty(procMark)) {
            //使用默认mainTaskInfoHandler
            Logger.i(TAG, "findTaskInfoHandler procMark is null ,use mainTaskInfoHandler ");
            return (TitanTaskInfoHandler) NullSafeOps.safeConcurrentMapGet(titanTaskInfoHandlerMaps, packageName);
        }
        return (TitanTaskInfoHandler) NullSafeOps.safeConcurrentMapGet(titanTaskInfoHandlerMaps, procMark);
    }


    @Override
    public void reportAppEvent(int eventType, int id, String pushConfigToken) {
        Logger.i(TAG, "reportAppEvent eventType:%d, bizType:%d, payload:%s", eventType, id, pushConfigToken);
        TitanLogic.reportAppEvent(eventType, id, pushConfigToken);
    }


    @Override
    public void unregisterConnectionStatusChangeListener(String procName) {
        if (TextUtils.isEmpty(procName)) {
            Logger.i(TAG, "unregisterConnectionStatusChangeListener procName is null");
            return;
        }

        Iterator<ConnectionStatusEntry> entries = connectionListeners.iterator();
        while (entries.hasNext()) {
            ConnectionStatusEntry entry = entries.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "unregisterConnectionStatusChangeListener:%s will be remove", procName);
                entries.remove();
                break;
            }
        }
        Logger.i(TAG, "unregisterConnectionStatusChangeListener:%s", procName);
    }

    @Override
    public void unRegisterMultiConnectStatusListener(String procName) {
        if (TextUtils.isEmpty(procName)) {
            Logger.i(TAG, "unRegisterMultiConnectStatusListener procName is null");
            return;
        }

        Iterator<MultiConnectStatusEntry> entries = multiConnectStatusListeners.iterator();
        while (entries.hasNext()) {
            MultiConnectStatusEntry entry = entries.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "unRegisterMultiConnectStatusListener:%s will be remove", procName);
                entries.remove();
                break;
            }
        }
        Logger.i(TAG, "unRegisterMultiConnectStatusListener:%s", procName);
    }


    @Override
    public void registerMultiConnectStatusListener(
            MultiConnectStatusListener multiConnectStatusListener, String procName) {

        if (multiConnectStatusListener == null) {
            Logger.w(TAG, "registerMultiConnectStatusListener is null return!");
            return;
        }
        if (TextUtils.isEmpty(procName)) {
            procName = String.valueOf(System.currentTimeMillis());
        }

        Iterator<MultiConnectStatusEntry> iterator = multiConnectStatusListeners.iterator();
        while (iterator.hasNext()) {
            MultiConnectStatusEntry entry = iterator.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "registerMultiConnectStatusListener:procName:%s will be replace", procName);
                iterator.remove();
                break;
            }
        }
        MultiConnectStatusEntry newEntry = new MultiConnectStatusEntry(multiConnectStatusListener, procName);
        multiConnectStatusListeners.add(newEntry);
        Logger.i(TAG, "registerMultiConnectStatusListener:procName:%s", procName);
    }


    @Override
    public void unregisterCustomHeaderFilter(String procName) {
        if (TextUtils.isEmpty(procName)) {
            Logger.i(TAG, "unregisterCustomHeaderFilter procName is null");
            return;
        }

        Iterator<CustomHeadersFilterEntry> entries = titanCustomHeadersFilters.iterator();
        while (entries.hasNext()) {
            CustomHeadersFilterEntry entry = entries.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "unregisterCustomHeaderFilter:%s will be remove", procName);
                entries.remove();
                break;
            }
        }
        Logger.i(TAG, "unregisterCustomHeaderFilter:%s", procName);
    }

    @Override
    public void unregisterPushMessageFilter(String procName) {
        if (TextUtils.isEmpty(procName)) {
            Logger.i(TAG, "unregisterPushMessageFilter procName is null");
            return;
        }

        Iterator<PushMessageFilterEntry> entries = filters.iterator();
        while (entries.hasNext()) {
            PushMessageFilterEntry entry = entries.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "unregisterPushMessageFilter:%s will be remove", procName);
                entries.remove();
                break;
            }
        }
        Logger.i(TAG, "unregisterPushMessageFilter:%s", procName);
    }

    @Override
    public void unregisterMultiMessageFilter(String procName) {

        if (TextUtils.isEmpty(procName)) {
            Logger.i(TAG, "unregisterMultiMessageFilter procName is null");
            return;
        }

        Iterator<MulticastMsgFilterEntry> entries = multicastMsgFilters.iterator();
        while (entries.hasNext()) {
            MulticastMsgFilterEntry entry = entries.next();
            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger.w(TAG, "unregisterMultiMessageFilter:%s will be remove", procName);
                entries.remove();
                break;
            }
        }
        Logger.i(TAG, "unregisterMultiMessageFilter:%s", procName);
    }


    @Override
    public void initConfig(
            TitanNetworkConfig networkConfig, TitanDowngradeConfig titanDowngradeConfig) {
        if (titanDowngradeConfig != null) {
            SetDowngradeConfig(titanDowngradeConfig);
        }
        if (networkConfig == null || networkConfig.checkIsNull()) {
            Logger.e(TAG, "Network config params null:" + networkConfig);
            return;
        }

        //如果从没有初始化过
        if (config == null) {
            updateConfig(networkConfig);
        } else {
            //配置有更新的时候才会进行处理
            if (!config.equals(networkConfig)) {
                updateConfig(networkConfig);
            }
        }
    }

    /**
     * The order matters: native flags, multicast URL, host configs, heartbeat and pre-link info
     * are set before the long link is brought up, and doSupplementLogic runs after that, so a
     * parked foreground state reaches a configured native layer.
     */
    private void updateConfig(TitanNetworkConfig networkConfig) {

        config = networkConfig;

        TitanLogic.setCloseInvokeAppEvent(TitanNative.isInvokeAppEventOnSession());

        // 设置后台断链时间
        TitanLogic.setBackgroundReconnectTimeout(TitanLogic
                .getBackgroundReconnectTimeout());
        // A null multicast sync URL is sent as an empty string.
        TitanLogic.setMulticastHttpSyncUrl(networkConfig.multicastHttpSyncUrl != null ? networkConfig.multicastHttpSyncUrl : "");

        NetworkConfig networkConfigT = new NetworkConfig(
                networkConfig.hostNetConfigs);
        if (networkConfigT.hostNetConfigs != null
                && networkConfigT.hostNetConfigs.length > 0) {
            for (int i = 0; i < networkConfigT.hostNetConfigs.length; i++) {
                HostNetConfig hostNetConfig = networkConfigT.hostNetConfigs[i];
                // Type 1 entries get the business delegate's choice on system-alarm heartbeats
                // before setNetworkConfig hands the array to the native layer. Type 2 entries are
                // only logged.
                if (hostNetConfig != null && hostNetConfig.type == 1) {
                    // 业务是否要使用系统闹钟保活
                    hostNetConfig.noopSysalarm = Titan.getAppDelegate().getBizFuncDelegate().heartBeatNeedUseSysAlarm();
                    Logger.i(TAG, "mainTitanLinkHost:%s noopSysalarm:%s", TitanLogic.MAIN_LONG_LINK_HOST, hostNetConfig.noopSysalarm);
                } else if (hostNetConfig != null && hostNetConfig.type == 2) {
                    Logger.i(TAG, "multicastLongLinkHost:" + TitanLogic.MULTICAST_LONG_LINK_HOST);
                }
            }
        }

        TitanLogic.setNetworkConfig(networkConfigT);

        TitanLogic.setHeartbeatInterval(networkConfig.heartbeatIntervaleMaps);

        TitanLogic.onPreLinkInfoChange();
        // 主动连接长连接
        TitanLogic.makeSureLonglinkConnected(String.valueOf(networkConfig.getAppId()));
        // 补发启动前挂起的前后台状态
        doSupplementLogic();

        // The service-side ping setting is applied last, after the connection attempt has started.
        boolean closeSvrPing = Titan.getAppDelegate().getBizFuncDelegate().svrClosePing();
        TitanLogic.setCloseSvrPing(closeSvrPing);

        Logger.i(TAG, "updateConfig succ,svrClosePing:%s config:%s", closeSvrPing, config);

    }

    @Override
    public void makesureLongLinkConnected() {
        if (!TextUtils.isEmpty(TitanLogic.MAIN_LONG_LINK_HOST)) {
            TitanLogic.makeSureLonglinkConnected(TitanLogic.MAIN_LONG_LINK_HOST);
        } else {
            Logger.w(TAG, "MAIN_LONG_LINK_HOST is null ignore makesureLongLinkConnected");
        }
    }

    @Override
    public void setForeground(int foreground) {
        boolean localStartTitanFlag;
        // The flag read and the parking share the lock with doSupplementLogic, so a value cannot
        // be parked after the replay has already taken the pending slot.
        synchronized (lockForForegroundFlagAndStartTitanFlag) {
            localStartTitanFlag = startTitanFlag;
            if (!startTitanFlag) {
                pendingForegroundFlag = foreground;
            }
        }

        if (localStartTitanFlag) {
            doSetForeground(foreground, "origin");
        }
        com.tencent.mars.comm.AppStatusManager.broadcastAppStatus(foreground == 1);
    }

    private void doSetForeground(int foreground, String source) {
        Logger.i(TAG, "doSetForeground %d,source:%s", foreground, source);
        // Only 1 counts as foreground; 0, 2 or any other value is sent as background.
        TitanLogic.onForeground(foreground == 1);
    }

    /**
     * -1 marks an empty slot; any other value is the last foreground state received before start.
     */
    private static volatile int pendingForegroundFlag = -1;

    // updateConfig时被置为true
    private static volatile boolean startTitanFlag = false;

    // 保护pendingForegroundFlag与startTitanFlag的读写
    private static final Object lockForForegroundFlagAndStartTitanFlag = new Object();

    @Override
    public void setPushLogOpen(boolean open) {
        Logger.i(TAG, "setPushLogOpen %s", open);
        TitanLogic.setPushLogOpen(open);
    }


    private void doSupplementLogic() {
        int localPendingForegroundFlag;
        // Setting the flag and taking the pending value happen together, and the slot is reset to
        // -1, so the replay happens once. Example: setForeground(1) then setForeground(0) before
        // start leaves 0, which is replayed.
        synchronized (lockForForegroundFlagAndStartTitanFlag) {
            startTitanFlag = true;
            localPendingForegroundFlag = pendingForegroundFlag;
            pendingForegroundFlag = -1;
        }
        // -1 means no value is parked, so there is nothing to replay. Any
        // other value is the last one received before start, and it is applied with source
        // "pending".
        if (localPendingForegroundFlag != -1) {
            doSetForeground(localPendingForegroundFlag, "pending");
        }
    }

    @Override
    public void ReportTitanProfile(final int type, final String pair_json_str, final boolean sampling) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "ReportTitanProfile type:%d, reportMap:%s needReport:%s", type, pair_json_str == null ? "null" : pair_json_str, sampling);
                if (pair_json_str != null) {
                    try {
                        TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils.fromJson(pair_json_str,
                                TitanTaskReportStructure.class);
                        TitanRecordUtil.reportConnectInfo(type, titanTaskReportStructure);
                        TitanRecordUtil.reportPing(type, titanTaskReportStructure);
                        TitanRecordUtil.reportPush(type, titanTaskReportStructure);
                    } catch (Throwable e) {
                        Logger.e(TAG, "ReportTitanProfile: NetLog Exception:" + NullSafeOps.safeThrowableMessage(e));
                    }

                    // error_msg is taken out of fileds into the message and error_code out of
                    // values into the code, with -1 as the default. Remaining values are converted
                    // to strings and entries with a null key or value are skipped. Example: values
                    // {error_code=5, tv=12} gives errorReport(1, 5, msg, {..., tv="12"}).
                    if (type == 15) {
                        TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils
                                .fromJson(pair_json_str, TitanTaskReportStructure.class);
                        try {
                            long errorCode = -1;
                            String errorMsg = "";
                            HashMap<String, String> reportParams = new HashMap<>();

                            // A null parse result throws here and is caught below, so the error
                            // report is skipped.
                            if (titanTaskReportStructure.tags != null) {
                                reportParams.putAll(titanTaskReportStructure.tags);
                            }
                            if (titanTaskReportStructure.fileds != null) {
                                errorMsg = titanTaskReportStructure.fileds.remove("error_msg");
                                reportParams.putAll(titanTaskReportStructure.fileds);
                            }
                            if (titanTaskReportStructure.values != null) {

                                Long errorCodeT = titanTaskReportStructure.values.remove("error_code");
                                if (errorCodeT != null) {
                                    errorCode = errorCodeT;
                                }
                                for (java.util.Map.Entry<String, Long> entry : titanTaskReportStructure.values.entrySet()) {
                                    if (entry != null) {
                                        if (entry.getKey() == null || entry.getValue() == null) {
                                            continue;
                                        }
                                        reportParams.put(entry.getKey(), String.valueOf(entry.getValue()));
                                    }
                                }
                            }
                            Titan.getReporter().errorReport(1, (int) errorCode,
                                    errorMsg, reportParams);
                        } catch (Throwable e) {
                            Logger.e(TAG, "ReportTitanProfile:Exception:" + NullSafeOps.safeThrowableMessage(e));
                        }
                    } else if (type == 16) {
                        TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils.fromJson(pair_json_str, TitanTaskReportStructure.class);

                        try {
                            if (titanTaskReportStructure != null) {
                                ConnectDetailModel connectDetailModel = new ConnectDetailModel();
                                if (titanTaskReportStructure.tags != null) {
                                    // Missing tags default to "0" for the code and "-1" for both
                                    // ground states; missing timing values default to 0.
                                    connectDetailModel.errorCode = titanTaskReportStructure.tags.get("t_code") != null ? titanTaskReportStructure.tags.get("t_code") : "0";
                                    connectDetailModel.startGround = titanTaskReportStructure.tags.get("t_startground") != null ? titanTaskReportStructure.tags.get("t_startground") : "-1";
                                    connectDetailModel.endGround = titanTaskReportStructure.tags.get("t_endground") != null ? titanTaskReportStructure.tags.get("t_endground") : "-1";
                                }
                                if (titanTaskReportStructure.values != null) {
                                    connectDetailModel.tvDnsCost = titanTaskReportStructure.values.get("tv_dns") != null ? titanTaskReportStructure.values.get("tv_dns") : 0;
                                    connectDetailModel.tvTcpCost = titanTaskReportStructure.values.get("tv_tcp") != null ? titanTaskReportStructure.values.get("tv_tcp") : 0;
                                    connectDetailModel.tvSessionCost = titanTaskReportStructure.values.get("tv_session") != null ? titanTaskReportStructure.values.get("tv_session") : 0;
                                }
                                Titan.getAppDelegate().getBizFuncDelegate().onConnectDetailReport(connectDetailModel);
                            } else {
                                Logger.e(TAG, "titanTaskReportStructure tag/values is null! not report");
                            }

                        } catch (Exception e) {
                            Logger.e(TAG, "ReportTitanProfile:Exception:" + NullSafeOps.safeExceptionMessage(e));
                        }
                    } else {
                        // The scene report needs a positive subtype, a parsed profile and
                        // sampling; the business report is sent whenever the profile parsed.
                        int subType = TitanReportHelper.convertProfileType2SubType(type, true);
                        try {
                            TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils.fromJson(pair_json_str,
                                    TitanTaskReportStructure.class);
                            if (subType > 0 && titanTaskReportStructure != null && sampling) {
                                Titan.getReporter().titanSceneReport(3, subType,
                                        titanTaskReportStructure.tags, titanTaskReportStructure.fileds, null, titanTaskReportStructure.values);
                            }
                            if (titanTaskReportStructure != null) {
                                Titan.getAppDelegate().getBizFuncDelegate().bizReportFromTitan(type, titanTaskReportStructure.tags, titanTaskReportStructure.fileds, titanTaskReportStructure.values);
                            }

                        } catch (Exception exception) {
                            Logger.e(TAG, "ReportTitanProfile:Exception:" + NullSafeOps.safeExceptionMessage(exception));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void ReportTitanSession(final String host, final int reqType, final int errType,
                                   final int errCode, final String ip, final int port, final int cost) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "ReportTitanSession reqType:%d, errType:%d, errCode:%d, ip:%s, port:%d, cost:%d",
                        reqType, errType, errCode, ip, port, cost);

                HashMap<String, String> params = new HashMap<>();
                HashMap<String, Float> tvList = new HashMap<>();
                NullSafeOps.safeMapPut(params, "host", host);
                NullSafeOps.safeMapPut(params, "new_proto", "" + true);

                NullSafeOps.safeMapPut(params, "req_type", "" + reqType);
                NullSafeOps.safeMapPut(params, "error_type", "" + errType);
                NullSafeOps.safeMapPut(params, "error_code", "" + errCode);
                NullSafeOps.safeMapPut(params, "ip", ip);
                NullSafeOps.safeMapPut(params, "port", "" + port);
                NullSafeOps.safeMapPut(tvList, "cost", new Float(cost));
                ITracker.cmtKV().reportMetrics(4L, params, tvList);
            }
        });
    }

    @Override
    public void ReportTitanTask(final String p2, final boolean clientreadycall, final String bizType, final String procMark, final long currentTimeMillis, final boolean isSampling) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "ReportTitanTask taskProfile:%s needReport:%s", p2, isSampling);
                if (!TextUtils.isEmpty(p2)) {
                    TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils.fromJson(p2,
                            TitanTaskReportStructure.class);
                    try {
                        if (titanTaskReportStructure != null) {
                            if (!TextUtils.isEmpty(bizType)) {
                                TitanTaskInfoHandler handler = findTaskInfoHandler(procMark);
                                if (handler != null) {
                                    handler.handleTitanTask(titanTaskReportStructure.tags,
                                            titanTaskReportStructure.fileds, titanTaskReportStructure.values, bizType, currentTimeMillis);
                                } else {
                                    Logger.e(TAG, "ReportTitanTask titanTaskInfoHandler is null ");
                                }

                            }
                            // The subtype depends only on whether the client-ready path made the
                            // call.
                            int subType = TitanReportHelper.convertTitanTasksubType(clientreadycall, true);

                            if (isSampling) {
                                Titan.getReporter().titanSceneReport(2, subType,
                                        titanTaskReportStructure.tags, titanTaskReportStructure.fileds, null, titanTaskReportStructure.values);
                            }
                        }
                        try {
                            TitanRecordUtil.reportApiInfo(clientreadycall, titanTaskReportStructure);
                            TitanRecordUtil.reportInnerInfo(clientreadycall, titanTaskReportStructure);
                        } catch (Exception ex) {
                            Logger.e(TAG, "ReportTitanTask: NetLog Exception:" + ex.getMessage());
                        }

                    } catch (Exception e) {
                        Logger.e(TAG, "ReportTitanTask:Exception:" + NullSafeOps.safeExceptionMessage(e));
                    }
                }
            }
        });

    }

    @Override
    public void cancelTask(final long taskId) {
        Logger.i(TAG, "cancelTask taskId:%d", taskId);
        TitanLogic.cancelTitanTask(taskId);

        // 主动回调一个用户取消的错误
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnTitanTaskEnd(taskId, new TitanError(10, -7, "user canncel", false, 0), null);
            }
        });
    }

    @Override
    public long startApi(TitanApiRequest apiRequest, ITitanApiIPCCallBack callBack, String packageName) {
        ProtoTaskContext apiContext = new ProtoTaskContext();
        apiContext.request = apiRequest;
        apiContext.callBack = callBack;
        apiContext.startTime = SystemClock.elapsedRealtime();
        if (apiRequest != null) {
            String optExpJsonStr = apiRequest.getNetworkOptExpModelJson();
            if (!TextUtils.isEmpty(optExpJsonStr)) {
                apiContext.optExpModel = NetworkOptExpModel.toNetworkOptExpModel(optExpJsonStr);
            }
        }
        // castRequest calls apiRequest.getMethod().toUpperCase(), so apiRequest and its method
        // must be non-null.
        TitanUriRequest request = castRequest(apiRequest);
        long startReqTime = SystemClock.elapsedRealtime();
        //ab test 判断是否可以使用NativeTaskId特性
        if (AbTest.isTrue("ab_enalbe_use_task_id_from_native_67000", false)) {
            //获取Native层的taskid
            long nativeTaskId = TitanLogic.getNextTaskId();
            // With a native id reserved, the context is stored before startTitanTask, so a
            // completion that arrives during that call still finds it.
            if (nativeTaskId > 0) {
                //用Native层的taskId来做为当前请求的taskId
                request.taskId = nativeTaskId;
                NullSafeOps.safeMapPut(newProtoTaskMap, nativeTaskId, apiContext);
            }
            //获取Native taskId的耗时
            long costReqTime = SystemClock.elapsedRealtime() - startReqTime;
            long taskId = TitanLogic.startTitanTask(request, packageName);
            // If no native id could be reserved, the id returned by startTitanTask is used instead
            // when positive; if both fail, nothing is stored.
            if (nativeTaskId <= 0 && taskId > 0) {
                NullSafeOps.safeMapPut(newProtoTaskMap, taskId, apiContext);
            }
            Logger.i(TAG, "enableUseNativeTaskId:%d ,taskId:%d,cost:%d", nativeTaskId, taskId, costReqTime);
            return taskId;
        } else {
            long taskId = TitanLogic.startTitanTask(request, packageName);
            // 0 means the native layer did not start the task, so no context is stored and no
            // callback will follow.
            if (taskId == 0) {
                return taskId;
            }
            NullSafeOps.safeMapPut(newProtoTaskMap, taskId, apiContext);
            return taskId;
        }
    }

    /**
     * Builds the native request: method upper-cased, retryCount 0, auth required, and host set to
     * the multicast link when the selector enables it for the URL, else to the main link. Headers
     * default to an empty map, gzip is offered unless Accept-Encoding is present, and fast retry
     * comes from RetryLogicManager with a POST flag.
     */
    private TitanUriRequest castRequest(TitanApiRequest apiRequest) {

        TitanUriRequest uriRequest = new TitanUriRequest();
        uriRequest.method = apiRequest.getMethod().toUpperCase();
        uriRequest.fullUrl = apiRequest.getUrl();
        uriRequest.body = apiRequest.getBodyBytes();
        uriRequest.retryCount = 0;
        uriRequest.needAuth = true;
        boolean canUseMultiActiveChannel = false;
        if (!TextUtils.isEmpty(uriRequest.fullUrl)){
            String path = UrlUtils2.getPath(uriRequest.fullUrl);
            canUseMultiActiveChannel = RequestChannelSelector.getInstance().enableUseMulticastLink(uriRequest.fullUrl);
        }
        // An empty URL skips the selector, so such requests always use the main long-link host.
        uriRequest.host = canUseMultiActiveChannel ? TitanLogic.MULTICAST_LONG_LINK_HOST : TitanLogic.MAIN_LONG_LINK_HOST;

        //设置是否等待长链接
        uriRequest.waitLongLink = apiRequest.isWaitLongLink();
        if (uriRequest.waitLongLink) {
            Logger.i(TAG, "waitLongLink is true:%s", uriRequest.fullUrl);
        }
        uriRequest.sourceProcess = apiRequest.getSourceProcess();

        uriRequest.shardKey = apiRequest.getShardKey();
        uriRequest.shardValue = apiRequest.getShardValue();
        uriRequest.shardBizUnit = apiRequest.getShardBizUnit();
        uriRequest.preLoadBizList = apiRequest.getPreLoadBizList();
        if (apiRequest.getHeaders() != null) {
            uriRequest.headers = apiRequest.getHeaders();
        } else {
            Logger.i(TAG, "headers is null, req:%s", uriRequest.fullUrl);
        }
        if (uriRequest.headers == null) {
            uriRequest.headers = new HashMap<String, ArrayList<String>>();
        }

        // The lookup is case-sensitive, so only the exact key Accept-Encoding counts as present.
        if (!uriRequest.headers.containsKey("Accept-Encoding")) {
            List<String> encodingValues = new ArrayList<>();
            encodingValues.add("gzip");
            NullSafeOps.safeHashMapPut(uriRequest.headers, "Accept-Encoding", encodingValues);
        }

        // 设置是否可以进行重试
        uriRequest.canFastRetry = RetryLogicManager.getInstance().canRetry(2, uriRequest.fullUrl, NullSafeOps.safeStringEqualsIgnoreCase("POST", uriRequest.method));
        return uriRequest;
    }


    /**
     * 将TitanUriResponse转换为TitanApiResponse
     */
    private TitanApiResponse castResponse(boolean gzipCompressed, boolean bodyTooBigCantProcess, String url, TitanUriResponse uriResponse, TitanDetailModel titanDetailModel, NetworkOptExpModel optExpModel) {

        TitanApiResponse.Builder builder = TitanApiResponse.with();
        boolean has_response = uriResponse != null;
        if (has_response) {
            builder.isValidResp(true).code(uriResponse.statusCode)
                    .headers(uriResponse.headers).isGizpCompressed(gzipCompressed).titanDetailModel(titanDetailModel);
        } else {
            builder.isValidResp(false).isGizpCompressed(gzipCompressed).titanDetailModel(titanDetailModel);
        }
        if (optExpModel != null) {
            String jsonStr = NetworkOptExpModel.toJsonStr(optExpModel);
            if (jsonStr == null) {
                jsonStr = "";
            }
            builder.networkOptExpModelJson(jsonStr);
        }
        if (has_response) {
            builder.bodyBytes(bodyTooBigCantProcess ? null : uriResponse.body);
        } else {
            builder.bodyBytes(null);
        }

        // 根据AB位判断，是否是采用IPCBuffer方案
        boolean isFlowControlIpcBuffer = AbTest.instance().isFlowControl("ab_titan_api_resp_ipcbuffer", true);
        boolean useIpcBuffer = isFlowControlIpcBuffer && IPCBuffer.isSharedMemoryAllowed();
        if (useIpcBuffer) {
            builder.withIPCBuffer(url);
        }


        return builder.build();

    }

    /**
     * True only for a non-null body strictly longer than 900000 bytes.
     */
    private boolean isExceedBodySizeLimit(TitanUriResponse uriResponse) {
        return uriResponse != null && uriResponse.body != null && uriResponse.body.length > BODY_SIZE_COMPRESSED_LIMIT;

    }

    /**
     * Replaces the body in place and returns the same object. A null compression result is logged
     * as length 0 and left in the body.
     */
    private TitanUriResponse compressTitanUriResponse(TitanUriResponse uriResponse) {

        if (uriResponse != null && uriResponse.body != null) {
            long start = uriResponse.body.length;

            Logger.i(TAG, "compressStart:" + start);
            uriResponse.body = GzipUtils.compress(uriResponse.body);

            long end = uriResponse.body != null ? uriResponse.body.length : 0;
            Logger.i(TAG, "compressEnd:" + end);
        }

        return uriResponse;
    }

    /**
     * Null url or message values are sent as empty strings, so the report always carries all three
     * keys.
     */
    private void reportcmtv(String url, String errmsg, int errCode) {
        HashMap<String, String> report = new HashMap<>();
        NullSafeOps.safeHashMapPut(report, "url", url == null ? "" : url);
        NullSafeOps.safeHashMapPut(report, "errorMsg", errmsg == null ? "" : errmsg);
        NullSafeOps.safeHashMapPut(report, "errorCode", String.valueOf(errCode));

        ITracker.cmtKV().reportKv(10587L, report);
    }


    /**
     * Binds a listener binder to its procName. notifyStatus lets RemoteException through so
     * notifyConnectionStatusChange can drop the dead entry.
     */
    public static final class ConnectionStatusEntry {
        TitanConnectionStatusChangeListener listener;
        String procName;

        public ConnectionStatusEntry(TitanConnectionStatusChangeListener listener, String procName) {
            this.listener = listener;
            this.procName = procName;
        }

        public void notifyStatus(int tempConnectStatus, String extra) throws RemoteException {
            TitanConnectionStatusChangeListener listenerT = listener;
            if (listenerT != null) {
                listenerT.onConnectionChange(tempConnectStatus, extra);
            }
        }
    }

    /**
     * Same pairing for per-channel listeners; a null listener is silently skipped.
     */
    public static final class MultiConnectStatusEntry {
        MultiConnectStatusListener listener;
        String procName;

        public MultiConnectStatusEntry(MultiConnectStatusListener listener, String procName) {
            this.listener = listener;
            this.procName = procName;
        }

        public void notifyStatus(int channelType, int connectStatus, String extra) throws RemoteException {
            MultiConnectStatusListener listenerT = listener;
            if (listenerT != null) {
                listenerT.onConnectionChange(channelType, connectStatus, extra);
            }
        }
    }

    /**
     * A null filter answers false, so the message counts as unhandled and moves on to the next
     * filter or the proxy.
     */
    public static final class PushMessageFilterEntry {
        TitanPushMessageFilter filter;
        String procName;

        public PushMessageFilterEntry(TitanPushMessageFilter filter, String procName) {
            this.filter = filter;
            this.procName = procName;
        }

        public boolean filterPushMessage(int bizType, TitanPushBizInfo pushBizInfo) throws RemoteException {
            TitanPushMessageFilter filterT = filter;
            if (filterT != null) {
                return filterT.onRecvNew(bizType, pushBizInfo);
            }
            return false;
        }
    }

    /**
     * Like the push entry: false for a null filter, and binder failures are passed to the caller.
     */
    public static final class MulticastMsgFilterEntry {
        TitanMulticastMsgFilter filter;
        String procName;

        public MulticastMsgFilterEntry(TitanMulticastMsgFilter filter, String procName) {
            this.filter = filter;
            this.procName = procName;
        }

        public boolean filterMulticastMsg(int bizType, String toId, TitanMulticastMsg mul_msg) throws RemoteException {
            TitanMulticastMsgFilter filterT = filter;
            if (filterT != null) {
                return filterT.onRecvTitanMulticastMsg(bizType, toId, mul_msg);
            }
            return false;
        }
    }

    /**
     * Returns the remote filter's decision for one key; false when no filter is attached.
     */
    public static final class CustomHeadersFilterEntry {
        TitanCustomHeadersFilter filter;
        String procName;

        public CustomHeadersFilterEntry(TitanCustomHeadersFilter filter, String procName) {
            this.filter = filter;
            this.procName = procName;
        }

        public boolean filterCustomHeaders(String str, Map map) throws RemoteException {
            TitanCustomHeadersFilter filterT = filter;
            if (filterT != null) {
                return filterT.onRecvCustomMaps(str, map);
            }
            return false;
        }
    }

    /**
     * Per-request state held in newProtoTaskMap from startApi until OnTitanTaskEnd removes it.
     */
    static class ProtoTaskContext {
        public TitanApiRequest request;
        public ITitanApiIPCCallBack callBack;
        public long startTime = 0; // SystemClock.elapsedRealtime
        public NetworkOptExpModel optExpModel;
    }


    /**
     * Decodes each item's payload in place from base64, without line wrapping, into a String with
     * the platform charset. Null messages, lists, items and payloads are skipped, and malformed
     * base64 makes Base64.decode throw IllegalArgumentException.
     */
    private static void convertBase64PayLoad2Str(List<TitanMulticastMsg> titanMulticastMsgs) {
        if (titanMulticastMsgs != null) {
            Iterator msgIterator = NullSafeOps.safeListIterator(titanMulticastMsgs);
            while (msgIterator.hasNext()) {
                TitanMulticastMsg msg = (TitanMulticastMsg) msgIterator.next();
                if ((msg != null) && (msg.getMsgList() != null)) {
                    Iterator itemIterator = NullSafeOps.safeArrayListIterator(msg.getMsgList());
                    while (itemIterator.hasNext()) {
                        TitanMulticastMsgItem item = (TitanMulticastMsgItem) itemIterator.next();
                        if (item != null) {
                            String payload = item.getPayload();
                            if (payload != null) {
                                item.setPayload(new String(Base64.decode(payload, Base64.NO_WRAP)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread two seconds later. For each key, every custom header filter is
     * tried in queue order until one returns true, and each filter receives the whole map with the
     * key; a key no filter claims goes to TitanCustomHeaderDispatcher.
     */
    private void doDispatcherExtensionHeaders(final String mspsJson) {
        ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = null;
                try {
                    map = JSONFormatUtils.parseJson(mspsJson, new TypeToken<Map<String, String>>() {
                    });
                } catch (Exception e) {
                    Logger.e(TAG, "parse to map error:%s mspsJson:%s", NullSafeOps.safeExceptionMessage(e), mspsJson);
                }
                // Both a parse exception and a null parse result end the dispatch here, so no
                // filter sees a partial map.
                if (map == null) {
                    Logger.e(TAG, "doDispatcherExtensionHeaders mspsJson:%s", mspsJson);
                    return;
                }
                Logger.i(TAG, "doDispatcherExtensionHeaders:%s", map.toString());
                if (NullSafeOps.safeMapSize(map) > 0) {
                    for (String key : map.keySet()) {
                        boolean handled = false;
                        for (CustomHeadersFilterEntry filter : titanCustomHeadersFilters) {
                            try {
                                if (filter.filterCustomHeaders(key, map)) {
                                    handled = true;
                                    break;
                                }
                            } catch (RemoteException exception) {
                                Logger.e(TAG, "key:%s,RemoteException:%s", key, exception.getMessage());
                            }
                        }
                        if (!handled) {
                            Logger.w(TAG, "key:%s, dispatcherExtensionHeaders by titan", key);
                            TitanCustomHeaderDispatcher.dispatchCustomHeaders(key, map);
                        }
                    }
                }
            }
            //延迟2秒分发自定义Header
        }, 2 * 1000);
    }

    /**
     * Runs on a background thread. Each listener is notified, and failures are logged but the
     * entry stays. The event is forwarded to LocalTitanServiceProxy even when no listener is
     * registered.
     */
    private void notifyMultiConnectionStatusInfo(final int channelType, final int connectStatus, final String extra) {
        ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if (!multiConnectStatusListeners.isEmpty()) {
                    for (MultiConnectStatusEntry entry : multiConnectStatusListeners) {
                        try {
                            if (entry != null) {
                                entry.notifyStatus(channelType, connectStatus, extra);
                            } else {
                                Logger.w(TAG, "notifyMultiConnectionStatusInfo listener is null!");
                            }
                        } catch (RemoteException exception) {

                            Logger.e(TAG, "notifyMultiConnectionStatusInfo e:%s ,procName:%s", exception.getMessage(), entry.procName);

                        }
                    }
                }
                //数据转发总线
                LocalTitanServiceProxy.getInstance().forwardNativeEvent(channelType, connectStatus, extra);
            }
        });

    }

    /**
     * Runs on the caller's thread, which is the push thread when called from
     * ReportConnectStatusOld. i counts successful calls, so the logged index is the number of
     * listeners notified before the failing one, and that entry is removed. The proxy is always
     * told.
     */
    private void notifyConnectionStatusChange(int tempConnectStatus, String extra) {
        if (!connectionListeners.isEmpty()) {
            int i = 0;
            for (ConnectionStatusEntry entry : connectionListeners) {
                try {
                    entry.notifyStatus(tempConnectStatus, extra);
                    i++;
                } catch (RemoteException exception) {
                    Logger.e(TAG, "notify connect status change failed! listener:%s(index:%d), e:%s", entry, i, exception.toString());
                    connectionListeners.remove(entry);
                }
            }
        } else {
            Logger.w(TAG, "notifyConnectionStatusChange but connectionListeners is empty");
        }
        //数据转发总线
        LocalTitanServiceProxy.getInstance().handleConnectionStatusChange(tempConnectStatus, extra);
    }

    @Override
    public void SetMulticastGroupList(MulticastGroupInfo[]
                                              infos) {
        TitanLogic.setMulticastGroupList(infos);
    }

    @Override
    public void setOnRefreshGroupInfoList(OnRefreshGroupInfoList onRefreshGroupInfoList) {
        Logger.i(TAG, "setOnRefreshGroupInfoList:" + (onRefreshGroupInfoList != null ? onRefreshGroupInfoList.getClass() : "null"));
        this.refreshGroupInfoList = onRefreshGroupInfoList;
    }


    @Override
    public void SetForceIpv6(boolean bForceIpv6) {
        TitanLogic.setForceIpv6(bForceIpv6);
    }


    @Override
    public void SetHostIpConfig(String host, int[] ports, String[] ips, boolean debug) {
        TitanLogic.setHostIpConfig(host, ports, ips, debug);
    }


    /**
     * 设置获取降级配置的接口
     */
    @Override
    public void setGetDowngradeConfigInterface(GetDowngradeConfigInterface getDowngradeConfigInterfaceT) {
        Logger.i(TAG, "setGetDowngradeConfigInterface:" + (getDowngradeConfigInterfaceT != null ? getDowngradeConfigInterfaceT.getClass() : "null"));
        this.getDowngradeConfigInterface = getDowngradeConfigInterfaceT;
    }

    @Override
    public void SetHostDebugIpConfig(String host, int[] ports, String[] ips, boolean debug) {
        host = TextUtils.isEmpty(host) ? TitanLogic.MAIN_LONG_LINK_HOST : host;
        TitanLogic.setHostIpConfig(host, ports, ips, debug);
    }

    @Override
    public void ReportLongLinkIP(int n, int nPort, String dns, int ping, int tcp) {
    }

    @Override
    public void ReportErrorLog(Map<String, String> map) {
        Logger.w(TAG, "ReportErrorLog: %s", map == null ? "null" : map.toString());
    }

    @Override
    public void ReportSession(final int errorType, final int errCode, final String ip, final int port, final int cost) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "ReportSession (%d, %d), ip:%s, port:%d, cost:%d", errorType, errCode, ip, port, cost);
                // errorType为9且errCode为-3时不上报
                if ((9 == errorType) && (-3 == errCode)) {
                    return;
                }

                HashMap<String, String> params = new HashMap<>();
                HashMap<String, Float> tvList = new HashMap<>();
                NullSafeOps.safeMapPut(params, "error_type", "" + errorType);
                NullSafeOps.safeMapPut(params, "error_code", "" + errCode);
                NullSafeOps.safeMapPut(params, "ip", ip);
                NullSafeOps.safeMapPut(params, "port", "" + port);
                NullSafeOps.safeMapPut(tvList, "cost", new Float(cost));
                ITracker.cmtKV().reportMetrics(4L, params, tvList);
            }
        });
    }

    @Override
    public void ReportChannelState(final long taskId, final String dns, final int connectStatus, final LongLinkInfo lliInfo) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "ReportChannelState channelId:%d, host:%s, longlinkStatus:%d, info:%s", taskId, dns, connectStatus, lliInfo);
                Titan.getAppDelegate().getBizFuncDelegate().ReportChannelState(taskId, dns, connectStatus, lliInfo);
            }
        });
    }

    @Override
    public void ReportConnectStatus(final String dns, final int connectInfoStatus, final int longLinkStatus, final LongLinkInfo lliInfo) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "ReportConnectStatus async");
                ReportConnectStatusOld(dns, connectInfoStatus, longLinkStatus, lliInfo);
            }
        });
    }

    /**
     * Only events for the main host update the cached status and endpoint and reach
     * connectionListeners. The per-channel notification goes out as channel 2 for the multicast
     * host and channel 1 for the main host; events for any other host produce neither.
     */
    public void ReportConnectStatusOld(final String dns, final int connectInfoStatus, final int longLinkStatus, final LongLinkInfo lliInfo) {

        TitanRecordUtil.reportConnecting(longLinkStatus);
        Logger.i(TAG, "ReportConnectStatus:host:%s", dns);
        if (TextUtils.equals(TitanLogic.MAIN_LONG_LINK_HOST, dns)) {
            Logger.i(TAG, " host:%s , connect info status:%d , long link status:%d , info:%s", dns, connectInfoStatus, longLinkStatus, lliInfo);
            // 状态50~54不记录为连接状态
            if (longLinkStatus != 50
                    && longLinkStatus != 51
                    && longLinkStatus != 52
                    && longLinkStatus != 53
                    && longLinkStatus != 54) {
                TitanClientCacheInfo.getInstance().setConnectStatus(longLinkStatus);
            }
            // Only connect-info status 4 refreshes the cached endpoint that
            // registerConnectionStatusChangeListener later reports to new listeners.
            if (4 == connectInfoStatus) {
                // 更新Ip
                TitanClientCacheInfo.getInstance().setlonglinkLocalIp(lliInfo.localIP);
                TitanClientCacheInfo.getInstance().setlonglinkLocalPort(lliInfo.localPort);
                TitanClientCacheInfo.getInstance().setLongLinkRemoteIp(lliInfo.remoteIP);
                TitanClientCacheInfo.getInstance().setLongLinkRemotePort(lliInfo.remotePort);
            }

            JSONObject extra = new JSONObject();
            try {
                extra.put("localIp", lliInfo.localIP);
                // A non-numeric local port throws before the remaining puts run and is caught
                // below, so the listeners then get an extra with only localIp.
                extra.put("localPort", Integer.parseInt(lliInfo.localPort));
                extra.put("remoteIp", lliInfo.remoteIP);
                extra.put("remotePort", lliInfo.remotePort);
            } catch (JSONException e) {
                Logger.e(TAG, "ReportConnectStatus JSONException:%s", Log.getStackTraceString(e));
            } catch (Exception e) {
                Logger.e(TAG, "ReportConnectStatus:%s", NullSafeOps.safeExceptionMessage(e));
            }
            notifyConnectionStatusChange(longLinkStatus, extra.toString());
        }

        // Checked before the main host, so if both host names were equal the event would be
        // reported as channel 2.
        if (TextUtils.equals(TitanLogic.MULTICAST_LONG_LINK_HOST, dns)) {
            notifyMultiConnectionStatusInfo(2, longLinkStatus, "");
        } else if (TextUtils.equals(TitanLogic.MAIN_LONG_LINK_HOST, dns)) {
            notifyMultiConnectionStatusInfo(1, longLinkStatus, "");
        }

    }

    @Override
    public void ReportTask(String str) {
        // Task info always goes to the handler registered under packageName; without one it is
        // logged and dropped.
        TitanTaskInfoHandler taskInfoHandler = findTaskInfoHandler(packageName);
        if (taskInfoHandler == null) {
            Logger.e(TAG, "taskInfoHandler is null, info:%s", str);
            return;
        }
        try {
            taskInfoHandler.handle(str);
        } catch (RemoteException exception) {
            Logger.e(TAG, "report task info failed!");
        }
    }


}
