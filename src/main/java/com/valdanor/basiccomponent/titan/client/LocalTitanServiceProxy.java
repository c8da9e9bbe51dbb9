/*
 * Implements the proxy in the same process as the service: init obtains a TitanService stub from
 * the TitanNative singleton, and the forwarding methods pass calls straight to that stub. Each
 * forwarding method follows one pattern: read the stub into a local, log and return early when it
 * is null, and catch and log RemoteException. Until init succeeds, and again after destroy, every
 * forwarding call is therefore a logged no-op. Traffic also flows the other way: native connection
 * status is parsed, cached for isConnected and fanned out to registered listeners, while push and
 * multicast messages are handed to their dispatchers.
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
import com.valdanor.basiccomponent.titan.status.TitanMultiConnectStatusDispather;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.multicast.MulticastDispatcher;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.service.TitanNative;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalTitanServiceProxy implements ITitanServiceProxy {

    private static final String TAG = "TitanServiceLocalProxy";
    /**
     * Stub for the in-process service; null before a successful init and after destroy, and every
     * forwarding method checks it before use.
     */
    private TitanService titanService;
    private TitanNetworkConfig networkConfig = null;
    /**
     * Copy-on-write, so the loop in handleConnectionStatusChange walks a snapshot; listeners added
     * or removed while a dispatch is running cannot cause a ConcurrentModificationException.
     */
    private List<ConnectionStatusChangeListener> connectionStatusListeners = new CopyOnWriteArrayList<>();
    private boolean pushLogOpen = false;
    /**
     * Starts at -1, so isConnected returns false until the first handleConnectionStatusChange
     * stores a parsed status.
     */
    private int connectStatus = -1;

    private LocalTitanServiceProxy() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE only when SingletonHolder is first loaded, and
     * class-initialization rules make that creation thread-safe without locking.
     */
    public static final LocalTitanServiceProxy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public List<String> GetDowngradeKeyList() {
        Logger.i(TAG, "GetDowngradeKeyList");
        // The field is read once into a local so that a destroy running concurrently cannot null
        // it between the check and the call.
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "GetDowngradeKeyList but localService is null");
            return null;
        }

        try {
            // The service returns the key list as a JSON string; a null or empty string makes this
            // method return null rather than an empty list.
            String result = service.GetDowngradeKeyList();
            if (TextUtils.isEmpty(result)) {
                Logger.w(TAG, "GetDowngradeKeyList %s", result);
                return null;
            }

            // The anonymous TypeToken subclass preserves the generic type List<String> for Gson,
            // so input such as ["a","b"] parses to a two-element list of strings.
            return new Gson().fromJson(result, new TypeToken<List<String>>() {
            }.getType());
        } catch (RemoteException e) {
            Logger.e(TAG, "GetDowngradeKeyList RemoteException:%s", e.toString());
        }

        // Reached only after a RemoteException, so null here means the call failed, whereas null
        // above means the service had no stub or returned an empty string.
        return null;
    }

    @Override
    public void MulticastEnterGroup(int appId, String groupId, boolean accesspoint) {

    }

    @Override
    public void MulticastLeaveGroup(int appId, String groupId) {

    }

    @Override
    public void OnHostCnameChange(String host, String cname, boolean isSync) {
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "OnHostCnameChange but localService is null");
            return;
        }

        try {
            service.OnHostCnameChange(host, cname, isSync);
        } catch (RemoteException e) {
            Logger.e(TAG, "OnHostCnameChange RemoteException:%s", e.toString());
        }
    }

    @Override
    public void OnHostCnameMapChange(HashMap<String, String> host2Cname, boolean isSync) {
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "OnHostCnameMapChange but localService is null");
            return;
        }

        try {
            service.OnHostCnameMapChange(host2Cname, isSync);
        } catch (RemoteException e) {
            Logger.e(TAG, "OnHostCnameMapChange RemoteException:%s", e.toString());
        }
    }

    @Override
    public void OnSuspendWake() {
        Logger.i(TAG, "OnSuspendWake");
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "OnSuspendWake but localService is null");
            return;
        }

        try {
            service.OnSuspendWake();
        } catch (RemoteException e) {
            Logger.e(TAG, "OnSuspendWake RemoteException:%s", e.toString());
        }
    }

    @Override
    public void SetDowngradeConfig(TitanDowngradeConfig titanDowngradeConfig) {
        Logger.i(TAG, "SetDowngradeConfig %s", titanDowngradeConfig);
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "SetDowngradeConfig but localService is null");
            return;
        }

        try {
            service.SetDowngradeConfig(titanDowngradeConfig);
        } catch (RemoteException e) {
            Logger.e(TAG, "SetDowngradeConfig RemoteException:%s", e.toString());
        }
    }

    @Override
    public void SetForceIpv6(boolean isForce) {
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "SetForceIpv6 but localService is null");
            return;
        }

        try {
            service.SetForceIpv6(isForce);
        } catch (RemoteException e) {
            Logger.e(TAG, "SetForceIpv6 RemoteException:%s", e.toString());
        }
    }

    @Override
    public void SetHostDebugIpConfig(String host, int[] ports, String[] ips, boolean isBackup) {

    }

    @Override
    public void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isBackup) {

    }

    @Override
    public void SetMulticastGroupList(MulticastGroupInfo[] groupInfos) {

    }

    @Override
    public void cancelTask(long taskId) {
        Logger.i(TAG, "cancelTask taskId:%d", taskId);
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "cancelTask but localService is null");
            return;
        }

        try {
            service.cancelTask(taskId);
        } catch (RemoteException e) {
            Logger.e(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    @Override
    public void confirmPush(int bizType, String data, String msgId) {
        Logger.i(TAG, "confirmPush:%s, bizType:%d", data, bizType);
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "confirmPush but localService is null");
            return;
        }

        try {
            service.confirmPush(bizType, data, msgId);
        } catch (RemoteException e) {
            Logger.e(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    @Override
    public void destroy() {
        Logger.i(TAG, "destroy.");
        // Only the stub reference is dropped; listeners, networkConfig, connectStatus and
        // pushLogOpen keep their values, and later forwarding calls just log and return.
        titanService = null;
    }

    @Override
    public Context getContext() {
        // Reads the context from the TitanNative singleton, so this works even when no stub is
        // held.
        return TitanNative.getInstance().getContext();
    }

    @Override
    public int getLonglinkStatus() {
        return 0;
    }

    @Override
    public void init(final Context context, final TitanNetworkConfig titanNetworkConfig, TitanDowngradeConfig titanDowngradeConfig, String appInstanceId) {
        Logger.i(TAG, "init config:%s, downgradeConfig:%s", titanNetworkConfig, titanDowngradeConfig);
        // Stored before create is attempted, so the config is kept even when service creation
        // fails.
        networkConfig = titanNetworkConfig;
        boolean hasInit = TitanNative.getInstance().create(context);
        if (hasInit) {
            // The stub is taken only when create reports success; otherwise titanService keeps
            // whatever value it already held.
            titanService = TitanNative.getInstance().getStub();
        } else {
            Logger.e(TAG, "init but service is null");
        }

        // Tests the field rather than hasInit, so a getStub that returns null is also treated as
        // not initialised.
        if (titanService != null) {
            try {
                // Both context and titanNetworkConfig are captured from this init call, while the
                // other callbacks look up Titan.getAppDelegate() each time they run, not once at
                // install.
                NovaWrapper.setDefaultDelegate(new NovaDelegate() {
                    @Override
                    public void ReportNovaProfile(int id, Map<String, String> tags, Map<String, String> fields, Map<String, Long> values) {
                        Titan.getAppDelegate().getBizFuncDelegate().ReportNovaProfile(id, tags, fields, values);
                    }

                    @Override
                    public Context getApplicationContext() {
                        return context;
                    }

                    @Override
                    public StShardInfo getCurrentDefaultStShardInfo() {
                        return Titan.getAppDelegate().getNovaLogicDelegate().getCurrentDefaultShardInfo();
                    }

                    @Override
                    public StNovaSetupConfig getNovaConfig() {
                        // titanNetworkConfig is the captured parameter, not the networkConfig
                        // field, so a later init with a different config does not change what this
                        // delegate returns.
                        if (titanNetworkConfig != null) {
                            return titanNetworkConfig.stNovaSetupConfig;
                        } else {
                            Logger.e(TAG, "NovaDefalultDelegate config is null");
                            return null;
                        }
                    }

                    @Override
                    public boolean loadSo(String libName) {
                        return Titan.getAppDelegate().getSoLoader().load(context, libName);
                    }
                });
                // The default delegate is installed before NovaWrapper.init() runs, and the
                // service config is applied only after Nova is initialised.
                NovaWrapper.init();

                this.titanService.initConfig(titanNetworkConfig, titanDowngradeConfig);
                // The catch below is for Exception, so a failure in Nova setup or initConfig, or a
                // null titanNetworkConfig at this point, is logged and init still returns
                // normally.
                TitanLogic.setForceIpv6(titanNetworkConfig.getForceIpv6());
            } catch (Exception e) {
                Logger.e(TAG, "initConfig e:%s", e.toString());
            }
        } else {
            Logger.e(TAG, "init but localService is null");
        }
    }

    @Override
    public boolean isConnected() {
        int status = connectStatus;
        // Only the parsed values 51 and 52 count as connected; the initial -1 and every other
        // value give false.
        return status == 52 || status == 51;
    }

    @Override
    public boolean isPushLogOpen() {
        return pushLogOpen;
    }

    @Override
    public void makesureLongLinkConnected() {
        Logger.i(TAG, "makesureLongLinkConnected");
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "makesureLongLinkConnected but localService is null");
            return;
        }

        try {
            service.makesureLongLinkConnected();
        } catch (RemoteException e) {
            Logger.e(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    @Override
    public void onAppinfoChange() {
        Logger.i(TAG, "onAppinfoChange");
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "onAppinfoChange but localService is null");
            return;
        }

        try {
            service.onAppInfoChange();
        } catch (RemoteException e) {
            Logger.e(TAG, "onAppinfoChange RemoteException:%s", e.toString());
        }
    }

    @Override
    public void onChangeCustomHeaders(HashMap<String, String> customHeaders) {
        // A null map is rejected before the stub check, so it is never forwarded even when the
        // service is available.
        if (customHeaders == null) {
            Logger.w(TAG, "onChangeConfigHeaders maps is null ignore");
            return;
        }
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "onChangeConfigHeaders but localService is null");
            return;
        }

        try {
            service.onChangeCustomHeaders(customHeaders);
        } catch (RemoteException e) {
            Logger.e(TAG, "onChangeConfigHeaders RemoteException:%s", e.toString());
        }
    }

    @Override
    public void registerConnectionStatusChangeListener(ConnectionStatusChangeListener connectionStatusChangeListener) {
        Logger.i(TAG, "titan process registerConnectionStatusChangeListener:%s", connectionStatusChangeListener);
        if (connectionStatusChangeListener != null) {
            // add does not check for duplicates, so a listener registered twice is notified twice,
            // and one unregister removes only a single occurrence.
            connectionStatusListeners.add(connectionStatusChangeListener);
        }
    }

    @Override
    public void registerTaskInfoHandler(Pair<String, TitanTaskInfoHandler> taskInfoHandlerPair) {
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "registerTaskInfoHandler but localService is null");
            return;
        }
        if (taskInfoHandlerPair != null && taskInfoHandlerPair.first != null && taskInfoHandlerPair.second != null) {
            try {
                // The Pair holds the key first and the handler second, while the service expects
                // the handler first, so the arguments are swapped here; the call is made only when
                // both parts are non-null.
                service.registerTaskInfoHandler(taskInfoHandlerPair.second, taskInfoHandlerPair.first);
            } catch (RemoteException e) {
                Logger.e(TAG, "registerTaskInfoHandler RemoteException:%s", e.toString());
            }
        } else {
            Logger.e(TAG, "registerTaskInfoHandler but taskInfoHandlerPair is  null");
        }
    }

    @Override
    public void reportAppEvent(ETitanAppEventType type, int bizType, String data) {
        Logger.i(TAG, "reportAppEvent:%s, bizType:%d", type, bizType);
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "reportAppEvent but localService is null");
            return;
        }

        try {
            // type must be non-null, because only its getValue() int is passed to the service.
            service.reportAppEvent(type.getValue(), bizType, data);
        } catch (RemoteException e) {
            Logger.e(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    @Override
    public void setForeground(boolean isForeground) {

    }

    @Override
    public void setIsMainProcess(boolean isMainProcess) {

    }

    @Override
    public void setPushLogOpen(boolean open) {
        Logger.i(TAG, "setPushLogOpen, open:%s, pushLogOpen:%s", open, pushLogOpen);
        TitanService service = this.titanService;
        if (service != null) {
            try {
                service.setPushLogOpen(open);
            } catch (RemoteException e) {
                Logger.e(TAG, "setPushLogOpen e:%s", e.toString());
            }
        } else {
            Logger.e(TAG, "setPushLogOpen but localService null");
        }
        // Set whatever the outcome above, so isPushLogOpen reports the requested value even when
        // there was no stub or the remote call failed.
        this.pushLogOpen = open;
    }

    @Override
    public void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener listener) {

    }

    @Override
    public long startApi(TitanApiRequest titanApiRequest, ITitanApiIPCCallBack iTitanApiIPCCallback, String callerTag) {
        // A null request is logged with an empty URL but is still forwarded to the service
        // unchanged.
        Logger.i(TAG, "startApi in titan process, reqUrl:%s", titanApiRequest != null ? titanApiRequest.getUrl() : "");
        TitanService service = this.titanService;
        if (service == null) {
            Logger.e(TAG, "startApi but localService is null");
            // The same -1 is returned when there is no stub and after a RemoteException, so
            // callers cannot tell the two cases apart.
            return -1;
        }

        try {
            return service.startApi(titanApiRequest, iTitanApiIPCCallback, callerTag);
        } catch (RemoteException e) {
            Logger.e(TAG, "startApi RemoteException:%s", e.toString());
        }

        return -1;
    }

    @Override
    public void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener connectionStatusChangeListener) {
        Logger.i(TAG, "titan process unregisterConnectionStatusChangeListener:%s", connectionStatusChangeListener);
        if (connectionStatusChangeListener != null) {
            connectionStatusListeners.remove(connectionStatusChangeListener);
        }
    }

    public void forwardNativeEvent(int id, int bizType, String data) {
        // No state is kept here; the id, bizType and data go unchanged to the shared status
        // dispatcher.
        TitanMultiConnectStatusDispather.dispatchConnectStatus(id, bizType, data);
    }

    public void handlePushMessage(int bizType, TitanPushBizInfo msg, boolean isSucess) {
        // A false result means TitanPushDispatcher did not handle the message; only then does the
        // fallback delivery and the report below run.
        boolean ret = TitanPushDispatcher.handleMessage(bizType, msg);
        if (!ret) {
            if (isSucess) {
                // Fallback delivery happens only when isSucess is true, but the report below is
                // sent in either case.
                Titan.getAppDelegate().getBizFuncDelegate().backupPushMessageDeliver(bizType, msg);
            }

            // 上报推送没人处理的日志
            HashMap<String, String> map = new HashMap<>();
            // For example, bizType 5 with isSucess false produces {bizType:"5", process:"titan",
            // backup:"false"}, and no fallback delivery is made.
            NullSafeOps.put(map, "bizType", String.valueOf(bizType));
            NullSafeOps.put(map, "process", "titan");
            NullSafeOps.put(map, "backup", String.valueOf(isSucess));
            // The map is reported under the numeric key 10401 through the KV tracker.
            ITracker.cmtKV().reportKv(10401L, map);
        }
        Logger.i(TAG, "handle push in titan process, ret:%s, bizType:%d, msg:%s", ret, bizType, msg == null ? "null" : msg.toString());
    }

    public void handleConnectionStatusChange(int status, String host) {
        Logger.i(TAG, "handleConnectionStatusChange:%d, longlinkInfo:%s", status, host);
        // The raw status is parsed first, and the parsed value is both cached for isConnected and
        // passed to listeners; listeners never see the raw status.
        connectStatus = TitanUtil.parseConnectStatus(status);
        Iterator iterator = NullSafeOps.iterator(connectionStatusListeners);
        while (iterator.hasNext()) {
            ConnectionStatusChangeListener listener = (ConnectionStatusChangeListener) iterator.next();
            // Listeners are called one after another on the caller's thread with no try block, so
            // an exception thrown by one listener stops notification of the rest.
            listener.onConnectionChanged(connectStatus);
        }
    }

    public void handleMulticastMessage(int bizType, String groupId, TitanMulticastMsg titanMulticastMsg) {
        // The dispatch result is only logged; nothing else happens here whether or not the message
        // was handled.
        boolean ret = MulticastDispatcher.dispatchMessage(bizType, groupId, titanMulticastMsg);
        Logger.i(TAG, "handle multicast in titan process,ret:%s,bizType:%d,groupId:%s,msg:%s", ret, bizType, groupId, titanMulticastMsg == null ? "null" : titanMulticastMsg.toString());
    }

    private static class SingletonHolder {
        private static final LocalTitanServiceProxy INSTANCE = new LocalTitanServiceProxy();
    }
}
