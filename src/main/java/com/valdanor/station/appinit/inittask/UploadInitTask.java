/*
 * Sets up image re-upload when the app is created. Two executors are registered with
 * ImageReUploadManager under keys 1 and 2, then the manager is refreshed. Finally, a shared static
 * receiver is subscribed to "message_app_info_changed", and on that message it calls
 * notifyUserInfoChange on the manager.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.biztools.image.ReUploadObserver;
import com.valdanor.station.biztools.image.PushReUploadObserver;
import com.valdanor.station.biztools.reupload.ImageReUploadManager;
import com.valdanor.station.biztools.reupload.ReUploadItem;

import java.util.Collections;

public class UploadInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        // Executors are registered before refresh, so items handled during the refresh can find an
        // executor for their key.
        registerReUploadObservers();
        ImageReUploadManager.getInstance().refresh();

        MessageCenter2.getInstance().registerReceivers(receiver, Collections.singletonList("message_app_info_changed"));
    }

    private void registerReUploadObservers() {
        // Both anonymous observers only call their parent excute, so behaviour comes from
        // ReUploadObserver and PushReUploadObserver.
        ReUploadObserver imageDirectlyReUploaderObserver = new ReUploadObserver() {
            @Override
            public void excute(ReUploadItem item) {
                super.excute(item);
            }
        };

        PushReUploadObserver pushReUploaderObserver = new PushReUploadObserver() {
            @Override
            public void excute(ReUploadItem item) {
                super.excute(item);
            }
        };

        //业务上传直接上传图片
        ImageReUploadManager.getInstance().registerExecutor(1, imageDirectlyReUploaderObserver);
        //业务上传推送
        ImageReUploadManager.getInstance().registerExecutor(2, pushReUploaderObserver);
    }

    /**
     * One static receiver is shared by all instances; it reacts only once onAppCreate has
     * registered it.
     */
    private static MessageReceiver receiver = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage msg) {
            // The name is checked again, so any other message delivered here is ignored.
            if (SafeCalls.stringEquals("message_app_info_changed", msg.name)) {
                Logger.i("UploadInitTask", "app info change");
                ImageReUploadManager.getInstance().notifyUserInfoChange();
            }
        }
    };
}
