/*
 * Tracks auto-downloaded components that can be deleted when rarely used, and keeps enough
 * metadata to still list them after deletion. The public schedule methods post work to a
 * background worker handler. tryAutoClean checks protection, the prefix lists and the cold-start
 * visit thresholds before cleanComponent deletes the files and records the version, build number,
 * size in KB and manifest file set. downloadIndex fetches a signed zip and stores the file names
 * found in its index JSON. Three preference stores are keyed by the component's unique name, and
 * listComponents and findComponent answer from the info store. loadConfig sets thresholds and
 * prefix lists, then prunes records for components that are installed but no longer eligible.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.fs.provider.ComponentEntry;
import com.valdanor.pinduoduo.arch.vita.fs.provider.ComponentProvider;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ComponentReporter;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import xmg.mobilebase.util.bytes.StreamUtils;

/**
 * Process-wide singleton that also serves as a ComponentProvider, so components recorded here can
 * be listed and looked up like installed ones.
 */
public class AutoDownloadCompHelper implements ComponentProvider {

    /**
     * Config-center key holding a JSON object with cleanMonitorDays, cleanMonitorCount,
     * compPrefixWhiteList, cleanCompPrefixList and recoveryCount; loadConfig parses it.
     */
    private final String cleanConfigKey = "component.auto_comp_clean_config";

    /**
     * Appended to a component's unique name to form its sibling keys in offlineCompInfoStore.
     * Every loop over all keys skips names ending in these suffixes, so that only bare component
     * names count as components.
     */
    private final String buildNoSuffix = "_buildNo", sizeSuffix = "_size";

    /**
     * Name of the index entry inside the downloaded zip is the component's unique name followed by
     * this suffix.
     */
    private final String indexFileSuffix = "_index.json";

    // 标记是否已经更新过部分删除组件的大小
    private final String updateSizeFlagKey = "auto_clean_update_size_5940";

    /**
     * In-memory copy of each component's index file set, keyed by unique name; it is written
     * alongside offlineIndexStore and dropped in removeIndex.
     */
    private final Map<String, Set<String>> indexCache = new ConcurrentHashMap<>();

    private final Set<String> pendingKeys = Collections.synchronizedSet(new HashSet<>());

    /**
     * Created eagerly, so the constructor's config load is posted as soon as the class is
     * initialised.
     */
    private static final AutoDownloadCompHelper instance = new AutoDownloadCompHelper();

    /**
     * Minimum number of days from getColdCountAndDays before a component qualifies for cleaning;
     * it must be met together with cleanMonitorCount.
     */
    private int cleanMonitorDays = 15;

    /**
     * Minimum cold-start count from getColdCountAndDays before a component qualifies for cleaning.
     */
    private int cleanMonitorCount = 100;

    /**
     * Prefixes that exempt a component from auto clean; they are checked before
     * cleanCompPrefixList, so a match here wins even if the component also matches the clean list.
     */
    private final List<String> compPrefixWhiteList = new ArrayList<>();

    /**
     * Only components whose key starts with one of these prefixes are considered for auto clean;
     * an empty list means nothing is cleaned automatically.
     */
    private final List<String> cleanCompPrefixList = new ArrayList<>();

    private int recoveryCount = 3;

    /**
     * Maps a component's unique name to the set of file names from its manifest or downloaded
     * index.
     */
    private final ExtendedPreferences offlineIndexStore = VitaContext.getDelegate().createFetcher("vita_comp_offline_index", false, null);

    /**
     * Cleared per component in removeIndex; nothing else in this class writes to it.
     */
    private final ExtendedPreferences offlineVisitCountStore = VitaContext.getDelegate().createFetcher("vita_comp_offline_visit_count", false, null);

    /**
     * Per component, holds the version under the bare name, the build number under name plus
     * _buildNo, and the deleted size in KB under name plus _size. A bare-name entry is what
     * listComponents and findComponent treat as a known component.
     */
    private final ExtendedPreferences offlineCompInfoStore = VitaContext.getDelegate().createFetcher("vita_comp_offline_comp_info_index", false, null);


