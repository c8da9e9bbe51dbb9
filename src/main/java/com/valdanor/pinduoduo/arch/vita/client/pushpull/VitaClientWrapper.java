/*
 * Routes component fetch and query calls either to a default ComponentApi or, when AB switches
 * allow, to a pull-push ComponentApi. Fetch uses the pull-push client only when every requested
 * component qualifies as V3, and falls back to the default client on a non-zero code. Query, when
 * enabled, sends the full request to the default client and a V3-only request to the pull-push
 * client, and stores each answer in its own AtomicReference. It calls the caller back once with a
 * merged QueryResp. A per-query lock and AtomicBoolean let only one merge reach the callback,
 * triggered either by the second answer or by a 30-second timeout.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VitaClientWrapper implements ComponentApi {

    private static final String TAG = "Vita.PullPush.VitaClientWrapper";

    /**
     * Receives fetches only when allV3Comps accepts them, and queries only in their V3-filtered
     * form.
     */
    private final ComponentApi pullPushClient;
    /**
     * Handles every call the pull-push path does not take, plus the fetch retries after a
     * pull-push error.
     */
    private final ComponentApi defaultClient;

    public VitaClientWrapper(ComponentApi pullPushClient, ComponentApi defaultClient) {
        this.pullPushClient = pullPushClient;
        this.defaultClient = defaultClient;
    }

    /**
     * A non-forced merge returns false, without calling back, until both references hold an
     * answer.
     */
    private boolean tryMergeResp(final AtomicReference<QueryResp> pullPushQueryResp, final AtomicReference<QueryResp> defaultQueryResp, final ResultCallback<QueryResp> callback) {
        return mergeResp(pullPushQueryResp, defaultQueryResp, callback, false);
    }

    /**
     * Builds one QueryResp from the two stored answers, passes it to callback with code 0 and
     * returns true. While either reference is empty it returns false and changes nothing, unless
     * isForce fills the gap. Callers hold the query's lock, so the emptiness check and the
     * clearing of both references happen as one step.
     */
    private boolean mergeResp(final AtomicReference<QueryResp> pullPushQueryResp, final AtomicReference<QueryResp> defaultQueryResp, final ResultCallback<QueryResp> callback, boolean isForce) {

        Logger.i(TAG, "try to merge resp");

        QueryResp mergeResp = new QueryResp();

        // remotePullPush is read from defaultQueryResp and remoteDefault from pullPushQueryResp;
        // every merge rule below follows that assignment.
        QueryResp remotePullPush = defaultQueryResp.get();
        QueryResp remoteDefault = pullPushQueryResp.get();

        // On the forced timeout path, a side that never answered counts as an empty response, so
        // the merge always proceeds.
        if (isForce) {
            if (remotePullPush == null) {
                remotePullPush = new QueryResp();
            }
            if (remoteDefault == null) {
                remoteDefault = new QueryResp();
            }
        }

        if (remotePullPush == null || remoteDefault == null) {
            return false;
        }

        Logger.i(TAG, "query complete, " +
                " merge resp and callback");

        // Both references are cleared once the merge is committed, so the stored answers are
        // consumed by this single merge.
        defaultQueryResp.set(null);
        pullPushQueryResp.set(null);

        // Abandon lists are unioned through a HashSet, so duplicates collapse and the original
        // order is not kept.
        Set<String> abandonSet = new HashSet<>(remotePullPush.getAbandonList());
        abandonSet.addAll(remoteDefault.getAbandonList());
        mergeResp.setAbandonList(new ArrayList<>(abandonSet));

        // Every entry from defaultQueryResp's answer goes in first, keyed by componentId. Entries
        // from pullPushQueryResp's answer then replace or add only when their id is V3. Example:
        // if the default answer lists a and b, and the other lists b (V3) and c (not V3), the
        // result holds a, the pull-push b, and no c.
        Map<String, RemoteComponentInfo> componentInfoMap = new HashMap<>();
        Iterator latestIterator = NullSafeOps.safeListIterator(remotePullPush.getLatestComponents());
        while (latestIterator.hasNext()) {
            RemoteComponentInfo info = (RemoteComponentInfo) latestIterator.next();
            NullSafeOps.put(componentInfoMap, info.componentId, info);
        }
        Iterator overrideIterator = NullSafeOps.safeListIterator(remoteDefault.getLatestComponents());
        while (overrideIterator.hasNext()) {
            RemoteComponentInfo info = (RemoteComponentInfo) overrideIterator.next();
            if (V3CompUtils.isV3Comp(info.componentId)) {
                NullSafeOps.put(componentInfoMap, info.componentId, info);
            }
        }
        mergeResp.setLatestComponents(new ArrayList<>(componentInfoMap.values()));

        // Indices are keyed by unique name, and any entry from pullPushQueryResp's answer
        // overrides the same name from defaultQueryResp's answer, with no V3 filter.
        final Map<String, OfflineIndexComponentInfo> indexComponentInfoMap = new HashMap<>();
        Iterator indexIterator = NullSafeOps.safeListIterator(remotePullPush.getIndices());
        while (indexIterator.hasNext()) {
            OfflineIndexComponentInfo info = (OfflineIndexComponentInfo) indexIterator.next();
            NullSafeOps.put(indexComponentInfoMap, info.getUniqueName(), info);
        }
        Iterator overrideIndexIterator = NullSafeOps.safeListIterator(remoteDefault.getIndices());
        while (overrideIndexIterator.hasNext()) {
            OfflineIndexComponentInfo info = (OfflineIndexComponentInfo) overrideIndexIterator.next();
            NullSafeOps.put(indexComponentInfoMap, info.getUniqueName(), info);
        }
        mergeResp.setIndices(new ArrayList<>(indexComponentInfoMap.values()));


        // The help message comes only from pullPushQueryResp's answer, and the callback code is 0
        // whatever codes the two clients returned.
        mergeResp.setHelpMsg(remoteDefault.getHelpMsg());
        callback.onCallback(0, mergeResp);
        return true;
    }

    /**
     * Copies indices and virtual versions unchanged and keeps only components whose uniqueName is
     * V3, so the component list may end up empty.
     */
    private QueryReq buildV3Request(QueryReq originReq) {
        QueryReq v3Req = new QueryReq();
        v3Req.setIndices(originReq.getIndices());
        v3Req.setVirtualVersions(originReq.getVirtualVersions());

        List<UpdateComp> list = new ArrayList<>();
        Iterator compIterator = NullSafeOps.safeListIterator(originReq.getComponents());
        while (compIterator.hasNext()) {
            UpdateComp comp = (UpdateComp) compIterator.next();
            if (V3CompUtils.isV3Comp(comp.uniqueName)) {
                list.add(comp);
            }
        }
        v3Req.setComponents(list);
        return v3Req;
    }

    /**
     * Returns true when the all-components switch is on. Otherwise it returns true only if every
     * name is V3, which includes an empty list.
     */
    private boolean allV3Comps(List<String> v2Comps) {
        if (AbSwitchUtil.isPullPushAllComponentsEnabled()) {
            return true;
        }
        Iterator nameIterator = NullSafeOps.safeListIterator(v2Comps);
        while (nameIterator.hasNext()) {
            if (!V3CompUtils.isV3Comp((String) nameIterator.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the default client's answer, turning null into an empty QueryResp so that its arrival
     * still counts, then tries the merge under the lock. On success it sets calledMark and removes
     * the pending timeout, which was posted with calledMark as its token.
     */
    private void onDefaultQueryResp(Lock lock, final AtomicReference<QueryResp> remoteDefaultResp, final AtomicBoolean calledMark, final AtomicReference<QueryResp> remotePullPushResp, final ResultCallback<QueryResp> callback, int code, QueryResp result) {
        lock.lock();
        Logger.i(TAG, "receive default queryResp, code : %s", code);
        remoteDefaultResp.set(result == null ? new QueryResp() : result);
        if (!calledMark.get() && tryMergeResp(remotePullPushResp, remoteDefaultResp, callback)) {
            calledMark.compareAndSet(false, true);
            HandlerBuilder.shareHandler(ThreadBiz.BS).removeCallbacksAndMessages(calledMark);
        }
        lock.unlock();
    }

    /**
     * Mirrors onDefaultQueryResp for the pull-push client's answer; whichever of the two arrives
     * second performs the merge.
     */
    private void onPullPushQueryResp(Lock lock, final AtomicReference<QueryResp> remotePullPushResp, final AtomicBoolean calledMark, final AtomicReference<QueryResp> remoteDefaultResp, final ResultCallback<QueryResp> callback, int code, QueryResp result) {
        lock.lock();
        Logger.i(TAG, "receive pull push queryResp, code : %s", code);
        remotePullPushResp.set(result == null ? new QueryResp() : result);
        if (!calledMark.get() && tryMergeResp(remotePullPushResp, remoteDefaultResp, callback)) {
            calledMark.compareAndSet(false, true);
            HandlerBuilder.shareHandler(ThreadBiz.BS).removeCallbacksAndMessages(calledMark);
        }
        lock.unlock();
    }

    /**
     * A zero code passes straight through. Any other code retries the same request on the default
     * client, and that result goes to the same callback.
     */
    private void onPullPushFetchResp(ResultCallback<FetchResp> callback, FetchReq request, int code, FetchResp resp) {
        if (code == 0) {
            callback.onCallback(code, resp);
        } else {
            Logger.i(TAG, "pull push fetch error : %s, do defaultVitaClient fetch instead", code);
            defaultClient.fetch(request, callback);
        }
    }

    /**
     * Uses the pull-push client only when the fetch switch is on and allV3Comps accepts every
     * requested name; otherwise the default client handles the fetch alone.
     */
    @Override
    public void fetch(final FetchReq request, final ResultCallback<FetchResp> callback) {
        boolean isPullPushFetchEnable = AbSwitchUtil.isPullPushFetchEnabled();
        if (!isPullPushFetchEnable || !allV3Comps(request.getComponentNames())) {
            defaultClient.fetch(request, callback);
        } else {
            Logger.i(TAG, "use pull push combination to fetch %s", Arrays.toString(request.getComponentNames().toArray()));
            pullPushClient.fetch(request, (code, resp) -> onPullPushFetchResp(callback, request, code, resp));
        }
    }


    /**
     * Without the query switch the default client answers alone. Otherwise each call gets its own
     * lock, flag and pair of references, shared only by its two callbacks and its timeout.
     */
    @Override
    public void query(QueryReq request, final ResultCallback<QueryResp> callback) {

        if (!AbSwitchUtil.isPullPushQueryEnabled()) {
            defaultClient.query(request, callback);
        } else {

            final AtomicReference<QueryResp> remotePullPushResp = new AtomicReference<>();
            final AtomicReference<QueryResp> remoteDefaultResp = new AtomicReference<>();
            final AtomicBoolean calledMark = new AtomicBoolean(false);
            final Lock lock = new ReentrantLock();
            ResultCallback<QueryResp> done = (code, result) -> onPullPushQueryResp(lock, remotePullPushResp, calledMark, remoteDefaultResp, callback, code, result);

            final ResultCallback<QueryResp> defaultDone = (code, result) -> onDefaultQueryResp(lock, remoteDefaultResp, calledMark, remotePullPushResp, callback, code, result);
            // The default client gets the original request, while the pull-push client gets only
            // the V3 components.
            defaultClient.query(request, defaultDone);
            pullPushClient.query(buildV3Request(request), done);

            // If both answers have not arrived within 30 seconds, merge whatever is there and call back.
            HandlerBuilder.shareHandler(ThreadBiz.BS).postAtTime("VitaClientWrapper#query", new Runnable() {
                @Override
                public void run() {
                    // Runs under the same lock as the answer handlers, so it cannot merge at the
                    // same time as a late answer. A forced merge always succeeds and sets
                    // calledMark, so answers arriving later find the flag set and do not call back
                    // again.
                    lock.lock();
                    if (!calledMark.get()) {
                        if (mergeResp(remotePullPushResp, remoteDefaultResp, callback, true)) {
                            Logger.i(TAG, "query overtime, force callback");
                            calledMark.compareAndSet(false, true);
                        }
                    }
                    lock.unlock();
                }
            }, calledMark, SystemClock.uptimeMillis() + 30000);
        }
    }

}
