/*
 * Client-side singleton that starts and binds a titan service class in the app's own package, then
 * forwards calls to it through the TitanService AIDL interface. init loads the native libraries
 * and installs a NovaWrapper delegate once, then asks relateService to bind. onServiceConnected
 * registers this proxy's binder callbacks under clientKey and replays state cached while unbound:
 * custom headers, app-info change, task info handler, push log flag, foreground flag, downgrade
 * config and multicast groups. Many forwarding methods call relateService when the service is
 * absent and skip the remote call. Multicast group bookkeeping and some post-connect work run on
 * one shared background HandlerThread.
 */
package com.valdanor.basiccomponent.titan.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.nova.NovaDelegate;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.ConnectionInfoChangeListener;
import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.TitanInitDetailModel;
import com.valdanor.basiccomponent.titan.TitanInitDetailMonitor;
import com.valdanor.basiccomponent.titan.internal.TitanClientCacheInfo;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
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
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceNotReadyException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceRemoteExeption;
import com.valdanor.basiccomponent.titan.customheader.TitanCustomHeaderDispatcher;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.multicast.MulticastDispatcher;
import com.valdanor.basiccomponent.titan.status.TitanMultiConnectStatusDispather;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basiccomponent.titan.MultiConnectStatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Receives its own bind callbacks as the ServiceConnection passed to bindService. The constructor
 * is private and the one instance comes from getInstance, so every caller in a process shares the
 * cached state below.
 */
