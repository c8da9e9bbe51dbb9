/*
 * Samples preview frames at a fixed interval and, on each sampled frame, can run a native
 * black-frame test and a native average-Y measurement over the first width×height bytes of the
 * frame buffer. Results and timings go into an array the caller supplies. One instance keeps a
 * frame counter, so one instance should see every frame of one stream.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.os.SystemClock;

import com.valdanor.core.config.Configuration;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;

import java.nio.ByteBuffer;

public class BlackFrameDetector {
    /**
     * Threshold passed to TronApi.overThreshold, read once per instance from configuration, with
     * 10 as the fallback.
     */
    private final int blackYThreshold = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.black_detect_y_threshold", "10"), 10);
    // 预览中每多少帧才检测1次黑帧
    private final int loopCount = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.black_detect_frame_loop_cnt", "30"), 30);
    /**
     * Counts only frames that have a direct buffer; with loopCount 30, the 30th, 60th, 90th and
     * later such frames are checked.
     */
    private long frameCounter = 0;

    //帧数据、是否启动黑帧检测、是否启动平均Y值检测、返回值数组（int[0]=黑帧检测的结果，int[1]=黑帧检测的耗时,ms，int[2]=Y平均值，int[3]=平均Y检测耗时,ms）
    public void detect (VideoFrame frame, boolean detectBlack, boolean detectSnapshot, int[] retValue) {
        if (frame.getBuffer() == null || !frame.getBuffer().isDirect()) {
            retValue[0] = 0;
            return;
        } else {
            ++frameCounter;
            if (frameCounter % loopCount != 0) {
                retValue[0] = 0;
                return;
            }
            long startCheckTs = System.currentTimeMillis();
            // duplicate shares the bytes but has its own position, so rewinding here leaves the
            // frame's own buffer position untouched.
            ByteBuffer buffer = frame.getBuffer().duplicate();
            buffer.rewind();
            int frameImageSize = frame.getWidth() * frame.getHeight();
            // A zero size, or a buffer smaller than width×height bytes, skips both checks and puts
            // 0 in slot 0, the value also used for unsampled frames.
            if (frameImageSize != 0 && frameImageSize <= buffer.capacity()) {
                //是否启动黑帧检测
                if (detectBlack) {
                    // Slot 0 becomes 1 when overThreshold returns true and 2 otherwise; when
                    // detectBlack is false, slots 0 and 1 keep whatever the caller put there.
                    boolean ret1 = TronApi.overThreshold(buffer, frame.getWidth(), frame.getHeight(), blackYThreshold,  100);
                    if (ret1) {
                        retValue[0] = 1;
                    } else {
                        retValue[0] = 2;
                    }
                    retValue[1] =  (int)(System.currentTimeMillis() - startCheckTs);
                }

                //是否启动平均Y值检测
                if (detectSnapshot) {
                    long T = SystemClock.elapsedRealtime();
                    int avgY = TronApi.avgYVal(buffer, frame.getWidth(), frame.getHeight(), 100);
                    retValue[2] = avgY;
                    T = SystemClock.elapsedRealtime() - T;
                    retValue[3] = (int)T;
                }
            } else {
                retValue[0] = 0;
            }
        }
    }
}
