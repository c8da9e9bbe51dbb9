/*
 * Keeps the latest full set of V3 component meta info in memory and answers component queries and
 * fetches from it, refreshing it through a full pull or incremental Titan pushes. query and fetch
 * answer at once when the stored model is fresh; otherwise they queue a callback and start a pull,
 * and once the pull completes the callback answers from whatever model is stored then. Pushes are
 * applied only when their user sequence is exactly one past the stored one; a gap or a missing
 * model triggers a pull instead. Access to the store and the pull state goes through methods
 * synchronized on the single instance, and network callbacks re-enter through notifyPullResult.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.callback.Callback;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.CompMetaInfoResultReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PullRequestReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PushResultReporter;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.EnvUtil;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.vita.patch.util.PatchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;

/**
 * 管理 V3 组件最新全量组件meta信息的存储；
 */
public class MetaInfoDataCenter {

    /**
     * Double-checked locking in getInstance relies on this being volatile so other threads see a
     * fully constructed instance.
     */
    private static volatile MetaInfoDataCenter instance = null;

    /**
     * Set while one pull request is in flight so further pull calls only queue their callback;
     * cleared in notifyPullResult.
     */
    private volatile boolean pulling = false;
    /**
     * Callbacks waiting for the current pull; all of them receive the same result code and the
     * list is emptied afterwards.
     */
    private final List<android.support.v4.util.Consumer<Integer>> callbacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the current MetaInfoModel, which may be null; replaced wholesale by reset.
     */
    private CompMetaInfoData metaInfoStore;

    private MetaInfoDataCenter() {
        metaInfoStore = new CompMetaInfoData();
    }

    public static MetaInfoDataCenter getInstance() {
        if (instance == null) {
            synchronized (MetaInfoDataCenter.class) {
                if (instance == null) {
                    instance = new MetaInfoDataCenter();
                }
            }
        }
        return instance;
    }

    /**
     * 对 query/fetch 的查询条件和拉取结果做二次处理后回调
     */
    private synchronized void notifyPullResult(int code, PullResp latestMetaInfo) {
        Logger.i("Vita.PullPush.MetaInfoDataCenter", "onPullCallback, code %s", code);

        // Only a non-null response updates the store, so on failure codes the callbacks see the
        // previous model.
        if (latestMetaInfo != null) {
            metaInfoStore.applyPullUpdate(latestMetaInfo);
        }

        // Callbacks run while this monitor is held, which lets queryFromLocal and fetchFromLocal
        // read the just-updated store consistently.
        Iterator iterator = NullSafeOps.safeListIterator(callbacks);
        while (iterator.hasNext()) {
            ((android.support.v4.util.Consumer) iterator.next()).accept(code);
        }

        callbacks.clear();
        // Clearing the flag here means the next pull call starts a new request rather than joining
        // this finished one.
        pulling = false;
    }

    /**
     * 将需要更新的数据，过滤掉已经升级的数据
     *
     * @param prefetchWrap 需要更新的数据
     * @param downloadList server 下发需要更新的组件列表
     * @return 过滤之后的列表
     */
    private List<RemoteComponentInfo> filterChangedComponents(List<UpdateComp> prefetchWrap,
                                                              List<RemoteComponentInfo> downloadList) {
        List<RemoteComponentInfo> latestComps = new ArrayList<>();

        Iterator iterator = NullSafeOps.safeListIterator(downloadList);
        while (iterator.hasNext()) {
            RemoteComponentInfo remoteCompInfo = (RemoteComponentInfo) iterator.next();
            // Entries with version "0.0.0" or build number "0" are never returned.
            if (TextUtils.equals(remoteCompInfo.version, "0.0.0") ||
                    TextUtils.equals(remoteCompInfo.buildNumber, "0")) {
                continue;
            }

            // Added first and removed again if a requested component with the same name has a
            // version for which VersionUtil.isVersionAtLeast(local, remote) holds; the inner loop
            // stops at the first such match.
            latestComps.add(remoteCompInfo);
            Iterator wrapperIterator = NullSafeOps.safeListIterator(prefetchWrap);
            while (wrapperIterator.hasNext()) {
                UpdateComp uniqueComponentWrapper = (UpdateComp) wrapperIterator.next();
                if (TextUtils.equals(uniqueComponentWrapper.uniqueName, remoteCompInfo.componentId)
                        && VersionUtil.isVersionAtLeast(uniqueComponentWrapper.version, remoteCompInfo.version)) {
                    latestComps.remove(remoteCompInfo);
                    break;
                }
            }
        }

        return latestComps;
    }

