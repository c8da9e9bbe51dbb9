/*
 * Serves component fetch and query calls, either through the process named by ipcProcessName or
 * directly through MetaInfoDataCenter in this process. The remote path is taken when the caller is
 * not the titan process and that process is running; its callback waits in fetchCallbacks or
 * queryCallbacks until the IPC result or a service disconnect claims it, whichever comes first.
 * Both paths end in handleFetchResult or handleQueryResult, which flag split packages as flatSo,
 * resolve URLs and pass components through CDNCheckHelper.check before answering with code 0 and a
 * new response; a null response is answered with -2.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.app.PddActivityThread;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cc.dorteza.ipcinvoker.l;
import cc.dorteza.ipcinvoker.p;

import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn.CDNCheckHelper;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.FetchRequestParcel;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.FetchResultParcel;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IpcAsyncMetaInfoFetchDelegate;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IpcAsyncMetaInfoQueryDelegate;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.QueryRequestParcel;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.QueryResultParcel;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.provider.ComponentEntry;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PushPullVitaClient implements ComponentApi {
    private static final String TAG = "Vita.PullPush.PushPullVitaClient";

    /**
     * The package's own name with the :titan suffix, fixed when the class is loaded.
     */
    private static final String ipcProcessName = PddActivityThread.currentPackageName() + ":titan";
    /**
     * Callbacks with an IPC call in flight; each list is its own lock, and removing a callback
     * from it is what entitles a handler to answer that callback.
     */
    private final List<ResultCallback<FetchResp>> fetchCallbacks = new ArrayList<>();
    private final List<ResultCallback<QueryResp>> queryCallbacks = new ArrayList<>();

    /**
     * Guarded by the lock of the synchronized method below; set once the connection has been
     * handed to l.d, after which later calls return at once.
     */
    private boolean connected = false;

    private synchronized void bindIpcService() {
        if (connected) {
            return;
        }

        l.d(ipcProcessName, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.i(TAG, "onServiceConnected %s", name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.i(TAG, "onServiceDisconnected %s", name);
                // Every pending callback is failed with -2 and removed, so a late IPC result for
                // it finds nothing in the list and is dropped in onFetchIpcFinish or
                // onQueryIpcFinish.
                synchronized (fetchCallbacks) {
                    Iterator<ResultCallback<FetchResp>> iterator = NullSafeOps
                            .safeListIterator(fetchCallbacks);

                    while (iterator.hasNext()) {
                        ResultCallback<FetchResp> callback = iterator.next();
                        callback.onCallback(-2, null);
                        iterator.remove();
                    }
                }

                synchronized (queryCallbacks) {
                    Iterator<ResultCallback<QueryResp>> iterator = NullSafeOps
                            .safeListIterator(queryCallbacks);

                    while (iterator.hasNext()) {
                        ResultCallback<QueryResp> callback = iterator.next();
                        callback.onCallback(-2, null);
                        iterator.remove();
                    }
                }

                // After the pending calls are failed, MetaInfoDataCenter is reset, on the shared
                // BS handler when the sub-thread switch is on and inline otherwise.
                boolean refreshAsync = AbSwitchUtil
                        .isRefreshInSubThreadEnabled();

                if (refreshAsync) {
                    HandlerBuilder.shareHandler(ThreadBiz.BS).post("PushPullVitaClient#refreshInSubThread", () -> {
                        resetMetaInfo();
                    });
                } else {
                    resetMetaInfo();
                }
            }

            private void resetMetaInfo() {
                MetaInfoDataCenter.getInstance().reset();
            }
        });

        connected = true;
    }

    /**
     * A V3 response is answered as is with delay time 1000; any other response has its components
     * adjusted and CDN-checked, and the callback then gets a new FetchResp rather than resp.
     */
    private void handleFetchResult(FetchReq request, FetchResp resp, ResultCallback<FetchResp> callback) {
        if (resp == null) {
            callback.onCallback(-2, null);
            return;
        }

        if (resp.isV3Fetch()) {
            // 已经是 v3 返回了，不再次处理了。
            resp.setDelayTime(1000);
            resp.setHelpMsg("update from v3 fetch");
            callback.onCallback(0, resp);
            return;
        }

        List<RemoteComponentInfo> comps = resp.getLatestComponents();
        Iterator<RemoteComponentInfo> iterator = NullSafeOps
                .safeListIterator(comps);
        while (iterator.hasNext()) {
            RemoteComponentInfo component = iterator.next();
            if (VitaUtils.isSplitPackage(component.componentId)) {
                component.flatSo = true;
            }
            component.resolveUrls();
        }

        // The second argument is false here and true for queries; the resulting code is only
        // logged by onFetchCdnChecked.
        CDNCheckHelper.check(comps, false, (code, components) -> onFetchCdnChecked(callback, code, components));
    }

    /**
     * Splits the returned components three ways: non-V3 ones are dropped, V3 ones installed
     * locally are dropped after possibly becoming offline index entries, and the rest stay for the
     * CDN check. The list from getLatestComponents is changed in place through the iterator.
     */
    private void handleQueryResult(QueryReq queryReq, QueryResp resp, ResultCallback<QueryResp> callback) {
        // A null resp is answered with -2, as in handleFetchResult.
        if (resp == null) {
            callback.onCallback(-2, null);
            return;
        }

        List<RemoteComponentInfo> comps = resp.getLatestComponents();
        List<OfflineIndexComponentInfo> indices = new ArrayList<>();

        Iterator<RemoteComponentInfo> iterator = NullSafeOps
                .safeListIterator(comps);

        while (iterator.hasNext()) {
            RemoteComponentInfo component = iterator.next();

            if (!V3CompUtils.isV3Comp(component.componentId)) {
                iterator.remove();
                continue;
            }

            if (VitaUtils.isSplitPackage(component.componentId)) {
                component.flatSo = true;
            }

            component.resolveUrls();

            // No local entry means the component is not installed, so it stays in comps and goes
            // on to the CDN check.
            ComponentEntry componentEntry = VitaContext.getModuleProvider().getFileEntries().findComponent(component.componentId);
            if (componentEntry == null) {
                continue;
            }

            // Release status 2 with a remote version higher than the installed one is recorded as
            // an offline index entry, for example remote 1.2.0 against installed 1.0.0.
            if (component.releaseStatus == 2
                    && VersionUtil.isVersionHigher(
                            component.version, componentEntry.getVersion())) {
                indices.add(OfflineIndexComponentInfo.fromV3RemoteComp(component));
            }

            // Installed components leave comps whether or not they became an index entry.
            iterator.remove();
        }

        CDNCheckHelper.check(comps, true, (code, components)
                -> onQueryCdnChecked(indices, resp, callback, code, components));
    }

    /**
     * Builds the query answer from the indices gathered before the check, resp's abandon list and
     * the components the check returned; code is logged, but the callback always gets 0.
     */
    private static void onQueryCdnChecked(List<OfflineIndexComponentInfo> indices, QueryResp resp, ResultCallback<QueryResp> callback, int code, List<RemoteComponentInfo> components) {
        Logger.i(TAG, "finish cdn check, code %s", code);
        QueryResp respX = new QueryResp();
        respX.setIndices(indices);
        respX.setAbandonList(resp.getAbandonList());
        respX.setLatestComponents(components);
        respX.setHelpMsg("update from local meta info");
        callback.onCallback(0, respX);
    }

    /**
     * As in onQueryCdnChecked, the check code is only logged; the fetch answer carries just the
     * checked components, delay time 1000 and a help message.
     */
    private static void onFetchCdnChecked(ResultCallback<FetchResp> callback, int code, List<RemoteComponentInfo> components) {
        Logger.i(TAG, "finish cdn check, code %s", code);
        FetchResp respX = new FetchResp();
        respX.setLatestComponents(components);
        respX.setDelayTime(1000);
        respX.setHelpMsg("update from local meta info");
        callback.onCallback(0, respX);
    }

    /**
     * The code from MetaInfoDataCenter is not used; only a null resp turns into -2.
     */
    private void onQueryMetaDone(QueryReq queryReq, ResultCallback<QueryResp> callback, int code, QueryResp resp) {
        handleQueryResult(queryReq, resp, callback);
    }

    /**
     * Proceeds only if the callback was still pending; if a disconnect already failed it, remove
     * returns false and the IPC result is dropped, so the callback is not answered twice.
     */
    private void onQueryIpcFinish(ResultCallback<QueryResp> callback, QueryReq queryReq, QueryResultParcel queryResult) {
        synchronized (queryCallbacks) {
            if (!queryCallbacks.remove(callback)) {
                return;
            }
        }

        // A null parcel is replaced by an empty one so its code can be logged and its response,
        // whatever it holds, still goes through handleQueryResult.
        if (queryResult == null) {
            queryResult = new QueryResultParcel();
        }

        Logger.i(TAG, "ipc query finish , code = %s", queryResult.code);
        handleQueryResult(queryReq, queryResult.getResponse(), callback);
    }

    private void onFetchMetaDone(FetchReq request, ResultCallback<FetchResp> callback, int code, FetchResp resp) {
        handleFetchResult(request, resp, callback);
    }

    /**
     * fetch ipc 回调
     * 
     * @param callback      触发方法的所有回调
     * @param fetchResult   ipc 回调
     */
    private void onFetchIpcFinish(ResultCallback<FetchResp> callback, FetchReq request, FetchResultParcel fetchResult) {
        // Same claim-before-answer check as in onQueryIpcFinish, against fetchCallbacks.
        synchronized (fetchCallbacks) {
            if (!fetchCallbacks.remove(callback)) {
                return;
            }
        }

        if (fetchResult == null) {
            fetchResult = new FetchResultParcel();
        }

        Logger.i(TAG, "ipc fetch finish , code = %s", fetchResult.code);
        handleFetchResult(request, fetchResult.getResponse(), callback);
    }

    /**
     * bindIpcService runs first so the ServiceConnection is in place before the callback is
     * registered below, and registration comes before the IPC call so a disconnect during the call
     * still reaches it.
     */
    @Override
    public void fetch(FetchReq request, ResultCallback<FetchResp> callback) {
        bindIpcService();
        // Outside the titan process and with it running, the call goes over IPC; otherwise,
        // including inside the titan process itself, MetaInfoDataCenter is called directly.
        if (!ProcessUtil.isTitanProcess() && DeviceUtils.isProcessRunning(PddActivityThread
                .getApplication(), ipcProcessName)) {

            // 调用方法的所有回调
            synchronized (fetchCallbacks) {
                fetchCallbacks.add(callback);
            }
            // 调用ipc的方法
            p.a(ipcProcessName)
                    .b(500L)
                    .d(IpcAsyncMetaInfoFetchDelegate.class)
                    .c(new FetchResultParcel())
                    .d(new FetchRequestParcel(request))
                    // ipc callback 回调
                    .b(false, fetchResult -> onFetchIpcFinish(callback, request, fetchResult)).e();
        } else {
            Logger.i(TAG, "metaComp is invalid, do query instead");
            MetaInfoDataCenter.getInstance().fetch(request, (code, resp) -> {
                onFetchMetaDone(request, callback, code, resp);
            });
        }
    }

    /**
     * Mirrors fetch, using queryCallbacks, the query delegate and QueryResultParcel.
     */
    @Override
    public void query(QueryReq queryReq, ResultCallback<QueryResp> callback) {
        bindIpcService();
        if (!ProcessUtil.isTitanProcess() && DeviceUtils.isProcessRunning(PddActivityThread
                .getApplication(), ipcProcessName)) {
            synchronized (queryCallbacks) {
                queryCallbacks.add(callback);
            }

            p.a(ipcProcessName)
                    .b(500L)
                    .d(IpcAsyncMetaInfoQueryDelegate.class)
                    .d(new QueryRequestParcel(queryReq))
                    .c(new QueryResultParcel())
                    .b(false, queryResult -> onQueryIpcFinish(callback, queryReq, queryResult)).e();
        } else {
            Logger.i(TAG, "metaComp is invalid, do query instead");
            MetaInfoDataCenter.getInstance().query(queryReq, (code, resp) -> {
                onQueryMetaDone(queryReq, callback, code, resp);
            });
        }
    }
}
