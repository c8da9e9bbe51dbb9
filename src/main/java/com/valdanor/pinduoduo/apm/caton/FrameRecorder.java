/*
 * Decides whether to start frame-rate recording and starts it through FrameRecorder2 with a
 * listener that does nothing. In debug mode recording always starts, subject only to the checks in
 * startRecording. Otherwise it runs only when the last saved monitoring time is more than
 * 864,000,000 ms (10 days) old and the recorder is enabled. The start time is then saved in shared
 * preferences. CatonPlugin.start calls initRecorder after setting started and the config, which
 * isRecorderEnabled depends on.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.os.Build;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.caton.listener.FpsListener;

public class FrameRecorder {
    // 存储上次统计帧率的时间戳，10天统计一次。

    static boolean isMonitorDue() {
        // A missing key reads as 0, so the first run is always due.
        long lastTime = PapmContext.getInstance().getSharedPrefs().getLong("last_monitor_frame_time", 0);
        long current = PapmContext.getInstance().getConfig().getCurrentTime();
        boolean due = (current - lastTime) > 864000000L;
        return due;
    }

    static void saveMonitorTime() {
        PapmContext.getInstance()
                .getSharedPrefs()
                .edit()
                .putLong("last_monitor_frame_time", PapmContext.getInstance().getConfig().getCurrentTime())
                .apply();
    }

    static void initRecorder() {
        if (ProtocolConfig.getInstance().isDebugMode()) {
            startRecording(new FpsListener() {
                @Override
                public void onFpsAndDropFrame(FpsAndDropFrameInfo info) {
                }
            });
            return;
        }
        if (!isMonitorDue()) {
            Log2.debug("Papm.Caton.FrameRecorder", "initFrameRecorder not beyond monitor interval, return.");
            return;
        }
        if (!isRecorderEnabled()) {
            return;
        }
        startRecording(new FpsListener() {
            @Override
            public void onFpsAndDropFrame(FpsAndDropFrameInfo info) {
            }
        });
        // The time is saved even if startRecording returned early because
        // the API level is too low.
        saveMonitorTime();
    }

    /**
     * Requires the main process, a started CatonPlugin and frame monitoring enabled in its config.
     * Checking started first means getConfig has already been set.
     */
    static boolean isRecorderEnabled() {
        if (!PapmContext.getInstance().isMainProcess()) {
            return false;
        }
        if (!CatonPlugin.getInstance().started) {
            return false;
        }

        if (!CatonPlugin.getInstance().getConfig().isFrameEnabled()) {
            Log2.debug("Papm.Caton.FrameRecorder", "initFrameRecorder not enable, return.");
            return false;
        }
        return true;
    }


    /**
     * 启动采集
     */
    public static void startRecording(FpsListener listener) {
        // Checked again here, because the debug path in initRecorder calls this without checking
        // first.
        if (!isRecorderEnabled()) {
            Log2.debug("Papm.Caton.FrameRecorder", "initFrameRecorder FrameRecorder not Enable, return.");
            return;
        }

        // Recording needs API level 16 (Jelly Bean) or above; on older devices it returns without
        // registering.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        FrameRecorder2.getInstance().registerCallback(listener);
    }
}
