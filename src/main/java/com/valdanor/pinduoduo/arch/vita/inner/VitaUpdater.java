/*
 * Asks a remote endpoint which locally known components have newer versions, and starts downloads
 * for those that do. execute() first calls notReadyToUpdate, which checks foreground state,
 * priority and network. It then builds a VitaUpdateRequest from the file manager's update list,
 * adding offline indices when auto-clean is on, and passes it to sendRequest. sendRequest adds
 * image formats, screen density, environment and cipher level to a JSON body and posts it
 * asynchronously. Unless a custom callback is given, the response prunes config-gated components
 * and compares versions in checkRemoteCompInfo, which notifies update start and queues downloads.
 * The response then reports to the listener and applies server-driven removals and offline index
 * updates.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.util.j;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.IVitaInterface;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtils;
import com.valdanor.pinduoduo.arch.vita.utils.KeyValues;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.SafeUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ah;
import okhttp3.w;

/**
 * Each request builds its own body, headers and callback, so the only instance state is the two
 * collaborators, the Gson used for logging and the density string fixed at construction.
 */
public class VitaUpdater {
    private static final String TAG = "Vita.VitaUpdater";
    /**
     * Default path used by execute; deleteConfigedComp acts only on responses to this exact path,
     * so requests sent to other paths skip config-driven pruning.
     */
    private static final String UPDATE_API_PATH = "/api/app/v1/component/query";
    /**
     * Used only to render the request body into the log line before sending, not to build the wire
     * body.
     */
    private final Gson gson = new Gson();
    //组件信息请求参数字段
    private static final String REQUEST_ACCEPT_DIFF_TYPES = "accept_diff_types";
    /**
     * JSON keys of the request body; the components and indices keys are also the SerializedName
     * values of VitaUpdateRequest, so the logged Gson form uses the same names as the wire body.
     */
    private static final String REQUEST_COMPONENTS = "components";
    private static final String REQUEST_INDEXES = "indices";
    private static final String REQUEST_ENV = "env";
    private static final String REQUEST_VIRTUAL_VERSIONS = "virtual_versions";
    private static final String REQUEST_SUPPORT_FORMAT = "support_formats";
    private static final String REQUEST_DENSITY = "density";
    private static final String REQUEST_SUPPORT_SECURITY_LEVEL = "support_security_level";
    private static final String REQUEST_SECURITY_VERSION = "security_version";

    protected final VitaFileManager vitaFileManager;
    protected final IVitaInterface vitaInterface;
    /**
     * Distinct powers of two so getSupportFormatsFlag can OR them; WebP plus HEIF gives 1 | 4 = 5.
     */
    private static final int SUPPORT_WEBP = 1;
    private static final int SUPPORT_SHARPP = 2;
    private static final int SUPPORT_HEIF = 4;
    /**
     * 手机屏幕密度
     */
    private final String density;