public class TitanServiceRemoteProxy
        implements ServiceConnection, ITitanServiceProxy {

    private static final String TAG = "TitanServiceRemoteProxy";
    /**
     * Created lazily by getInstance's companion getWorkHandler and shared by all posts in this
     * class; its looper thread is started once and never quit.
     */
    private static Handler workHandler;
    private static final Object LOCK = new Object();

    /**
     * Combined with packageName to build the explicit Intent used by startService and bindService
     * in relateService and by stopService in destroy.
     */
    private static final String SERVICE_CLASS_NAME = "com.valdanor.basiccomponent.titan.service.ServiceNative";

    private static final long CONST_ID = 10331L;

    // 群组队列
    private HashMap<Integer, HashMap<String, Boolean>> groupInfos = new HashMap<>();

    /**
     * Holds the application context when one exists, otherwise the context passed to init; the
     * same object is used for bind, unbind and stop so they match.
     */
    private Context context;
    private String packageName;
    private String serviceClassName;
    private int[] ports;
    /**
     * Last config given to SetDowngradeConfig, or a non-null one given to init;
     * applyDowngradeConfig resends it after each connect in the main process.
     */
    private TitanDowngradeConfig downgradeConfig;

    /**
     * Read at call time by the NovaDelegate installed in init, so a later init with a new config
     * changes what getNovaConfig returns.
     */
    private TitanNetworkConfig networkConfig;

    /**
     * -1 until onAppinfoChange runs, then 1 for the rest of the process; any value other than -1
     * makes onServiceConnected replay onAppInfoChange.
     */
    private int appInfoState = -1;

    /**
     * first is the key and second the handler passed to registerTaskInfoHandler; kept so a later
     * connect can register it again.
     */
    private volatile Pair<String, TitanTaskInfoHandler> taskInfoHandlerPair;

    /**
     * Set when starting or binding the service threw IllegalStateException and cleared after an
     * attempt where neither call threw; setForeground(true) uses it to lift the bind throttle.
     */
    private IllegalStateException lastIllegalStateException = null;

    /**
     * Identifies this client to the service on every register and unregister call; stays empty
     * until init sets it.
     */
    private String clientKey = "";

    /**
     * Non-null only after onServiceConnected got an interface and before a disconnect, destroy or
     * a failed registration nulls it; each forwarding method checks it first.
     */
    private TitanService titanService = null;

    /**
     * Set from outside through setIsMainProcess; decides whether custom header filtering, group
     * refresh, downgrade config pull and foreground changes are wired up.
     */
    private boolean isMainProcess = false;

    private Map<Integer, TaskWrapper> taskWrappers = new ConcurrentHashMap<>();

    /**
     * Accumulates headers from every onChangeCustomHeaders call; keys are added or overwritten,
     * none is removed here, and the whole map is sent each time.
     */
    private ConcurrentHashMap<String, String> customHeaders = new ConcurrentHashMap<>();

    private String extraInfo = "";

    /**
     * Last value passed to setForeground, kept in every process and replayed by onServiceConnected
     * in the main process.
     */
    private boolean isForeground = false;

    /**
     * Read on binder threads while callers add and remove on others; the copy-on-write list lets
     * iteration proceed without locking.
     */
    private List<ConnectionStatusChangeListener> connectionListeners = new CopyOnWriteArrayList<>();

    /**
     * Wall-clock time of the last bind attempt; relateService waits 60 s after it, and 0 lets the
     * next attempt go through at once.
     */
    private long lastBindTimestamp = 0L;

    /**
     * -1 until the first status callback; afterwards holds the value mapped by
     * TitanUtil.parseConnectStatus, not the raw status from the service.
     */
    private int longLinkStatus = -1;

    /**
     * Becomes true only after the native libraries load in init; until then relateService does
     * nothing, so no call can bind early.
     */
    private boolean initialized = false;

    private boolean pushLogOpen = false;

    /**
     * Starts as a placeholder so the push callbacks can call it without a null check before
     * setTitanPushMessageStatusListener is used.
     */
    private ITitanPushMessageStatusListener pushMessageStatusListener = ITitanPushMessageStatusListener.PLACE_HOLDER;

    /**
     * Registered with the service in onServiceConnected in every process; the service calls
     * onRecvNew on a binder thread and uses its return value as the handled result.
     */
    private TitanPushMessageFilter pushMessageFilter = new TitanPushMessageFilter.Stub() {
        @Override
        public boolean onRecvNew(int bizType, TitanPushBizInfo msg) {
            // The handled notice goes out before dispatch and with true regardless of the dispatch
            // result; messages with an empty id are only logged.
            if (!TextUtils.isEmpty(msg.getMsgId())) {
                if (pushLogOpen) {
                    pushMessageStatusListener.onPushMsgHandled(msg.getMsgId(), true);
                }
            } else {
                Logger.w(TAG, "onRecvNew msgid is empty, bizType:%d, msg:%s", bizType, msg);
            }

            // Whatever TitanPushDispatcher returns is sent back to the service unchanged.
            boolean handleSuccess = TitanPushDispatcher.handleMessage(bizType, msg);
            //提供给cmt,方便进行排查。
            if (isMainProcess && !handleSuccess) {
                // The failure count carries only the bizType and a fixed process tag, so each
                // failed message in the main process adds one sample.
                HashMap<String, String> tagKV = new HashMap<>();
                NullSafeOps.safeHashMapPut(tagKV, "bizType", String.valueOf(bizType));
                NullSafeOps.safeHashMapPut(tagKV, "process", "main");
                ITracker.cmtKV().reportKv(10401L, tagKV);
            }
            Logger.d(TAG, "onRecvNew pushLogOpen:%s, bizType:%d, msg:%s, ret:%s",
                    pushLogOpen, bizType, msg, handleSuccess);
            return handleSuccess;
        }
    };

    /**
     * Registered only in the main process; dispatches header maps pushed by the service.
     */
    private TitanCustomHeadersFilter customHeadersFilter = new TitanCustomHeadersFilter.Stub() {
        @Override
        public boolean onRecvCustomMaps(String key, Map data) {
            boolean result = true;
            try {
                // An empty key or null map counts as handled and returns true without dispatching.
                if (TextUtils.isEmpty(key) || data == null) {
                    return true;
                }
                Logger.i(TAG, "key:%s,onRecvCustomMaps :%s", key, data != null ? data.toString() : "");

                // The map is cast to HashMap; a map of another class throws ClassCastException,
                // which is caught below.
                result = TitanCustomHeaderDispatcher.dispatchCustomHeaders(key, (HashMap) data);
            } catch (Exception e) {
                Logger.e(TAG, "onRecvCustomMaps:%s", NullSafeOps.safeExceptionMessage(e));
            }
            // Still true when dispatch threw, so a failing dispatcher is reported to the service
            // as handled.
            return result;
        }
    };

    /**
     * Passes multicast messages straight to MulticastDispatcher and returns its result as the
     * handled flag.
     */
    private TitanMulticastMsgFilter multicastMsgFilter = new TitanMulticastMsgFilter.Stub() {
        @Override
        public boolean onRecvTitanMulticastMsg(int groupBizType, String groupId, TitanMulticastMsg msg) {
            return MulticastDispatcher.dispatchMessage(groupBizType, groupId, msg);
        }
    };

    /**
     * Registered with the service last in onServiceConnected, and again in init when already
     * connected; it updates the cached status and fans it out to connectionListeners.
     */
    private TitanConnectionStatusChangeListener connectionStatusListener = new TitanConnectionStatusChangeListener.Stub() {
        @Override
        public void onConnectionChange(int status, String extraInfo) {
            Logger.i(TAG, "onConnectionChange status:%d, listener.size:%d", status,
                    NullSafeOps.safeListSize(connectionListeners));
            // getInstance returns this same singleton, so proxy.longLinkStatus is this object's
            // field.
            TitanServiceRemoteProxy proxy = getInstance();

            // 3: first TCP connecting
            if (status == 3) {
                TitanInitDetailModel titanInitDetailModel = TitanInitDetailMonitor.getTitanInitDetailModel();

                // Only the first status 3 sets the timestamp; later ones leave it, so it marks the
                // earliest connecting moment in the process.
                if (titanInitDetailModel.firstTcpConnectingTs == 0L) {
                    titanInitDetailModel.firstTcpConnectingTs = SystemClock.elapsedRealtime();
                }
            }

            // The mapped value is what isConnected, getLonglinkStatus, the shared cache and all
            // listeners see.
            proxy.longLinkStatus = TitanUtil.parseConnectStatus(status);
            TitanClientCacheInfo.getInstance().setConnectStatus(proxy.longLinkStatus);
            // The cache is updated even when nobody listens; only the fan-out below is skipped.
            if (NullSafeOps.safeListSize(connectionListeners) == 0) {
                return;
            }
            Iterator<ConnectionStatusChangeListener> it = NullSafeOps.safeListIterator(connectionListeners);
            while (it.hasNext()) {
                ConnectionStatusChangeListener listener = it.next();
                if (listener != null) {
                    try {
                        TitanClientCacheInfo sharedClientInfo = TitanClientCacheInfo.getInstance();
                        // The extra info is parsed again for each listener inside its own try; if
                        // it is not valid JSON the constructor throws, that listener gets no call
                        // for this change, and the loop goes on to the next one.
                        JSONObject extraInfoJson = new JSONObject(extraInfo);
                        String localIP = extraInfoJson.optString("localIp", "");
                        // A missing localPort becomes -1 and is cached as the string "-1", which
                        // parses back to -1 below.
                        int localPort = extraInfoJson.optInt("localPort", -1);
                        String remoteIP = extraInfoJson.optString("remoteIp", "");
                        String remotePort = extraInfoJson.optString("remotePort", "");

                        sharedClientInfo.setlonglinkLocalIp(localIP);
                        sharedClientInfo.setlonglinkLocalPort(String.valueOf(localPort));
                        sharedClientInfo.setLongLinkRemoteIp(remoteIP);
                        sharedClientInfo.setLongLinkRemotePort(remotePort);

                        listener.onConnectionChanged(proxy.longLinkStatus);
                        // Only mapped status 4 triggers onLocalSocketChanged; the port goes
                        // through the string cache and back through Integer.parseInt.
                        if (proxy.longLinkStatus == 4) {
                            listener.onLocalSocketChanged(sharedClientInfo.getlonglinkLocalIp(), Integer.parseInt(sharedClientInfo.getlonglinkLocalPort()));
                        }
                        // Listeners that also implement ConnectionInfoChangeListener get both
                        // endpoints after the status call, on every change.
                        if (listener instanceof ConnectionInfoChangeListener) {
                            ((ConnectionInfoChangeListener) listener).onInfoChanged(sharedClientInfo.getlonglinkLocalIp(),
                                    Integer.parseInt(sharedClientInfo.getlonglinkLocalPort()), sharedClientInfo.getLongLinkRemoteIp(), sharedClientInfo.getLongLinkRemotePort());
                        }
                    } catch (Throwable e) {
                        Logger.e(TAG, "TitanConnectionStatusChangeListener e:%s", Log.getStackTraceString(e));
                    }
                }
            }
        }
    };

    /**
     * Forwards per-link status changes, with the link id and raw extra info, to
     * TitanMultiConnectStatusDispather without mapping the status or touching the shared cache.
     */
    private MultiConnectStatusListener multiConnectStatusListener = new MultiConnectStatusListener.Stub() {
        @Override
        public void onConnectionChange(int longLinkID, int status, String extraInfo) {
            Logger.i(TAG, "MultiConnectStatusListener:type:%d status:%d extraInfo:%s",
                    longLinkID, status, extraInfo);
            TitanMultiConnectStatusDispather.dispatchConnectStatus(longLinkID, status, extraInfo);
        }
    };

    /**
     * Set on the service only in the main process. The refresh is posted to the work thread, which
     * also runs recordGroup and removeGroupRecord, so the group map is read there.
     */
    private OnRefreshGroupInfoList refreshGroupInfoListener = new OnRefreshGroupInfoList.Stub() {
        @Override
        public void OnRefreshMulticastGroupList() {
            getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the task runs, because setIsMainProcess may have changed
                    // the flag after the post.
                    if (!isMainProcess) {
                        return;
                    }
                    refreshMulticastGroupList(1);
                }
            });
        }
    };

    /**
     * Registered only in the main process. The service pulls the config from Titan's listener
     * here, not from the downgradeConfig cached in this proxy.
     */
    private GetDowngradeConfigInterface downgradeConfigInterface = new GetDowngradeConfigInterface.Stub() {
        @Override
        public TitanDowngradeConfig GetDowngradeConfig() {
            TitanDowngradeConfig titanDowngradeConfig = Titan.getTitanDowngradeConfigListener().getTitanDowngradeConfig();
            Logger.i(TAG, "GetDowngradeConfigformtitanCall," +
                    "isMainProcess:" + isMainProcess + "config:" + (titanDowngradeConfig != null ? titanDowngradeConfig.toString() : "null"));
            return titanDowngradeConfig;
        }
    };

    /**
     * Renders pairs as key=value; in order, for example keys {"a","b"} and values {true,false}
     * give "a=true;b=false;". A null or length mismatch returns a fixed marker string instead.
     */
    private static String formatKeyValues(String[] keys, boolean[] values) {
        if (keys == null && values == null) {
            return "null kv";
        }
        if (keys == null || values == null) {
            return "key or values null";
        }

        if (keys.length != values.length) {
            return "kv size mismatch";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            sb.append(keys[i]);
            sb.append("=");
            sb.append(values[i]);
            sb.append(";");
        }

        return sb.toString();
    }

    /**
     * Sends a full snapshot of the recorded groups; scene is only logged, with 1 used for a
     * refresh the service asks for and 2 after a connect.
     */
    private void refreshMulticastGroupList(int scene) {
        SetMulticastGroupList(getMulticastGroupInfos());
        Logger.i(TAG, "scene:%d", scene);
    }

    /**
     * Removes one group. When its bizType has no groups left, the bizType entry goes too, so this
     * path never leaves an empty inner map behind. An unknown bizType or null groupId changes
     * nothing.
     */
    private void removeGroupRecord(int bizType, String groupId) {
        if (groupInfos.containsKey(bizType)) {
            HashMap<String, Boolean> groupStatus = (HashMap<String, Boolean>) NullSafeOps.safeHashMapGet(groupInfos, bizType);
            if (groupStatus != null && groupId != null) {
                groupStatus.remove(groupId);

                if (groupStatus.isEmpty()) {
                    groupInfos.remove(bizType);
                }
                Logger.i(TAG, "unrecord:currentGroupInfos:" + groupInfos.toString());
            }
        }
    }

    /**
     * The first flag recorded for a group wins: entering (5, "g", true) and then (5, "g", false)
     * keeps true, and only a leave followed by a new enter replaces it.
     */
    private void recordGroup(int bizType, String groupId, boolean enable) {
        if (groupId == null) {
            Logger.i(TAG, "groupId is null");
            return;
        }
        HashMap<String, Boolean> groupStatus = (HashMap<String, Boolean>) NullSafeOps.safeHashMapGet(groupInfos, bizType);
        if (groupStatus == null) {
            groupStatus = new HashMap<>();
            NullSafeOps.safeHashMapPut(groupInfos, bizType, groupStatus);
        }

        if (!groupStatus.containsKey(groupId)) {
            NullSafeOps.safeHashMapPut(groupStatus, groupId, enable);
        } else {
            Logger.i(TAG, "has contain bizType:%d  groupId:%s", bizType, groupId);
        }

        Logger.i(TAG, "record:currentGroupInfos:" + groupInfos.toString());
    }

    /**
     * Holder idiom: the JVM creates the instance once, thread-safely, when getInstance first
     * touches this class.
     */
    private static final class InstanceHolder {
        private static final TitanServiceRemoteProxy instance = new TitanServiceRemoteProxy();
    }

    /**
     * Every failure reported here shares one module and error code; only the message text tells
     * them apart.
     */
    private void reportException(String msg) {
        ITracker.PMMReport().reportError(
            new ErrorReport.ErrorReportBuilder()
                .withModule(30097)
                .withErrorCode(3)
                .withErrorMsg(msg)
                .build());
    }

    private TitanServiceRemoteProxy() {

    }

    /**
     * Sends 1 for foreground and 0 for background. When the async flag is on, the call is posted
     * and titanService is read again when the task runs, so a disconnect in between skips the
     * call.
     */
    private void doSetForeground(final boolean isForeground) {
        if (isAsyncInterfaceEnabled()) {
            Logger.i(TAG, "hit:async:doSetForeground:%s", isForeground);
            getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (titanService != null) {
                        try {
                            titanService.setForeground(isForeground ? 1 : 0);
                        } catch (Exception e) {
                            Logger.i(TAG, "doSetForeground:e:%s", NullSafeOps.safeExceptionMessage(e));
                        }
                    }
                }
            });
        } else {
            if (titanService != null) {
                try {
                    titanService.setForeground(isForeground ? 1 : 0);
                } catch (Exception e) {
                    Logger.i(TAG, "doSetForeground:e:%s", NullSafeOps.safeExceptionMessage(e));
                }
            }
        }
    }

    /**
     * Only the exact string "true" turns async on; a missing value defaults to "false".
     */
    private boolean isAsyncInterfaceEnabled() {
        return NullSafeOps.safeStringEquals(
            "true",
            AbTest.getStringValue("ab_enable_async_titan_interface_66800", "false")
        );
    }

    /**
     * Binds only after init succeeded, only when not connected, and at most once per 60 s. For
     * example, with the last attempt at 10 000 ms, a call at 50 000 ms is skipped (40 000 is not
     * over 60 000), while one at 70 001 ms goes ahead.
     */
    private void relateService() {
        if (!initialized) {
            return;
        }

        if (titanService != null) {
            return;
        }

        if (System.currentTimeMillis() - lastBindTimestamp > 60 * 1000 && context != null) {
            try {
                // The timestamp is taken before the attempt, so a failed or throwing attempt also
                // starts the 60 s wait.
                lastBindTimestamp = System.currentTimeMillis();
                Intent intent = new Intent().setClassName(packageName, serviceClassName);

                // Starting the service as well as binding keeps it running after an unbind, until
                // stopService in destroy.
                context.startService(intent);

                long start = SystemClock.uptimeMillis();
                // A false return is only logged, and the binding callbacks will not arrive;
                // onRelateService hears about the attempt only when bind returns true, with its
                // uptime start.
                if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    Logger.e(TAG, "remote titan service bind failed,newLogic:%s",
                            true);
                } else {
                    Titan.getAppDelegate().getBizFuncDelegate().onRelateService(start);
                    Logger.i(TAG, "remote titan service bind success, timestamp:%d,newLogic:%s",
                            lastBindTimestamp, true);
                }
                // Reached only when neither startService nor bindService threw.
                lastIllegalStateException = null;
            } catch (IllegalStateException e) {
                // Android throws this from startService when the app may not start a service, for
                // example from the background; keeping it lets setForeground(true) retry without
                // waiting out the throttle.
                lastIllegalStateException = e;
                Logger.e(TAG, "releate service IllegalStateException, e:%s", Log.getStackTraceString(
                    e));
            } catch (Exception e) {
                Logger.e(TAG, "releate service exception, e:%s", Log.getStackTraceString(e));
            }
        } else {
            Logger.i(TAG, "bindService too fast.,or context is null");
        }
    }

    /**
     * Posted to the work thread after a main-process connect. A null cached config sends nothing;
     * an exception from the remote call is logged but not reported.
     */
    private void applyDowngradeConfig() {
        Logger.i(TAG, "onServiceConnected downgradeConfig:%s", downgradeConfig != null ? downgradeConfig.toString() : "null");
        if (downgradeConfig != null) {
            try {
                titanService.SetDowngradeConfig(downgradeConfig);
            } catch (Exception e) {
                Logger.e(TAG, "onServiceConnected  exception::%s", NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    public static final TitanServiceRemoteProxy getInstance() {
        return InstanceHolder.instance;
    }

    public TitanNetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    /**
     * Double-checked creation under LOCK makes concurrent first callers share one HandlerThread.
     */
    private static Handler getWorkHandler() {
        if (workHandler == null) {
            synchronized (LOCK) {
                if (workHandler == null) {
                    HandlerThread thread = new HandlerThread("Network#TitanProxy_worker_handler_thread");
                    thread.start();
                    workHandler = new Handler(thread.getLooper());
                }
            }
        }
        return workHandler;
    }

    /**
     * Creates the worker thread ahead of the first post so that post does not pay for starting it.
     */
    public static void preLoadWorkHandler() {
        getWorkHandler();
    }

    /**
     * The service returns a JSON array of strings that Gson turns into a list: ["a","b"] gives [a,
     * b]. Null is returned when unbound, when the answer is empty, and on any failure.
     */
    @Override
    public List<String> GetDowngradeKeyList() {
        Logger.i(TAG, "GetDowngradeKeyList");

        try {
            if (titanService == null) {
                relateService();
                return null;
            }
            String result = titanService.GetDowngradeKeyList();
            if (TextUtils.isEmpty(result)) {
                Logger.w(TAG, "GetDowngradeKeyList %s", result);
                return null;
            }

            Gson gData = new Gson();
            return gData.fromJson(result, new TypeToken<List<String>>() {}.getType());
        } catch (Exception e) {
            String msg = "GetDowngradeKeyList Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }

        return null;
    }

    /**
     * Runs on the work thread. The group is recorded only in the main process and only after the
     * remote call returned, so a call made while unbound is neither sent nor replayed later.
     */
    @Override
    public void MulticastEnterGroup(final int bizType, final String groupId, final boolean enter) {
        getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (titanService == null) {
                        relateService();
                        return;
                    }
                    titanService.MulticastEnterGroup(bizType, groupId, enter);
                    if (isMainProcess) {
                        recordGroup(bizType, groupId, enter);
                    }
                } catch (Exception e) {
                    String msg = "MulticastEnterGroup Exception:" + Log.getStackTraceString(e);
                    reportException(msg);
                    Logger.e(TAG, msg);
                }
            }
        });
    }

    /**
     * In other processes this does nothing at all, while MulticastEnterGroup still forwards from
     * any process.
     */
    @Override
    public void MulticastLeaveGroup(final int bizType, final String groupId) {
        if (isMainProcess) {
            getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (titanService == null) {
                            relateService();
                            return;
                        }
                        titanService.MulticastLeaveGroup(bizType, groupId);
                        if (isMainProcess) {
                            removeGroupRecord(bizType, groupId);
                        }
                    } catch (Exception e) {
                        String msg = "MulticastLeaveGroup Exception:" + Log.getStackTraceString(e);
                        reportException(msg);
                        Logger.e(TAG, msg);
                    }
                }
            });
        }
    }

    /**
     * Dropped, not queued, when unbound; only the rebind attempt happens.
     */
    @Override
    public void OnHostCnameChange(String host, String cname, boolean updateIpList) {
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            titanService.OnHostCnameChange(host, cname, updateIpList);
        } catch (Exception e) {
            String msg = "OnHostCnameChange Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Same unbound handling as OnHostCnameChange; the whole map goes in one remote call.
     */
    @Override
    public void OnHostCnameMapChange(HashMap<String, String> hostCnames, boolean updateIpList) {
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            titanService.OnHostCnameMapChange(hostCnames, updateIpList);
        } catch (Exception e) {
            String msg = "OnHostCnameMapChange Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Dropped when unbound, with only a rebind attempt.
     */
    @Override
    public void OnSuspendWake() {
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            titanService.OnSuspendWake();
        } catch (Exception e) {
            String msg = "OnSuspendWake Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Cached before the service check, so a config set while unbound still reaches the service
     * through applyDowngradeConfig after the next main-process connect; a null config is cached
     * too and then skipped there.
     */
    @Override
    public void SetDowngradeConfig(TitanDowngradeConfig config) {
        try {
            Logger.i(TAG, "SetDowngradeConfig config:%s", config);
            downgradeConfig = config;
            if (titanService == null) {
                relateService();
                return;
            }
            titanService.SetDowngradeConfig(config);
            Logger.i(TAG, "SetSessionDowngrade succ");
        } catch (Exception e) {
            String msg = "SetDowngradeConfig Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Not cached, so a value set while unbound is lost.
     */
    @Override
    public void SetForceIpv6(boolean forceIpv6) {
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            titanService.SetForceIpv6(forceIpv6);
        } catch (Exception e) {
            String msg = "SetForceIpv6 Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Unlike most calls, this one neither rebinds nor caches when unbound; the config is simply
     * dropped.
     */
    @Override
    public void SetHostDebugIpConfig(String host, int[] debugPorts, String[] debugIps, boolean isLongLink) {
        Logger.i(TAG, "SetHostDebugIpConfig, host:%s debugPorts:%s debugIps:%s isLongLink:%s",
            host, Arrays.toString(debugPorts), Arrays.toString(debugIps), isLongLink);
        if (titanService == null) {
            Logger.e(TAG, "SetHostDebugIpConfig service is null");
            return;
        }

        try {
            titanService.SetHostDebugIpConfig(host, debugPorts, debugIps, isLongLink);
        } catch (Exception e) {
            String msg = "SetHostDebugIpConfig, Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Same as SetHostDebugIpConfig: dropped without a rebind attempt when unbound.
     */
    @Override
    public void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isLongLink) {
        Logger.i(TAG, "SetHostIpConfig, host:%s ports:%s backupIps:%s isLongLink:%s",
            host, Arrays.toString(ports), Arrays.toString(ips), isLongLink);
        if (titanService == null) {
            Logger.e(TAG, "SetHostIpConfig service is null");
            return;
        }

        try {
            titanService.SetHostIpConfig(host, ports, ips, isLongLink);
        } catch (Exception e) {
            String msg = "SetHostIpConfig, Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Flattens the bizType to groups map into one array, skipping null bizTypes and empty ids and
     * treating a missing flag as true. {1: {"a": true, "b": false}} gives (1, a, true) and (1, b,
     * false), in HashMap order. A ClassCastException stops the loop but keeps entries built so
     * far; the result is never null.
     */
    public MulticastGroupInfo[] getMulticastGroupInfos() {
        ArrayList<MulticastGroupInfo> multicastGroupInfos = new ArrayList<>();

        try {
            for (Integer biztype : groupInfos.keySet()) {
                if (biztype == null) {
                    continue;
                }

                HashMap<String, Boolean> groups = (HashMap<String, Boolean>) NullSafeOps.safeHashMapGet(groupInfos, biztype);
                if (groups == null) {
                    continue;
                }
                for (String groupid : groups.keySet()) {
                    if (TextUtils.isEmpty(groupid)) {
                        continue;
                    }
                    Boolean enable = (Boolean) NullSafeOps.safeHashMapGet(groups, groupid);
                    if (enable == null) {
                        enable = true;
                    }

                    MulticastGroupInfo groupinfo = new MulticastGroupInfo(
                        UnboxGuard.unboxInteger(biztype),
                        groupid,
                        UnboxGuard.unboxBoolean(enable)
                    );
                    multicastGroupInfos.add(groupinfo);
                }
            }
        } catch (ClassCastException e) {
            Logger.e(TAG, "e:%s", e.getMessage());
        }

        int gLen = NullSafeOps.safeArrayListSize(multicastGroupInfos);
        if (gLen == 0) {
            return new MulticastGroupInfo[gLen];
        }
        return multicastGroupInfos.toArray(new MulticastGroupInfo[gLen]);
    }

    /**
     * A null array is logged as empty text and still forwarded to the service.
     */
    @Override
    public void SetMulticastGroupList(MulticastGroupInfo[] multicastGroupInfos) {
        Logger.i(TAG, "multicastGroupInfos:" + (multicastGroupInfos == null ? "" : Arrays.toString(multicastGroupInfos)));

        try {
            if (titanService == null) {
                relateService();
                return;
            }
            titanService.SetMulticastGroupList(multicastGroupInfos);
        } catch (Exception e) {
            String msg = "SetMulticastGroupList Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }

    }

    /**
     * No rebind attempt; a cancel sent while unbound is dropped.
     */
    @Override
    public void cancelTask(long taskId) {
        Logger.i(TAG, "cancelTask, reqId:%d", taskId);
        if (titanService == null) {
            Logger.e(TAG, "service is null, reqId:%s", taskId);
            return;
        }
        try {
            titanService.cancelTask(taskId);
        } catch (Exception e) {
            String msg = "cancelTask, reqId:" + taskId + " Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * The status listener hears of the confirm before the service check, so it is told even when
     * the confirm is dropped; msgId + "" turns a null id into "null".
     */
    @Override
    public void confirmPush(int bizType, String msgId, String from) {
        Logger.i(TAG, "confirmPush, pushLogOpen:%s, bizType:%d, msgId:%s", pushLogOpen,
            bizType, msgId);
        if (pushLogOpen) {
            pushMessageStatusListener.onPushMsgConfirmed(msgId + "", true);
        }

        if (titanService == null) {
            Logger.e(TAG, "service is null, msgId:%s", msgId);
            return;
        }
        try {
            titanService.confirmPush(bizType, msgId, from);
        } catch (Exception e) {
            String msg = "confirmPush, msgId:" + msgId + " Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Registrations are removed by clientKey before unbinding. Unbind and stop run even if
     * unregistering throws or the service has not connected yet.
     */
    @Override
    public void destroy() {
        if (titanService != null) {
            try {
                titanService.unregisterPushMessageFilter(clientKey);
                titanService.unregisterMultiMessageFilter(clientKey);
                titanService.unregisterCustomHeaderFilter(clientKey);

                // Cleared only in the main process, the only place onServiceConnected sets it.
                if (isMainProcess) {
                    Logger.i(TAG, "setOnRefreshGroupInfoList:destroy:null");
                    titanService.setOnRefreshGroupInfoList(null);
                }
            } catch (Exception e) {
                String msg = "destroy Exception:" + Log.getStackTraceString(e);
                reportException(msg);
                Logger.e(TAG, msg);
            }
        }

        if (context != null) {
            try {
                // unbindService throws IllegalArgumentException when this connection is not
                // registered, for example after a failed bind; that is only a warning here, and
                // stopService still runs.
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "destroy unbindService:%s", NullSafeOps.safeExceptionMessage(e));
            }
            Intent intent = new Intent().setClassName(packageName, serviceClassName);

            context.stopService(intent);
        }
        // initialized and lastBindTimestamp are left unchanged, so a later forwarding call can
        // bind again once 60 s have passed since the last attempt.
        titanService = null;
        Logger.i(TAG, "proxy destroy performed");
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Returns the fixed value 6 while unbound and the last mapped status once bound.
     */
    @Override
    public int getLonglinkStatus() {
        if (titanService == null) {
            relateService();
            return 6;
        }

        return longLinkStatus;
    }

    /**
     * Records timing points into the shared init model throughout. Native loading and the Nova
     * delegate happen only on the first successful call; later calls refresh the key, context,
     * package name and configs, then either bind or re-register the connection listeners.
     */
    @Override
    public void init(Context context, TitanNetworkConfig networkConfig, TitanDowngradeConfig downgradeConfig, String clientKey) {
        TitanInitDetailModel titanInitDetailModel = TitanInitDetailMonitor.getTitanInitDetailModel();

        titanInitDetailModel.titanServiceRemoteProxyInitStartTs = SystemClock.elapsedRealtime();
        this.clientKey = clientKey;

        // Using the application context keeps this process-wide singleton from holding on to a
        // shorter-lived context.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            Logger.i(TAG, "init maybe before Application.oncreate ,use params context");
            this.context = context;
        } else {
            this.context = appContext;
        }

        // Taken from the passed context, not the resolved one; the service intent depends on it.
        packageName = NullSafeOps.safeGetPackageName(context);
        serviceClassName = SERVICE_CLASS_NAME;
        this.networkConfig = networkConfig;

        titanInitDetailModel.loadSoAndInitNovaStartTs = SystemClock.elapsedRealtime();

        if (!initialized) {
            titanInitDetailModel.novaHasInit = 0;

            boolean loadSoSuccess = TitanSoManager.loadLibrary(context);

            // Returns before initialized is set, so relateService keeps refusing to bind and the
            // next init tries to load again.
            if (!loadSoSuccess) {
                titanInitDetailModel.loadSoFail = true;
                Logger.e(TAG, "titan service native create failed, load so failed");
                return;
            }

            // The delegate reads this.context and networkConfig at call time, not the values
            // present when it was installed.
            NovaWrapper.setDefaultDelegate(new NovaDelegate() {
                @Override
                public void ReportNovaProfile(int bizType, Map<String, String> extra, Map<String, String> stringInfo,
                        Map<String, Long> longInfo) {
                    Titan.getAppDelegate().getBizFuncDelegate().ReportNovaProfile(bizType, extra, stringInfo, longInfo);
                }

                @Override
                public Context getApplicationContext() {
                    return TitanServiceRemoteProxy.this.context;
                }

                @Override
                public StShardInfo getCurrentDefaultStShardInfo() {
                    return Titan.getAppDelegate().getNovaLogicDelegate().getCurrentDefaultShardInfo();
                }

                @Override
                public StNovaSetupConfig getNovaConfig() {
                    if (networkConfig != null) {
                        return networkConfig.stNovaSetupConfig;
                    } else {
                        Logger.e(TAG, "NovaDefalultDelegate config is null");
                    }
                    return null;
                }

                @Override
                public boolean loadSo(String lib) {
                    return Titan.getAppDelegate().getSoLoader().load(TitanServiceRemoteProxy.this.context, lib);
                }
            });
            NovaWrapper.init();
        } else {
            titanInitDetailModel.novaHasInit = 1;
        }

        titanInitDetailModel.loadSoAndInitNovaEndTs = SystemClock.elapsedRealtime();
        initialized = true;
        // A null argument keeps any config cached earlier, unlike SetDowngradeConfig, which caches
        // null.
        if (downgradeConfig != null) {
            this.downgradeConfig = downgradeConfig;
        }
        Logger.i(TAG, "init ServiceProxy, netConfig:%s, downgradeConfig:%s",
            this.networkConfig, this.downgradeConfig);

        // When already connected, only the two connection listeners are registered again under the
        // current clientKey; filters stay under the key used at connect time.
        if (titanService == null) {
            titanInitDetailModel.tryRelateServiceWhenInit = 1;
            titanInitDetailModel.relateServiceStartTs = SystemClock.elapsedRealtime();
            relateService();
            titanInitDetailModel.relateServiceEndTs = SystemClock.elapsedRealtime();
        } else {
            titanInitDetailModel.tryRelateServiceWhenInit = 0;

            try {
                titanService.registerConnectionStatusChangeListener(connectionStatusListener, this.clientKey);
                titanService.registerMultiConnectStatusListener(multiConnectStatusListener, this.clientKey);
            } catch (Exception e) {
                String msg = "init Exception:" + Log.getStackTraceString(e);
                reportException(msg);
                Logger.e(TAG, msg);
            }
        }

        titanInitDetailModel.titanServiceRemoteProxyInitEndTs = SystemClock.elapsedRealtime();
    }

    /**
     * Only mapped statuses 52 and 51 count as connected; unbound always gives false and starts a
     * rebind.
     */
    @Override
    public boolean isConnected() {
        if (titanService == null) {
            relateService();
            return false;
        }

        return longLinkStatus == 52 ||
            longLinkStatus == 51;
    }

    @Override
    public boolean isPushLogOpen() {
        return pushLogOpen;
    }

    /**
     * Dropped without a rebind attempt when unbound.
     */
    @Override
    public void makesureLongLinkConnected() {
        Logger.i(TAG, "makesureLongLinkConnected");
        if (titanService == null) {
            Logger.e(TAG, "makesureLongLinkConnected service is null");
            return;
        }

        try {
            titanService.makesureLongLinkConnected();
        } catch (Exception e) {
            String msg = "makesureLongLinkConnected, Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * The flag is set before the service check and never reset, so this connect and every later
     * one replay onAppInfoChange.
     */
    @Override
    public void onAppinfoChange() {
        appInfoState = 1;

        if (titanService == null) {
            relateService();
            return;
        }

        try {
            titanService.onAppInfoChange();
        } catch (Exception e) {
            String msg = "onAppinfoChange Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Only logs; no rebind is started from here.
     */
    @Override
    public void onBindingDied(ComponentName name) {
        Logger.i(TAG, "onBindingDied, name:%s", name);
    }

    /**
     * Merges into the cached map, then sends the full map: with {a:1} cached, passing {b:2} sends
     * {a:1, b:2}, and then {a:3} sends {a:3, b:2}. ConcurrentHashMap rejects null keys or values;
     * the throw is logged and any entries copied before it stay.
     */
    @Override
    public void onChangeCustomHeaders(HashMap<String, String> configHeaders) {
        if (configHeaders == null) {
            Logger.w(TAG, "onChangeConfigHeaders map is null ignore");
            return;
        }

        try {
            customHeaders.putAll(configHeaders);
        } catch (Throwable throwable) {
            Logger.e(TAG, "onChangeCustomHeaders:%s",
                NullSafeOps.safeThrowableMessage(throwable));
        }

        if (titanService == null) {
            relateService();
            return;
        }
        try {
            // A snapshot is sent so merges running at the same time cannot change the map during
            // the call.
            HashMap<String, String> copy = new HashMap<String, String>(customHeaders);
            titanService.onChangeCustomHeaders(copy);
        } catch (Exception e) {
            String msg = "onChangeCustomHeaders Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Runs when the bind completes. Filters are registered first, then main-process hooks, then
     * cached state is replayed, and the connection listeners come last. Any exception skips the
     * remaining steps and nulls titanService, so calls treat the service as absent.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        System.currentTimeMillis();
        Titan.getAppDelegate().getBizFuncDelegate().onServiceConnected();

        Logger.i(TAG, "remote titan service connected, mIsForeground:%b", isForeground);

        try {
            titanService = TitanService.Stub.asInterface(service);

            if (titanService == null) {
                Logger.e(TAG, "service is null, when onServiceConnected");
                return;
            }

            // Registered under clientKey, the same key destroy uses to unregister them.
            titanService.registerPushMessageFilter(pushMessageFilter, clientKey);
            titanService.registerMultiMessageFilter(multicastMsgFilter, clientKey);

            if (isMainProcess) {
                titanService.registerCustomHeaderFilter(customHeadersFilter, clientKey);
                titanService.setOnRefreshGroupInfoList(refreshGroupInfoListener);

                titanService.setGetDowngradeConfigInterface(downgradeConfigInterface);

                // The group replay runs on the work thread, where the group map is also updated.
                getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshMulticastGroupList(2);
                    }
                });
            }

            Logger.i(TAG, "onServiceConnected setForeground:%s,isFromMainProcess:%s",
                isForeground, isMainProcess);
            if (isMainProcess) {
                doSetForeground(isForeground);
            }

            // The whole header map is sent on every connect, even when empty.
            HashMap<String, String> copy = new HashMap<String, String>(customHeaders);
            titanService.onChangeCustomHeaders(copy);
            if (appInfoState != -1) {
                Logger.i(TAG, "onServiceConnected onAppInfoChange");
                titanService.onAppInfoChange();
            }

            // Replays the last handler given to registerTaskInfoHandler, including one set while
            // unbound.
            if (taskInfoHandlerPair != null) {
                titanService.registerTaskInfoHandler(taskInfoHandlerPair.second, taskInfoHandlerPair.first);
            }

            // Sent only when true; a false flag is not pushed on connect.
            if (pushLogOpen) {
                Logger.i(TAG, "onServiceConnected pushLogOpen:%s", pushLogOpen);
                titanService.setPushLogOpen(pushLogOpen);
            }
            if (isMainProcess) {
                getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        applyDowngradeConfig();
                    }
                });
            }
            // Registered after every replay step, so a status callback cannot arrive before the
            // filters and cached state are in place.
            titanService.registerConnectionStatusChangeListener(connectionStatusListener, clientKey);
            titanService.registerMultiConnectStatusListener(multiConnectStatusListener, clientKey);
        } catch (Exception e) {
            Logger.e(TAG, "onServiceConnected exception:%s", Log.getStackTraceString(e));
            titanService = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Zeroing the timestamp lets the next forwarding call try to bind again at once.
        lastBindTimestamp = 0;

        if (titanService != null) {
            // With the first flag on, the binding is dropped. Otherwise the second flag decides
            // whether registrations are removed by clientKey. Either way titanService becomes null
            // below.
            if (AbTest.instance().isFlowControl("ab_enable_unbind_when_titan_disconnected_65000", false)) {
                try {
                    Logger.e(TAG, "onServiceDisconnected sence1:%s", name != null ? name.toString() : "null");
                    if (context != null) {
                        context.unbindService(this);
                        Logger.i(TAG, "onServiceDisconnected:unbindService");
                    }

                } catch (Throwable throwable) {
                    String msg = "onServiceDisconnected exception:" + NullSafeOps.safeThrowableMessage(throwable);
                    reportException(msg);
                    Logger.e(TAG, msg);
                }
            } else {
                try {
                    Logger.e(TAG, "onServiceDisconnected sence2:%s", name != null ? name.toString() : "null");

                    if (AbTest.instance().isFlowControl("ab_enable_unregister_when_titan_disconnected_65000", false)) {
                        titanService.unregisterPushMessageFilter(clientKey);
                        titanService.unregisterMultiMessageFilter(clientKey);
                        titanService.unregisterCustomHeaderFilter(clientKey);
                        titanService.unregisterConnectionStatusChangeListener(clientKey);
                        titanService.unRegisterMultiConnectStatusListener(clientKey);

                        if (isMainProcess) {
                            Logger.i(TAG, "setOnRefreshGroupInfoList:disconnedted:null");
                            titanService.setOnRefreshGroupInfoList(null);
                        }
                    }
                } catch (Exception e) {
                    String msg = "onServiceDisconnected exception:" + Log.getStackTraceString(e);
                    reportException(msg);
                    Logger.e(TAG, msg);
                }
            }

            titanService = null;
        }

        Logger.i(TAG, "remote titan service disconnected");
    }

    /**
     * The new listener gets the current status right away, which is -1 if no status has arrived
     * yet. The list is a copy-on-write list, read from binder threads in connectionStatusListener.
     */
    @Override
    public void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger.i(TAG, "registerConnectionStatusChangeListener listener:%s", listener);

        // A null listener is ignored. The list accepts duplicates, so a listener added twice is
        // called twice per change, and one unregister removes only one copy.
        if (listener != null) {
            connectionListeners.add(listener);
            listener.onConnectionChanged(longLinkStatus);
        }
    }

    /**
     * A pair with a null key or handler is rejected. A valid pair replaces any earlier one and is
     * cached before the service check, so onServiceConnected can register it later.
     */
    @Override
    public void registerTaskInfoHandler(Pair<String, TitanTaskInfoHandler> handlerPair) {
        if (handlerPair == null || handlerPair.first == null || handlerPair.second == null) {
            Logger.e(TAG, "TitanTaskInfoHandler is null");
            return;
        }

        taskInfoHandlerPair = handlerPair;

        if (titanService == null) {
            relateService();
            return;
        }

        try {
            titanService.registerTaskInfoHandler(handlerPair.second, handlerPair.first);
        } catch (Exception e) {
            String msg = "setTaskInfoHandler failed! e:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * Dropped without a rebind attempt when unbound; the enum is sent as its int value.
     */
    @Override
    public void reportAppEvent(ETitanAppEventType eventType, int bizType, String extraInfo) {
        Logger.i(TAG, "reportAppEvent, eventType:%s, bizType:%d", eventType, bizType);
        if (titanService == null) {
            Logger.e(TAG, "service is null, eventType:%s, bizType:%d", eventType, bizType);
            return;
        }

        try {
            titanService.reportAppEvent(eventType.getValue(), bizType, extraInfo);
        } catch (Exception e) {
            String msg = "reportAppEvent, bizType:" + bizType + " Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    /**
     * The flag is stored in every process, but only the main process forwards it. Going to the
     * foreground after an IllegalStateException bind failure zeroes the throttle, so relateService
     * below can try again at once.
     */
    @Override
    public void setForeground(final boolean isForeground) {
        Logger.i(TAG, "setForeground, isForeground:%b, mIsForeground:%b,isFromMainProcess:%b",
            isForeground, this.isForeground, isMainProcess);
        this.isForeground = isForeground;

        if (isForeground && lastIllegalStateException != null) {
            lastBindTimestamp = 0;
            Logger.i(TAG, "enter foreground ,reset relateTimestamp");
        }

        if (!isMainProcess) {
            Logger.i(TAG, "ignore this setForeground!");
            return;
        }
        try {
            if (titanService == null) {
                relateService();
                return;
            }
            doSetForeground(this.isForeground);
        } catch (Exception e) {
            String msg = "setForeground Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }
    }

    @Override
    public void setIsMainProcess(boolean isMainProcess) {
        this.isMainProcess = isMainProcess;
    }

    /**
     * When unbound this returns before pushLogOpen changes, so the flag keeps its old value. When
     * bound, the flag is updated even if the remote call threw.
     */
    @Override
    public void setPushLogOpen(boolean open) {
        Logger.i(TAG, "setPushLogOpen, open:%s, pushLogOpen:%s", open, pushLogOpen);
        if (titanService == null) {
            Logger.e(TAG, "setPushLogOpen service is null");
            return;
        }
        try {
            titanService.setPushLogOpen(open);
        } catch (Exception e) {
            String msg = "setPushLogOpen, open:" + open + " Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
        }

        pushLogOpen = open;
    }

    /**
     * Replaces the placeholder or an earlier listener; later push handled and confirmed notices go
     * to this one.
     */
    @Override
    public void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener listener) {
        Logger.i(TAG, "setTitanPushMessageStatusListener:%s", listener);
        pushMessageStatusListener = listener;
    }

    /**
     * Checks req, then cb, then the service, each with its own exception, and a rebind is
     * attempted before the not-ready throw. Any remote failure is reported and wrapped in
     * TitanServiceRemoteExeption; on success the service's id is returned.
     */
    @Override
    public long startApi(TitanApiRequest req, ITitanApiIPCCallBack cb, String ext)
            throws InvalidParamException,
                    TitanServiceNotReadyException, TitanServiceRemoteExeption {
        if (req == null) {
            Logger.e(TAG, "req is null, return.");
            throw new InvalidParamException("req is null.");
        }

        if (cb == null) {
            Logger.e(TAG, "cb is null, return, req:%s", req.toString());
            throw new InvalidParamException("callback is null.");
        }

        if (titanService == null) {
            Logger.e(TAG, "service is null, req:%s", req.toString());
            relateService();
            throw new TitanServiceNotReadyException("service is null.");
        }

        try {
            return titanService.startApi(req, cb, ext);
        } catch (Exception e) {
            String msg = "startApi, req:" + req.toString() + " Exception:" + Log.getStackTraceString(e);
            reportException(msg);
            Logger.e(TAG, msg);
            throw new TitanServiceRemoteExeption("remote exception", e);
        }
    }

    /**
     * Removes one occurrence of the listener; a null or unknown listener changes nothing.
     */
    @Override
    public void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger.i(TAG, "unregisterConnectionStatusChangeListener listener:%s", listener);
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }
}