    private AutoDownloadCompHelper() {
        // Outside the main process nothing is loaded, so the thresholds and prefix lists keep
        // their defaults and stay empty there.
        if (!VitaUtils.isMainProcess()) {
            return;
        }
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("AutoDownloadCompHelper#AutoDownloadCompHelper", this::loadConfig);
    }

    /**
     * Does nothing while auto clean is switched off; otherwise it persists the index on the worker
     * handler instead of in the download callback's thread.
     */
    private void updateIndexAsync(final String compKey, final String version, final String buildNo, final Set<String> indexSet) {
        if (!ABUtils.isCompAutoClean()) {
            return;
        }
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("AutoDownloadCompHelper#updateIndex2", () -> saveIndex(compKey, indexSet, version, buildNo));
    }

    /**
     * One-time migration of stored sizes that look like bytes rather than KB. For each key in the
     * config map, a stored size above ten times the configured value is divided by 1024. Example:
     * config 50 gives a threshold of 500, and a stored 204800 becomes 200. Only keys present in
     * the map are touched.
     */
    private void convertOversizedSizesToKb(String[] keys) {
        //  AB可控制是否开启
        if(!AbTest.instance().isFlowControl("ab_vita_auto_clean_update_size_5910", true)){
            return;
        }
        // 检查是否已经进行过更新
        if (offlineCompInfoStore.getBoolean(updateSizeFlagKey, false)) {
            return;
        }
        // 从配置中心获取组件的体积信息
        ConfigProvider configProvider = VitaContext.getConfigCenter();
        String sizeConfigJson = "";
        if (configProvider != null){
            sizeConfigJson = configProvider.getString("component.auto_clean_update_size", "");
        }
        Map<String, Float> sizeMap = GsonUtil2.fromJsonType(sizeConfigJson, new TypeToken<Map<String, Float>>() {}.getType());
        // An empty or unparsable config returns before the done flag is set, so the migration is
        // tried again on the next report until a non-empty map arrives.
        if (sizeMap == null || sizeMap.isEmpty()) {
            return;
        }

        // 遍历所有保存的组件大小
        for (String key : keys) {
            float size = offlineCompInfoStore.getFloat(key + sizeSuffix, 0);
            // 检查当前 key 是否在 sizeMap 中
            if (sizeMap.containsKey(key) && NullSafeOps.safeMapGet(sizeMap, key) != null) {
                float basePb = UnboxGuard.unboxFloat((Float) NullSafeOps.safeMapGet(sizeMap, key)) * 10; // 配置值的 10 倍作为阈值
                // 如果当前保存的 size 大于该阈值，则修改为 size / 1024
                if (size > basePb) {
                    offlineCompInfoStore.putFloat(key + sizeSuffix, size / 1024).commit();
                }
            }
        }
        // 标记更新完成，确保只执行一次
        offlineCompInfoStore.putBoolean(updateSizeFlagKey, true).commit();
    }


    /**
     * Sums the recorded sizes of all bare component keys and reports the total with the count.
     * Example: two recorded components of 120.5 KB and 80 KB give deleteSize 200.5 and amount 2.
     * The oversized-size correction runs first so that the sum uses KB values.
     */
    private void reportCleanData() {
        String[] compKeys = offlineCompInfoStore.getAllKeys();
        float totalSize = 0;
        long num = 0;
        if (compKeys != null && compKeys.length > 0) {
            //  聚合前修正异常的体积数据
            convertOversizedSizesToKb(compKeys);
            for (String key : compKeys) {
                if (key.endsWith(buildNoSuffix) || key.endsWith(sizeSuffix)) {
                    continue;
                }
                // A component without a recorded size contributes 0 but is still counted in num.
                totalSize = totalSize + offlineCompInfoStore.getFloat(key + sizeSuffix, 0);
                num++;
            }
        }

        Logger.i("Vita.AutoDownloadCompHelper", "report auto download component clean total size, size=%f", totalSize);
        ReportUtil.reportData("autoClean",
                ConcurrentMapBuilder.of(
                        "type", "deleteSum"
                ).put(
                        "deviceOptExpValue", ComponentReporter.getConfigValue("ab_storage_low_system_device_opt", "0")
                ).getMap(),
                null,
                ConcurrentMapBuilder.of(
                        "deleteSize", totalSize
                ).getMap(),
                ConcurrentMapBuilder.of(
                        "amount", num
                ).getMap()
        );

    }


