/*
 * Opens and caches one Room chat database per identifier, picking a plain file or an encrypted
 * "ENC_"-prefixed file by a static switch, and can copy a plain database into an encrypted one.
 * getInstance keeps one instance per identifier in a concurrent map, while getDataBaseInstance
 * builds a new database each call with destructive fallback, one index migration, an open-helper
 * config that sets a key only when encrypting, and a creation callback that seeds message row ids.
 * migrateToEncryptedDatabaseIfNeed guards each identifier through migratingSet, copies five tables
 * inside one transaction on the new file, then closes both databases, deletes the old file and
 * reports counts and outcome. setAbMigrate must run before an identifier's first getInstance,
 * because cached instances are returned without rechecking the switch.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IConversationDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IGroupDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IGroupMemberDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IMessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.ITempMessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.base.IUserInfoDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;
import com.valdanor.pinduoduo.datasdk.dbOrm.room.config.OpenConfigBuilder;
import com.valdanor.pinduoduo.datasdk.info.SdkStatReporter;
import com.valdanor.pinduoduo.datasdk.service.ISDKOpenPointService;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.sync.SeqStore;
import com.valdanor.pinduoduo.secure.SecureNative;
import com.valdanor.router.Router;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ChatDatabase extends RoomDatabase {
    /**
     * Same value as the message sequence start seeded in the onCreate callback below; nothing in
     * this class reads it.
     */
    public static final long SPLIT_NUM = 10000000;
    private static final String TAG = "ChatDatabase";
    /**
     * One database per identifier; no entry is ever removed in this class, so a cached instance
     * lives as long as the process.
     */
    private static final Map<String, ChatDatabase> instanceMap = new ConcurrentHashMap();
    /**
     * Static and not volatile; it only decides the file for identifiers that getInstance has not
     * yet cached.
     */
    private static boolean abMigrate = false;
    /**
     * Identifiers whose migration is in progress; a failed add means another call is already
     * migrating that identifier.
     */
    private static final Set<String> migratingSet = Collections.newSetFromMap(new ConcurrentHashMap());
    private static final Object MIGRATE_LOCK = new Object();
    /**
     * Adds three indexes; IF NOT EXISTS makes the statements harmless if the indexes are already
     * present.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE  INDEX IF NOT EXISTS `index_message_fromUniqueId` ON `message` (`fromUniqueId`)");
            database.execSQL("CREATE  INDEX IF NOT EXISTS `index_message_toUniqueId` ON `message` (`toUniqueId`)");
            database.execSQL("CREATE  INDEX IF NOT EXISTS `index_groupMember_groupId` ON `groupMember` (`groupId`)");
        }
    };

    /**
     * Deletes each regular file in the database directory whose name begins with prefix, so a
     * prefix like "ChatDB_x.db" also catches SQLite sidecar files such as "ChatDB_x.db-journal".
     * Directories are skipped, and any exception is logged rather than thrown.
     */
    private static void deleteDatabaseFilesByPrefix(Context context, String prefix) {
        try {
            // getDatabasePath resolves the name inside the app's database directory, so its parent
            // is that directory.
            File parentFile = context.getDatabasePath(prefix).getParentFile();
            if (parentFile == null || !parentFile.exists()) {
                DataSdkLogger.info(TAG, "Database directory not found.");
                return;
            }
            // listFiles returns null on an I/O error, which the next check treats the same as no
            // match.
            File[] listFiles = parentFile.listFiles((dir, name) -> name.startsWith(prefix));
            if (listFiles == null || listFiles.length == 0) {
                DataSdkLogger.info(TAG, "No files found with prefix: " + prefix);
                return;
            }
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    DataSdkLogger.info(TAG, "Skip directory: " + file.getName());
                } else if (SensitiveApiGuard.deleteFile(file)) {
                    DataSdkLogger.info(TAG, "Deleted file: " + file.getName());
                } else {
                    DataSdkLogger.error(TAG, "Deleted file: " + file.getName() + "failed!");
                }
            }
        } catch (Exception e) {
            DataSdkLogger.errorWithArgs("ChatDataBase", "Exception while deleting files with prefix: " + prefix, e);
        }
    }

    /**
     * Builds a new, uncached Room instance on every call, and the caller owns closing it. With
     * fallbackToDestructiveMigration, a version change with no registered path drops and recreates
     * the tables instead of failing.
     */
    private static ChatDatabase getDataBaseInstance(Context context, String dbName, boolean encrypt) {
        DataSdkLogger.info(TAG, "dbname: " + dbName + "encrypt :" + encrypt);
        RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(), ChatDatabase.class, dbName).fallbackToDestructiveMigration();
        // Main-thread queries are allowed only when the router-provided open-point service says
        // so.
        if (Router.build("chat_sdk_open_point_service").getModuleService(ISDKOpenPointService.class).allowMainThreadQueries()) {
            builder.allowMainThreadQueries();
        }
        builder.addMigrations(MIGRATION_1_2);
        // Both the primary and secondary options are always on; a key is added only for the
        // encrypted file.
        OpenConfigBuilder openConfig = new OpenConfigBuilder().setPrimaryEnabled(true).setSecondaryEnabled(true);
        if (encrypt) {
            // The key bytes come from a native call and are the same for every encrypted database
            // built here.
            openConfig.setKey(SecureNative.s(1).getBytes());
        }
        builder.openHelperFactory(openConfig);
        // onCreate runs only when the file is first created. sqlite_sequence stores the largest id
        // already used, so the first inserted message gets id 10000001.
        builder.addCallback(new RoomDatabase.Callback() {
            @Override
            public void onCreate(SupportSQLiteDatabase database) {
                // Message row ids start above 10000000
                database.execSQL("INSERT INTO sqlite_sequence VALUES ( 'message', 10000000 )");
            }
        });
        return (ChatDatabase) builder.build();
    }

    /**
     * Synchronized so two threads cannot both miss the cache and build two instances for one
     * identifier. A cache hit returns the stored instance whatever abMigrate is now.
     */
    public static synchronized ChatDatabase getInstance(Context context, String identifier) {
        ChatDatabase dataBaseInstance;
        DataSdkLogger.info(TAG, "getInstance: abMigrate=" + abMigrate + ", identifier=" + identifier);
        Map<String, ChatDatabase> map = instanceMap;
        if (map.containsKey(identifier)) {
            return (ChatDatabase) NullSafeOps.safeMapGet(map, identifier);
        }
        // For example, identifier "abc" opens "ENC_ChatDB_abc.db" with a key when the switch is
        // on, and "ChatDB_abc.db" without one when it is off.
        if (abMigrate) {
            dataBaseInstance = getDataBaseInstance(context, getNewDBName(identifier), true);
        } else {
            dataBaseInstance = getDataBaseInstance(context, getOldDBName(identifier), false);
        }
        NullSafeOps.safeMapPut(map, identifier, dataBaseInstance);
        return dataBaseInstance;
    }

    /**
     * Goes through getInstance, so it may open and cache the database. Five tables are counted
     * under fixed keys, and the userinfo table is not included.
     */
    public static Map<String, Long> getMessageCount(Context context, String identifier) {
        ChatDatabase instance = getInstance(context, identifier);
        HashMap<String, Long> countMap = new HashMap<>();
        NullSafeOps.safeMapPut(countMap, "message", instance.messageDao().countAll());
        NullSafeOps.safeMapPut(countMap, "group", instance.groupDao().countAll());
        NullSafeOps.safeMapPut(countMap, "conversation", instance.conversationDao().countAll());
        NullSafeOps.safeMapPut(countMap, "group_member", instance.groupMemberDao().countAll());
        NullSafeOps.safeMapPut(countMap, "temp_message", instance.tempMessageDao().countAll());
        return countMap;
    }

    private static String getNewDBName(String identifier) {
        return "ENC_" + getOldDBName(identifier);
    }

    /**
     * Identifiers containing "/" are replaced by MD5Utils.digest so the file name holds no path
     * separator. TextUtils.isEmpty treats null as empty, so null skips the contains call and
     * yields "ChatDB_null.db".
     */
    public static String getOldDBName(String identifier) {
        if (!TextUtils.isEmpty(identifier) && identifier.contains("/")) {
            identifier = MD5Utils.digest(identifier);
        }
        return "ChatDB_" + identifier + ".db";
    }

    /**
     * True only between the add and the final remove inside migrateToEncryptedDatabaseIfNeed.
     */
    public static boolean isMigrating(String identifier) {
        return migratingSet.contains(identifier);
    }

    /**
     * Does nothing if a migration for the identifier is already running or no plain file exists.
     * Otherwise it copies everything into the encrypted file and removes the plain one, on both
     * success and failure.
     */
    public static void migrateToEncryptedDatabaseIfNeed(Context context, String identifier) {
        String oldDBName = getOldDBName(identifier);
        String newDBName = getNewDBName(identifier);
        Set<String> set = migratingSet;
        // Returns at once without waiting, so a second caller may go on before the first caller's
        // migration has finished.
        if (!set.add(identifier)) {
            return;
        }
        // No plain file means nothing to copy; the guard is released here because the finally
        // block below is never reached on this path.
        if (!needMigrateOldDB(context, oldDBName)) {
            DataSdkLogger.info("ChatDataBase", "old db not exists: " + oldDBName);
            set.remove(identifier);
            return;
        }
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> extraMap = new HashMap<>();
        Map<String, Long> valueMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap, "event", "database_migrate");
        DataSdkLogger.info("ChatDataBase", "Start encrypting database: " + oldDBName);
        // Fresh instances separate from instanceMap entries, so cached handles to either file are
        // neither reused nor closed here.
        ChatDatabase oldDatabase = getDataBaseInstance(context, oldDBName, false);
        ChatDatabase newDatabase = getDataBaseInstance(context, newDBName, true);
        try {
            try {
                long startTime = System.currentTimeMillis();
                // Only the new database is in a transaction; reads from the old one happen outside
                // it.
                newDatabase.beginTransaction();
                try {
                    // Copy every table from the plain database into the encrypted one
                    List<MessagePO> findAllMessages = oldDatabase.messageDao().findAllMessages();
                    DataSdkLogger.info(TAG, "Migrating messages, count = " + findAllMessages.size());
                    newDatabase.messageDao().insert(findAllMessages);
                    valueMap.put("message", (long) findAllMessages.size());
                    List listALLConversation = oldDatabase.conversationDao().listALLConversation();
                    DataSdkLogger.info(TAG, "Migrating conversations, count = " + listALLConversation.size());
                    newDatabase.conversationDao().insert(listALLConversation);
                    valueMap.put("conversations", (long) listALLConversation.size());
                    List findALLGroup = oldDatabase.groupDao().findALLGroup();
                    DataSdkLogger.info(TAG, "Migrating groups, count = " + findALLGroup.size());
                    newDatabase.groupDao().insert(findALLGroup);
                    valueMap.put("groups", (long) findALLGroup.size());
                    List findAllGroupMembers = oldDatabase.groupMemberDao().findAllGroupMembers();
                    DataSdkLogger.info(TAG, "Migrating groupMembers, count = " + findAllGroupMembers.size());
                    newDatabase.groupMemberDao().insert(findAllGroupMembers);
                    valueMap.put("groupMembers", (long) findAllGroupMembers.size());
                    List listAllTempMessage = oldDatabase.tempMessageDao().listAllTempMessage();
                    DataSdkLogger.info(TAG, "Migrating tempMessages, count = " + listAllTempMessage.size());
                    newDatabase.tempMessageDao().insert(listAllTempMessage);
                    // Marks the transaction for commit before the last count is recorded;
                    // endTransaction in the finally block commits only if this line was reached,
                    // otherwise it rolls back every insert.
                    newDatabase.setTransactionSuccessful();
                    valueMap.put("tempMessages", (long) listAllTempMessage.size());
                    long cost = System.currentTimeMillis() - startTime;
                    valueMap.put("cost", cost);
                    DataSdkLogger.info(TAG, "Encryption migration transaction successful. cost = " + cost);
                    tagMap.put("success", "true");
                } finally {
                    newDatabase.endTransaction();
                }
            } catch (Exception e) {
                DataSdkLogger.errorWithArgs("ChatDataBase", "Encryption migration failed", e);
                context.deleteDatabase(newDBName);
                context.deleteDatabase(oldDBName);
                SeqStore.setSeqId(1, 0L);
                SeqStore.clearAll();
                NullSafeOps.safeMapPut(tagMap, "success", "false");
                NullSafeOps.safeMapPut(extraMap, "exception", NullSafeOps.safeExceptionMessage(e));
            }
        } finally {
            oldDatabase.close();
            newDatabase.close();
            if (context.deleteDatabase(oldDBName)) {
                DataSdkLogger.info(TAG, "Deleted file: " + oldDBName);
            } else {
                DataSdkLogger.info(TAG, "Deleted file: " + oldDBName + " failed!");
            }
            // The guard is released only after both files are closed and the old one is deleted,
            // so isMigrating stays true through the whole cleanup.
            migratingSet.remove(identifier);
            // Sends the event tag, success flag, any exception message, per-table counts and
            // elapsed time collected above.
            SdkStatReporter.report(92258, tagMap, extraMap, valueMap, null);
        }
    }

    /**
     * True whenever the named file exists in the database directory, whether or not it has been
     * migrated before.
     */
    public static boolean needMigrateOldDB(Context context, String dbName) {
        File databasePath = context.getDatabasePath(dbName);
        return databasePath != null && NullSafeOps.safeFileExists(databasePath);
    }

    /**
     * Later getInstance calls read this, but only for identifiers not already in the cache.
     */
    public static void setAbMigrate(boolean abMigrate) {
        ChatDatabase.abMigrate = abMigrate;
    }

    /**
     * Room generates the DAO implementations; each call returns a DAO bound to this database
     * instance.
     */
    public abstract IConversationDao conversationDao();

    public abstract IGroupDao groupDao();

    public abstract IGroupMemberDao groupMemberDao();

    public abstract IMessageDao messageDao();

    public abstract ITempMessageDao tempMessageDao();

    public abstract IUserInfoDao userinfoDao();
}
