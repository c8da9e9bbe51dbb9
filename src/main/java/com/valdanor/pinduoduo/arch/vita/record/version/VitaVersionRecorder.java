/*
 * Records install and uninstall history of local components and serves it back from the version
 * DAO. The constructor registers a listener on LocalCompInfoManager whose callbacks, on success
 * only, post a VitaVersionInfo insert tagged "install" or "uninstall" to a background handler.
 * Every read and every insert first calls InstalledCompRecorder.checkMigration, and the
 * constructor also schedules delayCheckMigration, so the migration check runs before this history
 * is read or written.
 */
package com.valdanor.pinduoduo.arch.vita.record.version;

import androidx.annotation.NonNull;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionInfo;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.List;

/**
 * 版本安装记录的获取
 */
public class VitaVersionRecorder {

    private final static String TAG = "Vita.VitaVersionRecorder";

    private VitaDatabaseProvider databaseProvider;

    private InstalledCompRecorder recorder;

    private volatile VitaVersionDao dao;

    public VitaVersionRecorder(VitaDatabaseProvider databaseProvider, LocalCompInfoManager localCompInfoManager) {
        this.databaseProvider = databaseProvider;
        localCompInfoManager.addListener(new VitaVersionRecordUpdater());
        recorder = new InstalledCompRecorder(databaseProvider);
        recorder.delayCheckMigration();
    }

    public @NonNull List<VitaVersionInfo> getInfosByCompId(@NonNull String compId){
        // The migration check runs on the caller's thread, before the query.
        recorder.checkMigration();
        return databaseProvider.safelyVersionDao().getByCompId(compId);
    }

    public @NonNull List<VitaVersionInfo> getAll(){
        recorder.checkMigration();
        return databaseProvider.safelyVersionDao().loadAll();
    }

    private class VitaVersionRecordUpdater implements LocalCompInfoManager.Listener{

        private static final String TAG = "Vita.VitaVersionRecordUpdater";

        @Override
        public void onCompUpgrade(@NonNull LocalComponentInfo fromInfo, @NonNull LocalComponentInfo toInfo,
                                  boolean isSuccess) {
            // An upgrade is recorded only as an install of the target version; the replaced
            // version gets no uninstall row.
            if (isSuccess){
                updateVersionRecord(toInfo, "install");
            }
        }

        @Override
        public void onCompAdd(@NonNull LocalComponentInfo addedComponent, boolean isSuccess) {
            if (isSuccess){
                updateVersionRecord(addedComponent, "install");
            }
        }

        @Override
        public void onCompRemove(@NonNull LocalComponentInfo removedComponent, boolean isSuccess) {
            // Failed callbacks are dropped, so the history holds only operations that completed.
            if (isSuccess){
                updateVersionRecord(removedComponent, "uninstall");
            }
        }

        /**
         * The operator is stored as given; the callbacks in this class pass only "install" or
         * "uninstall".
         */
        private void updateVersionRecord(@NonNull LocalComponentInfo localComponentInfo, @NonNull String operator){
            String compId = localComponentInfo.getCompId();
            String compVersion = localComponentInfo.getCompVersion();
            Logger.i(TAG, "updateVersionRecord, compId : %s, version : %s, operator : %s",
                    compId, compVersion, operator);
            // Posting keeps the migration check and database write off the caller's thread; the id
            // and version logged above are read now, while the record is built later in the task
            // from the same LocalComponentInfo.
            ThreadPool.getHandler(ThreadBiz.BS).post("VitaVersionRecordImpl#updateVersionRecord", () -> {
                recorder.checkMigration();
                VitaVersionInfo info = new VitaVersionInfo(localComponentInfo, operator);
                databaseProvider.safelyVersionDao().insert(info);
            });
        }
    }
}