    /**
     * Decides whether one component should be deleted. It must be installed, have upgradeType 1,
     * have no backup, match no white-list prefix, match a clean-list prefix, and meet both visit
     * thresholds. Each failed check simply returns.
     */
    private void tryAutoClean(String compKey) {
        // 查询组件是否存在
        LocalComponentInfo localInfo = VitaContext.getFileManager().getLocalComponent(compKey);
        if (localInfo == null) {
            return;
        }
        // 判断组件是否存在并且为自动下载组件
        if (localInfo.upgradeType != 1) {
            return;
        }
        // 受保护的组件不进行清理
        if (isProtected(compKey)) {
            return;
        }
        // 是否在组件白名单中，不进行清理
        boolean isInCompPrefixWhiteList = false;
        Iterator<String> whiteListIterator = NullSafeOps.safeListIterator(compPrefixWhiteList);
        while (whiteListIterator.hasNext()) {
            String prefix = whiteListIterator.next();
            if (!TextUtils.isEmpty(prefix) && compKey.startsWith(prefix)) {
                isInCompPrefixWhiteList = true;
                break;
            }
        }
        if (isInCompPrefixWhiteList) { // 是白名单中，不进行清理
            Logger.i("Vita.AutoDownloadCompHelper", "component is in white list, key=%s", compKey);
            return;
        }
        // 是否在指定清理前缀列表中，不在则不进行清理
        boolean isInCompPrefixList = false;
        Iterator<String> cleanListIterator = NullSafeOps.safeListIterator(cleanCompPrefixList);
        while (cleanListIterator.hasNext()) {
            String prefix = cleanListIterator.next();
            if (!TextUtils.isEmpty(prefix) && compKey.startsWith(prefix)) {
                isInCompPrefixList = true;
                break;
            }
        }
        if (isInCompPrefixList) {
            // 组件是否超过访问阈值
            Pair<Integer, Integer> pair = CompResourceVisitHelper.getInstance().getColdCountAndDays(compKey);
            Logger.i("Vita.AutoDownloadCompHelper", "check auto download component: key=%s coldStart=%d  days=%d", compKey, pair.first, pair.second);
            if (UnboxGuard.unboxInteger(pair.first) >= cleanMonitorCount && UnboxGuard.unboxInteger(pair.second) >= cleanMonitorDays) {
                //  执行清理
                cleanComponent(compKey, "deleteAuto");
            }
        }
    }


    /**
     * Replaces the cached and persisted index for a component with the downloaded set, together
     * with its version and build number. The size entry is left as it was.
     */
    private void saveIndex(String compKey, Set indexSet, String version, String buildNo) {
        indexCache.remove(compKey);
        NullSafeOps.safeMapPut(indexCache, compKey, indexSet);
        offlineCompInfoStore.putString(compKey, version).commit();
        offlineCompInfoStore.putString(compKey + buildNoSuffix, buildNo).commit();
        offlineIndexStore.putStringSet(compKey, indexSet).commit();
        Logger.i("Vita.AutoDownloadCompHelper", "update index success, key=%s version=%s fileSize=%d", compKey, version, indexSet.size());
    }


