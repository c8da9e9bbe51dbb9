/*
 * Defines the cross-process contract for a Titan network service and the Binder plumbing that
 * carries each call between processes. A caller gets a TitanService from Stub.asInterface. In the
 * same process that is the Stub object itself. Otherwise it is a Proxy that flattens the arguments
 * into a Parcel, sends them under a numeric transaction code and reads the reply. On the serving
 * side Stub.onTransact checks the interface token, reads the arguments in the order the Proxy
 * wrote them and calls the abstract method that a concrete subclass implements. Proxy falls back
 * to a process-wide default implementation, set once through setDefaultImpl, when the remote
 * reports a transaction as unhandled, and Default offers empty bodies for all 34 methods.
 */
package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.pinduoduo.basiccomponent.titan.MultiConnectStatusListener;

import java.util.Map;

/**
 * Every method declares RemoteException because a call made through a Proxy crosses to another
 * process. When the caller holds the Stub itself, the same calls are plain Java calls and no
 * Parcel is involved.
 */
public interface TitanService extends IInterface {
    /**
     * Only this method and startApi return a value. Through a Proxy the String is read from the
     * reply after the exception status, so a null returned by the server arrives as null.
     */
    String GetDowngradeKeyList() throws RemoteException;

    /**
     * On the wire this is the int type, then the String group_id, then the boolean as an int (1
     * for true, 0 for false).
     */
    void MulticastEnterGroup(int type, String group_id, boolean is_recover_if_connection_disconnect) throws RemoteException;

    /**
     * Sent as readInt then readString on the server, so the parameter order here must stay in step
     * with both Proxy and Stub.
     */
    void MulticastLeaveGroup(int type, String group_id) throws RemoteException;

    /**
     * Arguments are written as host, cname, then the flag as an int. Reordering the parameters
     * must be matched in both the Proxy write order and the Stub read order.
     */
    void OnHostCnameChange(String host, String cname, boolean is_platform_test) throws RemoteException;

    /**
     * The raw Map crosses processes through Parcel.writeMap and arrives as a HashMap read with the
     * Stub class's class loader. Its keys and values must therefore be types a Parcel can write.
     */
    void OnHostCnameMapChange(Map hostCnameList, boolean is_platform_test) throws RemoteException;

    /**
     * Carries no arguments. Only the interface token is sent, but a Proxy caller still blocks
     * until the reply status comes back.
     */
    void OnSuspendWake() throws RemoteException;

    /**
     * A null config is accepted. The Proxy writes a 0 marker in place of the object, and the Stub
     * passes null on to the implementation.
     */
    void SetDowngradeConfig(TitanDowngradeConfig titanDowngradeConfig) throws RemoteException;

    /**
     * The boolean is sent as 1 or 0, and the server side turns any non-zero int back into true.
     */
    void SetForceIpv6(boolean is_open) throws RemoteException;

    /**
     * The int and String arrays are sent whole. A null array arrives as null and an empty one as
     * empty.
     */
    void SetHostDebugIpConfig(String host, int[] dest_sev_type, String[] ip_list, boolean auth_debug_ip_list) throws RemoteException;

    /**
     * Same wire layout as SetHostDebugIpConfig: host, int array, String array, then the boolean as
     * an int. The two differ only in transaction code.
     */
    void SetHostIpConfig(String host, int[] dest_sev_type, String[] ip_list, boolean priority_inside) throws RemoteException;

    /**
     * Sent with writeTypedArray and rebuilt with MulticastGroupInfo.CREATOR, so each element's
     * write and read sides must agree on field order.
     */
    void SetMulticastGroupList(MulticastGroupInfo[] group_list) throws RemoteException;

    /**
     * Takes a long, sent with writeLong and read with readLong. This is the same type that
     * startApi returns.
     */
    void cancelTask(long taskId) throws RemoteException;

    /**
     * Wire order is the int, then push_msg_id, then body. Both Strings may be null.
     */
    void confirmPush(int confirm_type, String push_msg_id, String body) throws RemoteException;

    /**
     * Either config may be null. Each is preceded by its own 1/0 presence marker, network config
     * first, so the server can tell which of the two was left out.
     */
    void initConfig(TitanNetworkConfig titanNetworkConfig, TitanDowngradeConfig titanDowngradeConfig) throws RemoteException;

    void makesureLongLinkConnected() throws RemoteException;

