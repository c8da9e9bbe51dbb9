/*
 * Captures PCM audio on a dedicated high-priority thread, frame by frame, and routes each frame to
 * the capture listener or to AudioEngineSession. Each frame goes through software AEC, muting,
 * link-live output and optional mixing with other-source audio. The capture can switch between
 * system capture and a mute mock capture. While in mute mode, the bytes sent are counted so that
 * timestamps can be derived and any gap left by the switch can be padded with silence. Headset and
 * Bluetooth events update AEC, and mSync is shared by start(), stop(), the mode setter and the
 * capture thread. stop() waits on mSync until the thread's final notifyAll.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.dratalix.audio.audioenginesdk.AEAudioMixer;
import com.dratalix.audio.audioenginesdk.devicemgr.AudioDeviceEventReceiver;
import com.dratalix.audio.audioenginesdk.devicemgr.TelephoneEventReceiver;
import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * Receives device events as the DeviceEventListener and drives capture through the
 * IAudioCaptureHelper methods.
 */
public class AEAudioCaptureHelper implements  AudioDeviceEventReceiver.DeviceEventListener,IAudioCaptureHelper{

    private static final String TAG = "audio_engine_capture";

    // frame len in time
    private static final int SAMPLES_PER_FRAME = 1024;
    // 是否ab使用了软件aec
    private boolean mIsABUseSoftAec = true;
    // 是否ab打开硬件aec
    private boolean mIsABOpenHwAec = BoolConfigShell.getInstance().getBoolean("ab_live_link_audio_engine_3a_hw_aec",false);
    // 是否ab发送公共数据分支 6240
    private boolean mIsABAudioCommon = BoolConfigShell.getInstance().getBoolean("ab_audio_engine_audio_common_6240",true);

    // ab是否发送静音数据 6260
    private boolean mAbSendSilentData = BoolConfigShell.getInstance().getBoolean("ab_audio_engine_audio_send_silent_data_6260",true);

    private boolean mAbNewMuteCaptureData = BoolConfigShell.getInstance().getBoolean("ab_audio_engine_new_mute_capture_data_6400",true);

    private boolean mAbFixSwitchCaptureAec = BoolConfigShell.getInstance().getBoolean("ab_audio_engine_fix_aec_6410",true);

    private boolean mIsUseAVSameTimeBase;

    private boolean mAbTelephone = false;

    private AudioCapture audioCapture;

    /*左右耳机的插拔状态 */
    private boolean headsetPlugged_;
    private boolean bloothConnected_;
    private AudioDeviceEventReceiver audioDeviceEventReceiver_ = null;
    /**
     * Passed to AudioDeviceEventReceiver.init. releaseHeadsetBluethoothResource clears every
     * pending callback and message on it.
     */
    private PddHandler pddHandler_ = HandlerBuilder.getMainHandler(ThreadBiz.AVSDK);

    /**
     * Guards the capture-mode switch, thread creation and teardown. It is also the monitor on
     * which stop() waits for the capture thread to finish.
     */
    private Object mSync = new Object();

    private AudioAECProcess mAecProcess;
    private AEAudioMixer mAudioMixer;
    /**
     * Holds one mixed frame. At 4192 bytes it fits a stereo frame of 4096 bytes.
     */
    private byte[] mixedAudio = new byte[4192];
    private byte[] mixedOtherAudio = new byte[4192];
    /**
     * Bytes in one capture frame of 16-bit PCM. For example, stereo gives 2 * 1024 * 2 = 4096
     * bytes and mono gives 2048.
     */
    private final int sizesPerAACFrame;
    private AudioCaptureHelperListener mCaptureListener;
    private AudioConfiguration mAudioConfiguration;

    private boolean mOpenHwAec = false;
    protected volatile boolean mStopCapture = false;

    /**
     * A single direct buffer reused for every delivery, so each frame overwrites the previous one.
     * It holds exactly one frame, so putting more than sizesPerAACFrame bytes would throw
     * BufferOverflowException.
     */
    private ByteBuffer mPcmByteBuffer;

    /**
     * The requested mode. The capture thread compares it with audioCapture's actual mode on each
     * loop pass and calls changeCaptureMode when they differ.
     */
    private AudioCapture.CaptureMode mCaptureMode = AudioCapture.CaptureMode.SYSTEM_AUDIO_CAPTURE;