    /**
     * Downloads the component's index zip and, once its signature checks out, extracts the file
     * names from the index JSON and stores them through updateIndexAsync. Each early exit in the
     * callback removes the download record by id.
     */
    private void downloadIndex(final OfflineIndexComponentInfo info) {
        DownloadRequest.RequestBuilder builder = new DownloadRequest.RequestBuilder();
        // When this flow control is on, the request is tagged with the download channel; otherwise
        // only the URL is set.
        if (AbTest.instance().isFlowControl("ab_vita_auto_download_business_5980", true)) {
            builder.setUrl(info.getIndexUrl()).setTag("vita_download_channel");
        } else {
            builder.setUrl(info.getIndexUrl());
        }
        DownloadCaller<DownloadResponse> call = IrisDownloadService.getInstance().newCaller(builder.build());
        if (call != null) {
            call.startWithCallback(new DownloadCallback() {
                public void handleResponse(DownloadResponse response) {
                    FileInputStream fis = null;
                    InputStream is = null;
                    ZipFile zip = null;
                    try {
                        // Total size of the download in bytes is converted to KB for the report,
                        // for example 3072 bytes becomes 3.0.
                        float size = (float) response.getTotalSize() / 1024;
                        String filePath = response.getFileSavePath();
                        if (TextUtils.isEmpty(filePath)) {
                            Logger.w("Vita.AutoDownloadCompHelper", "file path is empty!");
                            IrisDownloadService.getInstance().removeInfoById(response.getId());
                            return;
                        }
                        File zipFile = new File(filePath);
                        if (!zipFile.exists()) {
                            Logger.w("Vita.AutoDownloadCompHelper", "zip file is not exists!");
                            IrisDownloadService.getInstance().removeInfoById(response.getId());
                            return;
                        }
                        fis = new FileInputStream(zipFile);
                        Map<String, String> headers = response.getHeaders();
                        if (headers != null) {
                            // A digest header on the response replaces the sign key carried in
                            // info, so verification uses the server's value when one is present.
                            String signKey = (String) NullSafeOps.safeMapGet(headers, "x-pos-meta-digest");
                            if (!TextUtils.isEmpty(signKey)) {
                                info.setIndexSignKey(signKey);
                            }
                        }
                        //校验签名
                        boolean isVerifySignature = VitaUtils.verifySignature(info.getIndexSignKey(), fis);
                        if (!isVerifySignature) {
                            Logger.w("Vita.AutoDownloadCompHelper", "verify failed, compKey=%s", info.getUniqueName());
                            IrisDownloadService.getInstance().removeInfoById(response.getId());
                            return;
                        }
                        zip = new ZipFile(filePath);
                        ZipEntry ze = zip.getEntry(info.getUniqueName() + indexFileSuffix);
                        if (ze == null) { // index文件不存在
                            Logger.w("Vita.AutoDownloadCompHelper", "index file not exist;");
                            IrisDownloadService.getInstance().removeInfoById(response.getId());
                            return;
                        }
                        is = zip.getInputStream(ze);
                        // Reads the index entry fully into memory in 1024-byte chunks, since the
                        // JSON parser needs the whole text.
                        byte[] temps = new byte[1024];
                        int readSize;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        while ((readSize = is.read(temps, 0, 1024)) != -1) {
                            bos.write(temps, 0, readSize);
                        }
                        byte[] indexFileBytes = bos.toByteArray();
                        // Only the top-level keys of the index JSON are kept; they form the
                        // component's file set, and their values are ignored.
                        JSONObject indexSet = new JSONObject(new String(indexFileBytes, "UTF-8"));
                        Set<String> set = new HashSet<>();
                        Iterator<String> keys = indexSet.keys();
                        while (keys.hasNext()) {
                            set.add(keys.next());
                        }
                        Logger.i("Vita.AutoDownloadCompHelper", "start to update index, compKey=%s  version=%s  fileSize=%d", info.getUniqueName(), info.getVersion(), set.size());
                        updateIndexAsync(info.getUniqueName(), info.getVersion(), info.getBuildNumber(), set);
                        IrisDownloadService.getInstance().removeInfoById(response.getId());
                        ReportUtil.reportData("autoClean",
                                ConcurrentMapBuilder.of(
                                        "type", "downloadIndex"
                                ).put(
                                        "componentId", CompIdUtils.getCompId(info.getUniqueName())
                                ).put(
                                        "deviceOptExpValue", ComponentReporter.getConfigValue("ab_storage_low_system_device_opt", "0")
                                ).getMap(),
                                ConcurrentMapBuilder.of(
                                        "version", info.getVersion()
                                ).getMap(),
                                ConcurrentMapBuilder.of(
                                        "downloadSize", size
                                ).getMap(), null
                        );
                    } catch (Throwable e) {
                        // Any failure while reading, verifying or parsing lands here: it is logged
                        // and reported with code 29, and no index is stored.
                        Logger.e("Vita.AutoDownloadCompHelper", "verity failed", e);
                        VitaContext.getModuleProvider().getReporter().reportCodeMessage(29, "verity failed, " + NullSafeOps.safeThrowableMessage(e));
                    } finally {
                        // Closes the file stream, the entry stream and the zip on every path,
                        // including the early returns.
                        StreamUtils.closeQuietly(fis);
                        StreamUtils.closeQuietly(is);
                        try {
                            if (zip != null) {
                                zip.close();
                            }
                        } catch (IOException e) {
                            Logger.e("Vita.AutoDownloadCompHelper", "close zip file error", e);
                        }
                    }
                }

                @Override
                public void onCompleted(Object o) {
                    // The downloader hands back an Object that is cast to DownloadResponse before
                    // it is processed.
                    handleResponse((DownloadResponse) o);
                }

                @Override
                public void onProgress(long current, long total) {

                }
            });
        }
    }