    void onAppInfoChange() throws RemoteException;

    /**
     * The header Map is sent with writeMap and rebuilt as a HashMap with the Stub class's class
     * loader.
     */
    void onChangeCustomHeaders(Map headers) throws RemoteException;

    /**
     * The listener crosses as a strong binder and is rebuilt on the server through
     * TitanConnectionStatusChangeListener.Stub.asInterface. The name String is sent after it.
     */
    void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener titanConnectionStatusChangeListener, String name) throws RemoteException;

    void registerCustomHeaderFilter(TitanCustomHeadersFilter titanCustomHeadersFilter, String name) throws RemoteException;

    void registerMultiConnectStatusListener(MultiConnectStatusListener multiConnectStatusListener, String name) throws RemoteException;

    /**
     * The filter binder is written first and the name second. The server reads them in that order
     * under code 3.
     */
    void registerMultiMessageFilter(TitanMulticastMsgFilter titanMulticastMsgFilter, String name) throws RemoteException;

    void registerPushMessageFilter(TitanPushMessageFilter titanPushMessageFilter, String name) throws RemoteException;

    /**
     * The handler crosses as a binder followed by the name, and is rebuilt on the server through
     * TitanTaskInfoHandler.Stub.asInterface.
     */
    void registerTaskInfoHandler(TitanTaskInfoHandler titanTaskInfoHandler, String name) throws RemoteException;

    /**
     * On the wire: two ints, then a String, in that order.
     */
    void reportAppEvent(int event_id, int index, String message) throws RemoteException;

    /**
     * Takes an int, not a boolean. It is passed through unchanged, so any int value reaches the
     * implementation.
     */
    void setForeground(int foreground) throws RemoteException;

    /**
     * Takes a single binder-backed callback and no name. Passing null sends a null binder.
     */
    void setGetDowngradeConfigInterface(GetDowngradeConfigInterface getDowngradeConfigInterface) throws RemoteException;

    void setOnRefreshGroupInfoList(OnRefreshGroupInfoList onRefreshGroupInfoList) throws RemoteException;

    /**
     * The boolean travels as 1 or 0 under code 26.
     */
    void setPushLogOpen(boolean is_open) throws RemoteException;

    /**
     * A null request is allowed and travels as a 0 marker. The callback crosses as a binder, which
     * lets the server process call into the client. The long result is written into the reply
     * after the success status.
     */
    long startApi(TitanApiRequest titanApiRequest, ITitanApiIPCCallBack iTitanApiIPCCallBack, String name) throws RemoteException;

    /**
     * The unregister calls send only the name String and no binder.
     */
    void unRegisterMultiConnectStatusListener(String name) throws RemoteException;

    void unregisterConnectionStatusChangeListener(String name) throws RemoteException;

    void unregisterCustomHeaderFilter(String name) throws RemoteException;

    void unregisterMultiMessageFilter(String name) throws RemoteException;

    void unregisterPushMessageFilter(String name) throws RemoteException;

    /**
     * Implements every method with an empty body, returning null or 0 where a value is due. It can
     * be handed to Stub.setDefaultImpl, or used wherever a TitanService that does nothing is
     * wanted.
     */
    public static class Default implements TitanService {
        /**
         * There is no Binder behind a Default, so it returns no object that could be sent to
         * another process.
         */
        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public IBinder asBinder() {
            return null;
        }

        /**
         * Returns null rather than an empty String.
         */
        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public String GetDowngradeKeyList() {
            return null;
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void MulticastEnterGroup(int type, String group_id, boolean is_recover_if_connection_disconnect) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void MulticastLeaveGroup(int type, String group_id) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void OnHostCnameChange(String host, String cname, boolean is_platform_test) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void OnHostCnameMapChange(Map hostCnameList, boolean is_platform_test) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void OnSuspendWake() {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void SetDowngradeConfig(TitanDowngradeConfig config) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void SetForceIpv6(boolean is_open) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void SetHostDebugIpConfig(String host, int[] dest_sev_type, String[] ip_list, boolean auth_debug_ip_list) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void SetHostIpConfig(String host, int[] dest_sev_type, String[] ip_list, boolean priority_inside) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void SetMulticastGroupList(MulticastGroupInfo[] group_list) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void cancelTask(long taskId) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void confirmPush(int confirm_type, String push_msg_id, String body) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void initConfig(TitanNetworkConfig networkConfig, TitanDowngradeConfig downgradeConfig) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void makesureLongLinkConnected() {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void onAppInfoChange() {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void onChangeCustomHeaders(Map headers) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener listener, String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void registerCustomHeaderFilter(TitanCustomHeadersFilter headerFilter, String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void registerMultiConnectStatusListener(MultiConnectStatusListener listener, String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void registerMultiMessageFilter(TitanMulticastMsgFilter multicastMsgFilter, String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void registerPushMessageFilter(TitanPushMessageFilter pushMessageFilter, String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void registerTaskInfoHandler(TitanTaskInfoHandler taskInfoHandler, String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void reportAppEvent(int event_id, int index, String message) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void setForeground(int foreground) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void setGetDowngradeConfigInterface(GetDowngradeConfigInterface getter) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void setOnRefreshGroupInfoList(OnRefreshGroupInfoList refresher) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void setPushLogOpen(boolean is_open) {
        }

        /**
         * Returns 0 as its long result, which is also what a Proxy fallback to a Default would
         * return.
         */
        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public long startApi(TitanApiRequest request, ITitanApiIPCCallBack callback, String name) {
            return 0L;
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void unRegisterMultiConnectStatusListener(String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void unregisterConnectionStatusChangeListener(String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void unregisterCustomHeaderFilter(String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void unregisterMultiMessageFilter(String name) {
        }

        @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
        public void unregisterPushMessageFilter(String name) {
        }
    }

    /**
     * Server-side base class. A subclass implements the interface methods, and the Stub, being a
     * Binder, receives incoming transactions and dispatches them to those methods. Its static
     * asInterface and the nested Proxy serve the client side.
     */
    public static abstract class Stub extends Binder implements TitanService {
        /**
         * Interface token that every Proxy call writes and every Stub case checks. Both sides must
         * use the same string, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanService";
        /**
         * Transaction codes run from 1 to 34. onTransact's switch and every Proxy method use the
         * same numbers as literals, so changing a constant here alone changes neither dispatch nor
         * sending.
         */
        static final int TRANSACTION_GetDowngradeKeyList = 28;
        static final int TRANSACTION_MulticastEnterGroup = 10;
        static final int TRANSACTION_MulticastLeaveGroup = 11;
        static final int TRANSACTION_OnHostCnameChange = 33;
        static final int TRANSACTION_OnHostCnameMapChange = 34;
        static final int TRANSACTION_OnSuspendWake = 27;
        static final int TRANSACTION_SetDowngradeConfig = 29;
        static final int TRANSACTION_SetForceIpv6 = 32;
        static final int TRANSACTION_SetHostDebugIpConfig = 21;
        static final int TRANSACTION_SetHostIpConfig = 20;
        static final int TRANSACTION_SetMulticastGroupList = 9;
        static final int TRANSACTION_cancelTask = 23;
        static final int TRANSACTION_confirmPush = 25;
        static final int TRANSACTION_initConfig = 19;
        static final int TRANSACTION_makesureLongLinkConnected = 30;
        static final int TRANSACTION_onAppInfoChange = 13;
        static final int TRANSACTION_onChangeCustomHeaders = 31;
        static final int TRANSACTION_registerConnectionStatusChangeListener = 14;
        static final int TRANSACTION_registerCustomHeaderFilter = 5;
        static final int TRANSACTION_registerMultiConnectStatusListener = 15;
        static final int TRANSACTION_registerMultiMessageFilter = 3;
        static final int TRANSACTION_registerPushMessageFilter = 1;
        static final int TRANSACTION_registerTaskInfoHandler = 18;
        static final int TRANSACTION_reportAppEvent = 24;
        static final int TRANSACTION_setForeground = 12;
        static final int TRANSACTION_setGetDowngradeConfigInterface = 8;
        static final int TRANSACTION_setOnRefreshGroupInfoList = 7;
        static final int TRANSACTION_setPushLogOpen = 26;
        static final int TRANSACTION_startApi = 22;
        static final int TRANSACTION_unRegisterMultiConnectStatusListener = 16;
        static final int TRANSACTION_unregisterConnectionStatusChangeListener = 17;
        static final int TRANSACTION_unregisterCustomHeaderFilter = 6;
        static final int TRANSACTION_unregisterMultiMessageFilter = 4;
        static final int TRANSACTION_unregisterPushMessageFilter = 2;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface on this Binder
            // returns it. That lets asInterface skip the Proxy when the caller is in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static TitanService asInterface(IBinder obj) {
            // A null binder yields a null service rather than a Proxy wrapping null.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns an object only for a Binder living in this process that
            // attached this descriptor. For a binder from another process it returns null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof TitanService)) {
                return (TitanService) iin;
            }
            // Remote case: each call on the returned Proxy goes through transact on the given
            // binder.
            return new Proxy(obj);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it returns itself.
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These locals are used by the cases that unparcel optional objects and by case 26.
            // Each case assigns them before use and then returns, so no value carries over from
            // one transaction to another.
            TitanDowngradeConfig downgradeConfig;
            boolean pushLogOpen;
            TitanApiRequest request;
            TitanNetworkConfig networkConfig;
            // INTERFACE_TRANSACTION: reply with the interface descriptor
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Starts false. Each case that reads a boolean sets it only when the read int is
            // non-zero: 1 gives true, and so does 5, while 0 leaves it false.
            boolean flag = false;
            switch (code) {
                case 1:
                    // Each case checks the interface token first. A mismatch makes
                    // enforceInterface throw before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order, binder first and then name. Java
                    // evaluates the arguments left to right, so readStrongBinder runs before
                    // readString.
                    registerPushMessageFilter(TitanPushMessageFilter.Stub.asInterface(data.readStrongBinder()), data.readString());
                    // Writes the success status that the Proxy's readException consumes. If the
                    // method throws, this line is skipped and the exception propagates out of
                    // onTransact.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single String that the Proxy's unregisterPushMessageFilter wrote
                    // after the token.
                    unregisterPushMessageFilter(data.readString());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    registerMultiMessageFilter(TitanMulticastMsgFilter.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterMultiMessageFilter(data.readString());
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    registerCustomHeaderFilter(TitanCustomHeadersFilter.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCustomHeaderFilter(data.readString());
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    // This setter carries one binder and no name, so only one value is read.
                    setOnRefreshGroupInfoList(OnRefreshGroupInfoList.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    setGetDowngradeConfigInterface(GetDowngradeConfigInterface.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    // createTypedArray returns null when the Proxy wrote a null array, so
                    // SetMulticastGroupList can receive null.
                    SetMulticastGroupList(data.createTypedArray(MulticastGroupInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    // Wire order here is the int type, the String group id, then the flag int.
                    // Reading them into locals keeps that order explicit before the call.
                    int groupType = data.readInt();
                    String groupId = data.readString();
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    MulticastEnterGroup(groupType, groupId, flag);
                    reply.writeNoException();
                    return true;
                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so readInt runs before readString,
                    // matching the Proxy's write order.
                    MulticastLeaveGroup(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    // The int is forwarded unchanged. For example, a 2 written by the Proxy
                    // reaches setForeground as 2.
                    setForeground(data.readInt());
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface(DESCRIPTOR);
                    onAppInfoChange();
                    reply.writeNoException();
                    return true;
                case 14:
                    data.enforceInterface(DESCRIPTOR);
                    registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                case 15:
                    data.enforceInterface(DESCRIPTOR);
                    registerMultiConnectStatusListener(MultiConnectStatusListener.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                case 16:
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterMultiConnectStatusListener(data.readString());
                    reply.writeNoException();
                    return true;
                case 17:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterConnectionStatusChangeListener(data.readString());
                    reply.writeNoException();
                    return true;
                case 18:
                    data.enforceInterface(DESCRIPTOR);
                    registerTaskInfoHandler(TitanTaskInfoHandler.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                case 19:
                    data.enforceInterface(DESCRIPTOR);
                    // Presence marker for the network config. When it is 0, no object bytes follow
                    // and the next int is the downgrade config's marker. Example: initConfig(null,
                    // cfg) arrives as 0, then 1, then cfg's fields.
                    if (data.readInt() != 0) {
                        networkConfig = TitanNetworkConfig.CREATOR.createFromParcel(data);
                    } else {
                        networkConfig = null;
                    }
                    if (data.readInt() != 0) {
                        downgradeConfig = TitanDowngradeConfig.CREATOR.createFromParcel(data);
                    } else {
                        downgradeConfig = null;
                    }
                    initConfig(networkConfig, downgradeConfig);
                    reply.writeNoException();
                    return true;
                case 20:
                    data.enforceInterface(DESCRIPTOR);
                    String ipHost = data.readString();
                    // createIntArray and createStringArray return null for arrays the Proxy wrote
                    // as null, so either array may reach SetHostIpConfig as null.
                    int[] ipServerTypes = data.createIntArray();
                    String[] ipList = data.createStringArray();
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    SetHostIpConfig(ipHost, ipServerTypes, ipList, flag);
                    reply.writeNoException();
                    return true;
                case 21:
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as case 20. Only the called method differs, so the final flag
                    // here is passed as auth_debug_ip_list.
                    String debugHost = data.readString();
                    int[] debugServerTypes = data.createIntArray();
                    String[] debugIpList = data.createStringArray();
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    SetHostDebugIpConfig(debugHost, debugServerTypes, debugIpList, flag);
                    reply.writeNoException();
                    return true;
                case 22:
                    data.enforceInterface(DESCRIPTOR);
                    // A null request arrives as marker 0 and is delivered to startApi as null.
                    if (data.readInt() != 0) {
                        request = TitanApiRequest.CREATOR.createFromParcel(data);
                    } else {
                        request = null;
                    }
                    // The callback binder and the name are read after the optional request, in
                    // that order. The binder is rebuilt through
                    // ITitanApiIPCCallBack.Stub.asInterface.
                    long taskId = startApi(request, ITitanApiIPCCallBack.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    // The result is written after the status, which is the order in which the
                    // Proxy reads it back.
                    reply.writeLong(taskId);
                    return true;
                case 23:
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a long. Reading it with readInt would take only part of the 8 bytes
                    // and misalign any later read.
                    cancelTask(data.readLong());
                    reply.writeNoException();
                    return true;
                case 24:
                    data.enforceInterface(DESCRIPTOR);
                    // Evaluated left to right: event_id, then index, then message.
                    reportAppEvent(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 25:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads confirm_type, then push_msg_id, then body. The two Strings are taken
                    // in the order they were written.
                    confirmPush(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 26:
                    data.enforceInterface(DESCRIPTOR);
                    // This case uses its own local instead of flag, but applies the same rule: any
                    // non-zero int means true.
                    if (data.readInt() != 0) {
                        pushLogOpen = true;
                    } else {
                        pushLogOpen = false;
                    }
                    setPushLogOpen(pushLogOpen);
                    reply.writeNoException();
                    return true;
                case 27:
                    data.enforceInterface(DESCRIPTOR);
                    OnSuspendWake();
                    reply.writeNoException();
                    return true;
                case 28:
                    data.enforceInterface(DESCRIPTOR);
                    // The method runs before the status is written. If it throws, no String is
                    // placed in the reply.
                    String keyList = GetDowngradeKeyList();
                    reply.writeNoException();
                    reply.writeString(keyList);
                    return true;
                case 29:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        downgradeConfig = TitanDowngradeConfig.CREATOR.createFromParcel(data);
                    } else {
                        downgradeConfig = null;
                    }
                    SetDowngradeConfig(downgradeConfig);
                    reply.writeNoException();
                    return true;
                case 30:
                    data.enforceInterface(DESCRIPTOR);
                    makesureLongLinkConnected();
                    reply.writeNoException();
                    return true;
                case 31:
                    data.enforceInterface(DESCRIPTOR);
                    // readHashMap rebuilds Parcelable or Serializable values with this class's
                    // class loader, and returns null when the Proxy wrote a null map.
                    onChangeCustomHeaders(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 32:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    SetForceIpv6(flag);
                    reply.writeNoException();
                    return true;
                case 33:
                    data.enforceInterface(DESCRIPTOR);
                    String cnameHost = data.readString();
                    String cname = data.readString();
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    OnHostCnameChange(cnameHost, cname, flag);
                    reply.writeNoException();
                    return true;
                case 34:
                    data.enforceInterface(DESCRIPTOR);
                    // The map is read before the flag, matching the Proxy's writeMap followed by
                    // writeInt.
                    Map hostCnameMap = data.readHashMap(getClass().getClassLoader());
                    if (data.readInt() != 0) {
                        flag = true;
                    }
                    OnHostCnameMapChange(hostCnameMap, flag);
                    reply.writeNoException();
                    return true;
                default:
                    // Unrecognized codes go to Binder.onTransact, which handles the platform's own
                    // codes and returns false for the rest. A false result makes the remote
                    // caller's transact return false, and that triggers the Proxy's
                    // default-implementation fallback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements TitanService {
            /**
             * Shared by all Proxy instances in the process. It is written only through
             * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static TitanService sDefaultImpl;
            /**
             * Binder of the remote service. Only the constructor assigns it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                // Returns the same token that every call writes with writeInterfaceToken.
                return TitanService.Stub.DESCRIPTOR;
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void registerPushMessageFilter(TitanPushMessageFilter pushMessageFilter, String name) throws RemoteException {
                // Both Parcels come from the platform pool and are recycled in finally, so they
                // are returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // A null filter is sent as a null binder instead of calling asBinder on null.
                    _data.writeStrongBinder(pushMessageFilter != null ? pushMessageFilter.asBinder() : null);
                    _data.writeString(name);
                    // transact returns false when the remote did not handle code 1. Only then, and
                    // only if a default implementation is set, is the call redirected to it
                    // locally. Otherwise readException rethrows any exception the server wrote
                    // into the reply.
                    if (this.mRemote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        // The default implementation receives the original Java arguments, not the
                        // Parcel.
                        Stub.getDefaultImpl().registerPushMessageFilter(pushMessageFilter, name);
                    }
                } finally {
                    // Reply is recycled before data, and both only after the reply has been fully
                    // read.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void unregisterPushMessageFilter(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Only the name is written after the token, and case 2 reads just that String.
                    _data.writeString(name);
                    if (this.mRemote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterPushMessageFilter(name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void registerMultiMessageFilter(TitanMulticastMsgFilter multicastMsgFilter, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Binder first, name second. Case 3 reads them in that order.
                    _data.writeStrongBinder(multicastMsgFilter != null ? multicastMsgFilter.asBinder() : null);
                    _data.writeString(name);
                    // Code 3 must match TRANSACTION_registerMultiMessageFilter and Stub's case 3.
                    // A mismatch would send the arguments to another method's reader.
                    if (this.mRemote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerMultiMessageFilter(multicastMsgFilter, name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void unregisterMultiMessageFilter(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    _data.writeString(name);
                    // When code 4 is unhandled remotely and a default is set, the name goes to the
                    // default's unregisterMultiMessageFilter.
                    if (this.mRemote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterMultiMessageFilter(name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void registerCustomHeaderFilter(TitanCustomHeadersFilter headerFilter, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Only the filter's asBinder result crosses. On the server it is wrapped again
                    // by TitanCustomHeadersFilter.Stub.asInterface.
                    _data.writeStrongBinder(headerFilter != null ? headerFilter.asBinder() : null);
                    _data.writeString(name);
                    if (this.mRemote.transact(5, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerCustomHeaderFilter(headerFilter, name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void unregisterCustomHeaderFilter(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    _data.writeString(name);
                    // When code 6 is unhandled and a default is set, the name is handed to the
                    // default's unregisterCustomHeaderFilter.
                    if (this.mRemote.transact(6, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterCustomHeaderFilter(name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void setOnRefreshGroupInfoList(OnRefreshGroupInfoList refresher) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // No name follows the binder for this setter, so case 7 reads just one binder.
                    _data.writeStrongBinder(refresher != null ? refresher.asBinder() : null);
                    if (this.mRemote.transact(7, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setOnRefreshGroupInfoList(refresher);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void setGetDowngradeConfigInterface(GetDowngradeConfigInterface getter) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // As with case 7, a single binder is sent with no name.
                    _data.writeStrongBinder(getter != null ? getter.asBinder() : null);
                    if (this.mRemote.transact(8, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setGetDowngradeConfigInterface(getter);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void SetMulticastGroupList(MulticastGroupInfo[] group_list) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // writeTypedArray with flags 0 writes the element count and then each element.
                    // A null array is written as a null marker, which createTypedArray turns back
                    // into null.
                    _data.writeTypedArray(group_list, 0);
                    if (this.mRemote.transact(9, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().SetMulticastGroupList(group_list);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void MulticastEnterGroup(int type, String group_id, boolean is_recover_if_connection_disconnect) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(group_id);
                    // Boolean encoded as 1 or 0. Case 10 treats any non-zero int as true.
                    _data.writeInt(is_recover_if_connection_disconnect ? 1 : 0);
                    if (this.mRemote.transact(10, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().MulticastEnterGroup(type, group_id, is_recover_if_connection_disconnect);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void MulticastLeaveGroup(int type, String group_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // type, then group_id, read by case 11 as readInt followed by readString.
                    _data.writeInt(type);
                    _data.writeString(group_id);
                    if (this.mRemote.transact(11, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().MulticastLeaveGroup(type, group_id);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void setForeground(int foreground) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // The int is forwarded unchanged. For example, 1 is written here and case 12
                    // passes 1 to setForeground.
                    _data.writeInt(foreground);
                    if (this.mRemote.transact(12, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setForeground(foreground);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void onAppInfoChange() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Only the interface token is sent. The call carries no arguments but still
                    // waits for the reply status.
                    if (this.mRemote.transact(13, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onAppInfoChange();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener listener, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // A null listener becomes a null binder on the wire.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    _data.writeString(name);
                    if (this.mRemote.transact(14, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerConnectionStatusChangeListener(listener, name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void registerMultiConnectStatusListener(MultiConnectStatusListener listener, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // The listener's binder is sent, and the server rebuilds it with
                    // MultiConnectStatusListener.Stub.asInterface before the name is read.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    _data.writeString(name);
                    if (this.mRemote.transact(15, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerMultiConnectStatusListener(listener, name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void unRegisterMultiConnectStatusListener(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Sends the name alone. Case 16 passes it to
                    // unRegisterMultiConnectStatusListener.
                    _data.writeString(name);
                    if (this.mRemote.transact(16, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().unRegisterMultiConnectStatusListener(name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void unregisterConnectionStatusChangeListener(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    _data.writeString(name);
                    // Case 17 reads this single String and passes it to
                    // unregisterConnectionStatusChangeListener.
                    if (this.mRemote.transact(17, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterConnectionStatusChangeListener(name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void registerTaskInfoHandler(TitanTaskInfoHandler taskInfoHandler, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Handler binder followed by name, read in that order by case 18.
                    _data.writeStrongBinder(taskInfoHandler != null ? taskInfoHandler.asBinder() : null);
                    _data.writeString(name);
                    if (this.mRemote.transact(18, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerTaskInfoHandler(taskInfoHandler, name);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void initConfig(TitanNetworkConfig networkConfig, TitanDowngradeConfig downgradeConfig) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Presence marker: 1 followed by the object's own fields, or 0 with nothing
                    // after it. Example: initConfig(net, null) writes the token, 1, net's fields,
                    // then 0.
                    if (networkConfig != null) {
                        _data.writeInt(1);
                        networkConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (downgradeConfig != null) {
                        _data.writeInt(1);
                        // Written with flags 0 and read back on the server through
                        // TitanDowngradeConfig.CREATOR, so writeToParcel and the creator must
                        // agree on field order.
                        downgradeConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(19, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().initConfig(networkConfig, downgradeConfig);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void SetHostIpConfig(String host, int[] dest_sev_type, String[] ip_list, boolean priority_inside) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    _data.writeString(host);
                    // writeIntArray and writeStringArray accept null, and the server then receives
                    // null for that array.
                    _data.writeIntArray(dest_sev_type);
                    _data.writeStringArray(ip_list);
                    // priority_inside is the last value written, so case 20 reads it after both
                    // arrays.
                    _data.writeInt(priority_inside ? 1 : 0);
                    if (this.mRemote.transact(20, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().SetHostIpConfig(host, dest_sev_type, ip_list, priority_inside);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void SetHostDebugIpConfig(String host, int[] dest_sev_type, String[] ip_list, boolean auth_debug_ip_list) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    _data.writeString(host);
                    _data.writeIntArray(dest_sev_type);
                    _data.writeStringArray(ip_list);
                    // Same layout as SetHostIpConfig, sent under code 21, with auth_debug_ip_list
                    // as the final int.
                    _data.writeInt(auth_debug_ip_list ? 1 : 0);
                    if (this.mRemote.transact(21, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().SetHostDebugIpConfig(host, dest_sev_type, ip_list, auth_debug_ip_list);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public long startApi(TitanApiRequest request, ITitanApiIPCCallBack callback, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Optional request: marker 1 plus its fields, or marker 0 alone.
                    if (request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The callback goes as a binder so the server process can invoke it. A null
                    // callback sends a null binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    _data.writeString(name);
                    if (this.mRemote.transact(22, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        // readException must come before readLong because the Stub writes the
                        // status first and the long second.
                        _reply.readException();
                        // The return expression is evaluated before finally recycles the reply, so
                        // the value is read while the Parcel is still valid.
                        return _reply.readLong();
                    }
                    // The fallback returns whatever the default implementation returns, for
                    // example 0 from a Default.
                    return Stub.getDefaultImpl().startApi(request, callback, name);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void cancelTask(long taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // writeLong keeps all 64 bits of the id, and case 23 reads it back with
                    // readLong.
                    _data.writeLong(taskId);
                    if (this.mRemote.transact(23, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().cancelTask(taskId);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void reportAppEvent(int event_id, int index, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Two ints and a String, matching case 24's reads in the same order.
                    _data.writeInt(event_id);
                    _data.writeInt(index);
                    _data.writeString(message);
                    if (this.mRemote.transact(24, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().reportAppEvent(event_id, index, message);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void confirmPush(int confirm_type, String push_msg_id, String body) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Case 25 reads confirm_type, push_msg_id and body in this order.
                    _data.writeInt(confirm_type);
                    _data.writeString(push_msg_id);
                    _data.writeString(body);
                    if (this.mRemote.transact(25, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().confirmPush(confirm_type, push_msg_id, body);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void setPushLogOpen(boolean is_open) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Case 26 turns this int back into a boolean using the non-zero rule.
                    _data.writeInt(is_open ? 1 : 0);
                    if (this.mRemote.transact(26, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setPushLogOpen(is_open);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void OnSuspendWake() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Argumentless call, sent with code 27. The caller still blocks for the reply.
                    if (this.mRemote.transact(27, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().OnSuspendWake();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public String GetDowngradeKeyList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(28, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        // Status is read first, then the String. If the server method returned
                        // null, the String read here is null.
                        _reply.readException();
                        return _reply.readString();
                    }
                    // Reached only when code 28 was unhandled remotely and a default is set. A
                    // Default would return null here.
                    return Stub.getDefaultImpl().GetDowngradeKeyList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void SetDowngradeConfig(TitanDowngradeConfig config) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // A null config is allowed and sent as marker 0. Case 29 then calls
                    // SetDowngradeConfig with null.
                    if (config != null) {
                        _data.writeInt(1);
                        config.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(29, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().SetDowngradeConfig(config);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void makesureLongLinkConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Code 30, with no arguments after the token.
                    if (this.mRemote.transact(30, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().makesureLongLinkConnected();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void onChangeCustomHeaders(Map headers) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // writeMap writes each key and value. Values of a type Parcel cannot write
                    // make it throw a RuntimeException before transact is reached.
                    _data.writeMap(headers);
                    if (this.mRemote.transact(31, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onChangeCustomHeaders(headers);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void SetForceIpv6(boolean is_open) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Case 32 turns 1 back into true and 0 into false.
                    _data.writeInt(is_open ? 1 : 0);
                    if (this.mRemote.transact(32, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().SetForceIpv6(is_open);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void OnHostCnameChange(String host, String cname, boolean is_platform_test) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // host, cname, then the flag int. Case 33 reads them in the same order.
                    _data.writeString(host);
                    _data.writeString(cname);
                    _data.writeInt(is_platform_test ? 1 : 0);
                    if (this.mRemote.transact(33, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().OnHostCnameChange(host, cname, is_platform_test);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.valdanor.basiccomponent.titan.aidl.TitanService
            public void OnHostCnameMapChange(Map hostCnameList, boolean is_platform_test) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(TitanService.Stub.DESCRIPTOR);
                    // Map first, flag second, matching case 34's readHashMap followed by readInt.
                    _data.writeMap(hostCnameList);
                    _data.writeInt(is_platform_test ? 1 : 0);
                    if (this.mRemote.transact(34, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().OnHostCnameMapChange(hostCnameList, is_platform_test);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Stores the process-wide fallback that every Proxy uses when a transaction is unhandled
         * remotely. A second call after a non-null impl was stored throws IllegalStateException. A
         * null impl stores nothing and returns false, so a later non-null call can still succeed.
         */
        public static boolean setDefaultImpl(TitanService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static TitanService getDefaultImpl() {
            // May return null. Each Proxy method checks this before falling back.
            return Proxy.sDefaultImpl;
        }
    }
}
