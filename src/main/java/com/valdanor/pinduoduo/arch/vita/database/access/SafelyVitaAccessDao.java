/*
 * Wraps another VitaAccessDao so that its calls report errors instead of throwing them. Each read
 * takes the guard's read lock and each insert takes its write lock, tagged with the operation name
 * and with 10000 passed as the wait to tryLock. If the lock is not taken, the call falls back to
 * an empty list, null or no write. If an exception occurs, the call reports to
 * DatabaseExceptionReporter, logs it, sends event 37 with the operation name and tags to the
 * module delegate, and then returns the same fallback. updateAll takes no lock itself.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseExceptionReporter;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.key.StringPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Wraps another dao, guarding each call with a lock and reporting exceptions instead of throwing them.
 */
public class SafelyVitaAccessDao implements VitaAccessDao {

    /**
     * All storage work is forwarded here; this class adds only locking and reporting.
     */
    private final VitaAccessDao delegate;
    private final VLock guard;

    public SafelyVitaAccessDao(VitaAccessDao delegate, VLock guard) {
        this.delegate = delegate;
        this.guard = guard;
    }

    @Override
    public List<VitaAccessInfo> getByCompId(String compId) {
        // tryLockRead returns false if the lock could not be taken; the query is then skipped and
        // the empty list below is returned. That is the same value as after a caught exception, so
        // callers cannot tell a timeout, a failure and no matching rows apart.
        if (guard.tryLockRead("getVitaAccessInfoByCompId", 10000)) {
            try {
                return delegate.getByCompId(compId);
            } catch (Exception e) {
                DatabaseExceptionReporter.reportException(e);
                Logger.e("Vita.SafelyVitaAccessDao", SafeCalls.formatSafely("on catch exception in %s", "getVitaAccessInfoByCompId"), e);
                HashMap<String, String> tags = new HashMap<>();
                NullSafeOps.safeMapPut(tags, "exception", NullSafeOps.safeExceptionMessage(e));
                NullSafeOps.safeMapPut(tags, "compId", compId);
                VitaContext.getModuleDelegate().reportWithParams(37, "getVitaAccessInfoByCompId", tags);
            } finally {
                // Reached only when the lock was acquired, and uses the same name tag that was
                // passed to tryLockRead.
                guard.unlockRead("getVitaAccessInfoByCompId");
            }
        }
        return new ArrayList<>();
    }

    @Override
    public VitaAccessInfo getByCompIdVersion(String compId, String version) {
        if (guard.tryLockRead("getVitaAccessInfoByCompIdVersion", 10000)) {
            try {
                // A null from this method can mean no row, a lock timeout or a caught exception;
                // the default updateAll treats each of these as a first access.
                return delegate.getByCompIdVersion(compId, version);
            } catch (Exception e) {
                DatabaseExceptionReporter.reportException(e);
                Logger.e("Vita.SafelyVitaAccessDao", SafeCalls.formatSafely("on catch exception in %s", "getVitaAccessInfoByCompIdVersion"), e);
                HashMap<String, String> tags = new HashMap<>();
                NullSafeOps.safeMapPut(tags, "exception", NullSafeOps.safeExceptionMessage(e));
                NullSafeOps.safeMapPut(tags, "compId", compId);
                VitaContext.getModuleDelegate().reportWithParams(37, "getVitaAccessInfoByCompIdVersion", tags);
            } finally {
                guard.unlockRead("getVitaAccessInfoByCompIdVersion");
            }
        }
        return  null;
    }

    @Override
    public void insert(VitaAccessInfo vitaAccessInfo) {
        // If the write lock is not acquired, the entity is not written and nothing is logged or
        // reported.
        if (guard.tryLockWrite("insertVitaAccessInfo", 10000)) {
            try {
                delegate.insert(vitaAccessInfo);
                Logger.i("Vita.SafelyVitaAccessDao", "insert success");
            } catch (Exception e) {
                DatabaseExceptionReporter.reportException(e);
                Logger.e("Vita.SafelyVitaAccessDao", SafeCalls.formatSafely("on catch exception in %s", "insertVitaAccessInfo"), e);
                HashMap<String, String> tags = new HashMap<>();
                NullSafeOps.safeMapPut(tags, "exception", NullSafeOps.safeExceptionMessage(e));
                // Only the failed entity's compId goes into the tags.
                NullSafeOps.safeMapPut(tags, "compId", vitaAccessInfo.compId);
                VitaContext.getModuleDelegate().reportWithParams(37, "insertVitaAccessInfo", tags);
            } finally {
                guard.unlockWrite("insertVitaAccessInfo");
            }
        }
    }

    @Override
    public void insertAll(List<VitaAccessInfo> vitaAccessInfos) {
        if (guard.tryLockWrite("insertAllVitaAccessInfo", 10000)) {
            try {
                delegate.insertAll(vitaAccessInfos);
                Logger.i("Vita.SafelyVitaAccessDao", "insertAll success");
            } catch (Exception e) {
                DatabaseExceptionReporter.reportException(e);
                Logger.e("Vita.SafelyVitaAccessDao", SafeCalls.formatSafely("on catch exception in %s", "insertAllVitaAccessInfo"), e);
                HashMap<String, String> tags = new HashMap<>();
                NullSafeOps.safeMapPut(tags, "exception", NullSafeOps.safeExceptionMessage(e));
                // The batch is described by its size rather than by each compId.
                NullSafeOps.safeMapPut(tags, "size", String.valueOf(NullSafeOps.safeListSize(vitaAccessInfos)));
                VitaContext.getModuleDelegate().reportWithParams(37, "insertAllVitaAccessInfo", tags);
            } finally {
                guard.unlockWrite("insertAllVitaAccessInfo");
            }
        }
    }

    @Override
    public List<VitaAccessInfo> loadAll() {
        // Replaced only when delegate.loadAll returns, so both a lock timeout and an exception
        // yield this empty list.
        List<VitaAccessInfo> vitaAccessInfos = new ArrayList<>();
        if (guard.tryLockRead("loadAllVitaAccessInfo", 10000)) {
            try {
                vitaAccessInfos = delegate.loadAll();
            } catch (Exception e) {
                DatabaseExceptionReporter.reportException(e);
                Logger.e("Vita.SafelyVitaAccessDao", SafeCalls.formatSafely("on catch exception in %s", "loadAllVitaAccessInfo"), e);
                HashMap<String, String> tags = new HashMap<>();
                NullSafeOps.safeMapPut(tags, "exception", NullSafeOps.safeExceptionMessage(e));
                VitaContext.getModuleDelegate().reportWithParams(37, "loadAllVitaAccessInfo", tags);
            } finally {
                guard.unlockRead("loadAllVitaAccessInfo");
            }
        }
        return vitaAccessInfos;
    }

    @Override
    public void updateAll(Set<StringPair> compAccessEvents) {
        try {
            // The default logic calls this object's getByCompIdVersion and insertAll, and each of
            // those locks and catches on its own. This catch covers what they do not, such as
            // iterating a null set.
            VitaAccessDao.super.updateAll(compAccessEvents);
        } catch (Exception e) {
            DatabaseExceptionReporter.reportException(e);
            Logger.e("Vita.SafelyVitaAccessDao", SafeCalls.formatSafely("on catch exception in %s", "updateVitaAccessInfoAll"), e);
            HashMap<String, String> tags = new HashMap<>();
            NullSafeOps.safeMapPut(tags, "exception", NullSafeOps.safeExceptionMessage(e));
            VitaContext.getModuleDelegate().reportWithParams(37, "updateVitaAccessInfoAll", tags);
        }
    }
}