    /**
     * Reads the clean config, falling back to an empty object so the defaults remain. A missing
     * field keeps its current value, and a parse error partway through keeps whatever was set
     * before it. The prefix lists are appended to, not replaced.
     */
    private void loadConfig() {
        ConfigProvider configProvider = VitaContext.getConfigCenter();
        String cleanConfigJson = "{}";
        if (configProvider != null) {
            cleanConfigJson = configProvider.getString(cleanConfigKey, cleanConfigJson);
        }
        try {
            JSONObject cleanConfig = new JSONObject(cleanConfigJson);
            cleanMonitorDays = cleanConfig.optInt("cleanMonitorDays", cleanMonitorDays);
            cleanMonitorCount = cleanConfig.optInt("cleanMonitorCount", cleanMonitorCount);
            //  白名单前缀（不进行清理的前缀）
            JSONArray whiteList = cleanConfig.optJSONArray("compPrefixWhiteList");
            if (whiteList != null) {
                for (int i = 0; i < whiteList.length(); i++) {
                    compPrefixWhiteList.add(whiteList.getString(i));
                }
            }
            // 指定清理组件前缀列表
            JSONArray cleanList = cleanConfig.optJSONArray("cleanCompPrefixList");
            if (cleanList != null) {
                for (int i = 0; i < cleanList.length(); i++) {
                    cleanCompPrefixList.add(cleanList.getString(i));
                }
            }
            recoveryCount = cleanConfig.optInt("recoveryCount", recoveryCount);
        } catch (Exception e) {
            Logger.e("Vita.AutoDownloadCompHelper", "parse config error", e);
        }

        // Drops records for components that are installed again but are no longer auto-download or
        // now have a backup. A record whose component is absent locally is kept, because that is
        // the deleted state this class tracks.
        String[] compKeys = offlineCompInfoStore.getAllKeys();
        if (compKeys != null) {
            for (String key : compKeys) {
                if (key.endsWith(buildNoSuffix) || key.endsWith(sizeSuffix)) {
                    continue;
                }
                LocalComponentInfo localInfo = VitaContext.getFileManager().getLocalComponent(key);
                if (localInfo != null && (localInfo.upgradeType != 1 || isProtected(key))) {
                    Logger.i("Vita.AutoDownloadCompHelper", "remove offline index because of component upgrade type is not auto，key=%s", key);
                    removeIndex(key);
                }
            }
        }


    }

    public static AutoDownloadCompHelper getInstance() {
        return instance;
    }

