/*
 * Chat database helpers keyed by the logged-in user. The single-chat database name is built from
 * the user ID, and ChatDatabase checks for an old database by that name and moves it to an
 * encrypted one. A migration that has not finished can be reported together with its trigger
 * scene.
 */
package com.valdanor.station.biztools.utils;

import android.app.PddActivityThread;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.datasdk.dbOrm.room.ChatDatabase;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;

public class ChatDbMigrator {

    public static void reportMigrationNotFinished(String triggerScene) {
        HashMap<String, String> eventTagMap = new HashMap<>();
        NullSafeOps.safeMapPut(eventTagMap, "event", "migrate_not_finished");
        NullSafeOps.safeMapPut(eventTagMap, "scene", triggerScene);
        // 上报聊天数据库迁移未完成
        PmmReportUtil.reportPmm(92258, eventTagMap, new HashMap<>());
    }

    public static boolean needMigrate() {
        return ChatDatabase.needMigrateOldDB(PddActivityThread.getApplication(), ChatDatabase.getOldDBName(getSingleDbName()));
    }

    public static void migrateIfNeeded() {
        // Migration runs only when the AB switch is on, and then as an IO task under the Startup
        // biz, so the caller is not blocked.
        if (AbUtils.isDatabaseMigrate()) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Startup, "", () -> migrateDb());
        }
    }

    public static String getSingleDbName() {
        // Example: user ID "1024" gives "1024_single". needMigrate and migrateDb both derive from
        // this name, so they refer to the same database.
        return getUserId() + "_single";
    }

    public static String getUserId() {
        return AppSession.getInstance().getUser().getUserId();
    }

    private static void migrateDb() {
        ChatDatabase.migrateToEncryptedDatabaseIfNeed(PddActivityThread.getApplication(), getSingleDbName());
    }
}
