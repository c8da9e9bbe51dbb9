/*
 * Writes encoded video and audio frames into an Android MediaMuxer or a TronMuxer, whichever a
 * subclass builds in createMuxer. Frames with flag 1 carry a format and register a track; when the
 * added tracks reach the expected count, the muxer starts and a drain is posted. Other frames wait
 * in per-type queues and are written by drainQueues on a dedicated handler thread, where audio is
 * held back until video has been written up to its pts. When every expected track has ended, or on
 * release, safeStopMuxer stops and releases the muxer, quits the thread and reports pts
 * statistics. A fair lock guards the track counters and every muxer call.
 */
package com.valdanor.video_record_core.muxer;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.HandlerThread;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.MuxerSamples;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronMuxer;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.config.VideoEncodeConfig;
import com.valdanor.video_record_core.base.data.frame.AudioEncodedFrame;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;
import com.valdanor.video_record_core.base.data.frame.VideoEncodedFrame;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class BaseMediaMuxer extends BaseElement {

    protected VideoEncodeConfig config;
    protected MediaMuxer mediaMuxer;
    protected TronMuxer tronMuxer;
    private HandlerThread handlerThread;
    private PddHandler handler;
    /**
     * Both stay -1 until addTrack succeeds; drainQueues treats a negative index as a failure and
     * drops the frame.
     */
    private int videoTrackIndex = -1, audioTrackIndex = -1;    // 添加到混合器中的音视频轨道
    /**
     * The muxer starts when addedTrackCount reaches expectedTrackCount and stops when
     * endedTrackCount does, so with 2 expected both tracks must register and both must end.
     */
    private int expectedTrackCount = 2, addedTrackCount = 0, endedTrackCount = 0;
    /**
     * Set only after a successful start; drainQueues leaves frames queued until then, and
     * stopMuxerInternal calls stop only when it is true.
     */
    private boolean muxerStarted = false;
    /**
     * 连续写入错误数
     */
    private int consecutiveWriteErrors = 0;
    /**
     * Each of the two error reports goes out at most once per instance.
     */
    private boolean writeErrorReported = false;
    private boolean maxWriteErrorReported = false;
    /**
     * 连续错误最大值
     */
    private static int maxWriteErrors = 10;
    /**
     * 统计pts信息
     */
    private long firstAudioPts = 0, firstVideoPts = 0;
    /**
     * lastVideoPts is the gate for audio in drainQueues; all four stay 0 until a sample is
     * written, and 0 is read as unset by buildStatistics.
     */
    private long lastAudioPts = 0, lastVideoPts = 0;
    /**
     * 锁保护
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private Queue<MediaFrame> pendingFrames = new ConcurrentLinkedQueue<>();

    /**
     * Filled on the caller's thread in onFrame and emptied only by drainQueues on the handler
     * thread.
     */
    private Queue<MediaFrame> audioQueue = new ConcurrentLinkedQueue<>();
    private Queue<MediaFrame> videoQueue = new ConcurrentLinkedQueue<>();
    private boolean firstFrameNotified = false;
    protected MuxerSamples.SampleInfo tronBufferInfo = new MuxerSamples.SampleInfo();
    /**
     * Lets safeStopMuxer run once, whether reached from the last track ending or from canRelease.
     */
    private AtomicBoolean stopping = new AtomicBoolean(false);
    /**
     * Once true, audio is no longer held behind lastVideoPts.
     */
    private boolean videoEosReceived = false;

    public BaseMediaMuxer(String recordIdentify) {
    }

    @Override
    public boolean isRecordParamsValid(RecordParams recordParams) {
        // Stored before createMuxer because the subclasses build the muxer from this config.
        config = recordParams.getVideoEncodeConfig();

        // A false result sets status 4 and returns before the handler thread exists; MuxerElement
        // then retries with SwMediaMuxer when a hardware muxer fails.
        if (!createMuxer()) {
            setStatus(4);
            return false;
        }
        // 模式4时只等待一条轨道
        if (config.mode == 4) {
            expectedTrackCount = 1;
        }

        // Created only after the muxer exists; every drain posted below runs on this one thread,
        // so queue draining never overlaps itself.
        handlerThread = ThreadUtils2.newHandlerThread(SubThreadBiz.AudioEncoderAndMuxerProcessor);
        handler = HandlerBuilder.generate(ThreadBiz.AVSDK, handlerThread.getLooper()).build();
        setStatus(0);
        return true;
    }

    @Override
    public boolean canStart() {
        setStatus(1);
        return true;
    }

    @Override
    public boolean canStop() {
        setStatus(2);
        return true;
    }

    @Override
    public boolean canRelease() {
        safeStopMuxer();  // 未调用stop直接release时，这里多一步保护
        return true;
    }

    @Override
    public void onFrame(MediaFrame mediaFrame) {
        // Status 3 is set only after a successful stop, so frames arriving later are dropped.
        if (status.get() == 3) {
            return;     // 已停止，不再写入数据
        }
        // Type 2 frames are cast to video and type 4 to audio; any other type is ignored.
        if (mediaFrame.type == 2) {
            handleVideoFrame((VideoEncodedFrame) mediaFrame);
        } else if (mediaFrame.type == 4) {
            handleAudioFrame((AudioEncodedFrame) mediaFrame);
        }

    }

    private void handleVideoFrame(VideoEncodedFrame dataVideo) {
        // A flag 1 frame carries the track format; if it is missing, status 4 is set and no track
        // is counted, so the muxer never starts.
        if (dataVideo.flag == 1) {
            if (dataVideo.format != null) {
                addVideoTrack(dataVideo);
                onTrackAdded();
            } else {
                setStatus(4);
            }
        } else {
            // Queued rather than written here so that writing happens on the handler thread in pts
            // order against audio.
            videoQueue.add(dataVideo);
            handler.post("BaseMediaMuxer#onDataVideo", this::drainAfterVideo);
        }
    }

    private void handleAudioFrame(AudioEncodedFrame dataAudio) {
        if (dataAudio.flag == 1) {
            if (dataAudio.format != null) {
                addAudioTrack(dataAudio);
                onTrackAdded();
            } else {
                setStatus(4);
            }
        } else {
            audioQueue.add(dataAudio);
            handler.post("BaseMediaMuxer#onDataAudio", this::drainAfterAudio);
        }
    }

    private void onTrackAdded() {
        lock.lock();
        // The increment and comparison run under the lock so that exactly one caller sees the
        // count hit the target; with 2 expected, the first add gives 1 and the second gives 2 and
        // starts the muxer.
        boolean needStartMuxer = (++addedTrackCount == expectedTrackCount);
        lock.unlock();
        if (needStartMuxer) {
            safeStartMuxer();
            // Frames may have been queued before the start, and drainQueues skipped them then, so
            // a drain is posted now.
            handler.post("BaseMediaMuxer#ifNeedStartMuxer", this::drainAfterStart);
        }
    }

    private void onTrackEnded() {
        lock.lock();
        // Same counting as onTrackAdded: with 2 expected, only the second end-of-track stops the
        // muxer.
        boolean needStopMuxer = (++endedTrackCount == expectedTrackCount);
        lock.unlock();
        if (needStopMuxer) {
            safeStopMuxer();
        }
    }

    private void notifyReady() {
        // The ready event is sent only once, on the first frame drained from either queue.
        if (!firstFrameNotified) {
            firstFrameNotified = true;
            notifyListeners(new ElementData(ElementData.StateFlag.Flag1, ElementData.ErrorCode.Code505));
        }
    }

    private void drainQueues() {
        // Before the start, frames stay queued and are drained by the post made in onTrackAdded.
        if (!muxerStarted) {
            return;
        }
        // Video is drained completely first, so lastVideoPts is as recent as possible before the
        // audio gate is checked.
        while (!videoQueue.isEmpty()) {
            MediaFrame videoFrame = videoQueue.poll();
            notifyReady();
            VideoEncodedFrame mediaFrame = (VideoEncodedFrame) videoFrame;
            if (mediaFrame.flag == 3) {
                notifyListeners(new ElementData(ElementData.StateFlag.Flag2, ElementData.ErrorCode.Code507));
                // A flag 3 frame counts as the end of the video track and is not written.
                videoEosReceived = true;
                onTrackEnded();
                continue;
            }
            // A frame without data or before its track exists sets status 4 and is dropped; the
            // loop keeps going.
            if (mediaFrame.bufferInfo == null || mediaFrame.buffer == null || videoTrackIndex < 0) {
                setStatus(4);
                continue;
            }
            writeSample(videoTrackIndex, mediaFrame.buffer, mediaFrame.bufferInfo);
        }
        while (!audioQueue.isEmpty()) {
            // Peeked, not polled, so an audio frame that must wait stays at the head of the queue
            // for the next drain.
            MediaFrame audioFrame = audioQueue.peek();
            AudioEncodedFrame mediaFrame = (AudioEncodedFrame) audioFrame;
            long presentationTimeUs = 0;
            if (mediaFrame.bufferInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                presentationTimeUs = mediaFrame.bufferInfo.presentationTimeUs;
            }
            // 音频不超过已写入的视频pts，视频结束后不再等待
            if (!videoEosReceived && presentationTimeUs > lastVideoPts) {
                // Example: with lastVideoPts 40000, audio at 33000 is written, while audio at
                // 45000 stops the loop until video at 45000 or later has been written; frames
                // behind it wait too.
                break;
            }
            audioQueue.remove();
            if (mediaFrame.flag == 3) {
                notifyReady();
                notifyListeners(new ElementData(ElementData.StateFlag.Flag2, ElementData.ErrorCode.Code506));
                onTrackEnded();
                continue;
            }
            // Reached with pts above lastVideoPts only after video ended, so audio past the last
            // video frame is dropped; a null bufferInfo leaves pts 0 and is dropped here as well.
            if (mediaFrame.bufferInfo == null || presentationTimeUs > lastVideoPts) {
                continue;
            }
            notifyReady();
            if (mediaFrame.bufferInfo == null || mediaFrame.buffer == null || audioTrackIndex < 0) {
                setStatus(4);
                continue;
            }
            writeSample(audioTrackIndex, mediaFrame.buffer, mediaFrame.bufferInfo);
        }
    }

    private void drainAfterStart() {
        drainQueues();
    }

    private void drainAfterAudio() {
        drainQueues();
    }

    private void drainAfterVideo() {
        drainQueues();
    }

    protected boolean createMuxer() {
        return true;
    }

    private void safeStartMuxer() {
        // Held for the whole start so that no addTrack or write can run against the muxer while it
        // starts.
        lock.lock();
        Logger.i(name, "---safeStartMuxer begin");
        try {
            if (mediaMuxer != null) {
                // Below API 18 nothing is started, yet muxerStarted is still set below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mediaMuxer.start();
                }
            } else if (tronMuxer != null) {
                tronMuxer.start();
            }
            // On failure, muxerStarted stays false, so queued frames are never written and stop is
            // skipped later.
            notifyListeners(new ElementData(ElementData.StateFlag.Flag1, ElementData.ErrorCode.Code504));
            muxerStarted = true;
            Logger.i(name, "----safeStartMuxer end success");
        } catch (Exception e) {
            Logger.e(name, "---safeStartMuxer end failed", e);
            setStatus(4);
            notifyListeners(new ElementData(ElementData.StateFlag.Flag5, ElementData.ErrorCode.CodeNeg5005));
        } finally {
            lock.unlock();
        }
    }

    private void safeStopMuxer() {
        // getAndSet lets only the first caller through; the flag is never cleared, so a failed
        // stop is not retried.
        if (stopping.getAndSet(true)) {
            return;
        }

        Logger.i(name, "---safeStopMuxer begin");
        lock.lock();
        // The order is stop, then release, then quit the handler thread; release and quit run even
        // when stop failed.
        boolean stopSuccess = stopMuxerInternal();
        releaseMuxerInternal();
        quitHandlerInternal();
        lock.unlock();
        Logger.i(name, "---safeStopMuxer end " + (stopSuccess ? "success" : "failed"));
        // Statistics, the finished event and status 3 are sent only on success; on failure
        // stopMuxerInternal has already set status 4.
        if (stopSuccess) {
            notifyListeners(new ElementData(ElementData.StateFlag.Flag8, ElementData.ErrorCode.Code12, buildStatistics(), null));
            notifyListeners(new ElementData(ElementData.StateFlag.Flag2, ElementData.ErrorCode.Code508));
            setStatus(3);
        }
    }

    /**
     * 提交数据到混合器
     *
     * @param trackIndex {@link #audioTrackIndex}{@link #videoTrackIndex }
     * @param buffer     编码输出缓冲区
     * @param bufferInfo 编码输出缓冲区信息
     */
    private void writeSample(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {

        /// 统计pts差值
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pts are recorded before the write, so a sample whose write fails still moves
            // lastVideoPts or lastAudioPts.
            if (trackIndex == videoTrackIndex) {
                if (firstVideoPts == 0) {
                    firstVideoPts = bufferInfo.presentationTimeUs;
                }
                lastVideoPts = bufferInfo.presentationTimeUs;
            }
            if (trackIndex == audioTrackIndex) {
                if (firstAudioPts == 0) {
                    firstAudioPts = bufferInfo.presentationTimeUs;
                }
                lastAudioPts = bufferInfo.presentationTimeUs;
            }
        }
        lock.lock();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (mediaMuxer != null) {
                    mediaMuxer.writeSampleData(trackIndex, buffer, bufferInfo);
                } else if (tronMuxer != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    tronBufferInfo.info = bufferInfo;
                    tronMuxer.writeSampleData(trackIndex, buffer, tronBufferInfo);
                }
            }
            // Any successful write resets the run, so only unbroken runs of failures count.
            consecutiveWriteErrors = 0;
        } catch (Exception e) {
            Logger.e(name, "writeSampleData error " + Log.getStackTraceString(e));
            if (!writeErrorReported) {
                writeErrorReported = true;
                notifyListeners(new ElementData(ElementData.StateFlag.Flag6, ElementData.ErrorCode.CodeNeg5008));
            }
            // With maxWriteErrors at 10, the 11th failure in a row sends the report, and only
            // once.
            if (++consecutiveWriteErrors > maxWriteErrors && !maxWriteErrorReported) {
                maxWriteErrorReported = true;
                notifyListeners(new ElementData(ElementData.StateFlag.Flag5, ElementData.ErrorCode.CodeNeg5007));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 添加音频轨道
     */
    private void addAudioTrack(AudioEncodedFrame dataAudio) {
        lock.lock();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (mediaMuxer != null) {
                    // The index returned by the muxer is what writeSample later passes back to it.
                    audioTrackIndex = mediaMuxer.addTrack(dataAudio.format);
                } else if (tronMuxer != null) {
                    audioTrackIndex = tronMuxer.addTrack(dataAudio.format);
                }
            }
            Logger.i(name, "add track audio: " + audioTrackIndex);
            // Sent even when neither branch ran, for example below API 18, leaving the index at
            // -1.
            notifyListeners(new ElementData(ElementData.StateFlag.Flag1, ElementData.ErrorCode.Code503));
        } catch (Exception e) {
            Logger.i(name, "add track audio fail");
            notifyListeners(new ElementData(ElementData.StateFlag.Flag5, ElementData.ErrorCode.CodeNeg5010));
        } finally {
            lock.unlock();
        }
    }

    /**
     * 添加视频轨道
     */
    private void addVideoTrack(VideoEncodedFrame dataVideo) {
        lock.lock();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (mediaMuxer != null) {
                    videoTrackIndex = mediaMuxer.addTrack(dataVideo.format);
                } else if (tronMuxer != null) {
                    videoTrackIndex = tronMuxer.addTrack(dataVideo.format);
                }
            }
            Logger.i(name, "add track video: " + videoTrackIndex);
            notifyListeners(new ElementData(ElementData.StateFlag.Flag1, ElementData.ErrorCode.Code502));
        } catch (Exception e) {
            Logger.i(name, "add track video fail");
            notifyListeners(new ElementData(ElementData.StateFlag.Flag5, ElementData.ErrorCode.CodeNeg5009));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Values are microseconds divided by 1000, giving milliseconds: first audio 1020000 and first
     * video 1000000 give first_av_pts_diff 20.0.
     */
    private Map<String, Float> buildStatistics() {
        Map<String, Float> statistics = new HashMap<>();
        if (firstAudioPts != 0 && firstVideoPts != 0) {
            NullSafeOps.safeMapPut(statistics, "first_av_pts_diff", (firstAudioPts - firstVideoPts) / 1000.f);
        }
        if (lastAudioPts != 0 && lastVideoPts != 0) {
            NullSafeOps.safeMapPut(statistics, "last_av_pts_diff", (lastAudioPts - lastVideoPts) / 1000.f);
        }
        return statistics;
    }

    /**
     * 停止混合器
     *
     * @return 成功返回true，否则返回false
     */
    private boolean stopMuxerInternal() {
        if (mediaMuxer != null) {
            try {
                // Stopping a MediaMuxer that never started is skipped.
                if (muxerStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mediaMuxer.stop();
            } catch (IllegalStateException e) {
                // The exception is only logged, and the method still goes on to return true.
                Logger.i(name, "stopMuxerInternal fail 1", e);
            }
        }
        if (tronMuxer != null) {
            try {
                if (muxerStarted)
                    tronMuxer.stop();
            } catch (Exception e) {
                // A TronMuxer stop failure is the only case that makes this method return false.
                setStatus(4);
                notifyListeners(new ElementData(ElementData.StateFlag.Flag4, ElementData.ErrorCode.CodeNeg5006));
                Logger.i(name, "stopMuxerInternal fail 2", e);
                return false;
            }
        }
        return true;
    }

    /**
     * 释放混合器
     */
    private boolean releaseMuxerInternal() {
        try {
            if (mediaMuxer != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mediaMuxer.release();
                // Nulling the field makes a later release call do nothing.
                mediaMuxer = null;
            } else if (tronMuxer != null) {
                tronMuxer.release();
                tronMuxer = null;
            }
        } catch (Exception e) {
            Logger.e(name, "releaseMuxerInternal failed", e);
        }
        return false;
    }

    private boolean quitHandlerInternal() {
        boolean success = true;
        try {
            if (handlerThread != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // quitSafely lets messages already due, such as pending drains, run before the
                    // looper ends.
                    handlerThread.quitSafely();
                } else {
                    handlerThread.quit();
                }
            }
        } catch (Exception e) {
            Logger.e(name, "quitHandlerInternal failed", e);
            success = false;
        }
        return success;
    }
}