    private void removeIndex(String uniqueName) {
        if (TextUtils.isEmpty(uniqueName)) {
            return;
        }
        // When auto clean is off, removal does nothing. Otherwise the index file set, metadata,
        // visit count and cache are all cleared.
        if (!ABUtils.isCompAutoClean()) {
            return;
        }
        offlineVisitCountStore.remove(uniqueName).commit();
        offlineIndexStore.remove(uniqueName).commit();
        offlineCompInfoStore.remove(uniqueName).commit();
        offlineCompInfoStore.remove(uniqueName + buildNoSuffix).commit();
        offlineCompInfoStore.remove(uniqueName + sizeSuffix).commit();
        indexCache.remove(uniqueName);
    }

    /**
     * A component counts as protected exactly when the backup component manager reports a backup
     * for it; an empty name is never protected.
     */
    private boolean isProtected(String uniqueName) {
        if (TextUtils.isEmpty(uniqueName)) {
            return false;
        }
        return VitaContext.getBackupComponentManager().hasBackup(uniqueName);
    }

    /**
     * Builds one entry per bare key in the info store. The version defaults to 0.0.0 and the build
     * number to null when the sibling entries are missing.
     */
    @Override
    public List<ComponentEntry> listComponents() {
        List<ComponentEntry> entryList = new ArrayList<>();
        String[] compKeys = offlineCompInfoStore.getAllKeys();
        if (compKeys != null) {
            for (String key : compKeys) {
                if (key.endsWith(buildNoSuffix) || key.endsWith(sizeSuffix)) {
                    continue;
                }
                String version = offlineCompInfoStore.getString(key, "0.0.0");
                String buildNo = offlineCompInfoStore.getString(key + buildNoSuffix, null);
                entryList.add(new ComponentEntry(key, version, buildNo));
            }
        }
        return entryList;
    }

    @Override
    public ComponentEntry findComponent(String uniqueName) {
        // Only the bare name is checked; a name that was never recorded, or whose record was
        // removed by removeIndex, yields null.
        boolean contain = offlineCompInfoStore.contains(uniqueName);
        if (!contain) {
            return null;
        }
        String version = offlineCompInfoStore.getString(uniqueName, "0.0.0");
        String buildNo = offlineCompInfoStore.getString(uniqueName + buildNoSuffix, null);
        return new ComponentEntry(uniqueName, version, buildNo);
    }

    /**
     * Posts an index download for one component. The call is skipped when auto clean is off, when
     * the name or index URL is empty, or when this is not the main process. info must not be null.
     */
    public void scheduleIndexUpdate(final OfflineIndexComponentInfo info) {
        if (!ABUtils.isCompAutoClean()) {
            return;
        }
        if (TextUtils.isEmpty(info.getUniqueName()) || TextUtils.isEmpty(info.getIndexUrl())) {
            return;
        }
        if (!VitaUtils.isMainProcess()) {
            return;
        }
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("AutoDownloadCompHelper#updateIndex", () -> downloadIndex(info));
    }


