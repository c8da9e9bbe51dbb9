/*
 * Runs one recording pipeline at a time behind a four-value state machine (STARTING, STARTED,
 * STOPPING, STOPPED) that is guarded by reentrantLock. startRecord builds a new RecordPipeline,
 * prepares it through RecordConfigFactory and starts it, falling back to forceStop on failure. The
 * pipeline reports back through pipelineListener, whose callbacks act only when the hash they
 * receive matches the current pipeline; start and error handling are posted to a handler. Once
 * started, a CountDownTimer calls stopRecord when the configured maximum time runs out, and feed
 * forwards input only while the state is STARTED.
 */
package com.valdanor.video_record_core.session;

import android.content.Context;
import android.os.CountDownTimer;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.FilePathMonitor;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.video_record_core.base.data.IndexedValue;
import com.valdanor.video_record_core.callback.RecordCallbacks;
import com.valdanor.video_record_core.callback.RecordEventListener;
import com.valdanor.video_record_core.callback.RecordStateListener;
import com.valdanor.video_record_core.config.RecordConfig;
import com.valdanor.video_record_core.config.RecordConfigFactory;
import com.valdanor.video_record_core.monitor.RecordMonitor;
import com.valdanor.video_record_core.pipeline.audiosource.AudioSource;
import com.valdanor.video_record_core.videosource.VideoCaptureController;
import com.valdanor.video_record_core.recorder.RecordPipeline;

import java.util.concurrent.locks.ReentrantLock;

public class RecSession {
    private final String TAG = "RecSession";
    /**
     * Changed in startRecord to include the pipeline's hash, so log lines can be matched to a
     * particular pipeline.
     */
    private String logTag = TAG;

    /**
     * Replaced on each startRecord; listener callbacks compare their hash against this field to
     * ignore events from earlier pipelines.
     */
    private RecordPipeline session = null;
    private Context context;
    private VideoCaptureController callback;
    private CountDownTimer maxTimer = null;

    /**
     * Listener callbacks post work here instead of doing it on the calling thread.
     */
    private PddHandler handler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();

    private FilePathMonitor helper;

    private RecordConfigFactory config;

    /**
     * Monitor for maxTimer only; kept separate from reentrantLock so the timer can be cancelled
     * from listener callbacks.
     */
    private Object lock = new Object();

    /**
     * Config of the latest startRecord; listener callbacks do nothing while it is null.
     */
    private RecordConfig recordParams = null;


    public RecSession(Context context, VideoCaptureController callback) {
        this.context = context;
        this.helper = new FilePathMonitor(context, false);
        this.callback = callback;
    }

    private int state = RecordState.STOPPED;

    /**
     * Serialises startRecord, stopRecord, feed and error-triggered forceStop so that state changes
     * do not interleave.
     */
    private ReentrantLock reentrantLock = new ReentrantLock();

    /**
     * Releases the capture controller and then the pipeline, and resets the state to STOPPED. All
     * shown callers hold reentrantLock and have already assigned session.
     */
    private void forceStop() {
        if (callback != null) {
            callback.release();
        }
        Logger.i(logTag, "start fail and force stop begin ----");
        session.release();
        state = RecordState.STOPPED;
        Logger.i(logTag, "start fail and force stop end ----");
    }

    private RecordStateListener pipelineListener = new RecordStateListener() {
        //监听pipeline状态改变
        @Override
        public void onStateChanged(boolean isStart, int hash) {
            // Any state change from the current pipeline, start or stop, cancels the timer and
            // marks the session as stopped.
            if (session != null && hash == NullSafeOps.safeObjectHashCode(session)) {
                cancelMaxTimer();
                state = RecordState.STOPPED;
                if (callback != null) {
                    callback.release();
                }
            }
        }

        @Override
        public void onPipelineStarted(int hash) {
            if (session != null && hash == NullSafeOps.safeObjectHashCode(session)) {
                if (recordParams != null) {
                    // STARTED is set right away so feed can proceed; only the timer start is
                    // deferred to the handler.
                    state = RecordState.STARTED;
                    final int hashCode = hash;
                    handler.post("RecSession#start", () -> onStarted(hashCode));
                }
            }
        }

        @Override
        public void onPipelineError(int hash) {
            if (session != null && hash == NullSafeOps.safeObjectHashCode(session)) {
                if (recordParams != null) {
                    handler.post("RecordSession#onPipelineError", () -> handlePipelineError(hash));
                }
            }
        }

        private void onStarted(int hash) {
            startMaxTimer(hash);
        }

        private void handlePipelineError(int hash) {
            // The hash is checked again because a new startRecord may have replaced session
            // between posting and running.
            if (session != null && hash == NullSafeOps.safeObjectHashCode(session)) {
                if (recordParams != null) {
                    if (state != RecordState.STOPPED) {
                        reentrantLock.lock();
                        try {
                            forceStop();
                            state = RecordState.STOPPED;
                        } finally {
                            reentrantLock.unlock();
                        }
                    }
                }
            }
        }
    };

    private boolean setupPipeline(RecordConfig recordConfig) {
        // A new FilePathMonitor is built with the mirror flag of this recording. Requires session
        // to be assigned already, because its stream config feeds the factory.
        helper = new FilePathMonitor(context, recordConfig.isMirror());
        config = new RecordConfigFactory(recordConfig, helper, session.getStreamConfig());
        return session.prepare(config.getRecordConfig());
    }

