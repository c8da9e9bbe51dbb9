/*
 * Collects camera video and recorded or file-based audio and forwards them to downstream sinks,
 * adding zero-filled audio when needed. isRecordParamsValid creates the child source elements and
 * registers this object as their sink and listener; canStart and canStop then drive those
 * children. Frames come back through consume/onFrame: video frames are forwarded and may trigger
 * silence filling, and audio frames are forwarded only while their timestamps do not go backwards.
 * Error events from the children are counted under a lock so that the element can decide whether
 * to report a normal stop or a failure.
 */
package com.valdanor.video_record_core.pipeline;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.IndexedValue;
import com.valdanor.video_record_core.base.data.config.AudioRecordConfig;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.AudioSourceFrame;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;
import com.valdanor.video_record_core.base.data.frame.SignalFrame;
import com.valdanor.video_record_core.base.data.frame.VideoSourceFrame;
import com.valdanor.video_record_core.callback.FrameDataListener;
import com.valdanor.video_record_core.audiosource.AudioFileSource;
import com.valdanor.video_record_core.audiosource.AudioFrameSource;
import com.valdanor.video_record_core.audiosource.SystemAudioSource;
import com.valdanor.video_record_core.videosource.CameraSource;
import com.valdanor.video_record_core.videosource.VideoCaptureController;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 图像和音频源端模块
 * 1. 对接收到的图像和音频源数据进行统一处理
 * 2. 负责采集音频数据
 * 3. 传输上游数据到下游
 */
public class SourceElement extends BaseElement {

    private String tag = "";
    /**
     * Passed to AudioFileSource when the audio record mode is 1 or 2.
     */
    private AudioFrameSource options;
    /**
     * Passed to CameraSource when the effect mode is 0.
     */
    private VideoCaptureController owner;
    private BaseElement<MediaFrame> videoElement;
    private BaseElement<MediaFrame> audioElement;
    private RecordParams streamConfig;

    /**
     * Guards evaluateErrorCount so the per-element counters are updated and compared as one step.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Number of child elements created by isRecordParamsValid (0 to 2); it is the threshold that
     * the error counters are compared against.
     */
    private int elementCount = 0;
    private int elementVideoCount = 0;
    private int elementAudioCount = 0;
    /**
     * Makes sure the audio-side event code -1005 is counted at most once, however many times it
     * arrives.
     */
    private AtomicBoolean isExtractAudioFinished = new AtomicBoolean(false);
    private FrameDataListener frameDataListener;

    /**
     * Set by the first real audio frame; once true, fillSilence never produces silent audio.
     */
    private boolean hasAudioDataWrite = false;
    /**
     * Timestamp of the last audio frame seen, or the clock time of the last silence fill; -1 means
     * no audio has been seen yet.
     */
    private long lastAudioPts = -1;
    private boolean isEOS = false;//接收到结束标志位

    public SourceElement(String tag,
                         VideoCaptureController owner,
                         AudioFrameSource options,
                         FrameDataListener frameDataListener) {

        this.name = tag + "#SourceElement";
        this.tag = tag;
        this.owner = owner;
        this.options = options;
        this.frameDataListener = frameDataListener;
    }

