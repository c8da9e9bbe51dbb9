package com.valdanor.pinduoduo.service.globalNotificationService;

import com.valdanor.pinduoduo.push.PushEntity.GlobalEntity;
import com.valdanor.pinduoduo.notification.NotificationConfig;
import com.valdanor.pinduoduo.push.PushEntity;
import com.valdanor.router.ModuleService;

/**
 * Module service that controls the in-app top bubble notification and its sound, vibration and
 * enable switches.
 */
public interface IGlobalNotificationService extends ModuleService {

    String TAG = "IGlobalNotificationService";

    /**
     * 展示全局通知的消息
     *
     * @param msg             实体
     * @param finishAnimateCb 回调
     */
    void sendShowGlobalNotificationMsg(GlobalEntity msg, ClickListener finishAnimateCb);

    /**
     * 获取当前的配置
     *
     * @return :配置
     */
    NotificationConfig getNotificationConfig();

    /**
     * 设置通知是否有声音
     *
     * @param enable 是否准许
     */
    void enableSound(boolean enable);

    /**
     * 设置通知是否震动
     *
     * @param enable 是否准许
     */
    void enableVibration(boolean enable);

    /**
     * 是否允许全局通知
     *
     * @param enable 决定气泡是否展示
     */
    void enableGlobalNotification(boolean enable);

    /**
     * @return 是否允许气泡
     */
    boolean allowGlobalNotify();

    /**
     * 推送到顶部气泡通知消息
     *
     * @param pushEntity 推送实体
     * @param gene       代
     */
    void showGlobalWindow(PushEntity pushEntity, int gene);

}
