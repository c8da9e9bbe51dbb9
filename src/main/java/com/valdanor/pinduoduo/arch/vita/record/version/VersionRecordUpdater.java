/*
 * Keeps the version table in step with local component changes. A listener on the component
 * manager turns each successful add, upgrade, downgrade or remove into a row tagged "install" or
 * "uninstall". Rows are written on the shared BS handler. Before each write the one-time copy of
 * installed components runs, so those rows land first.
 */
package com.valdanor.pinduoduo.arch.vita.record.version;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionInfo;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

public class VersionRecordUpdater {
    private final InstalledCompRecorder recorder;
    private final DatabaseProvider versionDao;

    public VersionRecordUpdater(DatabaseProvider versionDao, LocalComponentManager localComponentManager) {
        this.versionDao = versionDao;
        recorder = new InstalledCompRecorder(versionDao);
        // Posts the delayed one-time copy; saveVersionRecord can also trigger it sooner.
        recorder.scheduleMigrationCheck();
        localComponentManager.registerListener(new VersionRecordListener());
    }

    private class VersionRecordListener implements LocalComponentManager.ComponentListener {
        @Override
        public void onCompRemove(LocalComponentInfo componentInfo, boolean success) {
            // Failed operations leave no record.
            if (success) {
                postVersionRecord(componentInfo, "uninstall");
            }
        }

        @Override
        public void onCompAdd(LocalComponentInfo componentInfo, boolean success) {
            if (success) {
                postVersionRecord(componentInfo, "install");
            }
        }

        @Override
        public void onCompUpgrade(LocalComponentInfo oldInfo, LocalComponentInfo newInfo, boolean success) {
            if (success) {
                // Only the new info is recorded, and the old version gets no uninstall row.
                postVersionRecord(newInfo, "install");
            }
        }

        @Override
        public void onCompDowngrade(LocalComponentInfo oldInfo, LocalComponentInfo newInfo, boolean success) {
            // A downgrade is recorded exactly like an upgrade, as an install of newInfo.
            onCompUpgrade(oldInfo, newInfo, success);
        }

        @Override
        public void onPropertyChange(LocalComponentInfo compInfo, boolean fromCurrentProcess) {
        }

        private void postVersionRecord(LocalComponentInfo componentInfo, String operator) {
            Logger.i("Vita.VitaVersionRecordUpdater", "updateVersionRecord, compId : %s, " +
                            "version : %s, operator : %s", componentInfo.getCompId(),
                    componentInfo.getCompVersion(), operator);
            // The database write happens later on the shared BS handler, not inside this callback.
            HandlerBuilder.shareHandler(ThreadBiz.BS).post("VitaVersionRecordImpl#updateVersionRecord",
                    () -> saveVersionRecord(componentInfo, operator));
        }

        private void saveVersionRecord(LocalComponentInfo componentInfo, String operator) {
            // Ensures the installed-component rows exist before this event row; once the flag is
            // set, this call returns at once.
            recorder.migrateInstalledComps();
            VitaVersionInfo record = new VitaVersionInfo(componentInfo, operator);
            versionDao.safelyVersionDao().insert(record);
        }
    }
}
