/*
 * Runs the chat database migration check once at app creation and again whenever a
 * message_app_info_changed message arrives. A static receiver is registered with MessageCenter2
 * for that single message name. The class only triggers ChatDbMigrator.migrateIfNeeded; the
 * receiver also checks the message name before calling it.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.biztools.utils.ChatDbMigrator;

import java.util.Collections;

public class DataBaseMigrateTask implements AppCreateCallback {
    /**
     * One static receiver is shared by every instance of this task.
     */
    private static final MessageReceiver appInfoReceiver = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage message) {
            if (com.valdanor.pinduoduo.aop_defensor.SafeCalls.equals("message_app_info_changed", message.name)) {
                Logger.i("DataBaseMigrateTask", "app info change, try to migrate database");
                ChatDbMigrator.migrateIfNeeded();
            }
        }
    };

    @Override
    public void onAppCreate(Application application) {
        // The migration runs on the calling thread before registration, so a change message sent
        // before registerReceivers returns is not received here.
        ChatDbMigrator.migrateIfNeeded();
        MessageCenter2.getInstance().registerReceivers(appInfoReceiver, Collections.singletonList("message_app_info_changed"));
    }
}
