/*
 * Turns ElementData messages into RecordEventListener calls: dispatchEvent sorts each message by
 * its height against ErrorCode constants or its width against StateFlag constants. It then posts
 * the matching private method to a PddHandler instead of calling the listener directly. The stop
 * path reports statistics before completing or failing, unless disable() ran first. The
 * start-error and running-error paths share one flag, so at most one of them is ever posted.
 */
package com.valdanor.video_record_core.callback;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.video_record_core.base.ElementListener;
import com.valdanor.video_record_core.base.data.ElementData;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallbackEventHandler implements ElementListener {

    private String tag = "cbEventHandler";
    private PddHandler handler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();

    private RecordEventListener listener;
    /**
     * Shared by both error branches; getAndSet lets at most one error through per instance, even
     * when dispatchEvent is called concurrently.
     */
    private AtomicBoolean errorReported = new AtomicBoolean(false);

    /**
     * Set by disable() and checked only in onStop, so stats still reach the listener but the final
     * onComplete or onError is withheld.
     */
    private boolean stopped = false;

    public CallbackEventHandler(String parentTag, RecordEventListener listener) {
        this.tag = parentTag + "#" + tag;
        this.listener = listener;
    }

    public void dispatchEvent(ElementData data) {
        if (listener != null && data != null) {
            // Height codes are tested before width flags, so a message with a stop height is
            // handled as a stop whatever its width; a null listener or null data drops the
            // message.
            if (data.getHeight() == ElementData.ErrorCode.CodeE606 ||
                    data.getHeight() == ElementData.ErrorCode.CodeNeg6004) {
                handler.post("CallbackEventHandler#stop", () -> onStop(data));
            } else if (data.getHeight() == ElementData.ErrorCode.Code504) {
                handler.post("CallbackEventHandler#start", this::onStart);
            } else if (data.getWidth() == ElementData.StateFlag.Flag3) {
                if (!errorReported.getAndSet(true)) {
                    handler.post("CallbackEventHandler#start error", () -> onStartError(data));
                }
            } else if (data.getWidth() == ElementData.StateFlag.Flag5) {
                if (!errorReported.getAndSet(true)) {
                    handler.post("CallbackEventHandler#running error", () -> onRunningError(data));
                }
            }
        }
    }

    public void disable() {
        stopped = true;
    }

    @Override
    public void receiveData(Object msg) {
        // A null msg casts to null and is ignored by dispatchEvent; any other non-ElementData
        // object throws ClassCastException here.
        dispatchEvent((ElementData) msg);
    }

    private void onStart() {
        listener.onStart();
    }

    private void onStop(ElementData data) {
        HashMap<String, String> stringStats = new HashMap<>();
        HashMap<String, Float> floatStats = new HashMap<>();
        // A missing key is reported as -1.0F, and a present value must be a Float for the cast:
        // capture_avg_fps=29.5F is passed on as 29.5F. stringStats always stays empty.
        NullSafeOps.put(floatStats, "capture_avg_fps", data.getParams().containsKey("capture_avg_fps") ? UnboxGuard.unboxFloat((Float) NullSafeOps.get(data.getParams(), "capture_avg_fps")) : -1.0F);
        NullSafeOps.put(floatStats, "render_avg_fps", data.getParams().containsKey("render_avg_fps") ? UnboxGuard.unboxFloat((Float) NullSafeOps.get(data.getParams(), "render_avg_fps")) : -1.0F);
        NullSafeOps.put(floatStats, "record_avg_lux", data.getParams().containsKey("record_avg_lux") ? UnboxGuard.unboxFloat((Float) NullSafeOps.get(data.getParams(), "record_avg_lux")) : -1.0F);
        float durationMs = data.getParams().containsKey("video_duration_ms") ? UnboxGuard.unboxFloat((Float) NullSafeOps.get(data.getParams(), "video_duration_ms")) : -1.0F;
        listener.onStats(stringStats, floatStats, durationMs);
        if (!stopped) {
            // Only CodeE606 ends in onComplete; CodeNeg6004 reaches onError with that height as
            // the code.
            if (data.getHeight() == ElementData.ErrorCode.CodeE606) {
                listener.onComplete();
            } else {
                listener.onError(data.getHeight());
            }
        }
    }

    private void onStartError(ElementData data) {
        listener.onError(data.getHeight());
    }

    private void onRunningError(ElementData data) {
        listener.onError(data.getHeight());
    }
}
