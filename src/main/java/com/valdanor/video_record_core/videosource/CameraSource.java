/*
 * Video element that receives camera textures from a VideoCaptureController and dispatches them as
 * VideoSourceFrames. isRecordParamsValid checks that the controller is ready, passes it the effect
 * flags through prepare and sets status 0. canStart installs the frame listener, records the start
 * time and sets status 1. The listener drops frames that are not newer than that start time, can
 * copy the texture through the configured filter while timing the copy, and counts frames per
 * texture id. canStop releases the filter, reports copy statistics and detaches the listener.
 */
package com.valdanor.video_record_core.videosource;

import android.opengl.EGL14;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.texture.EffectPipeline;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.config.EffectConfig;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;
import com.valdanor.video_record_core.base.data.frame.VideoSourceFrame;

import java.util.HashMap;

/**
 * 摄像头数据采集
 */
public class CameraSource extends BaseElement<MediaFrame> {
    private EffectConfig videoParams;
    /**
     * Guards the one-time Code201 start event; it is never reset here.
     */
    private boolean firstFrameSent = false;
    /**
     * Start time in nanoseconds on the elapsed-realtime clock. It stays 0 until canStart runs,
     * which keeps the listener closed.
     */
    private long startTimeNs = 0;
    private VideoCaptureController controller;

    public CameraSource(String tag, VideoCaptureController controller) {
        this.name = tag + "#CameraSource";
        this.controller = controller;
    }

    private MediaFrame createFrame(int texId, EffectPipeline.CopiedTexture bufferInfo, long pts) {
        if (!firstFrameSent) {
            firstFrameSent = true;
            notifyListeners(new ElementData(ElementData.StateFlag.START, ElementData.ErrorCode.Code201));
        }

        // The frame keeps the original texture id, and the filter copy, if any, travels in
        // bufferInfo. The EGL context is the one current on the calling thread, or EGL_NO_CONTEXT
        // if there is none.
        MediaFrame frame = new VideoSourceFrame(texId, pts);
        ((VideoSourceFrame) frame).bufferInfo = bufferInfo;
        ((VideoSourceFrame) frame).eglContext = EGL14.eglGetCurrentContext();
        return frame;
    }

    @Override
    public boolean isRecordParamsValid(RecordParams recordParams) {
        // A missing or not-ready controller fails validation before any params are read.
        if (controller == null || !controller.isReady()) {
            notifyListeners(new ElementData(ElementData.StateFlag.ERROR, ElementData.ErrorCode.CodeNeg2001));
            return false;
        }

        if (recordParams.getEffectConfig() != null && controller != null) {
            videoParams = recordParams.getEffectConfig();
            HashMap<String, String> params = new HashMap<>();
            HashMap<String, Float> sinfos = new HashMap<>();
            // The controller gets an empty string map and two float flags: switch_1080_record is 1
            // when the effect config is enabled, and is_first_start is 1 when it is active.
            NullSafeOps.safeMapPut(sinfos, "switch_1080_record", recordParams.getEffectConfig().enabled ? 1.0f : 0.0f);
            NullSafeOps.safeMapPut(sinfos, "is_first_start", !recordParams.getEffectConfig().active ? 0.0f : 1.0f);
            controller.prepare(params, sinfos);
        }

        setStatus(0);
        return true;
    }

