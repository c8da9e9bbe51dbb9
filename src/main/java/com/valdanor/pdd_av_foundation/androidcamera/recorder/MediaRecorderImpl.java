/*
 * Adapts the camera controller's recording requests to a RecSession engine. startRecord builds a
 * RecordConfig from a VideoConfig, resolving AUTO mode against the controller's encoder. It adds
 * callbacks that relay engine events and frame data, then routes PCM audio from the controller
 * into the session's audio sink. stopRecord stops the engine and detaches that audio route. A
 * DeviceMonitor given monitorTask can run restartAfterDelay, which stops an active recording and
 * later reports if recording is still active in the background.
 */
package com.valdanor.pdd_av_foundation.androidcamera.recorder;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.monitor.DeviceMonitor;
import com.valdanor.pdd_av_foundation.monitor.DeviceMonitorHost;
import com.valdanor.pdd_av_foundation.androidcamera.CameraController;
import com.valdanor.pdd_av_foundation.androidcamera.FrameDataCallback;
import com.valdanor.pdd_av_foundation.androidcamera.IRecorder;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioFrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfig;
import com.valdanor.pdd_av_foundation.androidcamera.encoder.EncoderConfig;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;
import com.valdanor.pdd_av_foundation.androidcamera.util.FeatureFlags;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.IndexedValue;
import com.valdanor.video_record_core.callback.FrameDataListener;
import com.valdanor.video_record_core.callback.RecordCallbacks;
import com.valdanor.video_record_core.callback.RecordEventListener;
import com.valdanor.video_record_core.config.RecordConfig;
import com.valdanor.video_record_core.audiosource.AudioBufferListener;
import com.valdanor.video_record_core.session.RecSession;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class MediaRecorderImpl implements IRecorder {

    /**
     * Delay passed to delayTask before the background check, read once per process in the static
     * block from camera.bg_record_monitor_delay. The value 1500 is used both when the key is
     * absent and as the parse fallback.
     */
    private static int bgRecordMonitorDelay;

    static {
        String bgRecordMonitorDelayStr = Configuration.getInstance().getConfiguration("camera.bg_record_monitor_delay", "1500");
        bgRecordMonitorDelay = ConfigParser.parseInt(bgRecordMonitorDelayStr, 1500);
    }

    /**
     * Held weakly so this recorder does not keep the controller alive; get() may return null, and
     * start and stop both check for that.
     */
    private WeakReference<CameraController> ownerRef;
    /**
     * Engine taken from the controller at construction; every record, stop, feed and status call
     * goes through it.
     */
    private RecSession core;
    /**
     * Feature-flag result fixed at construction; when true, onError turns error CodeNeg6005 into a
     * completion.
     */
    private boolean ignoreShortRecordError;
    private String businessId;
    /**
     * Audio sink of the current session, fetched after each startRecord; while it is null, PCM
     * frames from audioFrameCallback are dropped.
     */
    private AudioBufferListener session;
    private String videoPath;
    /**
     * Front-camera state at construction, later given to the engine as the mirror setting.
     */
    private boolean transcodeEnabled;
    /**
     * Optional receiver of the engine's frame data; it is read on every frame, so it can be set or
     * cleared at any time.
     */
    private FrameDataCallback recordAudioCallback = null;
    private final DeviceMonitor monitor;
    private final DeviceMonitorHost monitorTask;
    public MediaRecorderImpl(CameraController c, String businessId) {
        // Assigned first because the final field is handed to the DeviceMonitor a few lines below;
        // the task simply runs restartAfterDelay.
        this.monitorTask = () -> restartAfterDelay();
        Logger.i("MediaRecorder", "new MediaRecorder@" + NullSafeOps.safeObjectHashCode(this) + " businessId:" + businessId);
        this.ignoreShortRecordError = FeatureFlags.isEnabled("ab_ignore_short_time_record_error_67300");
        ownerRef = new WeakReference<>(c);
        monitor = new DeviceMonitor(c.getConfig().getContext(), "MediaRecorder", monitorTask);
        monitor.setTag(businessId);
        core = c.getRecordEngine();
        transcodeEnabled = c.isFrontCamera();
        this.businessId = businessId;
    }

    /**
     * Maps each RecordMode to the engine's integer code 0 to 5; null or any other value gives 0,
     * the system-mode code.
     */
    private int mapRecordMode(RecordMode mode) {
        int modeType = 0;
        if (mode == RecordMode.SYSTEM_RECORD_MODE) {
            modeType = 0;
        } else if (mode == RecordMode.EFFECT_RECORD_MODE) {
            modeType = 1;
        } else if (mode == RecordMode.AUDIO_FILE_PLAY_RECORD_MODE) {
            modeType = 2;
        } else if (mode == RecordMode.AUTO_RECORD_MODE) {
            modeType = 3;
        } else if (mode == RecordMode.NO_AUDIO_MODE) {
            modeType = 4;
        } else if (mode == RecordMode.AUDIO_COMMENT_MODE) {
            modeType = 5;
        }
        return modeType;
    }

    /**
     * Only codec types 1 and 2 pass through; any other value, for example 5 or -1, becomes 0.
     */
    private int mapCodecType(int type) {
        if (type == 2) {
            type = 2;
        } else if (type == 1) {
            type = 1;
        } else {
            type = 0;
        }
        return type;
    }

    /**
     * Keeps right-angle rotations; anything else falls back to 90, so 45 and 360 both become 90.
     */
    private int mapRotation(int rotation) {
        switch (rotation) {
            case 90: return 90;
            case 180: return 180;
            case 270: return 270;
            case 0: return 0;
            default: return 90;
        }
    }

    /**
     * Muxer type 1 passes through; every other value becomes 0.
     */
    private int mapMuxerType(int muxerType) {
        if (muxerType == 1) {
            muxerType = 1;
        } else {
            muxerType = 0;
        }
        return muxerType;
    }

    /**
     * Stores the output path, resolves the mode and audio parameters, builds the engine config and
     * callbacks, starts the engine and then wires audio. callback receives the engine's start,
     * error, completion and stats events.
     */
    private void startRecordInternal(RecordMode mode, VideoConfig c, String outputPath, Callback callback) {
        Logger.i("MediaRecorder", "startRecordNew: " + mode + " isRecording:" + core.isActive() + ", channelCount:" + c.getChannelCount() + " videoPath:" + outputPath);
        videoPath = outputPath;
        int audioSampleRate = c.getAudioSampleRate();
        int audioBitRate = c.getAudioBitRate();
        int audioChannelCount = c.getAudioChannel();
        int channelCount = c.getChannelCount();
        CameraController controller = ownerRef.get();
        // AUTO mode is always resolved here. With an encoder available, the audio settings come
        // from it and the effect mode is used. Otherwise the system mode is used with the
        // VideoConfig audio settings, so mapRecordMode is never given AUTO from this path.
        if (RecordMode.AUTO_RECORD_MODE == mode) {
            EncoderConfig encoder = controller != null ? controller.getVideoEncoder() : null;
            if (encoder != null) {
                audioSampleRate = encoder.getAudioSampleRate();
                audioBitRate = encoder.getAudioBitRate();
                audioChannelCount = encoder.getAudioChannel();
                channelCount = encoder.getChannelCount();
                mode = RecordMode.EFFECT_RECORD_MODE;
            } else {
                mode = RecordMode.SYSTEM_RECORD_MODE;
            }
        }
        // Null metadata becomes the string "default", and a controller that has been collected
        // gives EGL version 2.
        RecordConfig config = RecordConfig.builder()
                .setVideoSize(c.getVideoSize())
                .setVideoBitRate(c.getVideoBitRate())
                .setFrameRate(c.getVideoFrameRate())
                .setSpeed(c.getSpeed())
                .setCodecType(mapCodecType(c.getCodecType()))
                .setDuration(c.getVideoDuration())
                .setRotation(mapRotation(c.getVideoRotation()))
                .setSwEncLevel(c.getSwVideoEncLevel())
                .setBpp(c.getBPP())
                .setIFrameInterval(c.getIFrameInterval())
                .setRecordMode(mapRecordMode(mode))
                .setAudioSampleRate(audioSampleRate)
                .setAudioBitRate(audioBitRate)
                .setAudioChannel(audioChannelCount)
                .setChannelCount(channelCount)
                .setAudioSpeed(c.getAudioSpeed())
                .setMuxerType(mapMuxerType(c.getMuxerType()))
                .setMetaData(c.getMetaData() != null ? c.getMetaData() : "default")
                .setRemoteConfig(c.getRemoteConfig())
                .setOutputPath(outputPath)
                .setMirror(transcodeEnabled)
                .setEglVersion(controller != null ? controller.getEglVersion() : 2)
                .build();

        RecordCallbacks cs = RecordCallbacks.builder()
                .setEventListener(new RecordEventListener() {
                    @Override
                    public void onStart() {
                        callback.onStarted();
                    }

                    @Override
                    public void onError(int error) {
                        Logger.i("MediaRecorder", "new onRecordError:" + error);
                        // With the flag off, every error is passed on; with it on, CodeNeg6005 is
                        // reported to the callback as a finished recording.
                        if(!ignoreShortRecordError) {
                            callback.onRecordError(error);
                        } else {
                            if(error == ElementData.ErrorCode.CodeNeg6005) {
                                callback.onRecorded();
                            } else {
                                // 其他的还是要失败的
                                callback.onRecordError(error);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.i("MediaRecorder", "new onRecorded");
                        callback.onRecorded();
                    }

                    @Override
                    public void onStats(HashMap<String, String> sm, HashMap<String, Float> fm, float time) {
                        Logger.i("MediaRecorder", "new onReportFinishInfo duration:" + time);
                        callback.onReportFinishInfo(sm, fm, time);
                    }
                })
                .setFrameListener(new FrameDataListener() {
                    @Override
                    public void onFrameBytes(byte[] bytes, int width, int height, int stride, int format) {
                        // Frame data is forwarded only when a receiver was set through
                        // setRecordAudioCallback.
                        if (recordAudioCallback != null) {
                            recordAudioCallback.onByteFrame(bytes, width, height, stride, format);
                        }
                    }

                    @Override
                    public void onFrameBuffer(ByteBuffer buffer, int width, int height, int stride, int format) {
                        if (recordAudioCallback != null) {
                            recordAudioCallback.onBufferFrame(buffer, width, height, stride, format);
                        }
                    }
                })
                .build();

        core.startRecord(config, cs);

        // Fetched after startRecord so that PCM goes to the session just started, not a previous
        // one.
        session = core.getInfo();
        // Only the effect mode, including AUTO resolved to effect, gets audio pushed from the
        // controller; other modes leave the controller's audio callback as it was.
        if (mode == RecordMode.EFFECT_RECORD_MODE && controller != null) {
            controller.setAudioCallback(audioFrameCallback);
        }
    }

    private void stopRecordInternal() {
        Logger.i("MediaRecorder", "stopRecordNew currentPath: " + videoPath);
        core.stopRecord();
        CameraController controller = ownerRef.get();
        if (controller != null) {
            // Detaching stops the controller from pushing PCM into the session once the engine has
            // stopped; it is skipped when the controller is gone.
            controller.setAudioCallback(null);
        }
    }

    /**
     * Only isChangeImageRotation reaches the engine, as an indexed value with index 1;
     * isCameraFront is only logged.
     */
    private void updateAudienceMirror(boolean isCameraFront, boolean isChangeImageRotation) {
        Logger.i("MediaRecorder", "setAudienceMirrorNew isCameraFront:" + isCameraFront + " isChangeImageRotation " + isChangeImageRotation);
        core.feed(new IndexedValue<>(1, isChangeImageRotation));
    }

    @Override
    public AudioFrameCallback getAudioFrameCallback() {
        return audioFrameCallback;
    }
    /**
     * Live audio and file audio both go unchanged to the same session sink; before the first start
     * the session is null and frames are dropped.
     */
    private AudioFrameCallback audioFrameCallback = new AudioFrameCallback() {
        @Override
        public void onAudioFrameCallback(ByteBuffer buffer, int size, int sampleRate, int bitPerSample, int channel, long presentationTimeUs) {
            if (null != session) {
                session.onPcmFrame(buffer, size, sampleRate, bitPerSample, channel, presentationTimeUs);
            }
        }

        @Override
        public void onFileAudioFrame(ByteBuffer buffer, int size, int sampleRate, int bitPerSample, int channel, long presentationTimeUs) {
            if (null != session) {
                session.onPcmFrame(buffer, size, sampleRate, bitPerSample, channel, presentationTimeUs);
            }
        }
    };
    /**
     * Takes the same path as stopRecord.
     */
    @Override
    public void forceStopMediaMux() {
        stopRecordInternal();
    }

    @Override
    public void startRecord(RecordMode mode, VideoConfig videoConfig, String outputPath, Callback callback) {
        startRecordInternal(mode, videoConfig, outputPath, callback);
    }

    /**
     * Reports false when no engine was obtained from the controller.
     */
    @Override
    public boolean isRecording() {
        if (core != null) {
            return core.isActive();
        }
        return false;
    }
    
    @Override
    public void stopRecord() {
        stopRecordInternal();
    }

    @Override
    public void setAudienceMirror(boolean mirror, boolean flipHorizontal) {
        updateAudienceMirror(mirror, flipHorizontal);
    }

    /**
     * The callback is only logged; engine events go to the callback passed to startRecord.
     */
    @Override
    public void setMediaMuxerCallback(Callback muxer) {
        Logger.i("MediaRecorder", "setMediaMuxerCallback " + muxer);
    }
    @Override
    public void setRecordAudioCallback(FrameDataCallback splitter) {
        this.recordAudioCallback = splitter;
    }

    
    /**
     * Stops an active recording, then always schedules the background check after
     * bgRecordMonitorDelay. It returns whether a recording was active, for example true when it
     * had to stop one.
     */
    private boolean restartAfterDelay() {
        boolean recFail = isRecording();
        if(recFail) {
            stopRecord();
        }
        ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", () -> {
            reportRecordingStatus();
        }, bgRecordMonitorDelay);
        return recFail;
    }

    // 后台仍在录制时上报
    private void reportRecordingStatus() {
        // A report is sent only if, after the delay, the app is in the background and the engine
        // still reports itself active. A null businessId is sent as "NULL".
        boolean isFront = AppStatusManager.isForeground();
        if(!isFront && isRecording()) {
            HashMap<String, String> sMap = new HashMap<>();
            HashMap<String, Float> fMap = new HashMap<>();
            NullSafeOps.safeMapPut(sMap, "business_id", businessId != null ? businessId : "NULL");
            CameraReporter.reportRecordMonitor(sMap, fMap);
        }
    }
    

}
