/*
 * Builds a three-stage video chain. A VideoSourceProcessor feeds a CpuProcessorGroup, which runs
 * on its own handler thread. That group then feeds a FrameListenerAdapter that wraps the caller's
 * FrameListener. start must run before the getters, stop or sendFrame, because every field is
 * created there. stop destroys only the CPU stage, and sendFrame only hands a stats tracker to
 * that stage.
 */
package com.valdanor.pdd_av_foundation.androidcamera.observer;

import android.os.HandlerThread;

import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.processing.CpuProcessorGroup;
import com.valdanor.pdd_av_foundation.androidcamera.processor.FrameListenerAdapter;
import com.valdanor.pdd_av_foundation.androidcamera.processor2.VideoSourceProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsTracker;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

/**
 *  VideoSourceProcessor  ---> CpuProcessorGroup  ---> FrameListenerAdapter  ---> FrameListener
 *
 */
public class CameraPipeline {

    private VideoSourceProcessor processor;
    private CpuProcessorGroup frameQueue;
    private FrameListenerAdapter sink;
    private ObserverDispatcher<VideoFrame> frameDispatcher;

    public VideoSourceProcessor getProcessor() {
        return processor;
    }

    public ObserverDispatcher<VideoFrame> getFrameDispatcher() {
        return frameDispatcher;
    }

    public void start(FrameListener frameReceiveInterface) {
        processor = new VideoSourceProcessor();
        // Each start creates a new handler thread, and its looper backs the handler that the CPU
        // stage posts work to.
        HandlerThread t  = ThreadUtils2.newHandlerThread(SubThreadBiz.AVCpu);
        frameQueue = new CpuProcessorGroup(HandlerBuilder.generate(ThreadBiz.AVSDK, t.getLooper()).build());
        processor.addObserver(frameQueue);
        sink = new FrameListenerAdapter(frameReceiveInterface);
        frameQueue.addObserver(sink);
        // Created empty, with no observers attached here; callers reach it through
        // getFrameDispatcher.
        frameDispatcher = new ObserverDispatcher<VideoFrame>() {
        };
    }

    public void stop() {
        frameQueue.destroy();
    }

    public void sendFrame(CameraStatsTracker xcamera) {
        frameQueue.setStatsSink(xcamera);
    }
}