    private VideoFrameListener frameListener = new VideoFrameListener() {
        @Override
        public boolean onVideoFrame(int texId, int w, int h, long timestamp) {
            // A frame is ignored unless status is 1, a start time is set and the timestamp is
            // strictly newer than it; ignored frames return false.
            if (status.get() != 1 || startTimeNs <= 0 || timestamp <= startTimeNs) {
                return false;
            }

            EffectPipeline.CopiedTexture frame = null;

            if (videoParams != null) {
                int copyTexId = texId;
                if (videoParams.filter != null) {
                    long s = SystemClock.elapsedRealtime();
                    frame = videoParams.filter.copyTexture(texId, w, h);
                    // Copy cost in whole milliseconds. With costs of 3, 5 and 4 ms, the report
                    // later shows an average of 4.0 and a max of 5.
                    int cost = (int) (SystemClock.elapsedRealtime() - s);

                    costCount++;
                    totalCostMs += cost;
                    if (maxCostMs < cost) {
                        maxCostMs = cost;
                    }

                    // When copyTexture returns null, the original texture id is counted instead.
                    if (frame != null) {
                        copyTexId = frame.textureId;
                    }
                }

                // 按纹理 id 计数
                String copyKey = copyTexId + "";
                // A texture id seen for the first time is stored as 0 and each repeat adds 1, so
                // an id seen three times holds 2.
                if (videoParams.metrics.containsKey(copyKey)) {
                    NullSafeOps.safePut(videoParams.metrics, copyKey,
                            UnboxGuard.intValue((Integer) NullSafeOps.safeMapGet(videoParams.metrics, copyKey)) + 1);
                } else {
                    NullSafeOps.safePut(videoParams.metrics, copyKey, 0);
                }
            }

            // The Code1102 progress event is reported before the frame is dispatched.
            notifyListeners(new ElementData(ElementData.StateFlag.PROGRESS, ElementData.ErrorCode.Code1102, timestamp));
            MediaFrame frame1 = createFrame(texId, frame, timestamp);
            if (frame1 != null) {
                dispatchFrame(frame1);
            }
            return true;
        }

        @Override
        public void onTimestamp(long timestamp) {
            // Same gate as onVideoFrame; a passing timestamp only produces a Code1101 progress
            // event, no frame.
            if (status.get() != 1 || startTimeNs <= 0 || timestamp <= startTimeNs) {
                return;
            }
            notifyListeners(new ElementData(ElementData.StateFlag.PROGRESS, ElementData.ErrorCode.Code1101, timestamp));
        }
    };

    /**
     * Copy timing totals accumulated across frames and read in canStop; nothing here resets them.
     */
    int maxCostMs = 0;
    int totalCostMs = 0;
    int costCount = 0;

    @Override
    public boolean canStart() {
        if (status.get() != 0) {
            Logger.e(name, "start fail status:" + NullSafeOps.safeHashMapGet(statusNames, status.get()));
            notifyListeners(new ElementData(ElementData.StateFlag.ERROR, ElementData.ErrorCode.CodeNeg2002));
            return false;
        }

        // Without a controller, start returns false with no error event and status stays 0.
        if (controller != null) {
            controller.setFrameListener(frameListener);
            // Set after the listener is installed but before status becomes 1, and the listener
            // stays closed until both hold.
            startTimeNs = SystemClock.elapsedRealtime() * 1000000;
            setStatus(1);
            return true;
        }

        return false;
    }

    @Override
    public boolean canStop() {
        setStatus(2);

        // The copy report is only sent when a filter is configured, and the filter is released
        // before its texture count and init cost are read. The average cost is -1 when no copy was
        // timed.
        if (videoParams != null && videoParams.filter != null) {
            videoParams.filter.release();
            HashMap<String, Float> reportInfo = new HashMap<>();

            NullSafeOps.safeMapPut(reportInfo, "copy_texture_cost", costCount > 0 ? (float) totalCostMs / costCount : -1);
            NullSafeOps.safeMapPut(reportInfo, "copy_max_cost", (float) maxCostMs);
            NullSafeOps.safeMapPut(reportInfo, "max_texture_num", (float) videoParams.filter.getMaxTextureNum());
            NullSafeOps.safeMapPut(reportInfo, "copy_init_cost", (float) videoParams.filter.getInitCost());

            notifyListeners(new ElementData(ElementData.StateFlag.REPORT, ElementData.ErrorCode.Code12, reportInfo, null));
        }

        if (controller != null) {
            // Detaching happens after status 2, so frames still arriving are already rejected by
            // the status check.
            controller.setFrameListener(null);
        }

        notifyListeners(new ElementData(ElementData.StateFlag.STOP, ElementData.ErrorCode.Code202));
        setStatus(3);
        return true;
    }
}
