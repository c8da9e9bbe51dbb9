/*
 * Declares the push module's service contract as a ModuleService: initialising push, showing
 * notifications from a message string or a PushEntity, recording shown and not-shown tracking
 * events, clearing notifications all at once or by id, reporting clicks, wrapping an existing
 * Intent in a PendingIntent, setting a badge value, requesting and showing scheduled pushes, and
 * recording last arrival. PUSHUTILS_INTERFACE holds the name "PushUtils" and, as an interface
 * field, is implicitly public, static and final. Most parameters are @NonNull, while the command,
 * badge and callback arguments are @Nullable.
 */
package com.valdanor.pinduoduo.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valdanor.router.ModuleService;

/**
 * 推送模块对外接口
 */
public interface IPushUtils extends ModuleService {

    /**
     * 接口名称
     */
    static String PUSHUTILS_INTERFACE = "PushUtils";

    /**
     * 初始化推送
     */
    void initPush(@NonNull Context context);


    /**
     * 显示推送信息
     */
    void showPushNotification(@NonNull Context context, @NonNull String message, @NonNull String extra);

    /**
     * Same as the three-argument form, but also takes a PushCallback, which may be null.
     */
    void showPushNotification(@NonNull Context context, @NonNull String message, @NonNull String extra, @Nullable PushCallback cb);

    /**
     * 显示推送消息
     */
    void showNotification(@NonNull Context context, @NonNull PushEntity pushEntity, int nid);

    /**
     * PM埋點
     */
    void trackPushShow(@NonNull Context context, @NonNull PushEntity pushEntity);

    /**
     * PM埋點
     */
    void trackPushShow(@NonNull Context context, @NonNull String localId, @NonNull String sender, @NonNull String subSender);


    /**
     * PM埋点
     */
    void trackPushNotShow(@NonNull Context context, @NonNull String menuID, @NonNull PushEntity pushEntity, int reason);

    /**
     * 清除所有小米通知
     */
    void clearMiPushNotify(@NonNull Context context);

    /**
     * 清除指定id的小米通知。
     */
    void clearMiPushNotifyId(int notifyId);

    /**
     * 小米通知点击上报
     */
    void reportMiPushMessageClick(@Nullable String command);

    /**
     * 创建跳转到原Activity的intent
     */
    PendingIntent newPageIntent(@NonNull Context context, int requestCode, @NonNull Intent originIntent);

    /**
     * HMS设置消息角标
     */
    void setHwPushTag(@Nullable String command, @Nullable String badgeNum);

    /**
     * 请求调度推送
     */
    void requestSchedulePush(@NonNull Context context);

    /**
     * 展示调度的推送
     */
    void scheduleShowPush(@NonNull Context context);

    /**
     * push到达打点
     */
    void trackPushLastArrive(@NonNull Context context);
}
