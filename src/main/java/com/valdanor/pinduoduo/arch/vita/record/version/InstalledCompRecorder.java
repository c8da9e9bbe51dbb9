/*
 * Copies every installed component into the version table once, tagged "install". A preference
 * flag records that the copy is done, so later starts skip it. The component list is read at
 * construction only while that flag is still false. The copy runs after a delayed post or when a
 * version event triggers it, whichever comes first. A method lock, a cross-process file lock and
 * repeated flag checks keep it from running twice.
 */
package com.valdanor.pinduoduo.arch.vita.record.version;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionInfo;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 将已安装组件一次性写入版本记录表
 */
public class InstalledCompRecorder {

    private final ExtendedPreferences prefs = VitaContext.getModuleProvider().getPrefs();
    /**
     * Null when the flag was already set at construction; in that case migrateInstalledComps
     * returns before touching it.
     */
    Collection<LocalComponentInfo> localComps;
    private Boolean insertFlag;
    private final VLock migrationLock;
    private final DatabaseProvider versionDao;
    public InstalledCompRecorder(DatabaseProvider versionDao) {
        this.migrationLock = VLock.getInstance(new File(VitaContext.getLockFileDir(),
                "installed_comp_record.vlock"));
        this.versionDao = versionDao;
        boolean compInserted = isCompInserted();
        if (!compInserted) {
            localComps = VitaContext.getModuleProvider().getFileStore().getAllComponents();
        }
    }

    private boolean isCompInserted() {
        // A cached true is final, while false or null re-reads the preference, so a flag written
        // by another process is picked up.
        if (insertFlag == null || !UnboxGuard.unboxBoolean(insertFlag)) {
            insertFlag = prefs.getBoolean("vita_version_is_comp_insert", false);
        }
        return UnboxGuard.unboxBoolean(insertFlag);
    }

    private void markCompInserted() {
        insertFlag = true;
        prefs.putBoolean("vita_version_is_comp_insert", true);
    }

    public void scheduleMigrationCheck() {
        if (!isCompInserted()) {
            // Nothing is posted once the flag is set, so a finished copy costs only this check.
            HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("InstalledCompRecorder#delayCheckMigration", this::migrateInstalledComps, 10 * 1000L);
        }
    }

    public synchronized void migrateInstalledComps() {
        if (isCompInserted()) return;
        // 文件锁防止多进程重复迁移
        boolean isLock = migrationLock.tryLockWrite("migration",10000L);
        // If the file lock is not obtained, the method returns without copying, and a later call
        // tries again.
        if(!isLock) return;
        try {
            // Checked again under the file lock, since another process may have finished the copy
            // while this one waited.
            if (isCompInserted()) return;
            Logger.i("Vita.InstalledCompRecorder", "do migration");
            List<VitaVersionInfo> versionInfos = new ArrayList<>();
            for (LocalComponentInfo componentInfo : localComps) {
                versionInfos.add(new VitaVersionInfo(componentInfo, "install"));
            }
            versionDao.safelyVersionDao().insertAll(versionInfos);
            // Set only after insertAll returns, so a failed insert leaves the flag false and the
            // copy is retried on a later call.
            markCompInserted();
            Logger.i("Vita.InstalledCompRecorder", "migration complete");
        } catch (Exception e){
            Logger.e("Vita.InstalledCompRecorder", SafeCalls.formatSafely("on catch exception in %s", "migration"), e);
            HashMap<String, String> tagMap = new HashMap<>();
            NullSafeOps.safeMapPut(tagMap, "exception", e.toString());
            VitaContext.getModuleDelegate().reportWithParams(37,"migration",tagMap);
        }finally {
            // Runs on every path once the lock is held, including the early return inside the try
            // block.
            migrationLock.unlockWrite("migration");
        }
    }
}
