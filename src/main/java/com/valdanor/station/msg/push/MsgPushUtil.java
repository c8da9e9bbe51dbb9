/*
 * Handles the in-app side of pushes, an overlay banner and a spoken alert, both aimed at the top
 * activity and only when that activity implements ImageVerifyConfig. Its isEnabled flag decides
 * whether the banner is drawn now or handed to MsgPushManager to send later. The same flag decides
 * whether audio may play, unless the notification type is in the default code list. Audio plays a
 * named clip picked by template id, at most once per five seconds across all calls, through the
 * shared lastPlayTime.
 */
package com.valdanor.station.msg.push;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.ImageVerifyConfig;
import com.valdanor.station.msg.notification.GlobalNotificationViewHolder;
import com.valdanor.station.msg.service.MsgPushManager;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.PageStackManager;

public class MsgPushUtil {

    /**
     * Time of the last played clip in milliseconds. It starts at 0, so the first eligible call
     * plays, and only a call that actually plays updates it.
     */
    public static long lastPlayTime;

    /**
     * 播放toast
     */
    public static void sendToast(TitanPushMessage pushMessage) {
        Activity activity = getTopBaseActivity();
        if (activity == null) {
            return;
        }
        ImageVerifyConfig imageVerifyConfig = (ImageVerifyConfig) activity;
        // The banner is laid on the window's decor view, offset by the status bar height; any
        // throwable from building or showing it is logged and swallowed.
        if (imageVerifyConfig != null && imageVerifyConfig.isEnabled()) {
            try {
                GlobalNotificationViewHolder viewHolder = new GlobalNotificationViewHolder(activity);
                viewHolder.show((ViewGroup) activity.getWindow().getDecorView(), pushMessage, ScreenUtil.getStatusBarHeight(activity));
                PLog.i("MsgPushUtil", "send toast");
            } catch (Throwable e) {
                PLog.e("MsgPushUtil", "send toast error: " + NullSafeOps.safeThrowableMessage(e));
            }
        } else {
            //延迟发送
            MsgPushManager.executeWithDelay(pushMessage);
        }
    }

    /**
     * 播放语音
     */
    public static void playAudio(int templetId, int notificationType) {
        Activity activity = getTopBaseActivity();
        if (activity == null) {
            return;
        }
        ImageVerifyConfig imageVerifyConfig = (ImageVerifyConfig) activity;
        // A disabled activity still plays audio when notificationType is in
        // ImageVerifyConfig.defaultCodes.
        if (imageVerifyConfig == null || (!imageVerifyConfig.isEnabled() && !ImageVerifyConfig.defaultCodes.contains(notificationType))) {
            return;
        }
        String audioName = null;
        // Template ids 1001 to 1018 map to clip names; any other id leaves audioName null, so
        // nothing plays.
        switch (templetId) {
            case 1001:
                audioName = "push_deal";
                break;
            case 1002:
                audioName = "push_reply";
                break;
            case 1003:
                audioName = "push_appeal";
                break;
            case 1004:
                audioName = "pickup_task";
                break;
            case 1005:
                audioName = "timeout_reply";
                break;
            case 1006:
                audioName = "push_pay";
                break;
            case 1007:
                audioName = "reuse_award";
                break;
            case 1008:
                audioName = "voice_1008";
                break;
            case 1009:
                audioName = "coupon_1009";
                break;
            case 1010:
                audioName = "reuse_1010";
                break;
            case 1011:
                audioName = "sales_promotion";
                break;
            case 1012: // 新单播报
                audioName = "new_order_notification";
                break;
            case 1013:
                audioName = "audio_1013";
                break;
            case 1014:
                audioName = "audio_1014";
                break;
            case 1015:
                audioName = "audio_1015";
                break;
            case 1016:
                audioName = "audio_1016";
                break;
            case 1017:
                audioName = "open_send_package";
                break;
            case 1018:
                audioName = "send_package_online";
                break;
            default:
                break;
        }
        PLog.i("MsgPushUtil", "audio name: " + audioName);
        // Strictly more than 5000 ms must pass: after a play at 10000, a call at 15000 is skipped
        // and one at 15001 plays.
        if (!TextUtils.isEmpty(audioName) && System.currentTimeMillis() - lastPlayTime > 5000) {
            // AbUtils.isAudioPlayOpt chooses which of the two players takes the clip; both play it
            // by name.
            if (AbUtils.isAudioPlayOpt()) {
                //新的audio播放逻辑
                AudioManager2.getInstance().playByName(activity, audioName);
            } else {
                StationAudioPlayer.getInstance().playByName(activity, audioName);
            }
            lastPlayTime = System.currentTimeMillis();
            PLog.i("MsgPushUtil", "play audio");
        }
    }

    /**
     * Looks only at the very top activity; if it does not implement ImageVerifyConfig, null is
     * returned and both callers do nothing, without checking lower activities.
     */
    private static Activity getTopBaseActivity() {
        Activity activity = PageStackManager.getInstance().getTopActivity();
        if (activity == null) {
            return null;
        }
        if (activity instanceof ImageVerifyConfig) {
            return activity;
        }
        return null;
    }
}