    /**
     * Monotonic microsecond times marking when mute mode started and ended. firstMuteAudioTime is
     * the base for mute-mode timestamps in getPTSUs.
     */
    private long startSendMuteAudioTime;
    private long finishSendMuteAudioTime;
    private long firstMuteAudioTime;

    private static final float MAX_LOST_MUTE_AUDIO_SEC = 10F;
    /**
     * Accumulates bytes, not frames, because processCaptureFrame adds pcmDataLen. Dividing it by
     * frequency * channels * 2 therefore gives seconds of audio.
     */
    private long totalSendMuteAudioFrameCount;

    /**
     * Pushes the rate and channel count to the session and sizes the reusable buffers. The
     * telephone receiver is built only when that experiment config parses as true, and start()
     * guards its init with the same flag.
     */
    public AEAudioCaptureHelper(AudioConfiguration audioConfiguration, AudioCaptureHelperListener listener) {
        AudioEngineSession.shareInstance().setAudioConfig(audioConfiguration.getFrequency(), audioConfiguration.getChannelCount());
        mAudioConfiguration = audioConfiguration;
        mIsUseAVSameTimeBase = audioConfiguration.isUseAVSync();
        mAecProcess = new AudioAECProcess();
        mCaptureListener = listener;
        sizesPerAACFrame = mAudioConfiguration.getChannelCount() * SAMPLES_PER_FRAME * 2;
        mPcmByteBuffer = ByteBuffer.allocateDirect(sizesPerAACFrame);
        //检测是否打开电话事件监听
        mAbTelephone = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_telephone_event_710", "false"));
        if(mAbTelephone) {
            mTelephoneEvent = new TelephoneEventReceiver(new TelephoneEventReceiver.TelephoneCallListener() {
                @Override
                public void onTelephoneCallStarted() {
                    Logger.i(TAG, "onTelephoneCallStarted");
                }
            });
        }
        Logger.i(TAG, "is use av sync timebase :" + mIsUseAVSameTimeBase+",abTelephone:"+mAbTelephone);
    }

    /**
     * Does nothing without a listener. Otherwise it copies len bytes into the shared buffer and
     * hands it over together with ptsUs.
     */
    private void captureFrameCallbackHandle(byte[] audioData, int len, long ptsUs) {
        if (mCaptureListener != null) {
            mPcmByteBuffer.rewind();
            mPcmByteBuffer.put(audioData, 0, len);
            mCaptureListener.onData(mPcmByteBuffer, len, ptsUs);
            mPcmByteBuffer.rewind();
        }
    }

    /**
     * Builds a new audioCapture in the current mCaptureMode. Once session AEC or link-live mode is
     * on, mOpenHwAec is set true here and is not cleared by this method.
     */
    private void genAudioCapture(){

        if (AudioEngineSession.shareInstance().getOpenAEC() || AudioEngineSession.shareInstance().getLinkLiveMode()) {
            mOpenHwAec = true;
            Logger.i(TAG, "open aec or link live mode");
        }
        boolean openKonckHwAec = mOpenHwAec;
        String isOpen = AudioEngineSession.shareInstance().getExperimentKeyValue("audio_engine_knock_open_hw_exp", "0");
        Logger.i(TAG, "audio_engine_knock_open_hw_exp:" + isOpen);
        // Hardware AEC is used only if mOpenHwAec is true. The experiment value "1" forces it on,
        // and otherwise it also needs mIsABOpenHwAec. For example, mOpenHwAec true with a value of
        // "0" and the AB flag off gives false.
        if (mOpenHwAec && isOpen.equals("1")) {
            openKonckHwAec = true;
            Logger.i(TAG, "audio_engine_knock_open_hw_exp: true");
        } else if (mOpenHwAec && !mIsABOpenHwAec) {
            openKonckHwAec = false;
        }
        Logger.i(TAG, "mCaptureMode : " + mCaptureMode +",openHwAec:"+openKonckHwAec);
        // The device manager receives the same flag for both of its arguments as the capture
        // config.
        if(openKonckHwAec){
            AudioEngineSession.shareInstance().openDeviceMgr(true, true);
        }else{
            AudioEngineSession.shareInstance().openDeviceMgr(false, false);
        }
        audioCapture = AudioCapture.createAudioCapture(mCaptureMode, new AudioCapture.AudioCaptureConfig(
                mAudioConfiguration.getFrequency(),mAudioConfiguration.getChannelCount(),
                mAudioConfiguration.getAudioChannel(),openKonckHwAec));
    }

