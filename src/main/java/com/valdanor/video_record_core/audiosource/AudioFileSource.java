/*
 * Audio element that turns frames pushed by an AudioFrameSource into timed MediaFrames for
 * downstream consumers. isRecordParamsValid sets status 0. canStart requires status 0, registers
 * the frame listener on the source and moves to 1. canStop moves to 2 and unregisters the
 * listener. Frames that arrive while status is not 1 are dropped, and timestamps come from the
 * elapsed-realtime clock at arrival, not from the source's pts.
 */
package com.valdanor.video_record_core.audiosource;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.AudioSourceFrame;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 文件音频元素
 */
public class AudioFileSource extends BaseElement<MediaFrame> {
    private String tag = "";
    private long firstFrameTimeNs = 0;
    private long startTimeNs = 0;
    /**
     * Fair lock guarding the one-time capture of the first-frame times.
     */
    private ReentrantLock frameLock = new ReentrantLock(true);
    private AudioFrameSource source;

    public AudioFileSource(String tag, AudioFrameSource source) {
        this.tag = tag + "#SystemAudioSource";
        this.source = source;
    }

    @Override
    public boolean isRecordParamsValid(RecordParams recordParams) {
        setStatus(0);
        return true;
    }

    @Override
    public boolean canStart() {
        Logger.i(tag, "start");
        if (status.get() != 0) {
            Logger.e(tag, "start fail status:" + NullSafeOps.safeHashMapGet(statusNames, status.get()));
            notifyListeners(new ElementData(ElementData.StateFlag.ERROR, ElementData.ErrorCode.CodeNeg1004));
            return false;
        }
        source.setListener(pcmListener);
        setStatus(1);
        notifyListeners(new ElementData(ElementData.StateFlag.START, ElementData.ErrorCode.Code102));
        return true;
    }

    /**
     * 帧回调
     */
    private final AudioFrameListener pcmListener = new AudioFrameListener() {
        @Override
        public void onFrame(ByteBuffer buffer, int size, int channels, int sampleRate, int bit, long pts) {
            if (status.get() != 1) {
                return;
            }
            // Arrival time in nanoseconds; the incoming pts argument is not used.
            long timeNS = SystemClock.elapsedRealtime() * 1000000;
            frameLock.lock();
            // Only the first frame records the base times and reports Code103; a value of zero
            // means they are not yet set.
            if (firstFrameTimeNs == 0) {
                startTimeNs = timeNS;
                firstFrameTimeNs = SystemClock.elapsedRealtime() * 1000000;
                notifyListeners(new ElementData(ElementData.StateFlag.START, ElementData.ErrorCode.Code103));
                Logger.i(tag, "onFileAudioFrame mFirstFrameTimeNs: " + startTimeNs);
            }
            frameLock.unlock();
            // The offset from the first frame is added to the first frame's time. A frame 20 ms
            // after a first frame at 5,000 ms gets about 5,020,000,000 ns.
            long newPts = firstFrameTimeNs + timeNS - startTimeNs;
            MediaFrame frame = new AudioSourceFrame(buffer, size, newPts);
            dispatchFrame(frame);
            notifyListeners(new ElementData(ElementData.StateFlag.PROGRESS, ElementData.ErrorCode.Code1201, newPts));
        }
    };

    @Override
    public boolean canStop() {
        setStatus(2);
        // The listener is cleared after status has left 1, so frames already in flight are also
        // dropped by the status check.
        source.setListener(null);
        notifyListeners(new ElementData(ElementData.StateFlag.STOP, ElementData.ErrorCode.Code104));
        return true;
    }
}