    private void cancelMaxTimer() {
        synchronized (lock) {
            if (maxTimer != null) {
                maxTimer.cancel();
                maxTimer = null;
            }
        }
    }

    // stops the recording once the configured max record time has passed
    private void startMaxTimer(int hashCode) {
        if (session == null || hashCode != NullSafeOps.safeObjectHashCode(session)) {
            return;
        }

        if (null == recordParams) {
            return;
        }

        // Any earlier timer is cancelled first so that only one countdown runs. With both the
        // total and the interval set to maxRecordTime, e.g. 15000 ms, onFinish fires once after 15
        // s. Zero or a negative value means no limit.
        synchronized (lock) {
            if (maxTimer != null) {
                maxTimer.cancel();
                maxTimer = null;
            }

            final long maxRecordTime = recordParams.getMaxRecordTimeMs();
            if (maxRecordTime > 0) {
                maxTimer = new CountDownTimer(maxRecordTime, maxRecordTime) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        //do nothing;
                    }

                    @Override
                    public void onFinish() {
                        Logger.i(logTag, "reach maxRecordTime: " + maxRecordTime);
                        stopRecord();
                    }
                };
                maxTimer.start();
            }
        }
    }

    private void notifyStatus(RecordEventListener recordEventListener, int errorCode){

        // stopRecord passes a null listener, so its rejections are reported only to the pipeline.
        if (session != null) {
            session.reportStatus(errorCode);
        }

        if (recordEventListener != null) {
            recordEventListener.onError(errorCode);
        }
    }

    /**
     * recordCallbacks must be non-null, since a rejection reads its event listener. After a
     * successful start the state stays STARTING until onPipelineStarted sets STARTED.
     */
    public void startRecord(RecordConfig recordInfo, RecordCallbacks recordCallbacks) {
        long startMillis = System.currentTimeMillis();
        reentrantLock.lock();
        try {
            if (state == RecordState.STOPPING) {
                Logger.i(logTag, "startRecord not available : stopping");
                notifyStatus(recordCallbacks.getRecordEventListener(), RecordMonitor.RejectType.typeOne);
                return;
            }
            if (state == RecordState.STARTING) {
                Logger.i(logTag, "startRecord repeat : staring");
                notifyStatus(recordCallbacks.getRecordEventListener(), RecordMonitor.RejectType.typeTwo);
                return;
            }
            if (state == RecordState.STARTED) {
                Logger.i(logTag, "startRecord repeat : started");
                notifyStatus(recordCallbacks.getRecordEventListener(), RecordMonitor.RejectType.typeThree);
                return;
            }
            state = RecordState.STARTING;
            // Clears any timer left from an earlier pipeline before a new one is created.
            cancelMaxTimer();
            session = new RecordPipeline(TAG, callback, pipelineListener, recordCallbacks);
            logTag = TAG + '@' + NullSafeOps.safeObjectHashCode(session);
            recordParams = recordInfo;

            // A failure in either prepare or start releases everything and returns the state to
            // STOPPED.
            if (!setupPipeline(recordInfo) || !session.start()) {
                forceStop();
                return;
            }
        } finally {
            reentrantLock.unlock();
            Logger.i(TAG, "start record cost:" + (System.currentTimeMillis() - startMillis));
        }
    }

    public boolean stopRecord() {
        long startMillis = System.currentTimeMillis();
        reentrantLock.lock();
        try {
            // Stopping during STARTING is reported and forced, and this call returns false because
            // control falls through to the end.
            if (state == RecordState.STARTING) {
                Logger.i(logTag, "stopRecord wrong status : starting");
                notifyStatus(null, RecordMonitor.RejectType.typeFour);
                forceStop();
            } else if (state == RecordState.STOPPING) {
                Logger.i(logTag, "stopRecord repeat : stopping");
                notifyStatus(null, RecordMonitor.RejectType.typeFive);
                return true;
            } else if (state == RecordState.STOPPED) {
                Logger.i(logTag, "stopRecord repeat : stopped");
                notifyStatus(null, RecordMonitor.RejectType.typeSix);
                return true;
            } else {
                // On success the state stays STOPPING; in the shown code, only the listener's
                // onStateChanged sets STOPPED afterwards.
                state = RecordState.STOPPING;
                if (session.stop()) {
                    return true;
                }
                Logger.i(logTag, "stopRecord fail");
                forceStop();
            }
        } finally {
            reentrantLock.unlock();
            Logger.i(TAG, "stop record cost:" + (System.currentTimeMillis() - startMillis));
        }
        return false;
    }

    /**
     * 录制中时把数据交给pipeline
     *
     * @param idxValue 输入值
     * @return pipeline的处理结果，未在录制中时为False
     */
    public boolean feed(IndexedValue idxValue) {
        boolean active = false;
        reentrantLock.lock();
        // Input is dropped while the session is starting or stopping, and false is returned.
        if (state == RecordState.STARTED) {
            active = session.feed(idxValue);
        }
        reentrantLock.unlock();

        return active;
    }

    public boolean isActive() {
        // True during STARTING and STOPPING as well as STARTED.
        return state != RecordState.STOPPED;
    }

    public static class RecordState {
        public static int STARTING = 1;
        public static int STARTED = 2;
        public static int STOPPING = 3;
        public static int STOPPED = 4;
    }

    /**
     * Returns null before the first startRecord; after that it reads from the latest pipeline even
     * if it has stopped.
     */
    public AudioSource getInfo() {
        if (session != null) {
            return session.getAudioSource();
        }
        return null;
    }
}