    /**
     * Clears the mute timing and byte count so that a new mute period starts from zero.
     */
    private void resetMuteData() {
        startSendMuteAudioTime = 0L;
        finishSendMuteAudioTime = 0L;
        firstMuteAudioTime = 0L;
        totalSendMuteAudioFrameCount = 0L;
    }

    /**
     * Runs on the capture thread while holding mSync. Entering mute mode records the start time
     * and rebuilds the capture with a fresh AEC instance. A false return makes the capture loop
     * break and stop.
     */
    private boolean changeCaptureMode(){
        // The current capture is system capture, so this switch goes into mute mode.
        if (audioCapture.getCaptureMode() == AudioCapture.CaptureMode.SYSTEM_AUDIO_CAPTURE){
            resetMuteData();
            startSendMuteAudioTime = SystemClock.elapsedRealtimeNanos() / 1000L;
            Logger.i(TAG, "audio mute capture start time = " + startSendMuteAudioTime);
            audioCapture.stopCapture();
            audioCapture.release();
            AudioEngineSession.shareInstance().farCacheDataFlus();
            mAecProcess = null;
            mAecProcess = new AudioAECProcess();
            genAudioCapture();
            if (!audioCapture.startCapture()){
                resetMuteData();
                return false;
            }
            return true;
        }
        // Leaving mute mode. If mAbFixSwitchCaptureAec is false, the new capture is started before
        // padding, so padded frames are counted under the new mode. If it is true, padding happens
        // first and the capture is rebuilt afterwards.
        audioCapture.stopCapture();
        audioCapture.release();
        if (!mAbFixSwitchCaptureAec) {
            AudioEngineSession.shareInstance().farCacheDataFlus();
            mAecProcess = null;
            mAecProcess = new AudioAECProcess();
            genAudioCapture();
            if(!audioCapture.startCapture()){
                resetMuteData();
                return false;
            }
        }

        finishSendMuteAudioTime = SystemClock.elapsedRealtimeNanos() / 1000L;
        Logger.i(TAG, "audio mute capture finish time = " + finishSendMuteAudioTime);
        //计算前后需要填充的音频时间长度
        float fillupTime = (float) (finishSendMuteAudioTime - startSendMuteAudioTime) / 1000000F
                - ((float)totalSendMuteAudioFrameCount + 0F) / (mAudioConfiguration.getFrequency() * mAudioConfiguration.getChannelCount() * 2 * 1F);
        // Zeroed padding buffers. processCaptureFrame is called with the mute flag, so the padding
        // stays silent even after AEC.
        byte[] readBytes = new byte[sizesPerAACFrame];
        byte[] processBytes = new byte[sizesPerAACFrame];
        // Fills the gap between elapsed mute time and mute audio already sent, one frame per pass.
        // For example, a 0.1 s gap at 44100 Hz runs 5 passes (0.1, 0.0768, 0.0536, 0.0304,
        // 0.0072). Gaps of 10 s or more, or of zero or less, are not padded.
        while(fillupTime > 0 && fillupTime < MAX_LOST_MUTE_AUDIO_SEC){
            Logger.i(TAG, "need to fill up sizes fillupTime = " + fillupTime);
            processCaptureFrame(readBytes,sizesPerAACFrame,processBytes,true);
            // Each pass subtracts one frame's duration in seconds, SAMPLES_PER_FRAME / frequency,
            // which at 44100 Hz is about 0.0232.
            fillupTime = (float) (fillupTime - (float) SAMPLES_PER_FRAME / mAudioConfiguration.getFrequency());
        }
        // Rebuilds the capture after padding and then flushes the far cache and resets the new
        // AEC. This keeps the padding frames out of the fresh AEC state.
        if (mAbFixSwitchCaptureAec){
            mAecProcess = null;
            mAecProcess = new AudioAECProcess();
            genAudioCapture();
            if (!audioCapture.startCapture()) {
                resetMuteData();
                return false;
            }
            AudioEngineSession.shareInstance().farCacheDataFlus();
            mAecProcess.resetAecProcess();
        }
        return true;
    }

