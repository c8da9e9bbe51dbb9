/*
 * Declares the contract a client uses to drive the Titan networking service: setting it up and
 * tearing it down, pushing host, CNAME, IP, IPv6, header and downgrade settings to it, managing
 * multicast groups and push acknowledgement, and starting or cancelling API requests. Connection
 * state comes back two ways: it can be polled through the status and connected queries, or
 * received by registering ConnectionStatusChangeListener instances. An implementation is expected
 * to be set up through init before the forwarding calls can reach a service.
 */
package com.valdanor.basiccomponent.titan.client;

import android.content.Context;
import android.util.Pair;

import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceNotReadyException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceRemoteExeption;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;

import java.util.HashMap;
import java.util.List;

public interface ITitanServiceProxy {

    /**
     * Interface fields are implicitly public static final, so this fully qualified class name is a
     * compile-time constant shared by every implementation.
     */
    String SERVICE_DEFAULT_CLASSNAME = "com.valdanor.basiccomponent.titan.service.ServiceNative";

    List<String> GetDowngradeKeyList();

    void MulticastEnterGroup(int appId, String groupId, boolean accesspoint);

    void MulticastLeaveGroup(int appId, String groupId);

    void OnHostCnameChange(String host, String cname, boolean isSync);

    void OnHostCnameMapChange(HashMap<String, String> host2Cname, boolean isSync);

    void OnSuspendWake();

    void SetDowngradeConfig(TitanDowngradeConfig titanDowngradeConfig);

    void SetForceIpv6(boolean isForce);

    void SetHostDebugIpConfig(String host, int[] ports, String[] ips, boolean isSync);

    void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isSync);

    void SetMulticastGroupList(MulticastGroupInfo[] groupInfos);

    void cancelTask(long taskId);

    void confirmPush(int bizType, String data, String msgId);

    void destroy();

    Context getContext();

    int getLonglinkStatus();

    /**
     * The context, network config, downgrade config and app instance id all arrive together in one
     * call; the implementations decide which of them they keep for later calls.
     */
    void init(Context context, TitanNetworkConfig titanNetworkConfig, TitanDowngradeConfig titanDowngradeConfig, String appInstanceId);

    boolean isConnected();

    boolean isPushLogOpen();

    void makesureLongLinkConnected();

    void onAppinfoChange();

    void onChangeCustomHeaders(HashMap<String, String> customHeaders);

    void registerConnectionStatusChangeListener(ConnectionStatusChangeListener connectionStatusChangeListener);

    void registerTaskInfoHandler(Pair<String, TitanTaskInfoHandler> taskInfoHandlerPair);

    void reportAppEvent(ETitanAppEventType type, int bizId, String data);

    void setForeground(boolean isForeground);

    void setIsMainProcess(boolean isMainProcess);

    void setPushLogOpen(boolean open);

    void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener listener);

    /**
     * Callers must handle all three checked exceptions, but an implementation may narrow the
     * throws clause; the in-process one declares none and reports failure through its return value
     * instead.
     */
    long startApi(TitanApiRequest titanApiRequest, ITitanApiIPCCallBack iTitanApiIPCCallback, String callerTag) throws InvalidParamException, TitanServiceNotReadyException, TitanServiceRemoteExeption;

    void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener connectionStatusChangeListener);
}
