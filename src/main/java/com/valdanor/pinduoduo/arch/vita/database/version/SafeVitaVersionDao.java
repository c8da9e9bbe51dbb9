/*
 * Decorates another VitaVersionDao so that callers never receive its exceptions. Each method
 * acquires a side of the VLock with a 10000 timeout, delegates to the wrapped dao, and releases
 * the lock in finally. On failure, the exception is passed to DatabaseExceptionReporter, logged,
 * and reported through the module delegate with the same numeric code in every method, plus a
 * small attribute map. If the lock is not acquired, the call is skipped without any log: reads
 * return an empty list and writes do nothing.
 */
package com.valdanor.pinduoduo.arch.vita.database.version;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseExceptionReporter;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Wraps another dao: guards each call with the lock and reports exceptions instead of throwing them
public class SafeVitaVersionDao implements VitaVersionDao {

    private static final String TAG = "Vita.SafelyVitaVersionDao";

    private final VitaVersionDao dao;
    /**
     * getByCompId and loadAll take its read side; insert and insertAll take its write side.
     */
    private final VLock limiter;

    public SafeVitaVersionDao(VitaVersionDao dao, VLock limiter) {
        this.dao = dao;
        this.limiter = limiter;
    }

    @Override
    public List<VitaVersionInfo> getByCompId(String compId) {
        // biz names the operation in the lock, unlock, log and report calls, and is also the
        // report's event key.
        String biz = "getVitaVersionInfoByCompId";
        // Starts as an empty list, so a lock timeout or a caught exception returns empty rather
        // than null. Callers cannot tell either case apart from a component with no rows.
        List<VitaVersionInfo> versionInfoList = new ArrayList<>();
        // Unlock sits inside this branch, so it runs only when the lock was obtained, and with the
        // same biz string.
        if (limiter.tryLockRead(biz, 10000)) {
            try {
                versionInfoList = dao.getByCompId(compId);
            } catch (Exception e) {
                DatabaseExceptionReporter.reportException(e);
                Logger.e(TAG, SafeCalls.formatSafely("on catch exception in %s", biz), e);
                HashMap<String, String> attrs = new HashMap<>();
                NullSafeOps.safeMapPut(attrs, "compId", compId);
                NullSafeOps.safeMapPut(attrs, "biz", biz);
                NullSafeOps.safeMapPut(attrs, "exception", NullSafeOps.safeExceptionMessage(e));
                VitaContext.getModuleDelegate().reportWithParams(37, biz, attrs);
            } finally {
                limiter.unlockRead(biz);
            }
        }
        return versionInfoList;
    }

    @Override
    public void insert(VitaVersionInfo vitaVersionInfo) {
        String biz = "insertVitaVersionInfo";
        // A write that cannot get the lock within the timeout is dropped, and the caller is not
        // told.
        if (limiter.tryLockWrite(biz, 10000)) {
            try {
                dao.insert(vitaVersionInfo);
                Logger.i(TAG, "insert success");
            } catch (Exception e) {
                DatabaseExceptionReporter.reportException(e);
                Logger.e(TAG, SafeCalls.formatSafely("on catch exception in %s", biz), e);
                HashMap<String, String> attrs = new HashMap<>();
                NullSafeOps.safeMapPut(attrs, "exception", NullSafeOps.safeExceptionMessage(e));
                NullSafeOps.safeMapPut(attrs, "compId", vitaVersionInfo.compId);
                NullSafeOps.safeMapPut(attrs, "operator", vitaVersionInfo.operator);
                VitaContext.getModuleDelegate().reportWithParams(37, biz, attrs);
            } finally {
                limiter.unlockWrite(biz);
            }
        }
    }

    @Override
    public void insertAll(List<VitaVersionInfo> vitaVersionInfos) {
        String biz = "insertAllVitaVersionInfo";
        // Unlike insert, the batch logs on entry, before trying the lock.
        Logger.i(TAG, biz);
        if (limiter.tryLockWrite(biz, 10000)) {
            try {
                dao.insertAll(vitaVersionInfos);
                Logger.i(TAG, "insertAll success");
            } catch (Exception e) {
                DatabaseExceptionReporter.reportException(e);
                Logger.e(TAG, SafeCalls.formatSafely("on catch exception in %s", biz), e);
                HashMap<String, String> attrs = new HashMap<>();
                NullSafeOps.safeMapPut(attrs, "exception", NullSafeOps.safeExceptionMessage(e));
                NullSafeOps.safeMapPut(attrs, "biz", biz);
                // Reports how many rows the batch held, not which components they were.
                NullSafeOps.safeMapPut(attrs, "size", String.valueOf(NullSafeOps.safeListSize(vitaVersionInfos)));
                VitaContext.getModuleDelegate().reportWithParams(37, biz, attrs);
            } finally {
                limiter.unlockWrite(biz);
            }
        }
    }

    @Override
    public List<VitaVersionInfo> loadAll() {
        String biz = "loadAllVitaVersionInfo";
        List<VitaVersionInfo> versionInfoList = new ArrayList<>();
        if (limiter.tryLockRead(biz, 10000)) {
            try {
                versionInfoList = dao.loadAll();
            } catch (Exception e) {
                DatabaseExceptionReporter.reportException(e);
                Logger.e(TAG, SafeCalls.formatSafely("on catch exception in %s", biz), e);
                HashMap<String, String> attrs = new HashMap<>();
                NullSafeOps.safeMapPut(attrs, "exception", NullSafeOps.safeExceptionMessage(e));
                NullSafeOps.safeMapPut(attrs, "biz", biz);
                VitaContext.getModuleDelegate().reportWithParams(37, biz, attrs);
            } finally {
                limiter.unlockRead(biz);
            }
        }
        // Empty when the lock timed out or the wrapped loadAll threw.
        return versionInfoList;
    }
}
