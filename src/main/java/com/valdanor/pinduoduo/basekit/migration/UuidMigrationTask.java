/*
 * Resolves one identifier string and keeps it in memory, persisted in three stores so other
 * processes and later launches find the same value. The constructor resolves it only in the main
 * and titan processes. It checks the cold-start key-value store first, then legacy copies in ut_sp
 * and BaseKitPrefs, and only after that generates a new one under an exclusive file lock. getUuid
 * repeats the same lookups lazily wherever nothing was resolved, and once per instance it falls
 * back to generating without the lock. Failures and unusual paths are reported through the tracker
 * under module 30303 with distinct error codes.
 */
package com.valdanor.pinduoduo.basekit.migration;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessInfo;
import com.melvetor.android.common.util.DeviceUtils;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.prefs.BaseKitPrefs;
import com.valdanor.pinduoduo.bridge.BridgeConfig;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class UuidMigrationTask {
    /**
     * Null until resolved; initUuid can also leave it empty or null when the lock is held
     * elsewhere.
     */
    private String uuid;
    /**
     * Lets getUuid run the unlocked fallback at most once, because compareAndSet admits only the
     * first caller.
     */
    private final AtomicBoolean uuidFetchGuard = new AtomicBoolean(false);
    /**
     * Holds the codes already reported; each later report sends this list as a payload.
     */
    private final List<Integer> trackedErrorCodes = new ArrayList<>();
    private final SharedPreferences utSharedPreferences = NewBaseApplication.getContext().getSharedPreferences("ut_sp", Context.MODE_PRIVATE);
    private final KvStore utKeyValueStore = KvStoreFactory.getKv("ut", true);
    private final KvStore coldStartKeyValueStore = KvStoreFactory.getBizKv(BizModule.Startup, "multi_process_cold_start_config", true);

    private static class InstanceHolder {
        /**
         * Holder idiom: the constructor, with its store and file I/O, runs on the first
         * getInstance call, and class initialisation makes it run once.
         */
        private static final UuidMigrationTask INSTANCE = new UuidMigrationTask();
    }

    /**
     * In any other process, uuid stays null here and getUuid resolves it later.
     */
    private UuidMigrationTask() {
        // 只在主进程和titan进程初始化
        if (ProcessInfo.isMainProcess()) {
            initUuid();
        } else if (ProcessInfo.isTitanProcess()) {
            initUuid();
        }
    }

    public static UuidMigrationTask getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void initUuid() {
        String newUuid = coldStartKeyValueStore.getString("migration_task_new_uuid");
        Logger.i("Pdd.MigrationTask", "init new uuid: " + newUuid);
        if (!TextUtils.isEmpty(newUuid)) {
            uuid = newUuid;
            return;
        }
        // 复制旧的uuid
        String oldUuid = getOldUuid();
        Logger.i("Pdd.MigrationTask", "init old uuid: " + oldUuid);
        // A legacy value is copied into the cold-start store and marked compatible instead of a
        // new id being generated, so the identifier survives the migration.
        if (!TextUtils.isEmpty(oldUuid)) {
            // 之前用的uuid，标记设备过来的
            Logger.i("Pdd.MigrationTask", "has old uuid, init mmkv only");
            coldStartKeyValueStore.putString("migration_task_new_uuid", oldUuid);
            coldStartKeyValueStore.putBoolean("migration_task_mark_compatible", true);
            uuid = oldUuid;
            return;
        }
        boolean hasInit = false;
        FileOutputStream outputStream = null;
        try {
            // tryLock does not block: it returns null when another process holds the lock. Closing
            // outputStream in finally releases the lock.
            File file = new File(NewBaseApplication.getContext().getFilesDir(), "uuid_lock");
            outputStream = new FileOutputStream(file.getAbsoluteFile());
            FileChannel channel = outputStream.getChannel();
            FileLock lock = channel.tryLock();
            hasInit = lock != null;
            // Re-read after locking, because another process may have stored an id between the
            // first check and acquiring the lock.
            if (hasInit) {
                // double check
                newUuid = coldStartKeyValueStore.getString("migration_task_new_uuid");
                if (!TextUtils.isEmpty(newUuid)) {
                    // 有恢复的uuid数据了，不用生成了
                    uuid = newUuid;
                    Logger.i("Pdd.MigrationTask", "has new uuid when get lock");
                    return;
                }
                Logger.i("Pdd.MigrationTask", "no new uuid, try init");
                newUuid = generateUuid();
            }
        } catch (Throwable e) {
            // Any error while opening or locking the file falls back to initUuidAlone, which
            // rechecks the store and may generate an id without the lock.
            hasInit = false;
            Logger.e("Pdd.MigrationTask", "get file lock failed", e);
            String message = NullSafeOps.safeThrowableMessage(e);
            trackError(300004, null == message ? "null" : message);
            if (TextUtils.isEmpty(newUuid)) {
                newUuid = initUuidAlone();
            }
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
        // Reached when tryLock returned null or an exception was caught. In the null case nothing
        // was generated, newUuid still holds the empty first read, and getUuid reads the store
        // again later.
        if (!hasInit) {
            // report
            trackError(300001, "lock init conflict");
            Logger.e("Pdd.MigrationTask", "lock init, skip");
        }
        uuid = newUuid;
    }

    private String generateUuid() {
        // 优先使用已有的id，否则随机生成
        String newUuid = BridgeConfig.getInstallToken();
        // An install token from BridgeConfig is reused when one exists, and a random UUID is made
        // only otherwise. saveUuid then writes the result to all three stores.
        if (TextUtils.isEmpty(newUuid)) {
            newUuid = UUID.randomUUID().toString();
        }
        Logger.i("Pdd.MigrationTask", "generate new uuid: "+newUuid);
        saveUuid(newUuid);
        return newUuid;
    }

    private String initUuidAlone() {
        String newUuid = coldStartKeyValueStore.getString("migration_task_new_uuid");
        if (!TextUtils.isEmpty(newUuid)) {
            return newUuid;
        }
        Logger.i("Pdd.MigrationTask", "init uuid alone");
        Application application = PddActivityThread.currentApplication();
        // In titan, a new id is generated only while the main process is not running. In main, one
        // is always generated, and the report records whether titan is alive. Any other process
        // gets an empty string.
        if (ProcessInfo.isTitanProcess()) {
            boolean isAppActivated = DeviceUtils.isProcessAlive(application, AppBuildConfig.packageName);
            if (!isAppActivated) {
                Logger.i("Pdd.MigrationTask", "init uuid alone when main process is not alive");
                trackError(300005, "init uuid when main process is not alive");
                return generateUuid();
            }
        } else if (ProcessInfo.isMainProcess()) {
            boolean isTitanActivated = DeviceUtils.isProcessAlive(application, AppBuildConfig.packageName + ":titan");
            Logger.i("Pdd.MigrationTask", "init uuid alone in main process");
            trackError(300005, "init uuid, titan alive: " + isTitanActivated);
            return generateUuid();
        }
        return "";
    }

    private String getOldUuid() {
        final String oldUuid = getUuidFromOld();
        // When neither legacy source has a value, 1 is written under action7 in the ut store
        // before the empty string is returned.
        if (!TextUtils.isEmpty(oldUuid)) {
            return oldUuid;
        }
        //老的而且读不到，记录一下
        utKeyValueStore.putInt("action7", 1).apply();
        Logger.i("Pdd.MigrationTask", "end old uuid: %s", oldUuid);
        return oldUuid;
    }

    private String getUuidFromOld() {
        // ut_sp is read before BaseKitPrefs, and a value found there also triggers the
        // saved-version report.
        String newUuid = NullSafeOps.safeGetSharedString(utSharedPreferences, "new_uuid", "");
        Logger.i("Pdd.MigrationTask", "old uuid from ut_sp: %s", newUuid);
        if (!TextUtils.isEmpty(newUuid)) {
            trackAppVersion("MigrationTask#getUuidFromOld");
            return newUuid;
        }
        newUuid = BaseKitPrefs.getInstance().getSavedUuid();
        Logger.i("Pdd.MigrationTask", "old uuid from baseKitPrefs: %s", newUuid);
        if (!TextUtils.isEmpty(newUuid)) {
            return newUuid;
        }
        return "";
    }

    private void saveUuid(String uuid) {
        Logger.i("Pdd.MigrationTask", "update uuid: %s", uuid);
        // Sets memory first, then the cold-start store, ut_sp and BaseKitPrefs, so getUuidFromOld
        // can also recover the id later. The ut_sp write uses apply, which persists
        // asynchronously.
        this.uuid = uuid;
        coldStartKeyValueStore.putString("migration_task_new_uuid", uuid);
        // store in sp
        utSharedPreferences.edit().putString("new_uuid", uuid).apply();
        BaseKitPrefs.getInstance().setSavedUuid(uuid);
    }

    /**
     * 上报uuid初始化错误，附带已上报过的错误码
     */
    private void trackError(int error, String msg) {
        // The snapshot is taken before the current code is added, so the payload lists only codes
        // reported earlier. A repeated code is sent again but stored once.
        String hasTrack = new ArrayList<>(trackedErrorCodes).toString();
        ITracker.error().module(30303).errorCode(error).errorMsg(msg).payload("has_track", hasTrack).track();
        if (!trackedErrorCodes.contains(error)) {
            trackedErrorCodes.add(error);
        }
    }

    /**
     * 上报读到旧uuid时保存的版本信息
     *
     * @param errorMsg 错误信息
     */
    private void trackAppVersion(String errorMsg) {
        // Reads the two saved version strings from the ut store and reports them under code 40002.
        String lastVersion = utKeyValueStore.getString("key_last_app_version");
        String nowVersion = utKeyValueStore.getString("key_now_app_version");
        ITracker.error().module(30303).errorCode(40002).errorMsg(errorMsg)
                .payload("saved_last_app_version", lastVersion)
                .payload("saved_now_app_version", nowVersion)
                .track();
    }

    public String getUuid() {
        // uuid已生成
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }
        // Another process may have stored the id after this instance was constructed, so the
        // shared store is checked before the legacy sources.
        String newUuid = coldStartKeyValueStore.getString("migration_task_new_uuid");
        // 尝试取已生成的uuid，我们check一下有没有丢失，和丢失时的其它场景
        if (!TextUtils.isEmpty(newUuid)) {
            uuid = newUuid;
            Logger.i("Pdd.MigrationTask", "get 2 uuid, %s", newUuid);
            return newUuid;
        }
        // init 逻辑绝不能出错，我们现在逻辑要check uuid，这里加点保险
        newUuid = getUuidFromOld();
        if (!TextUtils.isEmpty(newUuid)) {
            uuid = newUuid;
            Logger.i("Pdd.MigrationTask", "get 3 uuid, %s", newUuid);
            return newUuid;
        }
        // All sources are empty, so this reports and then tries the unlocked fallback once. Later
        // calls, or a fallback that yields an empty string, return null.
        trackError(300002, "lock init conflict");
        Logger.e("Pdd.MigrationTask", "no uuid, strange!");
        if (uuidFetchGuard.compareAndSet(false, true)) {
            newUuid = initUuidAlone();
            if (!TextUtils.isEmpty(newUuid)) {
                uuid = newUuid;
                return newUuid;
            }
        }
        return null;

    }
}
