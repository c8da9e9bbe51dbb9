package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.message.c_2;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.biztools.utils.ChatDbMigrator;

import java.util.Collections;

public class DataBaseMigrateTask implements AppCreateCallback {
    /**
     * Static so the one receiver lives with the class and is registered under a single message
     * name.
     */
    private static final c_2 appInfoReceiver = new c_2() {
        @Override
        public void onReceive(com.valdanor.pinduoduo.basekit.message.a_2 message) {
            if (com.valdanor.pinduoduo.aop_defensor.SafeCalls.equals("message_app_info_changed", message.a)) {
                Logger.i("DataBaseMigrateTask", "app info change, try to migrate database");
                ChatDbMigrator.migrateIfNeeded();
            }
        }
    };

    @Override
    public void onAppCreate(Application application) {
        // Migrates once at startup, then again on each app-info change message registered below.
        ChatDbMigrator.migrateIfNeeded();
        com.valdanor.pinduoduo.basekit.message.b_2.a().d(appInfoReceiver, Collections.singletonList("message_app_info_changed"));
    }
}