    /**
     * Returns false while in mute mode when wall time since mute start exceeds the seconds of mute
     * audio sent by more than MAX_LOST_MUTE_AUDIO_SEC. For example, 15 s elapsed with 4 s sent
     * gives an 11 s shortfall, which returns false.
     */
    private boolean checkSendMuteAudioTime(){
        if (audioCapture.getCaptureMode() == AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE
                && startSendMuteAudioTime != 0L){
            float timeSec = ((float)(SystemClock.elapsedRealtimeNanos() / 1000L - startSendMuteAudioTime) / 1000000F);
            timeSec -= getTotalSendMuteTime();
            if (timeSec > MAX_LOST_MUTE_AUDIO_SEC) {
                Logger.e(TAG, "send mute audio time is not enough, so pls disconnect the push ");
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the byte count into seconds of 16-bit PCM. For example, 40960 bytes at 44100 Hz
     * stereo is 40960 / 176400 ≈ 0.2322 s.
     */
    private float getTotalSendMuteTime(){
        return ((float)totalSendMuteAudioFrameCount + 0F) / (mAudioConfiguration.getFrequency() * mAudioConfiguration.getChannelCount() * 2 * 1F);
    }


    /**
     * Set by start() and cleared by the thread's final block, by stop() and by release(). start()
     * creates a thread only while this is null.
     */
    private Thread innerThread = null;

    /**
     * Body of the capture thread. It creates and starts the capture, reports the device result to
     * the session and loops until mIsCapturing is cleared, a mode switch fails or an exception is
     * thrown.
     */
    private Runnable threadRunnable = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            resetMuteData();

            genAudioCapture();

            Log.d(TAG, "run()");

            // The session is told 0 on a successful start and -1 on failure. On failure no loop
            // runs and no release is made.
            if (audioCapture.startCapture()) {
                AudioEngineSession.shareInstance().deviceError(0);
                try {
                    if (mIsCapturing) {
                        byte[] data = new byte[sizesPerAACFrame];
                        byte[] processInString = new byte[sizesPerAACFrame];
                        try {
                            while (mIsCapturing) {
                                // The mode check runs under mSync so that it cannot interleave
                                // with enableMuteAudioMorkCapture or stop().
                                synchronized (mSync) {
                                    //是否需要修改音频的检测模式
                                    if (mCaptureMode != audioCapture.getCaptureMode()){
                                        if (!changeCaptureMode()){
                                            Logger.e(TAG,"change capture mode failed, capture mode = " + mCaptureMode);
                                            break;
                                        }
                                    }
                                }
                                // Both buffers are zeroed on every pass, so a short read leaves
                                // silence, not stale samples, after len.
                                Arrays.fill(data, (byte) 0);
                                Arrays.fill(processInString, (byte) 0);
                                int len = audioCapture.read(data, 0, sizesPerAACFrame);
                                if(len > 0) {
                                    // In mute mode the frame is forced to silence but still flows
                                    // through every output path.
                                    processCaptureFrame(data, len, processInString, audioCapture.getCaptureMode() == AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE);
                                }else{
                                    // 当数据读取错误发送安静片
                                    if(mAbSendSilentData){
                                        Logger.e(TAG, "audio capture error readBytes len:" + len);
                                        // A failed or empty read is replaced by a full frame of
                                        // silence, then the thread sleeps 50 ms to pace those
                                        // frames. When mAbSendSilentData is false, the loop
                                        // retries the read straight away.
                                        processCaptureFrame(data, sizesPerAACFrame, processInString, true);
                                        // 发送静音数据每次休眠50毫秒
                                        Thread.sleep(50);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, "audio process error: " + e.getMessage());
                            e.printStackTrace();
                        } finally {
                            Logger.e(TAG, "stopCapture");
                            // Runs on every loop exit, including a break and an exception.
                            audioCapture.stopCapture();
                        }
                    }
                } finally {
                    Logger.i(TAG, "release");
                    // Release follows stopCapture whenever the start succeeded.
                    audioCapture.release();
                }
            } else {
                AudioEngineSession.shareInstance().deviceError(-1);
                Logger.e(TAG, "failed to initialize AudioRecord");
            }
            // audio_engine_capture thread
            synchronized (mSync) {
                // Runs on every exit path. The notifyAll wakes stop(), which waits on mSync, and
                // innerThread is cleared so that a later start() can create a new thread.
                Log.d(TAG, "AudioThread stop");
                // send signal to waiting thread
                mSync.notifyAll();
                innerThread = null;
            }
        }
    };

    /**
     * Runs the same threadRunnable as the pooled thread.
     */
    private class AudioThread extends Thread {

        @Override
        public void run() {
            AEAudioCaptureHelper.this.threadRunnable.run();
        }
    }

    private TelephoneEventReceiver mTelephoneEvent = null;

    /**
     * Returns early when the experiment config disables it, when ctx is null or when a receiver
     * already exists. The last check makes repeated start() calls register only once.
     */
    private void headsetBluetoothInit(Context ctx) {
        if (Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_close_bluetooth_6940", "false"))) {
            return;
        }
        Logger.i(TAG, "headsetBluetoothInit");
        if (ctx == null) {
            return;
        }
        if (audioDeviceEventReceiver_ != null) {
            return;
        }
        // Reads the initial device state before registering, so the AEC init in start() gets a
        // real headset value.
        headsetPlugged_ = isWiredHeadsetPluged(ctx);
        bloothConnected_ = isBluetoothAvailable();

        audioDeviceEventReceiver_ = new AudioDeviceEventReceiver(this);
        audioDeviceEventReceiver_.init(ctx, pddHandler_);
        Logger.i(TAG, "init finished,headset:" + (headsetPlugged_ ? "pluged" : "removed") +
                ",blooth:" + (bloothConnected_ ? "connected" : "disconnected"));
    }

    private void releaseHeadsetBluethoothResource() {
        Logger.i(TAG, "release releaseHeadsetBluethoothResource");
        // Clears pending callbacks before unregistering, so no queued device event runs after
        // release.
        pddHandler_.removeCallbacksAndMessages(null);
        if (audioDeviceEventReceiver_ != null && AudioEngineSession.shareInstance().getEngineContext() != null) {
            audioDeviceEventReceiver_.release(AudioEngineSession.shareInstance().getEngineContext());
        }
        // Resets the states so that the next headsetBluetoothInit reads them again.
        headsetPlugged_ = false;
        bloothConnected_ = false;
        audioDeviceEventReceiver_ = null;
        Logger.i(TAG, "releaseHeadsetBluethoothResource finished");
    }


    /**
     * 插拔耳机事件
     *
     * @param bloothHead
     */
    @Override
    public void onBluetoothEvent(boolean bloothHead) {
        Logger.w(TAG, "blooth device " + (bloothHead ? "connected" : "disconnected"));
        bloothConnected_ = bloothHead;
        // Both device callbacks pass the combined wired and Bluetooth state to AEC.
        if (mAecProcess != null) {
            mAecProcess.headsetIn(AudioEngineSession.shareInstance().getLinkLiveMode(), headsetPlugged_ || bloothConnected_);
        }
    }

    @Override
    public void onWiredHeadsetEvent(boolean onOff) {
        Logger.w(TAG, "wired head set " + (onOff ? "pluged" : "removed"));
        // Updates only the wired flag. AEC still receives the wired-or-Bluetooth result.
        headsetPlugged_ = onOff;
        if (mAecProcess != null) {
            mAecProcess.headsetIn(AudioEngineSession.shareInstance().getLinkLiveMode(), headsetPlugged_ || bloothConnected_);
        }
    }

    /**
     * 检测是否耳机插上
     */
    public static boolean isWiredHeadsetPluged(Context ctx) {
        // Returns false for a null context or a missing AudioManager.
        if (ctx == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        boolean isHeadSetOn = audioManager.isWiredHeadsetOn();
        if (isHeadSetOn) {
            Logger.i(TAG, "has wired headset on old api");
        }
        boolean highApiFound = false;
        // On API 23 and later, the device list is also checked for TYPE_WIRED_HEADSET. Either
        // source reporting a headset is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        Logger.i(TAG, "has wired headset on AudioDeviceInfo");
                        highApiFound = true;
                    }
                }
            } catch (Throwable t) {
                // Any Throwable from enumeration is logged, and the result then rests on the
                // legacy API alone.
                Logger.e(TAG, "occur exception:" + Log.getStackTraceString(t));
            }
        }

        return (isHeadSetOn || highApiFound);
    }

