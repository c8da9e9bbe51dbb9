/*
 * Records which component versions get accessed. Callers report accessed (id, version) pairs or a
 * component's state change, and each registered ComponentListener is told in turn. When the access
 * switch is on at construction, a built-in listener writes the reported pairs to the access table
 * on an IO thread. Lookups read that table straight through the DAO. The listener list is shared
 * across threads and guarded by the instance lock, while callbacks run on a copy taken outside it.
 */
package com.valdanor.pinduoduo.arch.vita.access;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.key.StringPair;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessInfo;
import com.valdanor.pinduoduo.arch.vita.listener.ComponentListener;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccessRecorder {

    private final DatabaseProvider accessDatabase;
    /**
     * Guarded by this, and read only through copies taken under the lock.
     */
    private final List<ComponentListener> listeners = new ArrayList<>();

    public AccessRecorder(DatabaseProvider accessDatabase) {
        this.accessDatabase = accessDatabase;
        // The switch is checked only here, so flipping it later neither adds nor removes the
        // database writer.
        if (AbSwitchUtil.isAccessRecorderEnabled()) {
            addListener(new AccessUpdater());
        }
    }

    public synchronized void addListener(ComponentListener listener) {
        listeners.add(listener);
    }

    public List<VitaAccessInfo> loadAllAccessInfo() {
        List<VitaAccessInfo> infos = accessDatabase.safelyAccessDao().loadAll();
        return infos;
    }

    public VitaAccessInfo getAccessInfo(String compId, String version) {
        return accessDatabase.safelyAccessDao().getByCompIdVersion(compId, version);
    }

    public void notifyCompAccess(List<StringPair> updatedVersions) {
        // Null or empty lists stop here, so no listener ever receives an empty batch.
        if (EmptyCheckUtils.isEmpty(updatedVersions)) return;
        // Iterating a snapshot keeps the loop from failing if another thread adds a listener
        // midway; the copy itself is taken under the lock that addListener holds.
        List<ComponentListener> localCopy;
        synchronized (this) {
            localCopy = new ArrayList<>(listeners);
        }
        Iterator iterator = NullSafeOps.safeListIterator(localCopy);
        while (iterator.hasNext()) {
            ((ComponentListener) iterator.next()).onComponentsUpdated(updatedVersions);
        }
    }

    public void notifyCompUpdate(String compId, boolean preExist, int fetchType) {
        // A null or empty id is dropped before any listener is called.
        if (TextUtils.isEmpty(compId)) return;
        List<ComponentListener> localCopy;
        synchronized (this) {
            localCopy = new ArrayList<>(listeners);
        }
        Iterator iterator = NullSafeOps.safeListIterator(localCopy);
        while (iterator.hasNext()) {
            ((ComponentListener) iterator.next()).onComponentStateChanged(compId, preExist, fetchType);
        }
    }

    private class AccessUpdater implements ComponentListener {

        @Override
        public void onComponentStateChanged(String compId, boolean preExist, int fetchType) {
        }

        @Override
        public void onComponentsUpdated(List<StringPair> compIdVerList) {
            // The DAO write runs as an IO pool task, so notifyCompAccess returns without waiting
            // on the database.
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaAccessUpdater#onCompAccess", () -> updateAccessRecords(compIdVerList));
        }

        private void updateAccessRecords(List<StringPair> compIdVerList) {
            Logger.i("Vita.VitaAccessRecorder", "compIdVerList size: %s", Integer.valueOf(NullSafeOps.safeSize(compIdVerList)));
            // Copying into an ArraySet collapses pairs that are equal under StringPair's equals
            // before the batch update.
            accessDatabase.safelyAccessDao().updateAll(new android.support.v4.util.ArraySet<>(compIdVerList));
        }
    }
}
