/*
 * Buffers frames and processes them on a handler thread. pushFrame stamps a frame, queues it in a
 * FrameDropBuffer and posts drainOutput, which takes one frame, runs it through each registered
 * processor in list order and then emits it downstream. lock2 guards the queue and the released
 * flag, so destroy cannot interleave with a push or a drain. Any frame the queue lets go of, and
 * every frame still queued at destroy, returns its pool buffer to ByteBufferPool by hash.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processing;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.observer.AbstractObserver;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsTracker;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBuffer2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameDropBuffer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.ArrayList;
import java.util.Iterator;

public class CpuProcessorGroup extends AbstractObserver {

    private boolean released;
    private final PddHandler handler;
    private final FrameDropBuffer frameQueue;
    private CameraStatsTracker statsSink;

    private ArrayList<AbstractObserver<VideoFrame, VideoFrame>> processors = new ArrayList<>();
    private Object lock2 = new Object();


    /**
     * Buffers are returned by the frame's hash, which the passthrough camera path sets to its pool
     * index.
     */
    private FrameBuffer2.FrameReleaseListener frameCallback = new FrameBuffer2.FrameReleaseListener() {
        @Override
        public void onFrameReleased(VideoFrame videoFrame) {
            if (videoFrame != null) {
                ByteBufferPool.getInstance().releaseBuffer(videoFrame.getHash());
            }
        }
    };


    public CpuProcessorGroup(PddHandler originHandler) {
        setTag("CpuProcessorGroup");
        handler = originHandler;
        frameQueue = new FrameDropBuffer();
        frameQueue.setListener(frameCallback);
    }


    public void setStatsSink(CameraStatsTracker statsSink) {
        this.statsSink = statsSink;
    }

    private void drainOutput(final CameraStatsTracker statsSink) {
        synchronized (lock2) {
            if (released) {
                return;
            }

            // Each post drains one frame; if the queue holds fewer frames than posts, the extra
            // drains find null and return.
            VideoFrame frame = frameQueue.pollFrame();
            if (frame == null) {
                return;
            }

            frame.markTime("cpu_buffer_out", SystemClock.elapsedRealtime());
            if (statsSink != null) {
                statsSink.getPreviewFormat().getCpuBufferStats().onBufferOut(frame.getTimestampNanos());
            }

            Iterator iterator = NullSafeOps.safeArrayListIterator(processors);
            while (iterator.hasNext()) {
                ((AbstractObserver) iterator.next()).onFrame(frame);
            }

            emitFrame(frame);
        }
    }

    public void pushFrame(VideoFrame videoFrame) {
        synchronized (lock2) {
            if (released) {
                return;
            }

            videoFrame.markTime("cpu_buffer_in", SystemClock.elapsedRealtime());
            // The tracker is captured at push time and handed to the drain, so a frame's in and
            // out stats go to the same tracker even if setStatsSink runs in between.
            final CameraStatsTracker statsSink = this.statsSink;
            if (statsSink != null) {
                statsSink.getPreviewFormat().getCpuBufferStats().onBufferIn(videoFrame.getTimestampNanos());
            }

            frameQueue.addFrame(videoFrame);
            handler.post("ProcessorGroup#onFrame", () -> drainOutput(statsSink));
        }
    }

    public void destroy() {
        synchronized (lock2) {
            Logger.e("CpuProcessorGroup", "destroy");
            // destroy takes effect once; later calls only log.
            if (released) {
                return;
            }

            released = true;
            // Dropping the pending drains would strand queued frames, so each is polled and its
            // buffer released before the looper quits.
            handler.removeCallbacksAndMessages(null);
            VideoFrame pending;
            while ((pending = frameQueue.pollFrame()) != null) {
                frameCallback.onFrameReleased(pending);
            }
            ThreadUtils2.runOnHandler(handler, () -> quitLooper(), 0);
        }
    }

    private void quitLooper() {
        synchronized (lock2) {
            handler.getLooper().quit();
        }
    }

    @Override
    public void onFrame(Object o) {
        // Any object other than a VideoFrame fails the cast with ClassCastException.
        pushFrame((VideoFrame) o);
    }
}