    public static boolean isBluetoothAvailable() {
        // Returns true only when an adapter exists, it is enabled and the HEADSET profile is
        // connected. Every other case returns false.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Logger.e(TAG, "device do not support bluetooth");
            return false;
        }
        //如果未打开蓝牙模块，则返回false
        if (!SensitiveApiGuard.isBluetoothEnabled(mBluetoothAdapter)) {
            return false;
        }
        if (BluetoothProfile.STATE_CONNECTED == SensitiveApiGuard.getProfileConnectionState(mBluetoothAdapter, BluetoothProfile.HEADSET)) {
            return true;
        }
        return false;
    }

    /**
     * Processes one frame in place through AEC and muting, then routes it. audioData is modified
     * for the caller, and mute-mode bytes are counted at the end.
     */
    private void processCaptureFrame(byte[] audioData, int pcmDataLen, byte[] processInString, boolean isMuteTypeRecording) {
        int processAecLen = 0;
        // mIsABUseSoftAec starts true and is not reassigned in this class.
        if (mIsABUseSoftAec) {
            processAecLen = mAecProcess.process(audioData, processInString, pcmDataLen, mAudioConfiguration.getFrequency(), mAudioConfiguration.getChannelCount(), AudioEngineSession.shareInstance().getOpenAEC());
            if (processAecLen > 0) {
                // AEC output replaces the input only when its length equals the input length. A
                // different positive length is logged and the raw samples are kept.
                if (processAecLen != pcmDataLen) {
                    Logger.i(TAG, "retLen = " + processAecLen + "readbytes: " + pcmDataLen);
                } else {
                    for (int i = 0; i < pcmDataLen; i++) {
                        audioData[i] = processInString[i];
                    }
                }
            }
        }
        // Zeroes both arrays after AEC, so the AEC state still sees the real input.
        if (mMute || isMuteTypeRecording) {
            Arrays.fill(audioData, (byte) 0);
            Arrays.fill(processInString, (byte) 0);
        }
        // 连麦数据
        if (AudioEngineSession.shareInstance().getLinkLiveMode()) {
            // Link-live output gets a wrapper over audioData, with 2 bytes per sample.
            AudioEngineSession.shareInstance().putOutputAudioFrame(ByteBuffer.wrap(audioData), pcmDataLen, mAudioConfiguration.getFrequency(), mAudioConfiguration.getAudioChannel(), 2);
        }
        // 混合数据
        boolean hasMixTrackData = false;
        // Fills mixedOtherAudio with pcmDataLen bytes of other-source audio and reports whether
        // any was available.
        hasMixTrackData = AudioEngineSession.shareInstance().getOtherSourceAudioData(mixedOtherAudio, pcmDataLen);
        // Sends the unmixed frame to onDataOri only when there is no listener and this frame will
        // not be mixed for the common path. For example, in link-live mode the raw frame always
        // goes to onDataOri when there is no listener.
        if (!mIsABAudioCommon || AudioEngineSession.shareInstance().getLinkLiveMode()
                || !AudioEngineSession.shareInstance().getNeedMixRenderData() || !hasMixTrackData) {
            if (mCaptureListener == null) {
                mPcmByteBuffer.rewind();
                mPcmByteBuffer.put(audioData, 0, pcmDataLen);
                AudioEngineSession.shareInstance().onDataOri(mPcmByteBuffer, pcmDataLen, getPTSUs());
                mPcmByteBuffer.rewind();
            }
        }
        // 当配置了回调AEC数据
        if (hasMixTrackData && AudioEngineSession.shareInstance().getOpenAEC()) {
            //数据经过过探针算阀---> playbackBuf
            mAecProcess.renderData(mixedOtherAudio, pcmDataLen, mAudioConfiguration.getFrequency(), mAudioConfiguration.getChannelCount());
        } else if (AudioEngineSession.shareInstance().getOpenAEC()) {
        }
        // 本地录制是否需要混合
        if (hasMixTrackData && AudioEngineSession.shareInstance().getNeedMixRenderData()) {
            // The mic frame goes in as input 0 and the other source as input 1. The mixed result
            // lands in mixedAudio.
            mAudioMixer.probeAudioData(ByteBuffer.wrap(audioData), pcmDataLen, 0, mAudioConfiguration.getChannelCount());
            mAudioMixer.probeAudioData(ByteBuffer.wrap(mixedOtherAudio), pcmDataLen, 1, mAudioConfiguration.getChannelCount());
            mAudioMixer.getMixerData(ByteBuffer.wrap(mixedAudio), pcmDataLen);
            captureFrameCallbackHandle(mixedAudio, pcmDataLen, getPTSUs());
            // Without a listener, the mixed frame goes to onDataOri when the common path is on and
            // link-live is off. Otherwise it goes to onDataMixed.
            if (mCaptureListener == null) {
                mPcmByteBuffer.rewind();
                mPcmByteBuffer.put(mixedAudio, 0, pcmDataLen);
                // 录制混合
                if (mIsABAudioCommon && !AudioEngineSession.shareInstance().getLinkLiveMode()) {
                    AudioEngineSession.shareInstance().onDataOri(mPcmByteBuffer, pcmDataLen, getPTSUs());
                } else {
                    AudioEngineSession.shareInstance().onDataMixed(mPcmByteBuffer, pcmDataLen, getPTSUs());
                }
                mPcmByteBuffer.rewind();
            }
        } else {
            // When nothing is mixed, the listener gets the processed frame. Without a listener,
            // onDataMixed also gets it, but only if mixing was requested.
            captureFrameCallbackHandle(audioData, pcmDataLen, getPTSUs());
            if (AudioEngineSession.shareInstance().getNeedMixRenderData() && mCaptureListener == null) {
                mPcmByteBuffer.rewind();
                mPcmByteBuffer.put(audioData, 0, pcmDataLen);
                AudioEngineSession.shareInstance().onDataMixed(mPcmByteBuffer, pcmDataLen, getPTSUs());
                mPcmByteBuffer.rewind();
            }
        }
        // Checks the capture's actual mode, not mCaptureMode, so a requested switch does not
        // change counting until it is applied.
        if (audioCapture.getCaptureMode() == AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE){
            totalSendMuteAudioFrameCount += pcmDataLen;
        }
    }

    @Override
    public void reStartAudio(boolean hwAec) {
        Logger.i(TAG, "reStartAudio:" + hwAec);
        // Nothing happens when the requested state already matches. Otherwise the capture restarts
        // fully, and genAudioCapture may set mOpenHwAec true again on restart.
        if (hasOpenHwAec() == hwAec) {
            Logger.w(TAG, "no need to reStartAudio current: " + hwAec);
            return;
        }
        mOpenHwAec = hwAec;
        stop();
        start();

    }


    @Override
    public void release() {
        AudioEngineSession.shareInstance().setAeCapturingSceneForce(0);
        // Drops the thread reference without waiting, so stop() is the call that actually ends
        // capture.
        innerThread = null;
        if (mAudioMixer != null) {
            mAudioMixer.releaseMixer();
            mAudioMixer = null;
        }
        Logger.i(TAG, "release audio recorder");
        Log.i(TAG, "release");
    }

    @Override
    public void flush() {

    }

    /**
     * Read by the capture thread on each frame in processCaptureFrame.
     */
    @Override
    public void setMute(boolean mute) {
        Logger.i(TAG, "set mute:" + mute);
        mMute = mute;
    }

    @Override
    public void enableMuteAudioMorkCapture(boolean enable) {
        Logger.i(TAG, "enableMuteAudioMorkCapture enable: " + enable);
        // Only records the requested mode. The capture thread applies it on its next loop pass.
        synchronized (mSync) {
            if (enable){
                mCaptureMode = AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE;
            } else {
                mCaptureMode = AudioCapture.CaptureMode.SYSTEM_AUDIO_CAPTURE;
            }
        }
    }

    /**
     * Loop flag for the capture thread. start() sets it and stop() clears it.
     */
    private volatile boolean mIsCapturing;
    private boolean mMute;


    /**
     * Requires audioCapture, which the capture thread creates, to exist. Outside mute mode this is
     * the monotonic clock in microseconds.
     */
    @Override
    public long getPTSUs() {
        if (audioCapture.getCaptureMode() == AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE){
            if (mAbNewMuteCaptureData){
                return SystemClock.elapsedRealtimeNanos() / 1000L;
            }
            // The first mute-mode call records the base time. Later calls add the seconds of mute
            // audio sent, so timestamps follow the data, not the clock.
            if (firstMuteAudioTime == 0){
                firstMuteAudioTime = SystemClock.elapsedRealtimeNanos() / 1000L;
                Log.d(TAG, " firstMuteAudioTime : " + firstMuteAudioTime);
                return firstMuteAudioTime;
            }
            // For example, 40960 bytes sent at 44100 Hz stereo gives firstMuteAudioTime plus about
            // 232200 µs.
            long timeUs = firstMuteAudioTime + (long)(getTotalSendMuteTime() * 1000000F);
            return timeUs;
        }
        long result = SystemClock.elapsedRealtimeNanos() / 1000L;
        return result;
    }

    @Override
    public boolean hasOpenHwAec() {
        return mOpenHwAec;
    }

    @Override
    public boolean isMute() {
        return mMute;
    }

    public boolean prepare() {
        Logger.i(TAG, "prepare audio capture");
        Log.i(TAG, "prepare");
        return true;
    }

    /**
     * Brings up the device listeners, initialises and registers AEC, creates a mixer and creates
     * the capture thread if none exists.
     */
    @Override
    public void start() {
        totalSendMuteAudioFrameCount = 0L;
        try {
            // Device or telephone setup exceptions are logged and do not stop the start.
            headsetBluetoothInit(AudioEngineSession.shareInstance().getEngineContext());
            if (mAbTelephone) {
                mTelephoneEvent.init(AudioEngineSession.shareInstance().getEngineContext());
            }
        } catch (Exception e) {
            Logger.i(TAG, "error no bluetooth");
        }
        // AEC gets the combined wired-or-Bluetooth state read by headsetBluetoothInit.
        mAecProcess.init(mAudioConfiguration.getFrequency(), mAudioConfiguration.getChannelCount(), AudioEngineSession.shareInstance().getLinkLiveMode(), headsetPlugged_ || bloothConnected_);

        AudioEngineSession.shareInstance().setAecProcess(mAecProcess);

        // A new mixer is created on every start, and stop() releases it.
        mAudioMixer = new AEAudioMixer(mAudioConfiguration.getFrequency(), mAudioConfiguration.getChannelCount());

        // launch audio_engine_capture thread.
        synchronized (mSync) {
            // A second start() while a thread exists does not create another.
            if (innerThread == null) {
                mIsCapturing = true;
                mStopCapture = false;
                innerThread = ThreadPool.getInstance().createSubBizThread(SubThreadBiz.AudioEngine, threadRunnable);
                Logger.i(TAG, "thread pool");
            }
            mSync.notifyAll();
        }
        Log.i(TAG, "start");
    }

    @Override
    public void start(AudioConfiguration audioConfiguration, boolean hwAc) {
        // Only hwAc is applied here. The configuration given to the constructor stays in use.
        Logger.i(TAG, "start hwAc:" + hwAc);
        mOpenHwAec = hwAc;
        this.start();
    }

    /**
     * Blocks until the capture thread finishes, then releases device listeners, AEC and the mixer.
     * It returns at once when not capturing.
     */
    @Override
    public void stop() {
        Logger.i(TAG, "stop");
        synchronized (mSync) {
            if (!mIsCapturing) {
                return;
            }
            try {
                mIsCapturing = false;
                long start = SystemClock.elapsedRealtime();
                if (innerThread != null) {
                    // wait() releases mSync, which lets the capture thread finish its loop and
                    // enter its final synchronized block to notify.
                    mSync.wait();
                    innerThread = null;
                }
                Logger.i(TAG, "stop cost: " + (SystemClock.elapsedRealtime() - start));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs only after the thread has ended, so AEC and the mixer are no longer used by it when
        // released.
        releaseHeadsetBluethoothResource();
        AudioEngineSession.shareInstance().setAecProcess(null);
        mAecProcess.releaseRes();
        mAudioMixer.releaseMixer();

    }
}