    public VitaUpdater(VitaFileManager vitaFileManager, IVitaInterface vitaInterface) {
        this.vitaFileManager = vitaFileManager;
        this.vitaInterface = vitaInterface;
        // The float density is truncated by the int cast, so 2.75 is sent as "2" and 3.0 as "3";
        // it is read once here and reused for every request.
        density = String.valueOf((int) PddActivityThread.currentApplication().
                getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Hands the list to FakeCompHelper; checkRemoteCompInfo later looks up local versions through
     * FakeCompHelper.getVersionFromList.
     */
    public void initFakeComps(final List<LocalComponentInfo> fakeComps) {
        FakeCompHelper.init(fakeComps);
    }

    /**
     * Removes, in place from data.componentList, each component whose uniqueName maps in the JSON
     * config "component.auto_update_comp_ab" to an AB key the config center reports as on; with
     * config {"compA":"ab_x"} and ab_x on, compA is dropped and is never compared or downloaded.
     */
    private void deleteConfigedComp(final VitaUpdateResp data, String requestPath) {
        if (!TextUtils.equals(requestPath, UPDATE_API_PATH)) {
            return;
        }
        // Each guard below logs and returns, leaving the response untouched, so a missing switch,
        // config center, config string or parsed map all mean no pruning.
        if (!ABUtils.isCompAutoUpdateSwitch()) {
            b_2.c(TAG, "deleteConfigedComp: ab_vita_comp_auto_update_swtich is false");
            return;
        }
        if (data == null || data.componentList == null || data.componentList.isEmpty()) {
            b_2.c(TAG, "deleteConfigedComp: data is null or empty");
            return;
        }
        IConfigCenter configCenter = VitaContext.getConfigCenter();
        if (configCenter == null) {
            b_2.c(TAG, "deleteConfigedComp: configCenter is null");
            return;
        }
        String compABs = configCenter.getConfiguration("component.auto_update_comp_ab", "");
        if (TextUtils.isEmpty(compABs)) {
            b_2.c(TAG, "deleteConfigedComp: config is null or empty");
            return;
        }
        // An unparsable config string yields no usable map and is handled like an empty config.
        Map<String, String> compAbMap = (Map<String, String>) GsonUtils.fromJson(compABs, new TypeToken<Map<String, String>>() {
        }.getType());
        if (compAbMap == null || compAbMap.isEmpty()) {
            b_2.c(TAG, "deleteConfigedComp: compABs is null or empty");
            return;
        }
        // Removal goes through the iterator so the list can shrink while it is being walked; a
        // plain for-each with list.remove would fail.
        Iterator<RemoteComponentInfo> componentInfoIterator = SafeCalls.iterator(data.componentList);
        while (componentInfoIterator.hasNext()) {
            RemoteComponentInfo remoteComponentInfo = componentInfoIterator.next();
            if (remoteComponentInfo != null) {
                if (compAbMap.containsKey(remoteComponentInfo.uniqueName)) {
                    String abKey = (String) SafeCalls.get(compAbMap, remoteComponentInfo.uniqueName);
                    // An AB key the config center does not know counts as off, so that component
                    // stays in the list.
                    if (configCenter.isFlowControl(abKey, false)) {
                        b_2.c(TAG, "deleteConfigedComp: the comp will been removed from compList, compId is  " + remoteComponentInfo.uniqueName);
                        componentInfoIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Periodic update entry point; it passes no fetch map, no listener and no callback, so results
     * take effect only through the default callback's side effects.
     */
    public void execute() {
        // With a null map and priority 2, a background app is always refused, because only
        // priority 8 may run in the background.
        Pair<Boolean, FetchReporter.FetchResult> backgroundCheckBoolResultPair = notReadyToUpdate(null, false, 2);

        if (UnboxGuard.unbox(backgroundCheckBoolResultPair.first)) {
            b_2.d(TAG, "execute allow background download & not ready to update");
            return;
        }
        VitaUpdateRequest requestBody = new VitaUpdateRequest();
        // The update list comes from the file manager; offline index components are added only
        // when the auto-clean AB is on.
        requestBody.compList = vitaFileManager.getUpdateCompList();
        if (ABUtils.isCompAutoClean()) {
            requestBody.indices = AutoDownloadCompHelper.get().getOfflineIndexComps();
        }
        sendRequest(requestBody, false, 2, UPDATE_API_PATH, null);
    }

    /**
     * Foreground always allows. In the background, only priority 8 is allowed, and only when not
     * in low-power mode: priority 2 in the background gives false, and priority 8 in the
     * background and not low-power gives true.
     */
    private boolean isAllowDownload(boolean downloadImmediately, final int downloadPriority) {
        boolean allowBackgroundDownload = VitaContext.getForeground().isForeground();
        if (!allowBackgroundDownload) {
            // 后台时，仅优先级为 8 且非省电时允许下载
            allowBackgroundDownload = downloadPriority == 8 && !VitaContext.getLowPower().isLowPower();
        }
        return allowBackgroundDownload;
    }

    @SuppressWarnings("unchecked")
    protected Pair<Boolean, FetchReporter.FetchResult> notReadyToUpdate(Map<String, FetchCompInfo> fetchCompInfoMap, boolean downloadImmediately, final int downloadPriority) {
        boolean
                allowBackgroundDownload = this.isAllowDownload(downloadImmediately, downloadPriority);
        if (!allowBackgroundDownload) {
            FetchReporter.FetchResult resultInfo = new FetchReporter.FetchResult(FetchReporter.FetchResultType.APP_BACKGROUND, "AppBackground");

            // Without a per-component map there is nothing to filter, so the whole background
            // check is refused with APP_BACKGROUND.
            if (fetchCompInfoMap == null) {
                b_2.c(TAG, "App isn't on foreground currently, Won't check update!");
                if (fetchCompInfoMap != null && !fetchCompInfoMap.isEmpty()) {
                    ReportUtil.reportBackgroundUpdateComp(fetchCompInfoMap.keySet());
                }
                return Pair.create(true, new FetchReporter.FetchResult(FetchReporter.FetchResultType.APP_BACKGROUND, "AppBackground"));
            } else {
                //过滤不允许后台下载的组件
                this.filterNotAllowBackgroundDownload(resultInfo, fetchCompInfoMap);
            }
        }
        // The network check runs after the background filtering, so a filtered map has already
        // been reported through notifyUpdateFinish before a NO_NETWORK refusal.
        if (!j.g(PddActivityThread.currentApplication().getApplicationContext())) {
            b_2.c(TAG, "Won't checkUpdate due to not network connection");
            return Pair.create(true, new FetchReporter.FetchResult(FetchReporter.FetchResultType.NO_NETWORK, "NoNetwork"));
        }
        // execute reads only first from this pair; the result object matters only when first is
        // true.
        return Pair.create(false, new FetchReporter.FetchResult(FetchReporter.FetchResultType.OTHER_EXCEPTION, ""));
    }

    /**
     * Iterates over a copy of the map because entries are removed from the original while looping.
     * notifyUpdateFinish is called even when no component was filtered out, with an empty
     * array.
     */
    private void filterNotAllowBackgroundDownload(FetchReporter.FetchResult resultInfo, Map<String, FetchCompInfo> fetchCompInfoMap) {
        Map<String, FetchCompInfo> copied = new HashMap<String, FetchCompInfo>(fetchCompInfoMap);
        ArrayList<String> invalidCompList = new ArrayList<>();
        for (String compKey : copied.keySet()) {
            // Lookups use the original map; only keys already visited are removed, so each lookup
            // still finds its entry.
            FetchCompInfo info = (FetchCompInfo) SafeCalls.get(fetchCompInfoMap, compKey);
            if (info != null && !info.isAllowBackgroundDownload()) {
                fetchCompInfoMap.remove(compKey);
                b_2.c(TAG, "filterNotAllowBackgroundDownload compId: " + compKey);
                invalidCompList.add(compKey);
            }
        }
        // The array is sized to the list so toArray fills it exactly; an empty list gives a
        // zero-length array.
        int size = SafeCalls.size(invalidCompList);
        VitaManagerImpl vitaManagerImpl = (VitaManagerImpl) VitaContext.getVitaManager();
        vitaManagerImpl.notifyUpdateFinish(false, resultInfo, invalidCompList.toArray(new String[size]));
    }

    /**
     * Forwards with a null callback so the built-in response handling, and the listener, are used.
     */
    protected boolean sendRequest(final VitaUpdateRequest requestBody, boolean downloadImmediately, final int downloadPriority, final String requestPath, final OnCheckUpdateListener listener) {
        return sendRequest(requestBody, downloadImmediately, downloadPriority, requestPath, null, listener);
    }

    /**
     * For the manual fetch path with its AB on (default on), it narrows the virtual version map to
     * components named in the request; {a:1, b:2} with compList [a] gives {a:1}. On other paths it
     * returns the map as given, even null; on the narrowed path, an empty compList or null map
     * yields an empty map.
     */
    private Map<String, String> getVirtualVersions(VitaUpdateRequest requestBody, String requestPath, Map<String, String> originMaps) {
        if (!TextUtils.equals(requestPath, vitaInterface.manualFetchApi())) {
            return originMaps;
        }

        if (!AbTest.instance().isFlowControl("ab_vita_vitual_version_opt_5910", true)) {
            return originMaps;
        }
        Map<String, String> compNewVersionGroupByAppVersion = new HashMap<>();
        if (requestBody.compList != null && !requestBody.compList.isEmpty() && originMaps != null) {
            Iterator<UpdateComp> compIterator = SafeCalls.iterator(requestBody.compList);
            while (compIterator.hasNext()) {
                UpdateComp comp = compIterator.next();
                if (comp != null && originMaps.containsKey(comp.name)) {
                    SafeCalls.put(compNewVersionGroupByAppVersion, comp.name, (String) SafeCalls.get(originMaps, comp.name));
                }
            }
        }
        return compNewVersionGroupByAppVersion;
    }

    /**
     * 对不在下载列表中且正在单文件 patch 的本地组件，通知其更新成功
     */
    private void fileSeparatePatchAPI(List<UpdateComp> compList, List<CompDownloadInfo> downloadInfos) {
        if (compList == null)
            return;
        // Ids of components already queued for download; a null downloadInfos leaves the set
        // empty, so every requested component is checked.
        Set<String> downloadingComps = new HashSet<>();
        if (null != downloadInfos) {
            Iterator<CompDownloadInfo> downloadInfoIterator = SafeCalls.iterator(downloadInfos);
            while (downloadInfoIterator.hasNext()) {
                CompDownloadInfo downloadInfo = downloadInfoIterator.next();
                // Entries without a component id cannot be matched against requested names and are
                // skipped.
                if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.remoteInfo.componentId)) {
                    downloadingComps.add(downloadInfo.remoteInfo.componentId);
                }
            }
        }
        Iterator<UpdateComp> componentIterator = SafeCalls.iterator(compList);
        while (componentIterator.hasNext()) {
            UpdateComp component = componentIterator.next();
            // Only components not being downloaded and marked file-separate-patching locally get a
            // SUCCESS notice from the manager.
            if (!downloadingComps.contains(component.name)) {
                LocalComponentInfo local = vitaFileManager.getLocalComponent(component.name);
                if (local != null && local.isFileSeparatePatching) {
                    VitaManagerImpl vitaManagerImpl = (VitaManagerImpl) VitaContext.getVitaManager();
                    vitaManagerImpl.onFileSeparatePatchCompUpdated(local.uniqueName, FetchReporter.FetchOutcome.SUCCESS, null);
                }
            }
        }
    }

    /**
     * Returns false only when the URL cannot be built, and nothing is sent then; otherwise it
     * enqueues and returns true before any response arrives. A non-null callback receives the raw
     * response and replaces all built-in handling: pruning, version comparison, downloads and
     * listener calls.
     */
    protected boolean sendRequest(final VitaUpdateRequest requestBody, boolean downloadImmediately, final int downloadPriority, final String requestPath, final QuickCall.Callback<VitaUpdateResp> callback, final OnCheckUpdateListener listener) {

        Pair<Boolean, String> testing_host = getEnvAndHost();

        // Testing is true only when the environment pair has a non-null true first value.
        boolean testing = testing_host != null && testing_host.first != null && UnboxGuard.unbox(testing_host.first);

        String host = testing_host != null && !TextUtils.isEmpty(testing_host.second) ? testing_host.second : "https://meta.update.example";
        w baseHttpUrl = w.e(host + requestPath);

        // A URL that cannot be parsed is logged and tracked with the manager's host value, and the
        // method returns false.
        if (baseHttpUrl == null) {
            b_2.e(TAG, "HttpUrl parse error. Host: " + VitaContext.getVitaManager().getHost());
            VitaTracker.track(24, "HttpUrl parse error",
                    null, KeyValues.create().put("host", VitaContext.getVitaManager().getHost()).build());
            return false;
        }

        w.a_2 urlBuilder = baseHttpUrl.o();

        Map<String, String> virtualVersionMap = VitaContext.getVitaManager().getVirtualVersionMap();

        // Null or empty component and index lists are passed as null rather than as empty arrays.
        ResourceSupplier.JsonBodyBuilder jsonBodyBuilder = Foundation.instance().resourceSupplier().newJsonBuilder()
                .put(REQUEST_COMPONENTS, (requestBody.compList == null || SafeCalls.size(requestBody.compList) <= 0) ? null : requestBody.compList)
                .put(REQUEST_INDEXES, (requestBody.indices == null || SafeCalls.size(requestBody.indices) <= 0) ? null : requestBody.indices)
                .put(REQUEST_VIRTUAL_VERSIONS, getVirtualVersions(requestBody, requestPath, virtualVersionMap))
                .put(REQUEST_SUPPORT_FORMAT, getSupportFormatsFlag())
                .put(REQUEST_DENSITY, density)
                .put(REQUEST_ENV, testing ? "test" : "prod")
                .put(REQUEST_SUPPORT_SECURITY_LEVEL, VitaCipher.get().getCipherLevel()).put(REQUEST_SECURITY_VERSION, VitaCipher.get().getCipherVersion());

        // Accepted diff types are sent only when zip diff support is on.
        if (ABUtils.isSupportZipDiff()) {
            jsonBodyBuilder.put(REQUEST_ACCEPT_DIFF_TYPES, VitaUtils.getAcceptDiffType());
        }
        ah body = jsonBodyBuilder.build();

        Map<String, String> headers = new HashMap<>();
        // Common params are copied first, so the Content-Type put afterwards overrides any
        // same-named common header.
        if (VitaContext.getDelegate().getCommonParams() != null) {
            headers.putAll(VitaContext.getDelegate().getCommonParams());
        }
        SafeCalls.put(headers, "Content-Type", "application/json;charset=UTF-8");
        b_2.c(TAG, "ExecuteUpdateCheck: send request. url: " + urlBuilder.c().toString() + "\n" +
                "Testing: " + testing + "\n" +
                "SecurityLevel: " + VitaCipher.get().getCipherLevel() + "\n" +
                "Headers: " + headers + "\n" +
                "DownloadImmediately: " + downloadImmediately + "\n" +
                "downloadPriority: " + downloadPriority + "\n" +
                "Data: " + SafeUtils.toJson(gson, requestBody));

        // Callbacks run off the main thread in both branches.
        if (callback != null) {
            QuickCall.ofBusiness(urlBuilder.c().toString()).headers(headers).callbackOnMain(false).post(body).build().enqueue(callback);
            return true;
        }
        QuickCall.Callback<VitaUpdateResp> newCallback = new QuickCall.Callback<VitaUpdateResp>() {
            @Override
            public void onResponse(Response<VitaUpdateResp> response) {
                b_2.b(TAG, "CheckUpdate: receive response " + response.rawResponse());

                if (response.isSuccessful()) {
                    final VitaUpdateResp data = response.body();
                    if (data != null && !TextUtils.isEmpty(data.helpMsg)) {
                        b_2.c(TAG, "HelpMsg: " + data.helpMsg);
                    }

                    // Pruning must come before checkRemoteCompInfo so removed components are
                    // neither compared nor downloaded; the listener also receives the pruned data.
                    deleteConfigedComp(data, requestPath);
                    // checkRemoteCompInfo starts the downloads itself; the listener gets the task
                    // list it returns, which is null when nothing is newer or the response is
                    // empty.
                    final List<CompDownloadInfo> downloadTaskList = checkRemoteCompInfo(requestBody.compList, data, requestBody.fetchCompInfoMap);
                    if (listener != null) {
                        listener.onCheckUpdate(true,
                                new FetchReporter.FetchResult(FetchReporter.FetchResultType.SUCCESS, null), data, downloadTaskList);
                    }

                    // Auto-clean runs after the listener, and only when the response has no
                    // component list or an empty one.
                    if (data == null || data.isEmpty()) {
                        b_2.c(TAG, "CheckUpdate: receive component: null");
                        vitaFileManager.autoClean();
                    }

                    // Server-listed keys are removed through the manager only when the
                    // server-clean AB is on.
                    if (data != null && data.abandonList != null && ABUtils.isVitaCleanByServer()) {
                        Iterator<String> keyIterator = SafeCalls.iterator(data.abandonList);
                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            b_2.c(TAG, "clean component by server; key=" + key);
                            VitaContext.getVitaManager().removeCompInfo(key, "deleteCompByServer");
                        }
                    }

                    // Offline index entries update AutoDownloadCompHelper only with auto-clean on;
                    // null entries are skipped.
                    if (data != null && data.indices != null && ABUtils.isCompAutoClean()) {
                        Iterator<OfflineIndexComponentInfo> indexIterator = SafeCalls.iterator(data.indices);
                        while (indexIterator.hasNext()) {
                            OfflineIndexComponentInfo info = indexIterator.next();
                            if (info == null) {
                                continue;
                            }
                            b_2.c(TAG, "update offline index, key=" + info.uniqueName + " version=" + info.version);
                            AutoDownloadCompHelper.get().updateIndex(info);
                        }
                    }
                } else {
                    // A non-success HTTP status reports failure with the error body and null data
                    // and task list, then tracks the status code and path.
                    if (listener != null) {
                        listener.onCheckUpdate(false,
                                new FetchReporter.FetchResult(FetchReporter.FetchResultType.API_RESULT_ERROR, response.errorBody()), null, null);
                    }

                    VitaTracker.track(16, "Response error", urlBuilder.c().toString(),
                            KeyValues.create().put("requestPath", requestPath)
                                    .put("code", String.valueOf(response.code()))
                                    .put("errorBody", response.errorBody())
                                    .build());
                }
            }

            @Override
            public void onFailure(IOException exception) {
                if (listener != null) {
                    listener.onCheckUpdate(false,
                            new FetchReporter.FetchResult(FetchReporter.FetchResultType.API_RESULT_ERROR, exception.getMessage()), null, null);
                }

                b_2.e(TAG, "Check update: " + exception.getMessage());
                VitaTracker.track(16, exception.getMessage(), urlBuilder.c().toString(), null);
            }
        };
        QuickCall.ofBusiness(urlBuilder.c().toString()).headers(headers).callbackOnMain(false).post(body).build().enqueue(newCallback);
        return true;

    }


    /**
     * Maps the manager's env string to a testing flag and host. An empty value or "unselected"
     * takes testing from whether the app environment is non-prod. The online and htj values each
     * fix the flag, with htj using the second host, and any unknown value falls back to
     * non-testing on the first host. For example, "htj_test" gives (true, second host).
     */
    private Pair<Boolean, String> getEnvAndHost() {
        Pair<Boolean, String> testing_host;
        String env = VitaContext.getVitaManager().getEnv();
        if (TextUtils.isEmpty(env) || SafeCalls.equals("unselected", env)) {
            testing_host = new Pair<>(!Foundation.instance().environment().isProd(),
                    "https://meta.update.example");
        } else if (SafeCalls.equals("online_prod", env)) {
            testing_host = new Pair<>(false, "https://meta.update.example");
        } else if (SafeCalls.equals("online_test", env)) {
            testing_host = new Pair<>(true, "https://meta.update.example");
        } else if (SafeCalls.equals("htj_prod", env)) {
            testing_host = new Pair<>(false, "http://apiv2.staging.example");
        } else if (SafeCalls.equals("htj_test", env)) {
            testing_host = new Pair<>(true, "http://apiv2.staging.example");
        } else {
            testing_host = new Pair<>(false, "https://meta.update.example");
        }
        return testing_host;
    }

    /**
     * ORs one bit per format the manager supports; WebP and SharpP give "3". A manager that is not
     * a VitaManagerImpl gives "0".
     */
    private String getSupportFormatsFlag() {
        long flag = 0;
        if (VitaContext.getVitaManager() instanceof VitaManagerImpl) {
            VitaManagerImpl vitaManager = (VitaManagerImpl) VitaContext.getVitaManager();

            if (vitaManager.supportWebP) {
                flag |= SUPPORT_WEBP;
            }
            if (vitaManager.supportSharpP) {
                flag |= SUPPORT_SHARPP;
            }

            if (vitaManager.supportHEIF) {
                flag |= SUPPORT_HEIF;
            }
        }
        return String.valueOf(flag);
    }

    /**
     * A null or empty response still sends a null start notice and yields a null task list.
     */
    private List<CompDownloadInfo> checkRemoteCompInfo(List<UpdateComp> originComps, VitaUpdateResp updateResp, Map<String, FetchCompInfo> fetchCompInfoMap) {
        if (updateResp == null || updateResp.isEmpty()) {
            VitaManagerImpl vitaManagerImpl = (VitaManagerImpl) VitaContext.getVitaManager();
            vitaManagerImpl.notifyUpdateStart(null);
            return null;
        }
        return checkRemoteCompInfo(originComps, updateResp.componentList, fetchCompInfoMap);
    }

    /**
     * Walks remote components in order. Blacklisted ones are skipped before the offline check, so
     * a blacklisted offline component is not cleaned. Offline ones are cleaned locally and not
     * downloaded, and the rest are compared against the requested local version.
     */
    private List<CompDownloadInfo> checkRemoteCompInfo(List<UpdateComp> originComps, List<RemoteComponentInfo> remoteComps, Map<String, FetchCompInfo> fetchCompInfoMap) {
        b_2.c(TAG, "checkRemoteCompInfo originComps: %s, remoteComps: %s, fetchCompInfoMap: %s", originComps, remoteComps, fetchCompInfoMap);
        if (remoteComps == null) {
            VitaManagerImpl vitaManagerImpl = (VitaManagerImpl) VitaContext.getVitaManager();
            vitaManagerImpl.notifyUpdateStart(null);
            return null;
        }

        // Sized to the remote count, the most tasks this loop can add.
        List<CompDownloadInfo> downloadTaskList = new ArrayList<>(SafeCalls.size(remoteComps));

        Set<String> downloadIds = new HashSet<>();
        Iterator<RemoteComponentInfo> remoteCompIterator = SafeCalls.iterator(remoteComps);
        while (remoteCompIterator.hasNext()) {
            RemoteComponentInfo remoteComp = remoteCompIterator.next();
            if (VitaContext.getVitaManager().getBlacklistComps().contains(remoteComp.uniqueName)) {
                b_2.c(TAG, "[Blacklist component fetchCompInfo]: " + remoteComp.uniqueName + " won't be updated");
                continue;
            }
            if (remoteComp.offlineFlag) {
                b_2.c(TAG, "[Offline component fetchCompInfo]: " + remoteComp.uniqueName + " will be removed due to offline");
                vitaFileManager.cleanByCompKey(remoteComp.uniqueName, remoteComp.dirName, remoteComp.version, "deleteCompOffline");
                continue;
            }

            String localVersion = FakeCompHelper.getVersionFromList(originComps, remoteComp.uniqueName);
            // A component absent from the requested list gets "0.0.0" as its local version before
            // comparison.
            if (TextUtils.isEmpty(localVersion)) {
                localVersion = "0.0.0";
            }
            if (VersionUtils.largerVersion(localVersion, remoteComp.version)) {
                b_2.c(TAG, "[Find new component fetchCompInfo]: " + remoteComp.toString());
                downloadIds.add(remoteComp.uniqueName);
                CompDownloadInfo compDownloadInfo = new CompDownloadInfo(remoteComp, localVersion);
                // The per-request map starts as an empty HashMap, so for execute it is usually
                // empty rather than null; both cases give the defaults of not immediate and
                // priority 2.
                if (fetchCompInfoMap == null) {
                    b_2.c(TAG, "[Find new component]fetchCompInfoMap is null ");
                    compDownloadInfo.downloadImmediately = false;
                    compDownloadInfo.downloadPriority = 2;
                } else {
                    FetchCompInfo fetchCompInfo = (FetchCompInfo) SafeCalls.get(fetchCompInfoMap, remoteComp.uniqueName);
                    if (fetchCompInfo != null) {
                        compDownloadInfo.downloadImmediately = fetchCompInfo.isDownloadImmediately();
                        compDownloadInfo.downloadPriority = fetchCompInfo.getDownloadPriority();
                    } else {
                        compDownloadInfo.downloadImmediately = false;
                        compDownloadInfo.downloadPriority = 2;
                    }
                }
                downloadTaskList.add(compDownloadInfo);
            }

        }

        // Exactly one notifyUpdateStart call is made per response. It passes the ids to
        // download, or null when nothing is newer, so listeners waiting on a start notice are
        // always released.
        if (SafeCalls.size(downloadTaskList) > 0) {
            VitaManagerImpl vitaManagerImpl = (VitaManagerImpl) VitaContext.getVitaManager();
            // downloadIds holds the uniqueName of each queued task; the metric is recorded and
            // downloads are queued before the list is returned.
            vitaManagerImpl.notifyUpdateStart(downloadIds);
            ApmTool.metricComponentUpdateEvent(downloadTaskList);

            VitaDownload.downloadList(downloadTaskList);

            return downloadTaskList;
        } else {
            VitaManagerImpl vitaManagerImpl = (VitaManagerImpl) VitaContext.getVitaManager();
            vitaManagerImpl.notifyUpdateStart(null);

            // No newer version found
            return null;
        }
    }

    /**
     * Per-component request entry; the SerializedName values are the wire keys, and toString
     * leaves out bizTypes.
     */
    public static class UpdateComp implements Serializable {
        private static final long serialVersionUID = -3671266792271756099L;
        @SerializedName("cpnt_id")
        String name;
        @SerializedName("version")
        String currentVersion;
        @SerializedName("build_no")
        String buildNumber;
        @SerializedName("private_properties")
        String privateProperties;

        @SerializedName("bizTypes")
        List<String> bizTypes;

        /**
         * Copies four fields from the local info and leaves bizTypes null; the fake and
         * offline-index factories fill fewer fields.
         */
        public static UpdateComp fromLocalComp(LocalComponentInfo compInfo) {
            return new UpdateComp(compInfo.uniqueName, compInfo.version, compInfo.buildNumber, compInfo.privateProperties, null);
        }

        public static UpdateComp fromFakeComp(String compKey, String version) {
            return new UpdateComp(compKey, version, null, null, null);
        }

        public static UpdateComp fromOfflineIndexComp(String compKey, String version, String buildNo) {
            return new UpdateComp(compKey, version, buildNo, null, null);
        }

        /**
         * Null entries are skipped, and null or empty input gives a new empty list, never null.
         */
        public static List<UpdateComp> fromLocalComp(Collection<LocalComponentInfo> compInfos) {
            if (compInfos == null || compInfos.size() <= 0) {
                return new ArrayList<>(0);
            }
            List<UpdateComp> result = new ArrayList<>();
            for (LocalComponentInfo compInfo : compInfos) {
                if (compInfo != null) {
                    result.add(fromLocalComp(compInfo));
                }
            }
            return result;
        }

        public UpdateComp(String name, String currentVersion, String buildNumber, String privateProperties, List<String> bizTypes) {
            this.name = name;
            this.currentVersion = currentVersion;
            this.buildNumber = buildNumber;
            this.privateProperties = privateProperties;
            this.bizTypes = bizTypes;
        }

        @Override
        public String toString() {
            return "Component. cpnt_id: " + this.name + "; version: " + this.currentVersion +
                    "; build_no: " + this.buildNumber + "; private_properties: " + this.privateProperties + "\n";
        }
    }

    /**
     * Request body; fetchCompInfoMap is transient, so Gson leaves it out of the logged and sent
     * form, and it starts as an empty map rather than null.
     */
    protected static class VitaUpdateRequest implements Serializable {
        private static final long serialVersionUID = 7862851087202527457L;

        @SerializedName(REQUEST_COMPONENTS)
        List<UpdateComp> compList;

        @SerializedName(REQUEST_INDEXES)
        List<UpdateComp> indices;

        transient Map<String, FetchCompInfo> fetchCompInfoMap = new HashMap<>();

    }

    /**
     * Parsed response body; the list fields may be null when the server omits them.
     */
    protected static class VitaUpdateResp implements Serializable {
        private static final long serialVersionUID = 7469613562073147019L;

        @SerializedName("latest")
        List<RemoteComponentInfo> componentList;

        @SerializedName("delay_time")
        int delayTime;

        @SerializedName("help_msg")
        String helpMsg;

        @SerializedName("abandon_list")
        List<String> abandonList;

        @SerializedName("indices")
        List<OfflineIndexComponentInfo> indices;

        /**
         * Looks only at componentList, so a response carrying only abandonList or indices counts
         * as empty: auto-clean runs, yet those lists are still applied.
         */
        boolean isEmpty() {
            return componentList == null || componentList.isEmpty();
        }
    }

    /**
     * Called once per default-callback response: true with the pruned data and task list, or false
     * with null data and list on an HTTP or transport failure.
     */
    protected interface OnCheckUpdateListener {
        void onCheckUpdate(boolean success, FetchReporter.FetchResult info, VitaUpdateResp data, List<CompDownloadInfo> downloadList);
    }
}
