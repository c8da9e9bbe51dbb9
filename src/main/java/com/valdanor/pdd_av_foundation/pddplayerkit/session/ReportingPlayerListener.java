/*
 * Drives periodic reporting of player data through a ReportTimer whose tick listener passes the
 * controller's media player to the reporter's reportTimingData. The -99015 event enables the timer
 * and sets its interval, while four other event codes and any error stop it. onDetach removes the
 * tick listener from the timer.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.ReportTimer;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

/**
 * 上报播放器监听器
 * 继承自 BasePlayerListener，提供播放器事件上报功能
 */
public class ReportingPlayerListener extends BasePlayerListener {
    /**
     * A tick does nothing while the reporter or the controller is null.
     */
    private ReportTimer.TickListener timingCallback = new ReportTimer.TickListener() {
        @Override
        public void onTick() {
            PlayerReporter reporter = getReporter();
            PlayerController controller = getPlayer();
            if (reporter != null && controller != null) {
                reporter.reportTimingData(controller.getMediaPlayer());
            }
        }
    };

    private ReportTimer reportTimer = new ReportTimer();

    /**
     * 构造函数
     * @param controller 播放器控制器
     */
    public ReportingPlayerListener(PlayerController controller) {
        super(controller);
        // Wired in the constructor so the timer has its listener before any event can enable it.
        reportTimer.setListener(timingCallback);
    }

    /**
     * 事件回调
     * @param what 事件类型
     * @param bundle 附加信息
     */
    @Override
    public void handleEvent(int what, Bundle bundle) {
        // Each of these four codes stops the timer; any other code leaves it running.
        if (what == -99007
                || what == -99009
                || what == -99016
                || what == -99004) {
            reportTimer.stop();
        }
        // -99015 is the code EventMapper emits for native what 3 together with a render start
        // time. Only then is the timer enabled, and only when the global report flag is set or the
        // config mode is 0 or 2; the interval is read from the reporter each time, and without a
        // reporter the timer is left as it was.
        if (what == -99015) {
            PlayerController controller = getPlayer();
            if (controller == null) {
                return;
            }
            int mode = controller.getConfig().mode;
            if (InnerPlayerGreyUtil.enableVideoEventReport || mode == 0 || mode == 2) {
                PlayerReporter reporter = getReporter();
                if (reporter != null) {
                    reportTimer.setEnabled(true);
                    reportTimer.setInterval(reporter.getReportTimeInterval());
                }
            }
        }
    }

    /**
     * 错误回调
     * @param what 错误类型
     * @param extra 附加信息
     */
    @Override
    public void handleError(int what, Bundle extra) {
        super.handleError(what, extra);
        // Any error code stops the timer, in addition to the base class's empty handling.
        reportTimer.stop();
    }

    /**
     * 释放资源
     */
    @Override
    public void onDetach() {
        // Only the tick listener is cleared here; this method does not stop the timer.
        reportTimer.setListener(null);
    }
}
