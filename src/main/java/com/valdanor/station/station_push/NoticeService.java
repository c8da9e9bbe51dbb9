/*
 * Binds or unbinds device push through PushController in response to login-state and
 * foreground-change messages. It subscribes to both message names in onCreate. It stores the
 * notification-permission state seen at the last check in StationBaseUtils.debugEnabled, so
 * returning to the foreground rebinds push only when that permission has changed since the login
 * change or the previous check.
 */
package com.valdanor.station.station_push;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.support.LifecycleComponent;
import com.valdanor.pinduoduo.support.ServiceCenter;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.util.StationBaseUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知服务
 */
public class NoticeService extends LifecycleComponent implements MessageReceiver {

    /**
     * Returns the instance held by ServiceCenter instead of constructing one.
     */
    public static NoticeService getInstance() {
        return ServiceCenter.getService(NoticeService.class);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // 监听登录状态变化与前后台切换
        MessageCenter2.getInstance().registerReceivers(this, Arrays.asList(
                 "message_login_status_changed"
                , "app_foreground_changed"
        ));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReceive(JsonMessage jsonMessage) {
        // The logged login flag comes from optBoolean, so a missing key shows as false for every
        // message name.
        Logger.i("NoticeService", "onReceive message:" + (jsonMessage.data != null ? jsonMessage.data.optBoolean("login"): "null"));
        if (TextUtils.equals("message_login_status_changed", jsonMessage.name)) {
            // Records the permission state at each login change so a later foreground event can
            // compare against it.
            StationBaseUtils.debugEnabled = StationBaseUtils.areNotificationsEnabled(AppContextProvider.getContext());

            try {
                // getBoolean throws JSONException when "login" is absent or not a boolean, and
                // then neither bind nor unbind runs; the error is only logged.
                boolean working = jsonMessage.data.getBoolean("login");
                if (!working) {
                    Logger.i("NoticeService", "onReceive unBind");
                    PushController.unbindPush();
                } else {
                    Logger.i("NoticeService", "onReceive pushAction");
                    PushController.bindPush(AppContextProvider.getContext());
                }
            } catch (JSONException e) {
                Logger.e("NoticeService", "noticeService", e);
            }
        } else if (TextUtils.equals("app_foreground_changed", jsonMessage.name)) {
            // The foreground flag comes from the "state" key of the message data, where a missing
            // key reads as false through optBoolean.
            boolean foreground = UnboxGuard.unbox((Boolean) ConsumerUtil.CollectionOptional.of(jsonMessage.data)
                    .map(NoticeService::getStateFlag)
                    .map(NoticeService::filterBoolean)
                    .get());
            // Rechecks only in the foreground, after the first launch and with a user logged in;
            // e.g. notifications enabled in system settings while away flips the stored false to
            // true and triggers a rebind.
            if (foreground && !StartupUtils.isFirstLaunch(AppContextProvider.getContext()) && LogoutHelper.isLoggedIn()) {
                Logger.i("NoticeService", "notify open: " + StationBaseUtils.debugEnabled);
                if (StationBaseUtils.debugEnabled != StationBaseUtils.areNotificationsEnabled(AppContextProvider.getContext())) {
                    StationBaseUtils.debugEnabled = StationBaseUtils.areNotificationsEnabled(AppContextProvider.getContext());
                    Logger.i("NoticeService", "notification status changes");
                    PushController.bindPush(AppContextProvider.getContext());
                }
            }
        }
    }

    /**
     * Passes the value through UnboxGuard.unbox and boxes the result again for the map chain.
     */
    private static Boolean filterBoolean(Boolean v) {
        return UnboxGuard.unbox(v);
    }

    private static Boolean getStateFlag(JSONObject jsonObject) {
        return jsonObject.optBoolean("state");
    }
}
