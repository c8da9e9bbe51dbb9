/*
 * Keeps per-component access records in the database and passes access events on to registered
 * listeners. Callers hand CompIdVer lists to dispatchOnCompAccessEvent, which calls each listener
 * registered at that moment. When VitaAB.enableVitaAccessRecorder() is true at construction, one
 * of those listeners is an inner updater that, on an I/O thread, loads or creates a VitaAccessInfo
 * for each id and version, calls recordAccess on it and writes the batch back. The getters read
 * the same records straight from the access DAO on the caller's thread.
 */
package com.valdanor.pinduoduo.arch.vita.record.access;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.base.CompIdVer;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessInfo;
import com.valdanor.pinduoduo.arch.vita.listener.VitaAccessListener;
import com.valdanor.pinduoduo.arch.vita.utils.VitaAB;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 文件访问记录.
 * 每次访问文件，记录访问时间
 */
public class VitaAccessRecorder {

    private final static String TAG = "Vita.VitaAccessRecorder";

    private VitaDatabaseProvider databaseProvider;
    /**
     * Guarded by this object's lock, and iterated only through a copy.
     */
    private List<VitaAccessListener> listeners = new ArrayList<>();

    public VitaAccessRecorder(VitaDatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
        // The flag is read once here, so a later change does not add or remove the updater.
        if (VitaAB.enableVitaAccessRecorder()){
            addListener(new VitaAccessUpdater());
        }
    }
    public synchronized void addListener(@NonNull VitaAccessListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(@NonNull VitaAccessListener listener) {
        listeners.remove(listener);
    }

    /**
     * 获取全量的记录
     */
    public @NonNull List<VitaAccessInfo> getAll(){
        return databaseProvider.safelyAccessDao().loadAll();
    }

    /**
     * 通过compId获取访问记录
     */
    public @NonNull List<VitaAccessInfo> getInfosByCompId(@NonNull String compId){
        return databaseProvider.safelyAccessDao().getByCompId(compId);
    }

    /**
     * 通过compId和版本获取访问记录
     */
    public @Nullable VitaAccessInfo getInfoByCompIdVersion(@NonNull String compId, @NonNull String version){
        return databaseProvider.safelyAccessDao().getByCompIdVersion(compId, version);
    }

    public void dispatchOnCompAccessEvent(@NonNull List<CompIdVer> compIdVerList){
        if (CollectionUtils.isEmpty(compIdVerList)) return;
        List<VitaAccessListener> snapshot;
        // Copying under the lock lets listeners be added or removed, even from inside
        // onCompAccess, without disturbing this loop, and a slow listener never holds the lock.
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        Iterator iterator = SafeCalls.iterator(snapshot);
        while (iterator.hasNext()) {
            ((VitaAccessListener) iterator.next()).onCompAccess(compIdVerList);
        }
    }

    private class VitaAccessUpdater implements VitaAccessListener {
        private static final String TAG = "Vita.VitaAccessUpdate";

        @Override
        public void onCompAccess(List<CompIdVer> compIdVerList) {
            // This returns before anything is written, and the list is read later on the pool
            // thread, so callers should leave it unchanged after dispatching.
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaAccessUpdater#onCompAccess", () -> {
                List<VitaAccessInfo> dbToInsert = new ArrayList<>();
                Iterator iterator = SafeCalls.iterator(compIdVerList);
                while (iterator.hasNext()) {
                    CompIdVer compIdVer = (CompIdVer) iterator.next();
                    String compId = compIdVer.getCompId();
                    String compVersion = compIdVer.getVersion();
                    Logger.i(TAG, "onCompAccess, compId : %s, version : %s", compId, compVersion);
                    VitaAccessInfo first = databaseProvider.safelyAccessDao().getByCompIdVersion(compId, compVersion);
                    // No row means the first access for this id and version, so a new record is
                    // created for recordAccess to update.
                    if (first == null){
                        Logger.i(TAG, "compId : %s , version : %s, first access", compId, compVersion);
                        first  = new VitaAccessInfo(compId, compVersion);
                    }
                    first.recordAccess();
                    dbToInsert.add(first);
                }
                // Existing and new records go to the DAO together in one batch call.
                databaseProvider.safelyAccessDao().insertAll(dbToInsert);
            });
        }
    }
}