    /**
     * Deletes a component's files and returns whether removal succeeded together with its size in
     * bytes. The manifest file set and the size are read first, while the component is still
     * installed. Example: 2097152 bytes is stored and reported as 2048.0 KB.
     */
    public Pair<Boolean, Long> cleanComponent(String compKey, String deleteReason) {
        LocalComponentInfo localInfo = VitaContext.getFileManager().getLocalComponent(compKey);
        if (localInfo == null) {
            Logger.e("Vita.AutoDownloadCompHelper", "localInfo is null");
            // An uninstalled component gives false and 0 without touching any store.
            return new Pair<>(false, 0L);
        }
        Logger.i("Vita.AutoDownloadCompHelper", "start to clean auto download component: key=%s", compKey);
        //  保存索引文件
        Set<String> indexSet = new HashSet<>();
        Set<String> fileList = VitaContext.getFileManager().getManifestFiles(compKey);
        if (!EmptyCheckUtils.isEmpty(fileList)) {
            indexSet.addAll(fileList);
        }
        //  获取组件大小
        long compSize = VitaContext.getFileManager().getComponentSize(compKey, VitaContext.getFileManager().getComponentDirPath(compKey));
        boolean cleanSuccess;
        // For deleteAuto with this flow control off (its default), the record is written and
        // reported before removal, whatever the result. Other reasons, or the flow control on,
        // record and report only after a successful removal.
        if (TextUtils.equals(deleteReason, "deleteAuto") && !AbTest.instance().isFlowControl("ab_vita_delete_auto_5890", false)) {
            //  组件清理上报
            offlineCompInfoStore.putString(compKey, localInfo.version).commit();
            offlineCompInfoStore.putString(compKey + buildNoSuffix, localInfo.buildNumber).commit();
            float size = (float) compSize / 1024;
            offlineCompInfoStore.putFloat(compKey + sizeSuffix, size).commit();
            offlineIndexStore.putStringSet(compKey, indexSet).commit();
            NullSafeOps.safeMapPut(indexCache, compKey, indexSet);
            cleanSuccess = VitaContext.getVitaManager().removeComponent(compKey);
            ReportUtil.reportData("autoClean",
                    ConcurrentMapBuilder.of(
                            "type", "deleteAuto"
                    ).put(
                            "componentId", CompIdUtils.getCompId(compKey)
                    ).put(
                            "deviceOptExpValue", ComponentReporter.getConfigValue("ab_storage_low_system_device_opt", "0")
                    ).getMap(),
                    ConcurrentMapBuilder.of(
                            "version", localInfo.version
                    ).getMap(),
                    ConcurrentMapBuilder.of(
                            "deleteSize", size
                    ).getMap(), null
            );
            Logger.i("Vita.AutoDownloadCompHelper", "clean auto download component success, key=%s", compKey);
        } else {
            cleanSuccess = VitaContext.getVitaManager().removeComponent(compKey);
            if (cleanSuccess) {
                //  组件清理上报
                offlineCompInfoStore.putString(compKey, localInfo.version).commit();
                offlineCompInfoStore.putString(compKey + buildNoSuffix, localInfo.buildNumber).commit();
                float size = (float) compSize / 1024;
                offlineCompInfoStore.putFloat(compKey + sizeSuffix, size).commit();
                offlineIndexStore.putStringSet(compKey, indexSet).commit();
                NullSafeOps.safeMapPut(indexCache, compKey, indexSet);
                ReportUtil.reportData("autoClean",
                        ConcurrentMapBuilder.of(
                                "type", "deleteAuto"
                        ).put(
                                "componentId", CompIdUtils.getCompId(compKey)
                        ).put(
                                "deviceOptExpValue", ComponentReporter.getConfigValue("ab_storage_low_system_device_opt", "0")
                        ).getMap(),
                        ConcurrentMapBuilder.of(
                                "version", localInfo.version
                        ).getMap(),
                        ConcurrentMapBuilder.of(
                                "deleteSize", size
                        ).getMap(), null
                );
                Logger.i("Vita.AutoDownloadCompHelper", "clean auto download component success, key=%s", compKey);
            }
        }
        // compSize is returned even when removal failed, so callers must check the first value
        // before counting it as freed.
        return new Pair<>(cleanSuccess, compSize);
    }


    /**
     * Posts tryAutoClean for one component. It is skipped for an empty key, when auto clean is
     * off, or outside the main process.
     */
    public void scheduleAutoClean(final String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            return;
        }
        if (!ABUtils.isCompAutoClean()) {
            return;
        }
        if (!VitaUtils.isMainProcess()) {
            return;
        }
        Runnable task = () -> tryAutoClean(compKey);
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("AutoDownloadCompHelper#execClean", task);
    }


    /**
     * Unlike the other schedule methods, this one has no auto-clean or main-process check before
     * posting the report.
     */
    public void scheduleReportCleanData() {
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("AutoDownloadCompHelper#reportAutoCleanData", this::reportCleanData);
    }

}
