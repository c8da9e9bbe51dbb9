/*
 * Routed contract for the notification box, registered under separate keys for the main and titan
 * processes. It takes incoming pushes along with their PushEntity and derives notification ids
 * from a PushEntity. It also reacts to login changes, notification clicks, arrival checks and
 * unread-count refreshes.
 */
package com.valdanor.pinduoduo.service;

import android.content.Context;

import com.valdanor.pinduoduo.push.PushEntity;
import com.valdanor.router.ModuleService;

public interface INotificationModelService extends ModuleService {

    String ROUTE_APP_NOTIFICATION_BOX_MAIN_PROCESS_SERVICE = "route_app_notification_box_main_process_service";
    String ROUTE_APP_NOTIFICATION_BOX_TITAN_PROCESS_SERVICE = "route_app_notification_box_titan_process_service";

    void onReceivePush(String uid, String cid, String jsonString, PushEntity pushEntity);

    /**
     * 通知栏id生成
     *
     * @param pushEntity 推送映射对象
     * @return 通知栏id
     */
    int genNotificationId(PushEntity pushEntity);

    /**
     * 用户登录状态改变通知
     *
     * @param isLogin 是否登录
     */
    void onLoginStatusChanged(boolean isLogin);

    void onNotificationClick(String fromUid, String targetUserName);

    boolean checkArrived(Context context, String pushRemindExt);

    void refreshNotificationUnreadCount();

}