    /**
     * Sends zero-filled audio up to the current time, but only after the end signal has been seen
     * and only if no real audio ever arrived. Byte count = duration(ns) × trackCount × sampleRate
     * × (2 if stereo, else 1) / 1e9, rounded down to a multiple of 8. Example: 500 ms, 1 track,
     * 44100 Hz, stereo gives 44100, which rounds to 44096 bytes.
     */
    private void fillSilence(long pts) {
        if (streamConfig == null || streamConfig.getAudioEncodeConfig() == null || streamConfig.getAudioEncodeConfig().mode == 4) {
            return;
        }

        if (hasAudioDataWrite || !isEOS) {
            //Nothing To Do
            return;
        }

        int sampleBytes = 0;
        // Converts the elapsed-realtime milliseconds to nanoseconds so the value can be compared
        // with frame timestamps.
        long currentNano = SystemClock.elapsedRealtime() * 1000 * 1000;
        // The first fill measures from the video frame's pts; later fills measure from the
        // previous fill, because lastAudioPts is then set to the current time.
        if (lastAudioPts > 0) {
            long dur = currentNano - lastAudioPts;
            //Bit length
            sampleBytes = (int) (dur * streamConfig.getAudioEncodeConfig().trackCount * streamConfig.getAudioEncodeConfig().sampleRate * (streamConfig.getAudioEncodeConfig().channels == 2 ? 2 : 1) / 1000 / 1000 / 1000) / 8 * 8;
            if (sampleBytes > 0) {
                // allocateDirect zero-initialises the buffer, so its contents are silence.
                ByteBuffer silence = ByteBuffer.allocateDirect(sampleBytes);
                AudioSourceFrame e = new AudioSourceFrame(silence, sampleBytes, lastAudioPts);
                dispatchFrame(e);
                Logger.i(name, "write silent audio size 1: " + sampleBytes + ", dur: " + dur / 1000000);
            }
        } else {
            long dur = currentNano - pts;
            sampleBytes = (int) (dur * streamConfig.getAudioEncodeConfig().trackCount * streamConfig.getAudioEncodeConfig().sampleRate * (streamConfig.getAudioEncodeConfig().channels == 2 ? 2 : 1) / 1000 / 1000 / 1000) / 8 * 8;
            if (sampleBytes > 0) {
                ByteBuffer silence = ByteBuffer.allocateDirect(sampleBytes);
                AudioSourceFrame e = new AudioSourceFrame(silence, sampleBytes, pts);
                dispatchFrame(e);
                Logger.i(name, "write silent audio size 2: " + sampleBytes + ", dur: " + dur / 1000000);
            }
        }
        // Moves the starting point forward so the next fill covers only the time since this fill.
        lastAudioPts = currentNano;
    }

    /**
     * Hands type-3 (audio) frames to the external listener, and records the end signal when a
     * type-5 frame carries signal 4.
     */
    private void dispatchToListener(MediaFrame f) {
        if (frameDataListener != null
                && f != null
                && f.type == 3) {
            AudioSourceFrame audioSourceFrame = (AudioSourceFrame) f;
            ByteBuffer audioData = audioSourceFrame.buffer;
            AudioRecordConfig audioRecordConfig = streamConfig.getAudioRecordConfig();
            // Rewinds before and after the listener calls so that both the listener and the later
            // dispatchFrame read from position 0.
            audioData.rewind();

            if (audioRecordConfig != null) {
                frameDataListener.onFrameBuffer(audioData, audioSourceFrame.size, audioRecordConfig.sampleRate, audioRecordConfig.trackCount, audioRecordConfig.channels);
            }

            // Only heap-backed buffers expose a byte array, so the byte-array callback is skipped
            // for direct buffers.
            if (audioData.hasArray() && audioRecordConfig != null) {
                frameDataListener.onFrameBytes(audioData.array(), audioSourceFrame.size, audioRecordConfig.sampleRate, audioRecordConfig.trackCount, audioRecordConfig.channels);
            }

            audioData.rewind();
        }

        if (f != null && f.type == 5) {
            if (((SignalFrame) f).signal == 4) {
                isEOS = true;
            }
        }
    }

    /**
     * Reacts only to codes 104, 202 and -1005. A positive count result sets status 2 and reports
     * CodeB603, a negative result sets status 4 and reports CodeNeg6001, and zero waits for the
     * remaining elements.
     */
    private void handleEvent(ElementData info) {
        if (info.getCode() == ElementData.ErrorCode.Code104
                || info.getCode() == ElementData.ErrorCode.Code202
                || info.getCode() == ElementData.ErrorCode.CodeNeg1005) {
            lock.lock();

            int check = evaluateErrorCount(info.getCode());

            lock.unlock();

            if (check > 0) {
                setStatus(2);
                notifyListeners(new ElementData(ElementData.StateFlag.Flag2, ElementData.ErrorCode.CodeB603));
            } else if (check < 0) {
                setStatus(4);
                notifyListeners(new ElementData(ElementData.StateFlag.Flag4, ElementData.ErrorCode.CodeNeg6001));
            } else {
                //Wait for synchronously Nothing needs to be done
            }
        }
    }

    /**
     * Only effect mode 0 creates a camera source. elementCount is incremented even when validation
     * fails, and any other mode leaves video absent but still succeeds.
     */
    private boolean startVideoElement(RecordParams streamConfig) {
        if (streamConfig.getEffectConfig() == null) {
            return true;
        }

        boolean res = true;

        if (streamConfig.getEffectConfig().mode == 0) {
            videoElement = new CameraSource(tag, owner);
            videoElement.addSink(this);
            videoElement.addListener(this);
            res = videoElement.isRecordParamsValid(streamConfig);
            ++elementCount;
        }

        return res;
    }

