/*
 * Maps Almighty file operations onto VitaManager components. The constructor registers a Vita
 * listener whose update events reach notifyFileUpdated, which posts a NEW_CREATE change to each
 * FileChangeListener stored in downloadListeners for that component id. download fetches through
 * fetchCompsWithPolicy and turns each FetchOutcome into onSuccess or onFailed. downloadFile and
 * downloadFiles both funnel into download with a null version. downloadSo posts onFailed for every
 * id and fetches nothing, while the remaining methods delegate lookups and removals to
 * VitaManager.
 */
package com.valdanor.station.almighty;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;
import com.valdanor.almighty.file.listener.FileChangeListener;
import com.valdanor.almighty.file.type.FileChangeType;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.inner.DownloadingRegistry;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlmightyFileSystemImpl implements AlmightyFileSystem {

    /**
     * Component id to file-change listeners, read in notifyFileUpdated under this map's own lock.
     */
    private final Map<String, Set<FileChangeListener>> downloadListeners = new HashMap<>();

    public AlmightyFileSystemImpl(Context context) {
        registerVitaListener();
    }

    private void notifyFileUpdated(String compId) {
        synchronized (downloadListeners) {
            // An id with no listener set is ignored; each listener otherwise gets its own io task.
            Set<FileChangeListener> listeners = (Set<FileChangeListener>) NullSafeOps.safeMapGet(downloadListeners, compId);
            if (listeners == null) {
                return;
            }
            Logger.i("Almighty.AlmightyFileSystemImpl", "fileUpdateListener, %s", compId);
            for (final FileChangeListener fileListener : listeners) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "downloadSo", new Runnable() {
                    @Override
                    public void run() {
                        fileListener.onFileChanged(compId, FileChangeType.NEW_CREATE);
                    }
                });
            }
        }
    }

    private void registerVitaListener() {
        // vita监听文件变更
        VitaManager.getInstance().registerChangeListenerLegacy(new VitaManager.ComponentEventListener() {
            @Override
            public void onCompsUpdatedLegacy(List<String> list, boolean b) {
                Iterator iterator = NullSafeOps.safeListIterator(list);
                while (iterator.hasNext()) {
                    String s = (String) iterator.next();
                    Logger.d("Almighty.AlmightyFileSystemImpl", "initVita.onCompUpdated, %s", s);
                    notifyFileUpdated(s);
                }
            }

            @Override
            public void onCompStateChanged(String s, String s1, String s2) {

            }

            @Override
            public void onCompRemoved(String s) {

            }

            @Override
            public void onCompsChangedLegacy(Set<String> set, boolean b) {

            }
        });
    }

    @Override
    public void download(List<String> comps, AlmightyFileDownloadListener listener,
                         boolean isUpdate, String version) {

        // isUpdate is passed as the final argument, and version is null when the call comes
        // through downloadFiles.
        VitaManager.getInstance().fetchCompsWithPolicy(comps, version, new FetchReporter() {
            @Override
            public void report(final String compId, FetchOutcome FetchResult, String errorMsg) {
                Logger.i("Almighty.AlmightyFileSystemImpl",
                        "download, onFetchEnd:%s, errorMsg:%s, UpdateResult:" + FetchResult,
                        compId, errorMsg);
                // With a null listener the outcome is only logged.
                if (listener == null) {
                    return;
                }
                // Only SUCCESS is posted to the io pool; NO_UPDATE and every other outcome call
                // the listener directly on the reporting thread.
                switch (FetchResult) {
                    case SUCCESS:
                        ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "downloadListener", new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(compId);
                            }
                        });
                        break;

                    case NO_UPDATE:
                        // NO_UPDATE counts as success only if a local copy is present. An empty
                        // path or a file that does not exist gives onFailed.
                        String path = VitaManager.getInstance().getCompPathLegacy(compId);
                        if (!TextUtils.isEmpty(path) && NullSafeOps.safeFileExists(new File(path))) {
                            listener.onSuccess(compId);
                        } else {
                            listener.onFailed(compId);
                        }
                        break;

                    default:
                        listener.onFailed(compId);
                        break;
                }
            }
        }, isUpdate);
    }

    @Override
    public void downloadFile(String id, AlmightyFileDownloadListener l) {
        // Wraps the single id in a list and uses highPriority false.
        downloadFiles(Collections.singletonList(id), l, false);
    }

    public void downloadFiles(List<String> ids, AlmightyFileDownloadListener l, boolean highPriority) {
        // highPriority is forwarded as the isUpdate flag.
        download(ids, l, highPriority, null);
    }

    @Override
    public void downloadSo(List<String> ids, AlmightyFileDownloadListener l, boolean highPriority, String metaVersion) {
        // With a null listener nothing happens. Otherwise every id receives onFailed on its own io
        // task, and no fetch is started.
        if (l != null) {
            Iterator iterator = NullSafeOps.safeListIterator(ids);
            while (iterator.hasNext()) {
                final String id = (String) iterator.next();
                ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "downloadSo", new Runnable() {
                    @Override
                    public void run() {
                        l.onFailed(id);
                    }
                });
            }
        }
    }

    @Override
    public boolean isUpdating(String id) {
        DownloadingRegistry storage = VitaManager.getInstance().getComponentStorage();
        // With no registry available, no component is reported as updating.
        if (storage == null) {
            return false;
        }
        // An id counts as updating only while it appears in the registry's component names.
        return storage.getComponentNames().contains(id);
    }

    @Override
    public String getPath(String id) {
        return VitaManager.getInstance().getCompPathLegacy(id);
    }

    @Override
    public String getVersion(String id) {
        return VitaManager.getInstance().getCompVersion(id);
    }

    @Override
    public void addBlacklist(List<String> blacklist) {
        // Converts the list for the array-based Vita call; a null list throws NullPointerException
        // from toArray.
        VitaManager.getInstance().clearComps(blacklist.toArray(new String[]{}));
    }

    @Override
    public void removeBlacklist(List<String> blacklist) {
        // Same array conversion as addBlacklist, passed to uninstallComps instead of clearComps.
        VitaManager.getInstance().uninstallComps(blacklist.toArray(new String[]{}));
    }
}
