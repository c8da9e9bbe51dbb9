/*
 * Process-wide singleton that forwards task operations to a CallerManager created lazily, by
 * reflection, from the class registered through setCallerManagerClass. Until a class is set, or
 * while instantiation keeps failing, each operation logs and returns its failure value: null,
 * false or nothing. Once a manager exists it is kept for the life of the singleton, even if
 * another class is registered later.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

/**
 * 下载服务入口，通过反射创建的CallerManager转发各项操作。
 */
public class IrisDownloadService {

    /**
     * volatile, so the unsynchronized first check in getCallerManager sees a manager published by
     * another thread.
     */
    private volatile CallerManager<DownloadRequest, DownloadResponse> callerManager;
    private Class<? extends CallerManager<DownloadRequest, DownloadResponse>> callerManagerClass;

    private static volatile IrisDownloadService instance;

    private IrisDownloadService() {
    }

    /**
     * Double-checked locking: the volatile instance lets the common path skip the lock, and the
     * second check inside the lock stops two threads from creating separate instances.
     */
    public static IrisDownloadService getInstance() {
        if (instance == null) {
            synchronized (IrisDownloadService.class) {
                if (instance == null) {
                    instance = new IrisDownloadService();
                }
            }
        }
        return instance;
    }

    private CallerManager<DownloadRequest, DownloadResponse> getCallerManager() {
        // With neither a manager nor a class, nothing can be created, so callers get null.
        if (callerManager == null && callerManagerClass == null) {
            Logger.w("IrisDownloadService", "callerManagerClass is null!");
            return null;
        }
        if (callerManager == null && callerManagerClass != null) {
            synchronized (this) {
                // Rechecked under the lock so that concurrent first callers create only one
                // manager.
                if (callerManager == null && callerManagerClass != null) {
                    try {
                        // Class.newInstance needs an accessible no-argument constructor; on
                        // failure the field stays null and the next call tries again.
                        callerManager = callerManagerClass.newInstance();
                    } catch (Exception e) {
                        Logger.i("IrisDownloadService", "reflect manager error："
                                + NullSafeOps.safeExceptionMessage(e));
                    }
                }
            }
        }
        return callerManager;
    }

    /**
     * Only consulted while no manager exists, so calling this after the first successful creation
     * has no effect.
     */
    public void setCallerManagerClass(Class<? extends CallerManager<DownloadRequest, DownloadResponse>> callerManagerClass) {
        this.callerManagerClass = callerManagerClass;
    }

    /**
     * Returns null when no manager is available; otherwise it returns whatever the manager's
     * newCaller returns.
     */
    public DownloadCaller<DownloadResponse> newCaller(DownloadRequest request) {
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if (callerManager == null) {
            Logger.i("IrisDownloadService", "newCaller failed. CallerManager is null.");
            return null;
        }
        return callerManager.newCaller(request);
    }

    public boolean resume(String id, DownloadCallback<DownloadResponse> callback) {
        Logger.i("IrisDownloadService", "resume be called! irisId:" + id);
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if (callerManager == null) {
            Logger.i("IrisDownloadService", "callerManager is null. resume failed.");
            return false;
        }
        return callerManager.resume(id, callback);
    }

    /**
     * With no manager the removal is skipped and only logged.
     */
    public void removeInfoById(String irisId) {
        Logger.i("IrisDownloadService", "removeInfoById be called! irisId:" + irisId);
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if (callerManager != null) {
            callerManager.remove(irisId);
            return;
        }
        Logger.i("IrisDownloadService", "CallerManager is null, remove failed. irisId:" + irisId);
    }

    public CallerInfo getIrisCallerInfo(String irisId) {
        Logger.i("IrisDownloadService", "getIrisCallerInfo be called! irisId:" + irisId);
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if (callerManager == null) {
            Logger.i("IrisDownloadService", "CallerManager is null, get info failed. irisId:" + irisId);
            return null;
        }
        return callerManager.getCallerInfo(irisId);
    }

    public boolean updateIrisPriority(String irisId, int priority) {
        Logger.i("IrisDownloadService", "updateIrisPriority be called! irsiId:"
                + irisId + " newIrisPriority:" + priority);
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if (callerManager == null) {
            Logger.i("IrisDownloadService", "CallerManager is null, updateIrisPriority failed. "
                    + "irisId:" + irisId + " priority:" + priority);
            return false;
        }
        return callerManager.updatePriority(irisId, priority);
    }

}
