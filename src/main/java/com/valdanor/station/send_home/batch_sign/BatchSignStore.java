/*
 * Process-wide store for batch-sign scanning data, persisted per logged-in user in two key-value
 * stores. Packages being scanned are held in signList; archiving moves them into packageMap under
 * a key made of a timestamp and the offline flag, and each change is written back as JSON. Lookups
 * such as the unscanned count, the duplicate-waybill warning and upload-URL updates walk both
 * collections in memory, so loadCurrentSignList and loadAllPackageMap must run before those
 * lookups see persisted data. settingsKv holds the on/off and offline settings, the signer list
 * and older-format copies of the package data, which the loadLegacy and load…Packages methods read
 * back. infoKv holds the current package data and the migration flag.
 */
package com.valdanor.station.send_home.batch_sign;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.app_toast.utils.ToastHelper;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.scan_component.entity.SignerListResponse;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.send_home.batch_sign.model.BatchSignItemRecord;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BatchSignStore {
    /**
     * Holds settings and the signer list, and under the same key names that infoKv uses it also
     * holds older-format package data.
     */
    private KvStore settingsKv = KvStoreFactory.getKv("BATCH_SIGN_HOME");
    /**
     * Holds the current package JSON, the archived package JSON and the migration flag.
     */
    private KvStore infoKv = KvStoreFactory.getKv("BATCH_SIGN_HOME_V2");

    /**
     * 正在扫描的
     */
    private List<SendHomeData.PackageItem> signList = new ArrayList<>();
    /**
     * 已归档的
     */
    private Map<String, List<SendHomeData.PackageItem>> packageMap = new HashMap<>();

    /**
     * Private constructor; the only instance is created lazily by SingletonHolder, whose class
     * initialisation the JVM performs once and thread-safely.
     */
    private BatchSignStore() {
    }

    private static class SingletonHolder {
        private static final BatchSignStore INSTANCE = new BatchSignStore();
    }

    private boolean isBatchSignEnabled() {
        // Every key in this class ends with the current user's id, so switching users switches
        // data; this setting defaults to enabled.
        return settingsKv.getBoolean("batch_sign_setting_of_" + AppSession.getInstance().getCurrentUser().getUserId(), true);
    }

    private boolean isOfflineScanMode() {
        // Offline scan mode defaults to off when the user has no stored value.
        return settingsKv.getBoolean("batch_scan_mode_offline_of_" + AppSession.getInstance().getCurrentUser().getUserId(), false);
    }

    private void saveAllPackageJson(String json) {
        infoKv.putString("batch_sign_info_of_" + AppSession.getInstance().getCurrentUser().getUserId(), json);
    }


    private String loadAllPackageJson() {
        return infoKv.getString("batch_sign_info_of_" + AppSession.getInstance().getCurrentUser().getUserId(), "");
    }

    private void saveCurrentInfoJson(String json) {
        infoKv.putString("batch_sign_info_current_of_" + AppSession.getInstance().getCurrentUser().getUserId(), json);
    }

    private String loadCurrentInfoJson() {
        return infoKv.getString("batch_sign_info_current_of_" + AppSession.getInstance().getCurrentUser().getUserId(), "");
    }

    private String loadSignerListJson() {
        return settingsKv.getString("batch_singer_list_of_" + AppSession.getInstance().getCurrentUser().getUserId(), "");
    }

    public static BatchSignStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setMigratedSignData(boolean has) {
        infoKv.putBoolean("has_migrate_sign_data_of_" + AppSession.getInstance().getCurrentUser().getUserId(), has);
    }

    public boolean hasMigratedSignData() {
        return infoKv.getBoolean("has_migrate_sign_data_of_" + AppSession.getInstance().getCurrentUser().getUserId(), false);
    }

    /**
     * Counts non-null items whose env flag is false across both the current list and every
     * archived batch. For example, a current list of [A(env=false), B(env=true), null] and one
     * batch [C(env=false)] gives 2.
     */
    public int getUnscannedCount() {
        int unscannedCount = 0;
        if (signList == null || packageMap == null) {
            return unscannedCount;
        }
        Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeIterator(signList);
        while (iterator.hasNext()) {
            SendHomeData.PackageItem item = iterator.next();
            if (item == null || item.env) {
                continue;
            }
            unscannedCount++;
        }
        for (Map.Entry<String, List<SendHomeData.PackageItem>> entry : packageMap.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            Iterator<SendHomeData.PackageItem> entryIterator = NullSafeOps.safeIterator(entry.getValue());
            while (entryIterator.hasNext()) {
                SendHomeData.PackageItem item = entryIterator.next();
                if (item == null || item.env) {
                    continue;
                }
                unscannedCount++;
            }
        }
        return unscannedCount;
    }

    /**
     * Looks up the waybill only in archived batches, not in signList, and stops at the first
     * match. Archive keys end with the offline flag written as "true" or "false", so a match under
     * a key containing "true" shows the first toast message and any other match shows the second.
     * Returns whether a match was found.
     */
    public boolean warnIfScanned(String waybillCode, Activity activity) {
        boolean warn = false;
        boolean alreadyScanned = false;
        for (Map.Entry<String, List<SendHomeData.PackageItem>> entry : packageMap.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeIterator(entry.getValue());
            while (iterator.hasNext()) {
                SendHomeData.PackageItem item = iterator.next();
                if (item == null) {
                    continue;
                }
                if (TextUtils.equals(item.waybillCode, waybillCode)) {
                    alreadyScanned = true;
                    // 归档 key 形如 时间戳_offline
                    String key = entry.getKey();
                    if (!TextUtils.isEmpty(key) && key.contains("true")) {
                        warn = true;
                    }
                    break;
                }
            }
            if (alreadyScanned) {
                break;
            }
        }
        if (alreadyScanned) {
            ToastHelper.showToast(activity, warn ? "已扫描过的面单，请去上传失败列表查看" : "已扫描过的面单，请去待上传列表查看");
        }
        return alreadyScanned;
    }

    /**
     * 更新或创建 package 记录
     *
     * @param pkg      待更新的 package
     * @param position 为 2 时不加入当前列表
     */
    public synchronized void updateOrAddPackage(SendHomeData.PackageItem pkg, int position) {
        boolean found = false;
        // With this experiment flag on (the default), records are matched by savePath alone. With
        // it off, env or offline records match by savePath and all other records match by
        // packageId.
        boolean ab_polish_save_kv_50200 = AbTest.isTrue("ab_polish_save_kv_50200", true);
        for (Map.Entry<String, List<SendHomeData.PackageItem>> entry : packageMap.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeIterator(entry.getValue());
            while (iterator.hasNext()) {
                SendHomeData.PackageItem item = iterator.next();
                if (item == null) {
                    continue;
                }
                // 找到就更新
                if (ab_polish_save_kv_50200) {
                    if (!TextUtils.equals(item.savePath, pkg.savePath)) {
                        continue;
                    }
                    item.uploadUrl = pkg.uploadUrl;
                } else {
                    if (item.env) {
                        if (!TextUtils.equals(item.savePath, pkg.savePath)) {
                            continue;
                        }
                        item.uploadUrl = pkg.uploadUrl;
                    } else if (item.offline) {
                        if (!TextUtils.equals(item.savePath, pkg.savePath)) {
                            continue;
                        }
                        item.uploadUrl = pkg.uploadUrl;
                    } else {
                        if (!TextUtils.equals(item.packageId, pkg.packageId)) {
                            continue;
                        }
                        item.uploadUrl = pkg.uploadUrl;
                    }
                }
                found = true;
                //找到后跳出
                break;
            }
            if (found) {
                break;
            }
        }
        if (!found) {
            boolean foundInSignList = false;
            Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeIterator(signList);
            while (iterator.hasNext()) {
                SendHomeData.PackageItem item = iterator.next();
                if (item == null) {
                    continue;
                }
                if (ab_polish_save_kv_50200) {
                    if (!TextUtils.equals(item.savePath, pkg.savePath)) {
                        continue;
                    }
                    item.uploadUrl = pkg.uploadUrl;
                } else {
                    if (item.env) {
                        if (!TextUtils.equals(item.savePath, pkg.savePath)) {
                            continue;
                        }
                        item.uploadUrl = pkg.uploadUrl;
                    } else if (item.offline) {
                        if (!TextUtils.equals(item.savePath, pkg.savePath)) {
                            continue;
                        }
                        item.uploadUrl = pkg.uploadUrl;
                    } else {
                        if (!TextUtils.equals(item.packageId, pkg.packageId)) {
                            continue;
                        }
                        item.uploadUrl = pkg.uploadUrl;
                    }
                }
                foundInSignList = true;
                break;
            }
            // A new package is added only when it matched nothing, position is not 2, and at least
            // one of these holds: the 3080 experiment is on, position is 0, or a file exists at
            // savePath. For example, position 1 with a missing file and the experiment off is not
            // added.
            if (!foundInSignList && position != 2 && (AbTest.isTrue("ab_station_sign_batch_3080", false) || position == 0 || ImageUtils.isExistingFile(pkg.savePath))) {
                signList.add(pkg);
            }
            saveCurrentInfo();
        } else {
            saveAllPackageJson(JsonUtil.toJson(packageMap));
        }
    }

    public List<SendHomeData.PackageItem> getSignList() {
        return signList;
    }

    public Map<String, List<SendHomeData.PackageItem>> getPackageMap() {
        return packageMap;
    }

    /**
     * Archives only when the current list has items. The signer is written onto each item, and the
     * items are copied into a new list so that clearing signList afterwards leaves the archived
     * batch intact. The archive key is the current time plus "_" plus the offline flag, for
     * example "<time>_true". The current list is saved whether or not anything was archived, so
     * after an archive it is stored as empty.
     */
    public void archiveCurrentBatch(boolean offline, String signer) {
        if (NullSafeOps.safeListSize(signList) > 0) {
            Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeIterator(signList);
            while (iterator.hasNext()) {
                SendHomeData.PackageItem item = iterator.next();
                if (item != null) {
                    item.signer = signer;
                }
            }
            List<SendHomeData.PackageItem> dst = new ArrayList<>();
            dst.addAll(signList);
            NullSafeOps.safeMapPut(packageMap, TimeStamp.getRealLocalTimeV2() + "_" + offline, dst);
            saveAllPackages();
            signList.clear();
        }
        saveCurrentInfo();
    }

    // 保存当前扫描的数据到KV
    public void saveCurrentInfo() {
        saveCurrentInfoJson(JSONFormatUtils.toJson(signList));
    }

    /**
     * Writes the given list in place of the stored current data without touching the in-memory
     * signList, so the two can differ until loadCurrentSignList runs.
     */
    public void saveCurrentList(List<SendHomeData.PackageItem> currentList) {
        String json = JSONFormatUtils.toJson(currentList);
        PLog.i("BatchSignKV" , "saveCurrentInfo: " + json);
        saveCurrentInfoJson(json);
    }

    public void saveAllPackages() {
        // 保存已归档的数据到KV
        saveAllPackageJson(JSONFormatUtils.toJson(packageMap));
    }

    /**
     * Writes the given map in place of the stored archives without touching the in-memory
     * packageMap.
     */
    public void saveAllPackageMap(Map<String, List<SendHomeData.PackageItem>> map) {
        String json = JSONFormatUtils.toJson(map);
        PLog.i("BatchSignKV" , "saveAllPackageInfo: " + json);
        saveAllPackageJson(json);
    }

    /**
     * Replaces signList with the stored list, or with an empty list when nothing is stored or
     * parsing yields null.
     */
    public void loadCurrentSignList() {
        // 恢复 signList
        signList = JSONFormatUtils.fromJson2List(loadCurrentInfoJson(), SendHomeData.PackageItem.class);
        if (signList == null) {
            signList = new ArrayList<>();
        }
    }

    /**
     * Reads the current-list key from settingsKv as the older BatchSignItemRecord type, and
     * returns an empty list rather than null.
     */
    public List<BatchSignItemRecord> loadLegacyCurrentInfo() {
        String kv1OldInfoCurrent = settingsKv.getString("batch_sign_info_current_of_" + AppSession.getInstance().getCurrentUser().getUserId(), "");
        PLog.i("BatchSignKV" , "getKv1OldPkgInfoCurrent: " + kv1OldInfoCurrent);
        List<BatchSignItemRecord> oldItemList = JSONFormatUtils.fromJson2List(kv1OldInfoCurrent, BatchSignItemRecord.class);
        return oldItemList != null ? oldItemList : new ArrayList<>();
    }
    /**
     * Reads the same settingsKv key as loadLegacyCurrentInfo but parses it as PackageItem.
     */
    public List<SendHomeData.PackageItem> loadCurrentPackages() {
        String kv1InfoCurrent = settingsKv.getString("batch_sign_info_current_of_" + AppSession.getInstance().getCurrentUser().getUserId(), "");
        PLog.i("BatchSignKV" , "getKv1newPkgInfoCurrent: " + kv1InfoCurrent);
        List<SendHomeData.PackageItem> curPkgItemList = JSONFormatUtils.fromJson2List(kv1InfoCurrent, SendHomeData.PackageItem.class);
        return curPkgItemList != null ? curPkgItemList : new ArrayList<>();
    }

    /**
     * Replaces packageMap with the stored archives, falling back to an empty map so the iterating
     * methods never meet a null map.
     */
    public void loadAllPackageMap() {
        String json = loadAllPackageJson();
        PLog.i("BatchSignKV" , "storeAllPackageInfoMap pkgInfoStr: " + json);
        packageMap = JSONFormatUtils.parseJson(json, new TypeToken<Map<String, List<SendHomeData.PackageItem>>>() {
        });
        if (packageMap == null) {
            packageMap = new HashMap<>();
        }
    }

    /**
     * Reads the archived-batch key from settingsKv as BatchSignItemRecord lists, and returns an
     * empty map rather than null.
     */
    public Map<String, List<BatchSignItemRecord>> loadLegacyPackageMap() {
        String kv1PkgInfo = settingsKv.getString("batch_sign_info_of_" + AppSession.getInstance().getCurrentUser().getUserId(), "");
        PLog.i("BatchSignKV" , "getKv1OldPackageInfoMap: " + kv1PkgInfo);
        Map<String, List<BatchSignItemRecord>> infoMap = JSONFormatUtils.parseJson(kv1PkgInfo, new TypeToken<Map<String, List<BatchSignItemRecord>>>() {
        });
        return infoMap != null ? infoMap : new HashMap<>();
    }

    /**
     * Reads the same settingsKv key as loadLegacyPackageMap but parses its lists as PackageItem.
     */
    public Map<String, List<SendHomeData.PackageItem>> loadPackageMap() {
        String kv1InfoCurrent = settingsKv.getString("batch_sign_info_of_" + AppSession.getInstance().getCurrentUser().getUserId(), "");
        PLog.i("BatchSignKV" , "getKv1NewPackageInfoMap: " + kv1InfoCurrent);
        Map<String, List<SendHomeData.PackageItem>> curPkgItemMap = JSONFormatUtils.parseJson(kv1InfoCurrent, new TypeToken<Map<String, List<SendHomeData.PackageItem>>>() {
        });
        return curPkgItemMap != null ? curPkgItemMap : new HashMap<>();
    }

    /**
     * 删除maxDays天前的 packages 记录
     */
    public void clearOutDatedBatches() {
        int maxDays = 30;
        List<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, List<SendHomeData.PackageItem>> entry : packageMap.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String[] splits = NullSafeOps.safeStringSplit(key, "_");
            if (splits == null || splits.length != 2) {
                continue;
            }
            long scanTime = TimeStamp.getRealLocalTimeV2();
            if (DateTimeUtil.getDays(scanTime) - DateTimeUtil.getDays(SafeCalls.parseLongSafely(splits[0])) > maxDays) {
                toRemove.add(key);
            }
        }
        if (NullSafeOps.safeListSize(toRemove) > 0) {
            PLog.i("BatchSignKV" , "clearOutDateInfo");
            Iterator<String> keyIterator = NullSafeOps.safeIterator(toRemove);
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                List<SendHomeData.PackageItem> list = NullSafeOps.safeMapGet(packageMap, key);
                if (list != null) {
                    Iterator<SendHomeData.PackageItem> itemIterator = NullSafeOps.safeIterator(list);
                    while (itemIterator.hasNext()) {
                        SendHomeData.PackageItem item = itemIterator.next();
                        if (item != null) {
                            // Each expired item's image file is scheduled for deletion before its
                            // record is dropped, so no path is lost before the file is handled.
                            ImageUtils.deleteFileAsync(item.savePath);
                        }
                    }
                }
            }

            Iterator<String> removeIterator = NullSafeOps.safeIterator(toRemove);
            while (removeIterator.hasNext()) {
                String key = removeIterator.next();
                PLog.i("BatchSignKV" , "clearOutDateKey :" + key);
                packageMap.remove(key);
            }
            // Persisted only when at least one batch was removed.
            saveAllPackages();
        }
    }

    public void setBatchSignEnabled(boolean enabled) {
        settingsKv.putBoolean("batch_sign_setting_of_" + AppSession.getInstance().getCurrentUser().getUserId(), enabled);
    }

    /**
     * Batch signing and offline mode are never reported as both on. If offline mode is active, a
     * stored batch-sign "on" is overwritten with false before the value is returned.
     */
    public boolean getSafeBatchSignEnabled() {
        if (getSafeOfflineMode() && isBatchSignEnabled()) {
            PLog.i("BatchSignKV" , "safeGetSetting found offline mode, reset setting");
            setBatchSignEnabled(false);
        }
        return isBatchSignEnabled();
    }

    public void setOfflineScanMode(boolean enabled) {
        settingsKv.putBoolean("batch_scan_mode_offline_of_" + AppSession.getInstance().getCurrentUser().getUserId(), enabled);
    }

    public boolean getSafeOfflineMode() {
        // If the photo-scan-offline experiment is off, a stored offline "on" is reset to false, so
        // this getter can write to storage.
        if (!AbUtils.isPhotoScanOffline() && isOfflineScanMode()) {
            PLog.i("BatchSignKV" , "safeGetOffline found ab close, reset offline");
            setOfflineScanMode(false);
        }
        return isOfflineScanMode();
    }

    /**
     * Stores the raw signer-list JSON string under the user's key without validating it.
     */
    public void saveSignerList(String signerListResult) {
        settingsKv.putString("batch_singer_list_of_" + AppSession.getInstance().getCurrentUser().getUserId(), signerListResult);
    }

    public SignerListResponse.SignerListResult loadSignerConfig() {
        String signerListJson = loadSignerListJson();
        if (TextUtils.isEmpty(signerListJson)) {
            // Used only when no signer list is stored: the remote configuration value is used,
            // with a built-in default of eight entries, none of which can be deleted.
            signerListJson = Configuration.getInstance().getConfiguration("station_base.default_batch_signer",
                    "{\"signer_list\":[{\"can_delete\":false,\"desc\":\"本人/家人\"},{\"can_delete\":false,\"desc\":\"家门口\"},{\"can_delete\":false,\"desc\":\"前台\"},{\"can_delete\":false,\"desc\":\"自提柜\"},{\"can_delete\":false,\"desc\":\"物业暂存点\"},{\"can_delete\":false,\"desc\":\"门卫\"},{\"can_delete\":false,\"desc\":\"到站自提\"},{\"can_delete\":false,\"desc\":\"仓库\"}]}");
            PLog.i("BatchSignKV" , "use default signer: " + signerListJson);
        }
        return JSONFormatUtils.fromJson(signerListJson, SignerListResponse.SignerListResult.class);
    }
}