    /**
     * A null audio element (mode not 0, 1 or 2) counts as success and does not add to
     * elementCount.
     */
    private boolean startAudioElement(RecordParams streamConfig) {
        if (null != streamConfig.getAudioRecordConfig()) {
            audioElement = createElement(streamConfig.getAudioRecordConfig().mode);
        }

        if (audioElement == null) {
            return true;
        }

        boolean res = true;

        audioElement.addSink(this);
        audioElement.addListener(this);
        res = audioElement.isRecordParamsValid(streamConfig);
        ++elementCount;
        return res;
    }

    /**
     * Also writes the result into audioElement, so an unsupported mode clears any previous audio
     * element.
     */
    private BaseElement<MediaFrame> createElement(int mode) {
        audioElement = null;
        if (mode == 0) {
            audioElement = new SystemAudioSource(this.tag);
        } else if (mode == 2 || mode == 1) {
            audioElement = new AudioFileSource(this.tag, options);
        }

        return audioElement;
    }

    @Override
    public void onElementData(ElementData info) {
        // Forwards every child event upward first, then evaluates it; handleEvent may therefore
        // send a second notification after the original one.
        notifyListeners(info);
        handleEvent(info);
    }

    @Override
    public void onFrame(MediaFrame frame) {
        // Every frame reaches the listener hook, but only types 1 and 3 are passed downstream.
        dispatchToListener(frame);
        if (frame.type == 1) {
            dispatchFrame(frame);
            fillSilence(((VideoSourceFrame) frame).timestamp);
        } else if (frame.type == 3) {
            hasAudioDataWrite = true;
            // skip audio frames whose pts does not grow
            if (frame.timestamp >= lastAudioPts) {
                dispatchFrame(frame);
            } else {
                Logger.i(name, "audio pts not grow and skip");
            }

            lastAudioPts = frame.timestamp;
        }
    }

    @Override
    public boolean isRecordParamsValid(RecordParams streamConfig) {
        // Short-circuit order matters: video is set up before audio, and streamConfig is stored
        // and status reset to 0 only if every step succeeds.
        if ((streamConfig.getAudioRecordConfig() == null)
                || (streamConfig.getEffectConfig() == null)
                || !startVideoElement(streamConfig)
                || !startAudioElement(streamConfig)) {
            return false;
        }
        this.streamConfig = streamConfig;
        setStatus(0);
        return true;
    }

    @Override
    public boolean isIndexedValueValid(IndexedValue indexedValue) {
        if (videoElement != null) {
            if (!videoElement.isIndexedValueValid(indexedValue)) {
                return false;
            }
        }

        return audioElement == null || audioElement.isIndexedValueValid(indexedValue);
    }

    @Override
    public boolean canStart() {
        // Requires status 0, which only a successful isRecordParamsValid sets here; any failure of
        // a child sets status 4.
        if (status.get() != 0) {
            Logger.e(name, "start fail status:" + NullSafeOps.safeHashMapGet(this.statusNames, status.get()));
            return false;
        }

        if (videoElement != null && !videoElement.canStart()) {
            setStatus(4);
            return false;
        }

        if (audioElement != null && !audioElement.canStart()) {
            setStatus(4);
            return false;
        }

        setStatus(1);
        return true;
    }

    @Override
    public boolean canStop() {
        // Always returns true; the children's canStop results are ignored.
        setStatus(2);

        if (videoElement != null) {
            videoElement.canStop();
        }

        if (audioElement != null) {
            audioElement.canStop();
        }

        return true;
    }

    @Override
    public boolean canRelease() {
        return canStop();
    }

    @Override
    public void consume(Object data) {
        onFrame((MediaFrame) data);
    }

    @Override
    public void receiveData(Object data) {
        onElementData((ElementData) data);
    }

    /**
     * Video-side codes (104, 202) are counted every time, while -1005 is counted once. Example
     * with elementCount 2: one 104 gives 1 < 2, so 0; a following -1005 gives 1 + 1 ≥ 2, so -1; a
     * second 104 instead gives 2 ≥ 2, so 1.
     */
    private int evaluateErrorCount(int status) {
        if (status == ElementData.ErrorCode.Code104
                || status == ElementData.ErrorCode.Code202) {
            ++elementVideoCount;
        } else if (status == ElementData.ErrorCode.CodeNeg1005) {
            boolean old = isExtractAudioFinished.getAndSet(true);
            if (!old) {
                ++elementAudioCount;
            }
        }

        if (elementVideoCount >= elementCount) {
            return 1;
        } else if (elementVideoCount + elementAudioCount >= elementCount) {
            return -1;
        } else {
            return 0;
        }
    }
}
