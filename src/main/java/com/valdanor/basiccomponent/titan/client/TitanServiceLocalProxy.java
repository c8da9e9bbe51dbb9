/*
 * Implements the service proxy for code that runs in the same process as the Titan service. Calls
 * do not cross a process boundary: each one goes straight to a TitanService stub that init obtains
 * from TitanNative. init must succeed first. Until then, and after destroy clears the stub, the
 * forwarding methods log an error and return with no effect, or return null or -1. The proxy keeps
 * its own connection status and push-log flag, updated by handleConnectionStatusChange and
 * setPushLogOpen. It passes incoming push and multicast messages to their dispatchers, and several
 * interface methods have empty bodies here.
 */
package com.valdanor.basiccomponent.titan.client;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.nova.NovaDelegate;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanService;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.multicast.TitanMulticastDispatcher;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.service.TitanNative;
import com.valdanor.basiccomponent.titan.status.TitanMultiConnectStatusDispather;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * titan进程使用的本地proxy, 无进程间交互, 直接调用TitanService逻辑
 */
public class TitanServiceLocalProxy implements ITitanServiceProxy {
    private static final String TAG = "TitanServiceLocalProxy";

    /**
     * Set by init and cleared by destroy; the forwarding methods copy it into a local before the
     * null check and use only that copy afterwards.
     */
    private TitanService localService;

    private TitanNetworkConfig netConfig = null;

    /**
     * Lazy holder idiom: the JVM creates INSTANCE when getInstance first touches this class, and
     * class initialisation guarantees exactly one instance even when threads race.
     */
    private static class SingletonHolder {
        private static final TitanServiceLocalProxy INSTANCE = new TitanServiceLocalProxy();
    }

    /**
     * Private, so getInstance is the only way to reach the proxy.
     */
    private TitanServiceLocalProxy() {
    }

    public static final TitanServiceLocalProxy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Creates the native service and takes its stub. Only when the stub is non-null does it
     * install the default Nova delegate, initialise Nova, hand both configs to the service and
     * push the force-IPv6 flag to TitanLogic. An exception at any of these steps is logged and
     * swallowed, so the remaining steps are skipped and init still returns normally.
     */
    @Override
    public void init(final Context context, TitanNetworkConfig config, TitanDowngradeConfig downgradeConfig, String passivePushListJson) {
        Logger.info(TAG, "init config:%s, downgradeConfig:%s", config, downgradeConfig);
        // Stored before service creation, so it is kept even when creation fails.
        this.netConfig = config;

        if (TitanNative.getInstance().create(context)) {
            localService = TitanNative.getInstance().getStub();
        } else {
            Logger.error(TAG, "init but service is null");
        }

        if (localService != null) {
            try {
                // Nova gets its application context from the context passed to init and its setup
                // config from the init config. The current shard info, library loading and profile
                // reporting come from Titan's app delegate.
                NovaWrapper.setDefaultDelegate(new NovaDelegate() {
                    @Override
                    public Context getApplicationContext() {
                        return context;
                    }

                    @Override
                    public StNovaSetupConfig getNovaConfig() {
                        // A null config makes Nova receive null here. In that case the
                        // getForceIpv6 call below throws, and the catch logs the exception after
                        // the service has already been given the null config.
                        if (config != null) {
                            return config.stNovaSetupConfig;
                        }
                        Logger.error(TAG, "NovaDefalultDelegate config is null");
                        return null;
                    }

                    @Override
                    public StShardInfo getCurrentDefaultStShardInfo() {
                        return Titan.getAppDelegate().getNovaLogicDelegate().getCurrentDefaultShardInfo();
                    }

                    @Override
                    public boolean loadSo(String soName) {
                        return Titan.getAppDelegate().getSoLoader().load(context, soName);
                    }

                    @Override
                    public void ReportNovaProfile(int infoId, Map<String, String> tagMap, Map<String, String> tagsMap, Map<String, Long> valueMap) {
                        Titan.getAppDelegate().getBizFuncDelegate().ReportNovaProfile(infoId, tagMap, tagsMap, valueMap);
                    }
                });
                // The delegate is installed before this call, so it is already in place when Nova
                // initialises.
                NovaWrapper.init();
                localService.initConfig(config, downgradeConfig);

                final boolean forceIpv6Enable = config.getForceIpv6();
                TitanLogic.setForceIpv6(forceIpv6Enable);
            } catch (Exception e) {
                Logger.error(TAG, "initConfig e:%s", e.toString());
            }
        } else {
            Logger.error(TAG, "init but localService is null");
        }
    }

    @Override
    public void destroy() {
        Logger.info(TAG, "destroy.");
        // Only drops the reference. Listeners, connectStatus and pushLogOpen keep their values,
        // and every forwarding call becomes a logged no-op until init runs again.
        localService = null;
    }

