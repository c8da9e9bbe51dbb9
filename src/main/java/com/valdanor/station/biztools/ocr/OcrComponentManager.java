/*
 * Decides whether the four OCR pipeline components are downloaded and complete, returns their
 * model directories when they are, and otherwise starts a download and records the outcome. A
 * caller gathers components with getComponents, passes them to getOcrPathList, and later frees
 * them with releaseComponents. getOcrPathList stores the onlyComp flag and the callback on the
 * shared singleton. fetchComponents runs that callback on an IO thread once every component has
 * fetched successfully. Timing, call count and retry count build up across calls until resetState
 * clears them, and results go out through reportResult as custom reports.
 */
package com.valdanor.station.biztools.ocr;

import android.text.TextUtils;

import com.dorridex.station.StationOcr;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.FetchReporter.FetchEndInfo;
import com.valdanor.pinduoduo.arch.vita.FetchReporter.FetchOutcome;
import com.valdanor.pinduoduo.arch.vita.FetchReporter.FetchResultType;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.fs.component2.VitaComp;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.report.ReportManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OcrComponentManager {

    private static final String LOG_TAG = "VitaOcrComponent";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile OcrComponentManager sInstance;

    /**
     * Its size of four matches the literal 4 checked in getOcrPathList. Its order sets which
     * missing id is reported first and where getComponents stops.
     */
    public static final List<String> PIPELINE_COMPONENTS = Arrays.asList(
          "com.valdanor.pinduoduo.component.stationOcr.phone_pipeline",
          "com.valdanor.pinduoduo.component.stationOcr.barcode_pipeline",
          "com.valdanor.pinduoduo.component.stationOcr.name_pipeline",
          "com.valdanor.pinduoduo.component.stationOcr.basicComponent"
    );
    /**
     * Holds the onlyComp flag of the latest getOcrPathList call; sendReadyNotify broadcasts only
     * while it is true.
     */
    private volatile boolean mReady;
    /**
     * Set by getOcrPathList and read later on the fetch reporter's thread, which is why it is
     * volatile.
     */
    private volatile Runnable mCallback;
    /**
     * Counts forced fetches since the last resetState; getOcrPathList lets it reach at most one.
     */
    private int mFetchTime;
    /**
     * Set on the first getOcrPathList call after a reset, so every create cost_time is measured
     * from that moment, not from each call.
     */
    private long mStartTime;
    /**
     * Incremented on each getOcrPathList call and sent as the create_count tag.
     */
    private int mCreateCount;
    /**
     * First phone model file name that verifyComponentPaths could not find; reported with
     * comp_not_valid and then cleared.
     */
    private String mFirstComponentId;

    public static OcrComponentManager getInstance() {
        if (sInstance == null) {
            synchronized (OcrComponentManager.class) {
                if (sInstance == null) {
                    sInstance = new OcrComponentManager();
                }
            }
        }
        return sInstance;
    }

    private OcrComponentManager() {
    }

    /**
     * 1 此次只接受 已就绪组件
     * 2 否则返回null，吊起拉取组件的流程，onlyComp时发送组件状态通知
     * 3 拉取失败相关报错在fetchComponents和getOcrPathList中有埋点上报
     * 4 返回pathList，就绪成功在getOcrPathList上报
     */
    public List<String> getOcrPathList(List<VitaComp> compFiles, final boolean onlyComp,
          final Runnable callback) {
        // Returns one directory per component only when exactly four components arrive and their
        // files cover every phone model file; otherwise returns null after reporting and possibly
        // fetching.
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
        this.mReady = onlyComp;
        this.mCallback = callback;
        mCreateCount++;
        // 只要存在过一次组件不匹配，就会进行二次兜底
        if (NullSafeOps.safeListSize(compFiles) != PIPELINE_COMPONENTS.size()) {
            Logger.i(LOG_TAG, "getOcrPathList not exist");
            // Ids still left after removing the received ones are the missing ones. For example,
            // with only phone_pipeline and barcode_pipeline present, name_pipeline is reported.
            List<String> compIds = new ArrayList<>(PIPELINE_COMPONENTS);
            Iterator<VitaComp> j = NullSafeOps.safeListIterator(compFiles);
            while (j.hasNext()) {
                VitaComp comp = j.next();
                compIds.remove(comp.getCompId());
            }
            String compId = compIds.isEmpty() ? "" : (String) NullSafeOps.safeListGet(compIds, 0);
            reportResult("create", "fail", compId, "comp_not_exist",
                  System.currentTimeMillis() - mStartTime);
        } else {
            List<String> pathList = collectComponentPaths(compFiles);
            // Null means a null entry was met or a model file was missing from the listings.
            if (pathList != null && NullSafeOps.safeListSize(pathList) == 4) {
                Logger.i(LOG_TAG, "getOcrPathList valid");
                // Has an effect only when onlyComp is true, because mReady was set from it above.
                sendReadyNotify(true);
                reportResult("create", "success", "", onlyComp ? "comp_only" : "comp_first",
                      System.currentTimeMillis() - mStartTime);
                return pathList;
            }

            Logger.i(LOG_TAG, "getOcrPathList pathList not valid");
            reportResult("create", "fail", mFirstComponentId, "comp_not_valid",
                  System.currentTimeMillis() - mStartTime);
            // Cleared so the next verification records its own first missing file instead of
            // keeping this one.
            mFirstComponentId = null;
        }

        // comp_first 时仅预加载；comp_only 时最多重新拉取一次
        if (!onlyComp) {
            // Preload only; no reporter is attached, so mCallback is not run from this path.
            fetchComponents(false, "fail_retry");
            reportResult("create", "fail", "", "comp_first",
                  System.currentTimeMillis() - mStartTime);
        } else {
            // Allows one forced fetch per reset; later failing calls just log and return null.
            if (mFetchTime < 1) {
                mFetchTime++;
                // Tells listeners that components are not ready before the forced fetch begins.
                sendReadyNotify(false);
                fetchComponents(true, "fail_retry");
            } else {
                Logger.i(LOG_TAG, "has fetched, mFetchTime: %", mFetchTime);
            }
        }

        return null;
    }

    /**
     * Broadcasts the readiness status only when the latest call asked for onlyComp.
     */
    private void sendReadyNotify(boolean success) {
        if (!mReady) {
            return;
        }
        Logger.i(LOG_TAG, "sendNotify ready: " + (success ? "true" : "false"));
        JsonMessage message = new JsonMessage("message_ocr_comp_status_change");
        message.put("status", success);
        MessageCenter2.getInstance().sendMessage(message);
    }

    /**
     * Returns null if any entry is null or verification fails. Every file listing goes to
     * verification, but only one model directory per component is returned.
     */
    private List<String> collectComponentPaths(List<VitaComp> compFiles) {
        List<String> ocrComponentPaths = new ArrayList<>();
        List<String> ocrOnlyPaths = new ArrayList<>();
        Iterator<VitaComp> i = NullSafeOps.safeListIterator(compFiles);
        while (i.hasNext()) {
            VitaComp vitaCompFile = i.next();
            if (vitaCompFile == null) {
                return null;
            }
            Logger.i(LOG_TAG, "loadComp %s %s", vitaCompFile.getCompId(),
                  vitaCompFile.getVersion2());
            // Four components yield four directory strings, which is what the size check in
            // getOcrPathList expects.
            ocrOnlyPaths.add(vitaCompFile.getRootDir2() + "/assets/dataPhoneNew/");
            ocrComponentPaths.addAll(vitaCompFile.listFiles2());
        }
        if (!verifyComponentPaths(ocrComponentPaths)) {
            return null;
        }
        return ocrOnlyPaths;
    }

    /**
     * True only when each phone model file name that StationOcr lists appears in the listings as
     * "assets/dataPhoneNew/<name>".
     */
    private boolean verifyComponentPaths(List<String> pathList) {
        List<String> phoneModelList = null;
        try {
            phoneModelList = StationOcr.getPhoneModelFileList();
        } catch (Exception e) {
            Logger.e(LOG_TAG, e);
        }
        // An exception or an empty model list counts as failure.
        if (phoneModelList == null || NullSafeOps.safeListSize(phoneModelList) <= 0) {
            return false;
        }
        int existCount = 0;
        Iterator<String> k = NullSafeOps.safeListIterator(phoneModelList);
        while (k.hasNext()) {
            String phoneModelFile = k.next();
            // Empty names are skipped and are neither counted as found nor recorded as missing.
            if (!TextUtils.isEmpty(phoneModelFile)) {
                if (pathList == null || !pathList.contains(
                      "assets/dataPhoneNew/" + phoneModelFile)) {
                    if (TextUtils.isEmpty(mFirstComponentId)) {
                        mFirstComponentId = phoneModelFile;
                    }
                } else {
                    existCount++;
                }
            }
        }

        return existCount == NullSafeOps.safeListSize(phoneModelList);
    }

    /**
     * 拉取结束回调中上报结果
     * 通过hashMap统计全部组件拉取成功后触发拉取回调
     */
    public void fetchComponents(boolean onlyFetch, String source) {
        List<String> components = PIPELINE_COMPONENTS;
        Logger.i(LOG_TAG, "start fetch Component scene %s", source);

        // Preloading returns at once, with no per-component reporting.
        if (!onlyFetch) {
            VitaManager.getInstance().preloadComps(components);
            return;
        }

        final long startTime = System.currentTimeMillis();
        VitaManager.getInstance().fetchComps(components, new FetchReporter() {

            // Per-component state: 1 pending, 2 ended, 3 failed or missing locally, 4 usable. Only
            // 4 counts toward completion.
            private final Map<String, Integer> compCounts = new HashMap<>();

            {
                final Iterator<String> i = NullSafeOps.safeListIterator(components);
                while (i.hasNext()) {
                    String compId = i.next();
                    if (!TextUtils.isEmpty(compId)) {
                        NullSafeOps.safeMapPut(compCounts, compId, 1);
                    }
                }
            }

            @Override
            public void report(String s, FetchOutcome fetchOutcome, String s1) {
            }

            @Override
            public void reportEndInfo(FetchEndInfo fetchEndInfo) {
                String compId = fetchEndInfo.compId;
                FetchOutcome result = fetchEndInfo.result;
                String errorMsg = fetchEndInfo.errorMsg;
                FetchResultType resultType = fetchEndInfo.resultType;
                Logger.i(LOG_TAG,
                      "download, onFetchEnd:%s, errorMsg:%s, UpdateResult:" + result, compId,
                      errorMsg);

                // Marked ended first; the switch below then raises the state to 3 or 4.
                NullSafeOps.safeMapPut(compCounts, compId, 2);

                long costTime = 0;
                if (startTime > 0) {
                    costTime = System.currentTimeMillis() - startTime;
                }

                switch (result) {
                    case SUCCESS:
                        reportResult("fetch_" + source, "success", compId, "", costTime);
                        NullSafeOps.safeMapPut(compCounts, compId, 4);
                        break;
                    case NO_UPDATE:
                        // NO_UPDATE with nothing stored locally leaves the component unusable, so
                        // it is treated like a failure.
                        if (resultType != FetchResultType.NO_UPDATE_LOCAL_NULL) {
                            reportResult("fetch_" + source, "no_update", compId, "", costTime);
                            NullSafeOps.safeMapPut(compCounts, compId, 4);
                        } else {
                            reportResult("fetch_" + source, "local_null", compId, "", costTime);
                            NullSafeOps.safeMapPut(compCounts, compId, 3);
                        }
                        break;
                    case FAIL:
                        reportResult("fetch_" + source, "fail", compId, "", costTime);
                        NullSafeOps.safeMapPut(compCounts, compId, 3);
                        break;
                }

                // Waits until all components are at 4. For example, three at 4 and one at 1
                // returns here. One component at 3 keeps this fetch from ever running the
                // callback.
                Iterator<String> j = NullSafeOps.safeListIterator(components);
                while (j.hasNext()) {
                    String componentId = j.next();
                    if (!compCounts.containsKey(componentId)
                          || UnboxGuard.unboxInteger((Integer) NullSafeOps.safeMapGet(compCounts,
                          componentId)) != 4) {
                        return;
                    }
                }

                // Reads the callback at completion time, so the one from the most recent
                // getOcrPathList call is the one that runs.
                if (mCallback != null) {
                    ThreadPool.getInstance()
                          .ioTask(ThreadBiz.ACT, "", mCallback);
                }
            }
        });
    }


    /**
     * Looks components up in PIPELINE_COMPONENTS order and stops at the first one not available.
     */
    public List<VitaComp> getComponents() {
        List<VitaComp> compFiles = new ArrayList<>();
        Iterator<String> i = NullSafeOps.safeListIterator(PIPELINE_COMPONENTS);
        while (i.hasNext()) {
            String compId = i.next();
            VitaComp compFile = VitaManager.getInstance().getComponentFile(compId);
            // A gap returns only the earlier components, for example two if name_pipeline is
            // absent. getOcrPathList then sees the size mismatch.
            if (compFile == null) {
                return compFiles;
            }
            compFiles.add(compFile);
        }
        return compFiles;
    }

    /**
     * result + scene 查询上报结果 create 为创建阶段的上报，fetch为获取组件的上报
     * component_id 失败时报出是哪个组件未就绪，默认不带
     */
    private void reportResult(String scene, String result, String componentId,
          String reason, long costTime) {

        HashMap<String, Float> floatMap = new HashMap<>();
        // A negative duration is left out rather than reported.
        if (costTime >= 0) {
            NullSafeOps.safeMapPut(floatMap, "cost_time", (float) costTime);
        }

        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "scene", scene);
        // Only create reports carry the call count; fetch reports omit it.
        if (NullSafeOps.safeEquals("create", scene)) {
            NullSafeOps.safeMapPut(tags, "create_count", String.valueOf(mCreateCount));
        }

        // Empty component id, result or reason values are left out of the tags entirely.
        if (!TextUtils.isEmpty(componentId)) {
            NullSafeOps.safeMapPut(tags, "component_id", componentId);
        }
        if (!TextUtils.isEmpty(result)) {
            NullSafeOps.safeMapPut(tags, "result", result);
        }
        if (!TextUtils.isEmpty(reason)) {
            NullSafeOps.safeMapPut(tags, "reason", reason);
        }

        CustomReport report = new CustomReport.CustomReportBuilder()
              .setFloatFields(floatMap)
              .setTags(tags)
              .setReportId(91489L).build();
        ReportManager.getInstance().report(report);
        Logger.i(LOG_TAG, "reportResult: %s, %s", tags, floatMap);
    }

    public void releaseComponents(List<VitaComp> compFiles) {
        // Releases each component, typically the list obtained from getComponents.
        Iterator<VitaComp> i = NullSafeOps.safeListIterator(compFiles);
        while (i.hasNext()) {
            i.next().release();
        }
    }

    public void resetState() {
        // Restarts timing, call counting and the one-fetch allowance; mReady and mCallback keep
        // their last values.
        Logger.i(LOG_TAG, "init");
        mFetchTime = 0;
        mStartTime = 0;
        mCreateCount = 0;
    }
}
