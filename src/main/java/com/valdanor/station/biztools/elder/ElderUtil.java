/*
 * Keeps the app-wide elder-mode flag in the session config in step with the rest of the app, and
 * decides when to guide the user to the elder-mode settings page. Loading the class registers a
 * receiver, so a "lego_to_native_switch_elder_mode" message ends in setElderMode, which stores the
 * flag and broadcasts "post_switch_elder_mode". needGuideToElderModifyPage runs a chain of gates
 * over an A/B switch, a gray config, the startup prefs and the guide counters.
 * guideJumpToElderModifyPage bumps those same counters before routing, so each guide shown changes
 * what later checks return.
 */
package com.valdanor.station.biztools.elder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.melvetor.android.common.prefs.ElderModeGuide;
import com.melvetor.android.common.prefs.StartupPrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.router.Router;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.functional.DateTimeUtil;

import java.util.Arrays;

public class ElderUtil {
    private static final String TAG = "ElderUtil";
    /**
     * Static, so one instance stays registered for the life of the process; a message without
     * "is_open" gets optBoolean's default false, which turns elder mode off.
     */
    public static MessageReceiver elderSwitchReceiver = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage jsonMessage) {
            if (TextUtils.equals(jsonMessage.name, "lego_to_native_switch_elder_mode")) {
                boolean isOpen = jsonMessage.data.optBoolean("is_open");
                setElderMode(isOpen);
            }
        }
    };

    static {
        // Runs once, when the class is first loaded, so the receiver only starts listening after
        // some code first touches ElderUtil.
        MessageCenter2.getInstance().registerReceivers(elderSwitchReceiver, Arrays.asList("lego_to_native_switch_elder_mode"));
    }


    public static boolean isElderMode() {
        return AppSession.getInstance().getConfig().isElderMode();
    }

    /**
     * Writes the flag before sending the broadcast, so receivers of "post_switch_elder_mode" read
     * the new value through isElderMode; the message itself carries no data.
     */
    public static void setElderMode(boolean isElder) {
        PLog.i(TAG, "setElderAndNotify: %s", isElder);
        AppSession.getInstance().getConfig().setElderMode(isElder);
        //发送老年模式切换消息
        JsonMessage jsonMessage = new JsonMessage("post_switch_elder_mode");
        MessageCenter2.getInstance().sendMessage(jsonMessage);
    }

    public static void guideJumpToElderModifyPage(Context context) {
        PLog.i(TAG, "guideJumpToElderModifyPage, last guide time: %d, guide times: %s", ElderModeGuide.getLastGuideTime(),
                ElderModeGuide.getGuideTimes());
        // Time and count are stored before routing; needGuideToElderModifyPage reads both to
        // enforce its daily and three-time limits.
        ElderModeGuide.setLastGuideTime(TimeStamp.getRealLocalTimeV2());
        ElderModeGuide.setGuideTimes(ElderModeGuide.getGuideTimes() + 1);

        String pageUrl = "elderly_mode_setting?lego_type=v8&lego_ssr_api=/api/yz-lego-page/get_config/elderly_mode_setting&pageName=elderly_mode_setting&rp=0&_pdd_fs=0";
        Uri uri = Uri.parse(pageUrl);
        Uri.Builder builder = uri.buildUpon();
        // Passes the current state to the page, e.g. elder_mode_is_open=1 when the flag is on and
        // 0 when it is off.
        builder.appendQueryParameter("elder_mode_is_open", isElderMode() ? "1" : "0");
        Router.build(builder.toString()).go(context);
    }

    public static boolean hasTouchedElderMode() {
        return StartupPrefs.hasElderModeKey();
    }

    /**
     * Returns true only when all five checks pass; each early false is logged except the A/B
     * abort.
     */
    public static boolean needGuideToElderModifyPage() {
        //如果命中了 abort 实验，直接返回 false
        if (AbTest.isTrue("ab_abort_guide_jump_to_elder_51800", false)) {
            return false;
        }

        //如果没有命中灰度
        if (!BasicSettingManager.getGrayConfig().elderModeAutoChangeGray) {
            PLog.i(TAG, "needGuideToElderModifyPage not hit elderModeShowGray");
            return false;
        }

        //如果用户已经开过关闭过一次了
        if (hasTouchedElderMode()) {
            PLog.i(TAG, "needGuideToElderModifyPage has touch elder mode");
            return false;
        }

        //如果已经有三次了
        boolean hasGuideThreeTimes = ElderModeGuide.getGuideTimes() >= 3;
        if (hasGuideThreeTimes) {
            PLog.i(TAG, "needGuideToElderModifyPage has more than three");
            return false;
        }

        //如果今日已经引导
        boolean hasGuideToday = DateTimeUtil.isSameDay(ElderModeGuide.getLastGuideTime(), TimeStamp.getRealLocalTimeV2());
        if (hasGuideToday) {
            PLog.i(TAG, "needGuideToElderModifyPage has guide today");
            return false;
        }
        return true;
    }
}