    @Override
    public Context getContext() {
        // Taken from TitanNative rather than from the context argument of init.
        return TitanNative.getInstance().getContext();
    }

    /**
     * Copy-on-write: handleConnectionStatusChange iterates a snapshot, so registering or
     * unregistering during dispatch throws no ConcurrentModificationException. A change made
     * during dispatch takes effect on the next status change.
     */
    private List<ConnectionStatusChangeListener> connectionStatusChangeListeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger.info(TAG, "titan process registerConnectionStatusChangeListener:%s", listener);
        // Null is ignored and duplicates are not filtered, so a listener added twice is notified
        // twice; unregistering removes only its first occurrence.
        if (listener != null) {
            connectionStatusChangeListeners.add(listener);
        }
    }

    @Override
    public void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger.info(TAG, "titan process unregisterConnectionStatusChangeListener:%s", listener);
        if (listener != null) {
            connectionStatusChangeListeners.remove(listener);
        }
    }

    /**
     * Stays -1 until the first status callback, then holds the value parsed by TitanUtil;
     * isConnected and the listeners both read it.
     */
    private int connectStatus = -1;

    /**
     * 直连状态回调
     *
     * @param status       直连状态
     * @param longlinkInfo longlinkInfo
     */
    public void handleConnectionStatusChange(final int status, final String longlinkInfo) {
        Logger.info(TAG, "handleConnectionStatusChange:%d, longlinkInfo:%s", status, longlinkInfo);

        // Stored before the listeners run, so a listener that calls isConnected already sees the
        // new status. Listeners receive the parsed value, not the raw status, and longlinkInfo is
        // only logged.
        connectStatus = TitanUtil.parseConnectStatus(status);
        Iterator iterator = SafeCalls.safeIterator(connectionStatusChangeListeners);
        while (iterator.hasNext()) {
            ((ConnectionStatusChangeListener) iterator.next()).onConnectionChanged(connectStatus);
        }
    }

    public void handleMulticonnectionStatusInfo(int type, int status, String msg) {
        // Goes straight to the multi-connect dispatcher and does not change connectStatus, so it
        // has no effect on isConnected.
        TitanMultiConnectStatusDispather.dispatchConnectStatus(type, status, msg);
    }

    // 52 和 51 视为已连接
    @Override
    public boolean isConnected() {
        // Because the initial value is -1, this returns false until a status callback parses to 51
        // or 52.
        return (connectStatus == 52
                || connectStatus == 51);
    }

    @Override
    public void registerTaskInfoHandler(Pair<String, TitanTaskInfoHandler> taskInfoHandlerPair) {
        // This checks a local copy of the field, so a concurrent destroy() between the check and
        // the call cannot make it throw a NullPointerException.
        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "registerTaskInfoHandler but localService is null");
            return;
        }

        // Both halves of the pair must be non-null; otherwise nothing is registered and only an
        // error is logged.
        if (taskInfoHandlerPair == null || taskInfoHandlerPair.first == null || taskInfoHandlerPair.second == null) {
            Logger.error(TAG, "registerTaskInfoHandler but taskInfoHandlerPair is  null");
            return;
        }

        try {
            // The service takes the handler first and the string key second, the reverse of the
            // pair's order.
            localService.registerTaskInfoHandler(taskInfoHandlerPair.second, taskInfoHandlerPair.first);
        } catch (RemoteException e) {
            Logger.error(TAG, "registerTaskInfoHandler RemoteException:%s", e.toString());
        }
    }

    @Override
    public void OnSuspendWake() {
        Logger.info(TAG, "OnSuspendWake");

        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "OnSuspendWake but localService is null");
            return;
        }

        try {
            // The TitanService methods declare RemoteException, so each call is wrapped even
            // though no process boundary is crossed; the exception is logged and the call returns.
            localService.OnSuspendWake();
        } catch (RemoteException e) {
            Logger.error(TAG, "OnSuspendWake RemoteException:%s", e.toString());
        }
    }

    @Override
    public void onChangeCustomHeaders(HashMap<String, String> maps) {
        // A null map is dropped before the service is even checked, so it is logged at debug level
        // rather than as an error.
        if (maps == null) {
            Logger.debug(TAG, "onChangeConfigHeaders maps is null ignore");
            return;
        }

        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "onChangeConfigHeaders but localService is null");
            return;
        }

        try {
            localService.onChangeCustomHeaders(maps);
        } catch (RemoteException e) {
            Logger.error(TAG, "onChangeConfigHeaders RemoteException:%s", e.toString());
        }
    }

    /**
     * Host IP mappings are not applied through this proxy; the call has no effect.
     */
    @Override
    public void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isHorndns) {
        // do nothing
    }

    /**
     * Debug host IP mappings are likewise ignored here.
     */
    @Override
    public void SetHostDebugIpConfig(String host, int[] ports, String[] ip, boolean isHorndns) {
        // do nothing
    }

    @Override
    public void SetForceIpv6(boolean enable) {
        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "SetForceIpv6 but localService is null");
            return;
        }

        try {
            localService.SetForceIpv6(enable);
        } catch (RemoteException e) {
            Logger.error(TAG, "SetForceIpv6 RemoteException:%s", e.toString());
        }
    }

    @Override
    public void OnHostCnameChange(String host, String cname, boolean isHorndns) {
        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "OnHostCnameChange but localService is null");
            return;
        }

        try {
            localService.OnHostCnameChange(host, cname, isHorndns);
        } catch (RemoteException e) {
            Logger.error(TAG, "OnHostCnameChange RemoteException:%s", e.toString());
        }
    }

    @Override
    public void OnHostCnameMapChange(HashMap<String, String> cnameMap, boolean isHorndns) {
        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "OnHostCnameMapChange but localService is null");
            return;
        }

        try {
            localService.OnHostCnameMapChange(cnameMap, isHorndns);
        } catch (RemoteException e) {
            Logger.error(TAG, "OnHostCnameMapChange RemoteException:%s", e.toString());
        }
    }

    /**
     * Joining a multicast group has no effect through this proxy.
     */
    @Override
    public void MulticastEnterGroup(int bizType, String groupName, boolean isForce) {
    }

    /**
     * Leaving a multicast group has no effect either.
     */
    @Override
    public void MulticastLeaveGroup(int bizType, String groupName) {
    }

    /**
     * A group list passed here is not stored or forwarded.
     */
    @Override
    public void SetMulticastGroupList(final MulticastGroupInfo[] infoList) {
        // do nothing
    }

    /**
     * Returns null in three cases: no service, a null or empty JSON string, or a RemoteException.
     * Otherwise the service's JSON array is parsed with Gson; for example, ["a","b"] gives a
     * two-element list "a", "b".
     */
    @Override
    public List<String> GetDowngradeKeyList() {
        Logger.info(TAG, "GetDowngradeKeyList");

        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "GetDowngradeKeyList but localService is null");
            return null;
        }

        try {
            String downgradeKeyJson = localService.GetDowngradeKeyList();
            List<String> keyList = null;
            if (TextUtils.isEmpty(downgradeKeyJson)) {
                Logger.debug(TAG, "GetDowngradeKeyList %s", downgradeKeyJson);
            } else {
                Gson gson = new Gson();
                keyList = gson.fromJson(downgradeKeyJson, new TypeToken<List<String>>() {
                }.getType());
            }
            return keyList;
        } catch (RemoteException e) {
            Logger.error(TAG, "GetDowngradeKeyList RemoteException:%s", e.toString());
        }
        return null;
    }

    @Override
    public void SetDowngradeConfig(final TitanDowngradeConfig config) {
        Logger.info(TAG, "SetDowngradeConfig %s", config);

        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "SetDowngradeConfig but localService is null");
            return;
        }

        try {
            localService.SetDowngradeConfig(config);
        } catch (RemoteException e) {
            Logger.error(TAG, "SetDowngradeConfig RemoteException:%s", e.toString());
        }
    }

    /**
     * Returns the service's task id, or -1 when there is no service or the call throws
     * RemoteException.
     */
    @Override
    public long startApi(TitanApiRequest titanApiRequest, ITitanApiIPCCallBack callBack, String passiveListJson) {
        Logger.info(TAG, "startApi in titan process, req:%s", titanApiRequest);
        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "startApi but localService is null");
            return -1;
        }

        try {
            return localService.startApi(titanApiRequest, callBack, passiveListJson);
        } catch (RemoteException e) {
            Logger.error(TAG, "startApi RemoteException:%s", e.toString());
        }
        return -1;
    }

    @Override
    public void cancelTask(long taskId) {
        Logger.info(TAG, "cancelTask taskId:%d", taskId);

        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "cancelTask but localService is null");
            return;
        }

        try {
            localService.cancelTask(taskId);
        } catch (RemoteException e) {
            Logger.error(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    @Override
    public void reportAppEvent(ETitanAppEventType event, int profileId, String filePath) {
        Logger.info(TAG, "reportAppEvent:%s, bizType:%d", event, profileId);

        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "reportAppEvent but localService is null");
            return;
        }

        try {
            // The enum is sent as its int value from getValue, because the service takes the event
            // as an int.
            localService.reportAppEvent(event.getValue(), profileId, filePath);
        } catch (RemoteException e) {
            Logger.error(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    /**
     * 业务消息确认回包
     *
     * @param bizType         业务ID
     * @param msgId           消息ID
     * @param bodyBytesString 确认包负载
     */
    @Override
    public void confirmPush(int bizType, String msgId, final String bodyBytesString) {
        // Forwards the acknowledgement payload to the service unchanged, together with the
        // business ID and message ID.
        Logger.info(TAG, "confirmPush:%s, bizType:%d", msgId, bizType);

        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "confirmPush but localService is null");
            return;
        }

        try {
            localService.confirmPush(bizType, msgId, bodyBytesString);
        } catch (RemoteException e) {
            Logger.error(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    @Override
    public void onAppinfoChange() {
        Logger.info(TAG, "onAppinfoChange");

        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "onAppinfoChange but localService is null");
            return;
        }

        try {
            localService.onAppInfoChange();
        } catch (RemoteException e) {
            Logger.error(TAG, "onAppinfoChange RemoteException:%s", e.toString());
        }
    }

    @Override
    public void makesureLongLinkConnected() {
        Logger.info(TAG, "makesureLongLinkConnected");

        // Forwards the request to keep the long link connected; when there is no service it only
        // logs an error.
        TitanService localService = this.localService;
        if (localService == null) {
            Logger.error(TAG, "makesureLongLinkConnected but localService is null");
            return;
        }

        try {
            localService.makesureLongLinkConnected();
        } catch (RemoteException e) {
            Logger.error(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    /**
     * Foreground state is not passed on from this proxy.
     */
    @Override
    public void setForeground(boolean isForeground) {
        // do nothing
    }

    /**
     * Mirrors the last value requested through setPushLogOpen and starts as false.
     */
    private boolean pushLogOpen = false;

    @Override
    public void setPushLogOpen(boolean isOpen) {
        Logger.info(TAG, "setPushLogOpen, open:%s, pushLogOpen:%s", isOpen, pushLogOpen);

        TitanService localService = this.localService;
        if (localService != null) {
            try {
                localService.setPushLogOpen(isOpen);
            } catch (RemoteException e) {
                Logger.error(TAG, "setPushLogOpen e:%s", e.toString());
            }
        } else {
            Logger.error(TAG, "setPushLogOpen but localService null");
        }

        // Updated even when there is no service or the forward failed, so isPushLogOpen reports
        // the last request, not the service's actual state.
        pushLogOpen = isOpen;
    }

    @Override
    public boolean isPushLogOpen() {
        return pushLogOpen;
    }

    /**
     * Main-process state is not passed on from this proxy.
     */
    @Override
    public void setIsMainProcess(boolean isMainProcess) {
        // do nothing
    }

    @Override
    public int getLonglinkStatus() {
        // Always 0 here, whatever value connectStatus holds.
        return 0;
    }

    /**
     * Registered push handlers get the message first. If none handles it and it came over the
     * Titan long link, it goes to the business backup delivery. Every unhandled push is also
     * reported to the tracker. For example, an unhandled bizType 5 from the long link is delivered
     * as backup and reported with tags bizType "5", process "titan" and backup "true".
     */
    public void handlePush(int bizType, TitanPushBizInfo pushBizInfo, boolean fromTitanLonglink) {
        // 调用注册过的push处理者
        boolean handleResult = TitanPushDispatcher.handleMessage(bizType, pushBizInfo);

        // push未处理
        if (!handleResult) {
            // 交给业务方的备用投递
            if (fromTitanLonglink) {
                Titan.getAppDelegate().getBizFuncDelegate().backupPushMessageDeliver(bizType, pushBizInfo);
            }

            // 上报未处理的push
            HashMap<String, String> tags = new HashMap<>();
            // The tags record the business type, this process, and whether backup delivery was
            // attempted.
            SafeCalls.put(tags, "bizType", String.valueOf(bizType));
            SafeCalls.put(tags, "process", "titan");
            SafeCalls.put(tags, "backup", String.valueOf(fromTitanLonglink));
            // Sent whether or not backup delivery ran, so pushes that were not from the long link
            // are counted too.
            ITracker.cmtKV().reportKv(10401L, tags);
        }

        Logger.info(TAG, "handle push in titan process, ret:%s, bizType:%d, msg:%s", handleResult,
                bizType, pushBizInfo == null ? "null" : pushBizInfo.toString());
    }

    // 调用TitanMulticastDispatcher来处理multicast消息
    public void handleMulticast(int bizType, String groupId, TitanMulticastMsg multicastMsg) {
        // Unlike pushes, an unhandled multicast message gets no backup delivery and no report; the
        // result is only logged.
        boolean ret = TitanMulticastDispatcher.handleMessage(bizType, groupId, multicastMsg);

        Logger.info(TAG, "handle multicast in titan process,ret:%s,bizType:%d,groupId:%s,msg:%s", ret, bizType,
                groupId, multicastMsg == null ? "null" : multicastMsg.toString());
    }

    /**
     * The listener is not stored, so it never receives callbacks through this proxy.
     */
    @Override
    public void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener listener) {
        // do nothing
    }
}
