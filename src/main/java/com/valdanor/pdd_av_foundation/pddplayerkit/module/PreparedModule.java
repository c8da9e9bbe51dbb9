/*
 * Reacts to the prepared event -99086. If the player was already asked to start, controller.start
 * is posted to the UI thread. Then, on the worker thread, the video size and duration are read and
 * may be reported together with timing markers. After that, -99018 is sent with the width, height
 * and duration, and any start or pause issued while preparing is applied.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.module;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.PlayerState;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.BasePlayerListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

public class PreparedModule extends BasePlayerListener {
    /**
     * When true, handlePrepared skips all reporter calls but still sends -99018 and applies the
     * pending commands.
     */
    private boolean removePreparedReport;

    public PreparedModule(PlayerController controller) {
        super(controller);
        removePreparedReport = InnerPlayerGreyUtil.isABWithMemCache("ab_remove_prepared_report_0675", false);
    }

    @Override
    public void handleEvent(int what, Bundle bundle) {
        // Only -99086 is handled; all other events are ignored.
        if (what == -99086) {
            PlayerController controller = getPlayer();
            if (controller == null) {
                return;
            }
            PlayerReporter reporter = getReporter();
            // Without a reporter the method returns before the auto-start, so neither the start
            // nor handlePrepared runs.
            if (reporter == null) {
                return;
            }
            boolean needStart = controller.getParameter(103).getBoolean("bool_is_started");
            PlayerLogger.i("OnPreparedModule", tag, "needStart: " + needStart);
            // The start goes to the UI thread and handlePrepared to the worker, two separate
            // queues.
            if (needStart) {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        controller.start();
                    }
                });
            }
            postToWorker(() -> {
                handlePrepared(controller, reporter, needStart);
            });
        }
    }

    private void handlePrepared(PlayerController controller, PlayerReporter reporter, boolean needStart) {
        PlayerState.VideoState videoState = controller.getState();
        long duration = controller.getDuration();
        PlayerLogger.d("OnPreparedModule", tag, "onPrepared h: " + videoState.height + " w:" + videoState.width + " duration: " + duration);

        if (!removePreparedReport) {
            reporter.setFloatReportData("video_height", videoState.height);
            reporter.setFloatReportData("video_width", videoState.width);
            // Divides the controller duration by 1000 as a float, for example 65000 becomes 65.0.
            reporter.setFloatReportData("video_duration", duration / 1000f);

            reporter.setFloatReportData("is_hevc", controller.getParameter(1001).getBoolean("bool_is_h265") ? 1f : 0f);

            // mainthread prepare duration
            reporter.setTimeEnd("main_thread_prepare_duration");
            // The prepare timer is ended before the report event so that this report includes it.
            reporter.reportEvent(1);

            // The playing and start timers begin only when the player auto-starts from prepared.
            if (needStart) {
                // old playing duration (auto start from prepared)
                reporter.setTimeBegin("old_playing_duration");
                // start duration
                reporter.setTimeBegin("main_thread_start_duration");
            }
        }
        Bundle bundle = BundlePool.obtain();
        bundle.putInt("int_arg1", videoState.width);
        bundle.putInt("int_arg2", videoState.height);
        // The duration is stored as a long even though the key is named int_arg3.
        bundle.putLong("int_arg3", duration);
        sendMessage(-99018, bundle);
        // handle user's immediate play or pause op
        boolean hasStartCommand = controller.getParameter(103).getBoolean("bool_has_start_command");
        boolean isPause = controller.getParameter(103).getBoolean("bool_is_pause");
        if (hasStartCommand
                && !isPause) {
            controller.start();
        } else if (isPause) {
            controller.pause();
        }
    }
}