    /**
     * Returns the names from downloadList that are also requested, in downloadList order; names
     * the request does not mention are dropped and duplicates in downloadList are kept.
     */
    private List<String> filterAbandonedNames(List<UpdateComp> prefetchWrap, List<String> downloadList) {
        List<String> abandonNames = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(downloadList);
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            Iterator wrapperIterator = NullSafeOps.safeListIterator(prefetchWrap);
            while (wrapperIterator.hasNext()) {
                UpdateComp uniqueComponentWrapper = (UpdateComp) wrapperIterator.next();
                if (TextUtils.equals(uniqueComponentWrapper.uniqueName, name)) {
                    abandonNames.add(name);
                    break;
                }
            }
        }

        return abandonNames;
    }

    /**
     * Expands each server entry into its gray and release variants, gray first, skipping whichever
     * is null, so the result can be up to twice the input size.
     */
    private List<RemoteComponentInfo> buildRemoteComponentInfos(List<V3RespCompInfo> specifiedComps) {
        List<RemoteComponentInfo> ret = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(specifiedComps);
        while (iterator.hasNext()) {
            V3RespCompInfo v3RespCompInfo = (V3RespCompInfo) iterator.next();
            V3RemoteComponentInfo gray = v3RespCompInfo.buildGrayCompInfo();
            V3RemoteComponentInfo release = v3RespCompInfo.buildReleaseCompInfo();
            if (gray != null) {
                ret.add(gray);
            }

            if (release != null) {
                ret.add(release);
            }
        }

        return ret;
    }

    /**
     * The model's check time serves as the user sequence here and in handlePush: a zero value
     * always makes the model invalid, and so does an update time older than the pull validity
     * period.
     */
    private boolean isMetaInfoValid(MetaInfoModel model) {
        if (model == null) {
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "empty model");
            return false;
        }

        long preUserSeq = model.getCheckTime();
        long lastUpdate = model.getUpdateTime();

        // The period is in minutes: a value of 30 gives 30 * 60 * 1000 = 1,800,000 ms.
        long validDuration = V3CompUtils.getPullPeriodOfValidity() * 60L * 1000L;
        long now = System.currentTimeMillis();
        boolean notExpire = now - lastUpdate <= validDuration;
        boolean isValid = preUserSeq != 0 && notExpire;

        if (!isValid) {
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "meta info is invalid, userSeq : %s, NotExpire = %s", preUserSeq, notExpire);
        }
        return isValid;
    }

    /**
     * Called from the Titan handler; compares the push's user sequence with the stored check time
     * to decide between applying, pulling or ignoring.
     */
    private synchronized void handlePush(PushResp pushResp) {
        final MetaInfoModel model = metaInfoStore.getMetaInfoModel();
        if (model == null) {
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "local has no metaInfoModel");
            // 本地没有历史数据时，忽略push的component数据，累积的到key也不更新。
            pull(MetaInfoDataCenter::noop);
            return;
        }

        long localUserSeq = model.getCheckTime();
        long pushUserSeq = pushResp.getUserSeq();
        // Example with a stored value of 5: a push of 6 is applied, 8 reveals a gap and forces a
        // pull, and 5 or lower is ignored.
        if (localUserSeq + 1 == pushUserSeq) {
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "push user_seq is Valid");
            // 检查同步通过，消费push数据。
            metaInfoStore.applyPushUpdate(pushResp);
        } else if (localUserSeq + 1 < pushUserSeq) {
            // 根据服务器下发到key和本地存储不匹配，需要全量拉取
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "too new. local user_seq : %s, pushUserSeq : %s", localUserSeq, pushUserSeq);
            PullRequestReporter.reportPushExceptionPull();
            PushResultReporter.reportPushUpdateFailure(localUserSeq, pushUserSeq);
            pull(MetaInfoDataCenter::logPushFailed);
        } else {
            // localUserSeq >= pushUserSeq 表示重复消费，忽略
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "ignore, local user_seq : %s, pushUserSeq : %s", localUserSeq, pushUserSeq);
        }
    }

    /**
     * v3 组件全量拉取
     *
     * @param onPullCallback 拉取回调
     */
    private synchronized void pull(final android.support.v4.util.Consumer<Integer> onPullCallback) {
        // The callback is queued before the in-flight check so a caller arriving mid-pull is still
        // notified when that pull finishes.
        callbacks.add(onPullCallback);
        if (pulling) {
            return;
        }

        pulling = true;

        Logger.i("Vita.PullPush.MetaInfoDataCenter", "do pull");

        // An unparsable URL finishes the pull synchronously with -1, which also clears pulling and
        // runs the queued callbacks.
        HttpUrl url = buildPullUrl();
        if (url == null) {
            notifyPullResult(-1, null);
            return;
        }

        // Sends the components of the currently stored model, or an empty list when there is none,
        // and always sends accept_diff_types.
        RequestBody body = VitaHttpJsonBody.Builder.newJsonBuilder()
                .put("security_level", VitaContext.getCipher().getCipherLevel())
                .put("security_version", VitaContext.getCipher().getCipherVersion())
                .put("virtual_versions", VitaContext.getModuleProvider().getComponentStore().getVirtualVersionMap())
                .put("components", getInstance().getV3RequestComponents())
                .put("env", EnvUtil.getEnvCategory())
                .put("accept_diff_types", PatchUtils.createZeroList())
                .build();

        QuickCall.newWebBuilder(url.toString())
                .setQueryParams(VitaContext.getDelegate().getCommonParams())
                .setRequestBody(body)
                .build()
                .enqueue(new QuickCall.Callback<PullResp>() {
            // These call notifyPullResult, which takes this object's monitor before touching the
            // store.
            @Override
            public void onFailure(IOException e) {
                notifyPullResult(-3, null);
            }

            @Override
            public void onResponse(HttpErrorResponse<PullResp> resp) {
                if (resp == null || !resp.isSuccessful()) {
                    notifyPullResult(-3, null);
                } else {
                    PullResp queryResult = resp.getData();
                    // Same code scheme as VitaClientImpl: -3 for transport or HTTP failure, -2 for
                    // missing data, 0 with the parsed PullResp applied.
                    if (queryResult == null) {
                        notifyPullResult(-2, null);
                    } else {
                        Logger.i("Vita.PullPush.MetaInfoDataCenter", "query success, helpMsg: %s", queryResult.getHelpMsg());
                        notifyPullResult(0, queryResult);
                    }
                }
            }
        });
    }

    private HttpUrl buildPullUrl() {
        return HttpUrl.parse(VitaContext.getDelegate().getBaseUrl() + "/api/one-gateway-client/zone/v1/component/pull");
    }

    /**
     * Pull callback for a sequence gap; it only logs the result code.
     */
    private static void logPushFailed(Integer errorCode) {
        Logger.i("Vita.PullPush.MetaInfoDataCenter", "push failed and do pull, errorCode : %s", errorCode);
    }

    private static void noop(Integer ignore) {
    }

    /**
     * Runs after a pull whatever its code; answers from the stored model if one exists, otherwise
     * -3 with an empty FetchResp.
     */
    private void fetchFromLocal(FetchReq req, List<UpdateComp> missingList, Callback<FetchResp> callback, Integer pullResult) {
        FetchResp ret = new FetchResp();
        MetaInfoModel localData = metaInfoStore.getMetaInfoModel();
        if (localData != null) {
            CompMetaInfoResultReporter.reportCompMetaInfos(req.getComponents(), false, localData.findValidComps(missingList));
            ret.setLatestComponents(filterChangedComponents(req.getComponents(), buildRemoteComponentInfos(localData.findValidComps(missingList))));
            callback.onCallback(0, ret);
        } else {
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "get fetch result with null latestModel");
            callback.onCallback(-3, ret);
        }
    }

    /**
     * Like fetchFromLocal but answers with the model's auto-upgrade components plus an abandon
     * list built by filterAbandonedNames over the model's component names.
     */
    private void queryFromLocal(QueryReq req, Callback<QueryResp> callback, Integer pullResult) {
        QueryResp ret = new QueryResp();
        MetaInfoModel localData = metaInfoStore.getMetaInfoModel();
        if (localData != null) {
            CompMetaInfoResultReporter.reportCompMetaInfos(req.getComponents(), true, localData.getAutoUpgradeComps());
            ret.setLatestComponents(filterChangedComponents(req.getComponents(), buildRemoteComponentInfos(localData.getAutoUpgradeComps())));
            filterChangedComponents(req.getComponents(), ret.getLatestComponents());
            ret.setAbandonList(filterAbandonedNames(req.getComponents(), localData.getCompNames()));
            callback.onCallback(0, ret);
        } else {
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "get query result with null latestModel");
            callback.onCallback(-3, ret);
        }
    }

    @TitanHandler(biztypes = 10125, pushMsgReceiveProc = {}, pushProcBackUp = true)
    public static class VitaPullPushTitanPushHandler implements ITitanPushHandler {
        @Override
        public boolean handleMessage(TitanPushMessage message) {
            if (message == null || message.bizType != 10125) return false;
            if (!(AbSwitchUtil.isPullPushQueryEnabled() || AbSwitchUtil.isPullPushFetchEnabled())) {
                return true;
            }
            VitaManager.getInstance();
            final PushResp pushResp = JSONFormatUtils.fromJson(message.msgBody, PushResp.class);

            Logger.i("Vita.PullPush.MetaInfoDataCenter", "received titan push from v3 component");

            // A push that fails to parse or whose env differs from EnvUtil.getEnvName() is
            // dropped.
            if (pushResp == null || !TextUtils.equals(pushResp.getEnv(), EnvUtil.getEnvName())) {
                return true;
            }

            MetaInfoDataCenter.getInstance().handlePush(pushResp);
            return true;
        }
    }

    /**
     * 删除本地全量数据
     */
    public synchronized void reset() {
        // Only the store is replaced; a pull already in flight keeps running and applies its
        // result to the new store.
        metaInfoStore = new CompMetaInfoData();
    }

    public synchronized void query(final QueryReq req, Callback<QueryResp> callback) {
        final MetaInfoModel model = metaInfoStore.getMetaInfoModel();
        // With a fresh model the answer is synchronous, built from filtered auto-upgrade
        // components and abandoned names; otherwise the callback runs after a pull.
        if (isMetaInfoValid(model)) {
            CompMetaInfoResultReporter.reportCompMetaInfos(req.getComponents(), true, model.getAutoUpgradeComps());
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "metaInfo is valid, callback immediately");
            QueryResp ret = new QueryResp();
            ret.setLatestComponents(filterChangedComponents(req.getComponents(), buildRemoteComponentInfos(model.getAutoUpgradeComps())));
            ret.setAbandonList(filterAbandonedNames(req.getComponents(), model.getCompNames()));
            callback.onCallback(0, ret);
            return;
        }

        PullRequestReporter.reportDailyPull();
        pull(integer -> queryFromLocal(req, callback, integer));
    }

    public synchronized void fetch(FetchReq req, final Callback<FetchResp> callback) {
        MetaInfoModel model = metaInfoStore.getMetaInfoModel();

        final List<UpdateComp> missingCompsList = req.getComponents();
        if (isMetaInfoValid(model)) {
            final List<V3RespCompInfo> downloadCompList = model.findValidComps(missingCompsList);
            // Only counts are compared: the model must yield as many valid entries as were
            // requested before the stored data is used.
            if (NullSafeOps.safeListSize(downloadCompList) == NullSafeOps.safeListSize(missingCompsList)) {
                CompMetaInfoResultReporter.reportCompMetaInfos(missingCompsList, false, downloadCompList);
                Logger.i("Vita.PullPush.MetaInfoDataCenter", "metaInfo is valid, callback immediately");
                FetchResp resp = new FetchResp();
                resp.setLatestComponents(filterChangedComponents(req.getComponents(), buildRemoteComponentInfos(downloadCompList)));
                callback.onCallback(0, resp);
                return;
            }

            PullRequestReporter.reportMissLocalPull();
            Logger.i("Vita.PullPush.MetaInfoDataCenter", "download list is not equal fetch list, do pull again");
        } else {
            PullRequestReporter.reportDailyPull();
        }

        // With this switch on the recorder answers instead and no pull is started, even when the
        // model is missing or stale.
        if (AbTest.isTrue("vita_v3_fetch_enable_6980", false)) {
            VitaContext.getModuleProvider().getRecorder().fetch(req, callback);
            return;
        }

        pull(integer -> fetchFromLocal(req, missingCompsList, callback, integer));
    }

    /**
     * Returns an empty list when no model is stored; pull calls it to fill the request body.
     */
    public synchronized List<V3RequestCompInfo> getV3RequestComponents() {
        List<V3RequestCompInfo> ret = new ArrayList<>();
        MetaInfoModel model = metaInfoStore.getMetaInfoModel();
        if (model != null) {
            ret = V3RequestCompInfo.fromV3CompInfo(model.getAllComps());
        }

        return ret;
    }
}
