/*
 * Keeps an in-memory index from URI string to a list of UriInfo entries, built from the files of
 * locally installed components, and mirrors it to a database table through UriDao when the uri
 * finder switch is on. Loading is lazy: the first lookup or change fills the map from the table,
 * or rebuilds it from local component records if the table can't be read. On the main process, and
 * only with a config switch, it then queues a completeness check that reconciles the table with
 * the local records. A listener on LocalCompInfoManager keeps the map and table in step as
 * components are added, upgraded, downgraded or removed. Every change to the map runs synchronized
 * on the instance.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.VitaUriManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriTableAccessException;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VitaUriManagerImpl implements VitaUriManager {
    private static final String TAG = "Vita.VitaUriManagerImpl";

    /**
     * Each flag is read once at class load and is true only when the config value is exactly
     * "true"; the uri finder defaults to on and the two compat switches default to off.
     */
    private static final boolean ENABLE_URI_FINDER = TextUtils.equals("true", VitaContext.getConfigCenter().getExpValue("vita_switch_uri_finder_module_63608", "true"));
    private static final boolean ENABLE_COMPAT_HTTP = TextUtils.equals("true", VitaContext.getConfigCenter().getExpValue("vita_uri_compat_http", "false"));
    private static final boolean ENABLE_COMPAT_MMKV = TextUtils.equals("true", VitaContext.getConfigCenter().getExpValue("vita_local_comp_record_sync_mmkv", "false"));

    /**
     * 键：uri
     * 值：UriInfo 列表
     */
    private final Map<String, List<UriInfo>> uriMap = new ConcurrentHashMap<>();


    /**
     * Null when the uri finder switch is off; then initUriMap finishes with an empty map and no
     * database reads or writes happen.
     */
    private UriDao dao;

    /**
     * isInitialized turns true only after initUriMap has finished loading; doInit records that
     * isInitialized() has already queued a background init.
     */
    private volatile boolean isInitialized = false;
    private volatile boolean doInit = false;

    private final VitaDatabaseProvider databaseProvider;
    private final LocalCompInfoManager localCompInfoManager;

    public VitaUriManagerImpl(VitaDatabaseProvider databaseProvider, LocalCompInfoManager localCompInfoManager) {
        this.databaseProvider = databaseProvider;
        this.localCompInfoManager = localCompInfoManager;

        if (ENABLE_URI_FINDER) {
            dao = databaseProvider.safelyUriDao();
        }
        // The listener is live from construction, so component events can arrive before the map is
        // loaded; checkOptAccess decides which of them are handled.
        localCompInfoManager.addListener(localCompListener);
    }

    /**
     * The unlocked volatile read skips the lock once loading is done; initUriMap checks the flag
     * again under the lock, so only one caller loads. The database is opened before loading.
     */
    private void ensureInit() {
        if (!isInitialized) {
            if (ENABLE_URI_FINDER) {
                databaseProvider.ensureOpen();
            }
            initUriMap();
        }
    }

    private synchronized void initUriMap() {
        if (isInitialized) {
            return;
        }

        if (null == dao) {
            isInitialized = true;
            Logger.info(TAG, "initUriMap, vitaUriManager has initialized BUT DAO is null!");
            return;
        }

        long startTime = System.currentTimeMillis();

        try {
            // Rows are merged into the map; if the table can't be read, the map is rebuilt from
            // local component records instead, and nothing is written back to the table.
            putMemoryUriMap(dao.loadAll());
            //补齐
            if (VitaUtils.isMainProcess() && TextUtils.equals("true", VitaContext.getConfigCenter().getExpValue("vita_switch_uri_do_completeness_check", "false"))) {
                // doCompletenessCheck is synchronized on this instance, so the queued task waits
                // until initUriMap returns and releases the lock.
                ThreadPoolManager.getInstance().execute(ThreadBiz.BS, "VitaUriManagerImpl#doCompletenessCheck", this::doCompletenessCheck);
            }
        } catch (UriTableAccessException e) {
            //从 local 加载
            putMemoryUriMap(loadFromLocalComps());
        }

        // Set in the fallback path as well, so a failed table read is not retried on later calls.
        isInitialized = true;

        long cost = System.currentTimeMillis() - startTime;
        VitaUriMonitor.onInitFinish(cost);
        Logger.info(TAG, "initUriMap, vitaUriManager has initialized");
    }

    @Override
    public void init() {
        Logger.info(TAG, "init, start do init");
        ensureInit();
    }

    @Override
    public boolean isInitialized() {
        // Never blocks: the first call that finds loading pending queues ensureInit on the BS pool
        // and returns false, and callers see true on a later call.
        if (!isInitialized && !doInit) {
            doInit = true;
            ThreadPoolManager.getInstance().execute(ThreadBiz.BS, "VitaUriManagerImpl#init", this::ensureInit);
        }
        return isInitialized;
    }

    /**
     * 获取 URI 信息
     *
     * @param uri 指定 URI
     * @return 首个匹配的 UriInfo，不存在时为 null
     */
    @Override
    public UriInfo getUriInfo(String uri) {
        ensureInit();
        // The inner lists are plain ArrayLists changed under this lock, so the read takes the same
        // lock.
        synchronized (this) {
            List<UriInfo> uriInfos = SafeCalls.get(uriMap, uri);

            if (null != uriInfos && !uriInfos.isEmpty()) {
                return SafeCalls.get(uriInfos, 0);
            }
            return null;
        }
    }

    private synchronized void putMemoryUriMap(List<UriInfo> uriInfos) {
        if (uriInfos.isEmpty()) {
            return;
        }

        Iterator<UriInfo> iterator = SafeCalls.iterator(uriInfos);
        while (iterator.hasNext()) {
            UriInfo uriInfo = iterator.next();
            if (uriInfo == null) {
                continue;
            }

            List<UriInfo> list = SafeCalls.get(uriMap, uriInfo.uri);
            if (null == list) {
                list = new ArrayList<>();
                SafeCalls.put(uriMap, uriInfo.uri, list);
            }

            list.remove(uriInfo);
            list.add(uriInfo);
        }
    }


    /**
     * Drops every entry of this component under every uri; lists left empty stay in the map, and
     * getUriInfo returns null for them.
     */
    private synchronized void removeMemoryUriMap(String compId) {
        for (Map.Entry<String, List<UriInfo>> entry : uriMap.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }

            Iterator<UriInfo> iterator = SafeCalls.iterator(entry.getValue());
            while (iterator.hasNext()) {
                UriInfo uriInfo = iterator.next();

                if (uriInfo != null && SafeCalls.equals(compId, uriInfo.compId)) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Entries are matched through UriInfo.equals via contains, so each check scans removeList.
     */
    private synchronized void removeMemoryUriMap(List<UriInfo> removeList) {
        if (removeList.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<UriInfo>> entry : uriMap.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }

            Iterator<UriInfo> iterator = SafeCalls.iterator(entry.getValue());
            while (iterator.hasNext()) {
                UriInfo uriInfo = iterator.next();
                if (uriInfo == null) {
                    continue;
                }
                if (removeList.contains(uriInfo)) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Used only when the table can't be read; for each component, compToUri reads its md5checker
     * file from disk.
     */
    private List<UriInfo> loadFromLocalComps() {
        Logger.info(TAG, "loadByLocalComps, begin");

        List<UriInfo> uriInfoList = new ArrayList<>();
        Collection<LocalComponentInfo> localComponents = localCompInfoManager.getAllLocalComps();
        for (LocalComponentInfo localComp : localComponents) {
            uriInfoList.addAll(compToUri(localComp));
        }

        return uriInfoList;
    }

    private synchronized void doCompletenessCheck() {
        //数据库补齐
        //比较MMKV中数据与当前URI表中数据
        //1.MMKV 中存在此组件，而URI表中没有：补充插入；
        //2.URI表中有，而MMKV中没有：删除
        Set<LocalComponentInfo> repairComp = new HashSet<>();
        Collection<LocalComponentInfo> components = localCompInfoManager.getAllLocalComps();
        // Collects every entry to drop, not only http ones: empty comp id or uri, http uris with
        // compat http on, or, with compat mmkv on, entries whose component has no local record.
        List<UriInfo> probDeleteHttpUris = new ArrayList<>();
        Set<String> uriCompIds = new HashSet<>();
        for (Map.Entry<String, List<UriInfo>> entry : uriMap.entrySet()) {
            if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }

            Iterator<UriInfo> iterator = SafeCalls.iterator(entry.getValue());
            while (iterator.hasNext()) {
                UriInfo uriInfo = iterator.next();
                if (uriInfo == null) {
                    continue;
                }

                if (TextUtils.isEmpty(uriInfo.compId)
                        || TextUtils.isEmpty(uriInfo.uri)
                        || (ENABLE_COMPAT_HTTP && uriInfo.uri.startsWith("http://"))
                        || (ENABLE_COMPAT_MMKV && (null == localCompInfoManager.getLocalComp(uriInfo.compId)))) {
                    probDeleteHttpUris.add(uriInfo);
                } else {
                    // Only ids of entries that are kept are collected, so a component whose
                    // entries are all deleted is reinserted in this pass.
                    uriCompIds.add(uriInfo.compId);
                }
            }
        }

        if (!probDeleteHttpUris.isEmpty()) {
            deleteUris(probDeleteHttpUris);
            VitaUriMonitor.onDeleteHttpUri(SafeCalls.size(probDeleteHttpUris));
            //上报
        }

        // Components with no schemas are skipped because compToUri produces no entries for them.
        for (LocalComponentInfo component : components) {
            if (component == null || component.schemas == null || component.schemas.isEmpty()) {
                continue;
            }
            if (!uriCompIds.contains(component.uniqueName)) {
                repairComp.add(component);
            }
        }

        for (LocalComponentInfo component : repairComp) {
            if (component == null) {
                continue;
            }
            // Persisted, so repaired entries also reach the table.
            insertUri(component, true);
        }
    }

    /**
     * Outside the main process, events that arrive before loading finishes are ignored here and
     * are not queued for later.
     */
    private boolean checkOptAccess(LocalComponentInfo localComponentInfo) {
        //数据有效
        //主进程可以执行或者初始化动作执行结束
        return null != localComponentInfo.schemas && !localComponentInfo.schemas.isEmpty() && (VitaUtils.isMainProcess() || isInitialized);
    }

    /**
     * Memory is updated before the table; a failed table write is only logged and the memory
     * entries stay.
     */
    private synchronized void insertUri(LocalComponentInfo localComponentInfo, boolean persist) {
        Logger.info(TAG, "insertUri, component: %s", localComponentInfo);
        ensureInit();

        List<UriInfo> uriInfoList = compToUri(localComponentInfo);
        if (uriInfoList.isEmpty()) {
            return;
        }

        putMemoryUriMap(uriInfoList);
        Logger.info(TAG, "memory insertUri success, component: %s, uris: %s", localComponentInfo, uriInfoList);


        if (persist && dao != null) {
            try {
                dao.insertAll(uriInfoList);
                Logger.info(TAG, "database insertUri success, component: %s, uris: %s", localComponentInfo, uriInfoList);
            } catch (UriTableAccessException e) {
                Logger.info(TAG, "database insertUri failed, component: %s, uris: %s", localComponentInfo, uriInfoList);
            }
        }
    }

    private List<UriInfo> compToUri(LocalComponentInfo localComponentInfo) {
        List<UriInfo> uriInfoList = new ArrayList<>();
        if (localComponentInfo == null
                || localComponentInfo.uniqueName == null
                || localComponentInfo.version == null
                || localComponentInfo.schemas == null || localComponentInfo.schemas.isEmpty()
                || localComponentInfo.dirName == null) {
            return uriInfoList;
        }

        // This changes the component's own schema collection: "http" is replaced by "https", and
        // "https" is not added twice.
        if (ENABLE_COMPAT_HTTP && localComponentInfo.schemas.remove("http")) {
            if (!localComponentInfo.schemas.contains("https")) {
                localComponentInfo.schemas.add("https");
            }
        }

        String uniqueName = localComponentInfo.uniqueName;
        File componentDir = new File(VitaContext.getComponentRootDir(), localComponentInfo.dirName);
        Md5Checker md5Checker = Md5CheckerReader.readMd5Checker(new File(componentDir, uniqueName + ".md5checker").getAbsolutePath());
        if (md5Checker == null || md5Checker.md5PackMap == null || md5Checker.md5PackMap.isEmpty()) {
            Logger.warn(TAG, "compToUri, md5checker is invalid or md5_list is empty! component: %s, md5checker: %s", localComponentInfo, md5Checker);
            return uriInfoList;
        }

        String manifestName = uniqueName + ".manifest";
        Iterator<String> iterator = SafeCalls.iterator(localComponentInfo.schemas);
        while (iterator.hasNext()) {
            String schema = iterator.next();
            for (Map.Entry<String, Md5Checker.Md5Pack> entry : md5Checker.md5PackMap.entrySet()) {
                if (entry == null) {
                    continue;
                }

                String filename = entry.getKey();
                Md5Checker.Md5Pack md5Pack = entry.getValue();
                if (filename == null || SafeCalls.equals(filename, manifestName)) {
                    continue;
                }

                String uri = schema + "://" + filename;

                // A listed file that is missing on disk still yields an entry, with an empty file
                // path.
                String filepath = "";
                File file = new File(componentDir, filename);
                if (!file.isFile()) {
                    Logger.warn(TAG, "compToUri, file is invalid! component: %s, file: %s", localComponentInfo, file);
                } else {
                    filepath = file.getAbsolutePath();
                }
                // With no pack for a file, the entry gets size 0 and a null md5.
                long fileSize = null != md5Pack ? md5Pack.length : 0;
                String md5 = null != md5Pack ? md5Pack.md5 : null;
                UriInfo uriInfo = new UriInfo(uri, uniqueName, localComponentInfo.version, filename, filepath, fileSize, md5);

                uriInfoList.add(uriInfo);
            }
        }

        return uriInfoList;
    }

    /**
     * Removes all entries for the component's uniqueName, so entries left from older versions are
     * removed as well; a null uniqueName changes nothing.
     */
    private synchronized void deleteUri(LocalComponentInfo localComponentInfo, boolean persist) {
        Logger.info(TAG, "deleteUri, component: %s", localComponentInfo);
        ensureInit();

        String compId = localComponentInfo.uniqueName;
        if (compId == null)
        {
            Logger.warn(TAG, "deleteUri, compId is null!");
            return;
        }

        removeMemoryUriMap(compId);
        Logger.info(TAG, "memory deleteUri success, component: %s", localComponentInfo);

        if (persist && dao != null) {
            try {
                dao.deleteByCompId(compId);
                Logger.info(TAG, "database deleteUri success, component: %s", localComponentInfo);
            } catch (UriTableAccessException e) {
                Logger.info(TAG, "database deleteUri failed, component: %s", localComponentInfo);
            }
        }
    }


    /**
     * This deletes the entries from memory and the database. It does nothing for an empty list and
     * skips the database for a null DAO.
     */
    private synchronized void deleteUris(List<UriInfo> uriInfoList) {
        Logger.info(TAG, "deleteUris, uris: %s", uriInfoList);
        if (uriInfoList.isEmpty()) {
            return;
        }
        ensureInit();
        removeMemoryUriMap(uriInfoList);

        // Unlike deleteUri there is no persist flag, so the table is always updated when a DAO
        // exists.
        if (null == dao) {
            return;
        }
        try {
            dao.deleteAll(uriInfoList);
            Logger.info(TAG, "database deleteUris success, uris: %s", uriInfoList);
        } catch (UriTableAccessException e) {
            Logger.info(TAG, "database deleteUris failed, uris: %s", uriInfoList);
        }
    }

    /**
     * Replacement is delete-all-by-id followed by a fresh insert, and both steps use the same
     * persist flag.
     */
    private synchronized void updateUri(LocalComponentInfo localComponentInfo, boolean persist) {
        Logger.info(TAG, "updateUri, component: %s", localComponentInfo);
        ensureInit();

        deleteUri(localComponentInfo, persist);
        insertUri(localComponentInfo, persist);
    }

    /**
     * Upgrade and downgrade both go to updateUri with the new info; oldInfo is not used.
     */
    private final LocalCompInfoManager.Listener localCompListener = new LocalCompInfoManager.Listener() {

        @Override
        public void onCompAdd(LocalComponentInfo info, boolean persist) {
            if (checkOptAccess(info)) {
                insertUri(info, persist);
            }
        }

        @Override
        public void onCompUpgrade(LocalComponentInfo oldInfo, LocalComponentInfo newInfo, boolean persist) {
            if (checkOptAccess(newInfo)) {
                updateUri(newInfo, persist);
            }
        }

        @Override
        public void onCompDowngrade(LocalComponentInfo oldInfo, LocalComponentInfo newInfo, boolean persist) {
            if (checkOptAccess(newInfo)) {
                updateUri(newInfo, persist);
            }
        }

        @Override
        public void onCompRemove(LocalComponentInfo info, boolean persist) {
            if (checkOptAccess(info)) {
                deleteUri(info, persist);
            }
        }
    };
}
