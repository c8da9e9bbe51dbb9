/*
 * Wraps another VitaVersionDao so that each call runs under a VLock and failures are absorbed
 * instead of thrown. loadAll and getByCompId take the read lock; insert and insertAll take the
 * write lock. Each call waits up to 10_000 for its lock, in whatever unit VLock uses. If the lock
 * is not obtained, the delegate is never called: reads return an empty list and writes do nothing,
 * with no report. If the delegate throws, the exception goes to VitaDatabaseExceptionHandler, is
 * logged, and is reported with code 37 and a map naming the operation.
 */
package com.valdanor.pinduoduo.arch.vita.database.version;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseExceptionHandler;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafelyVitaVersionDao implements VitaVersionDao {

  private static final String TAG = "Vita.SafelyVitaVersionDao";

  /**
   * Does the actual database work; every call to it here is made while holding vLock.
   */
  private final VitaVersionDao delegate;
  private final VLock vLock;

  public SafelyVitaVersionDao(VitaVersionDao delegate, VLock vLock) {
    this.delegate = delegate;
    this.vLock = vLock;
  }

  @Override
  public List<VitaVersionInfo> loadAll() {
    // Pre-set to an empty list so a lock time-out or a caught exception still yields an empty,
    // non-null result.
    List<VitaVersionInfo> list = new ArrayList<>();
    // The name passed to tryLockRead is passed again to unlockRead below, so the two calls refer
    // to the same lock request.
    if (vLock.tryLockRead("loadAllVitaVersionInfo", 10_000)) {
      try {
        list = delegate.loadAll();
      } catch (Exception e) {
        VitaDatabaseExceptionHandler.handleException(e);
        Logger.e(TAG, SafeCalls.formatSafely("on catch exception in %s", "loadAllVitaVersionInfo"), e);
        HashMap<String, String> errorInfo = new HashMap<>();
        SafeCalls.put(errorInfo, "exception", SafeCalls.getMessage(e));
        SafeCalls.put(errorInfo, "biz", "loadAllVitaVersionInfo");
        VitaContext.getModuleDelegate().reportWithParams(37, "loadAllVitaVersionInfo",
                errorInfo);
      } finally {
        // Reached only after tryLockRead succeeded, so a lock that was never taken is never
        // released.
        vLock.unlockRead("loadAllVitaVersionInfo");
      }
    }

    return list;
  }

  @Override
  public void insertAll(List<VitaVersionInfo> list) {
    Logger.i(TAG, "insertAllVitaVersionInfo");
    // Writes take the exclusive lock, so an insert never overlaps a loadAll or getByCompId made
    // through this wrapper.
    if (vLock.tryLockWrite("insertAllVitaVersionInfo", 10_000)) {
      try {
        delegate.insertAll(list);
        Logger.i(TAG, "insertAll success");
      } catch (Exception e) {
        VitaDatabaseExceptionHandler.handleException(e);
        Logger.e(TAG, SafeCalls.formatSafely("on catch exception in %s", "insertAllVitaVersionInfo"), e);
        HashMap<String, String> errorInfo = new HashMap<>();
        SafeCalls.put(errorInfo, "exception", SafeCalls.getMessage(e));
        SafeCalls.put(errorInfo, "biz", "insertAllVitaVersionInfo");
        // SafeCalls.size is used so a null list still gives a size to report.
        SafeCalls.put(errorInfo, "size", String.valueOf(SafeCalls.size(list)));
        VitaContext.getModuleDelegate().reportWithParams(37, "insertAllVitaVersionInfo",
                errorInfo);
      } finally {
        // Released in finally, so a thrown insert still frees the write lock for later readers.
        vLock.unlockWrite("insertAllVitaVersionInfo");
      }
    }
  }

  @Override
  public void insert(VitaVersionInfo versionInfo) {
    if (vLock.tryLockWrite("insertVitaVersionInfo", 10_000)) {
      try {
        delegate.insert(versionInfo);
        Logger.i(TAG, "insert success");
      } catch (Exception e) {
        VitaDatabaseExceptionHandler.handleException(e);
        Logger.e(TAG, SafeCalls.formatSafely("on catch exception in %s", "insertVitaVersionInfo"), e);
        HashMap<String, String> errorInfo = new HashMap<>();
        SafeCalls.put(errorInfo, "exception", SafeCalls.getMessage(e));
        // The report carries the failing row's compId and operator so the failure can be tied to
        // one component.
        SafeCalls.put(errorInfo, "compId", versionInfo.compId);
        SafeCalls.put(errorInfo, "operator", versionInfo.operator);
        VitaContext.getModuleDelegate().reportWithParams(37, "insertVitaVersionInfo",
                errorInfo);
      } finally {
        vLock.unlockWrite("insertVitaVersionInfo");
      }
    }
  }

  @Override
  public List<VitaVersionInfo> getByCompId(String compId) {
    List<VitaVersionInfo> list = new ArrayList<>();
    // Same pattern as loadAll: a time-out or an exception leaves the empty list built on the line
    // above.
    if (vLock.tryLockRead("getVitaVersionInfoByCompId", 10_000)) {
      try {
        list = delegate.getByCompId(compId);
      } catch (Exception e) {
        VitaDatabaseExceptionHandler.handleException(e);
        Logger.e(TAG, SafeCalls.formatSafely("on catch exception in %s", "getVitaVersionInfoByCompId"), e);
        HashMap<String, String> errorInfo = new HashMap<>();
        SafeCalls.put(errorInfo, "compId", compId);
        SafeCalls.put(errorInfo, "biz", "getVitaVersionInfoByCompId");
        SafeCalls.put(errorInfo, "exception", SafeCalls.getMessage(e));
        VitaContext.getModuleDelegate().reportWithParams(37, "getVitaVersionInfoByCompId",
                errorInfo);
      } finally {
        vLock.unlockRead("getVitaVersionInfoByCompId");
      }
    }

    return list;
  }
}
