/*
 * Process-wide singleton, obtained through shareInstance, that owns one Java capture helper and
 * one renderer and moves PCM audio between them, native code and listeners. On playback,
 * onAudioRenderData has native code fill the output buffer. While capture runs, it also writes
 * those samples through inputAudioFromOtherSource into a circular far-end buffer, resampled to the
 * capture format when the formats differ, and getOtherSourceAudioData drains that buffer. Captured
 * data goes to the capture listener or to native code through onDataOri and onDataMixed. Flags set
 * by startCapture, startLinkLive and stopLinkLive decide whether far data is mixed and AEC is on,
 * and getReportInfo collects counters that are reset once reported.
 */
package com.dratalix.audio.audioenginesdk.enginesession;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.SystemClock;

import com.dratalix.audio.audio_engine_interface.PDDAudioClassMgr;
import com.dratalix.audio.audioenginesdk.AEAudioRender;
import com.dratalix.audio.audioenginesdk.AEAudioResampler;
import com.dratalix.audio.audioenginesdk.AECircularBuffer;
import com.dratalix.audio.audioenginesdk.IAEAudioRender;
import com.dratalix.audio.audioenginesdk.fileplayer.AESoundPool;
import com.dratalix.audio.audioenginesdk.recorder.AEAudioCaptureHelper;
import com.dratalix.audio.audioenginesdk.recorder.AudioAECProcess;
import com.dratalix.audio.audioenginesdk.recorder.AudioConfiguration;
import com.dratalix.audio.audioenginesdk.recorder.AudioDeviceManager;
import com.dratalix.audio.audioenginesdk.stream.ImRtcBase;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class responds for resource management in java layer.
 * It contains player instance and native session instance and call
 * JNI resource management function to maintain resource.
 */
public class AudioEngineSession implements IAEAudioRender {

    private native void JNICaptureData(ByteBuffer data, int len, long pts, int sampleRate, int channel);

    private native void JNIGetRenderData(byte[] data, int len, int sampleRate, int channel);

    private native void JNICaptureDataMixed(ByteBuffer data, int len, long pts, int sampleRate, int channel);

    /**
     * Returns the time since boot in milliseconds from SystemClock.elapsedRealtime, used as the
     * pts of frames built here.
     */
    protected long getPTSUs() {
        long ret = SystemClock.elapsedRealtime();
        return ret;
    }

    @Override
    public int onAudioRenderData(ByteBuffer buf) {
        // Native code writes straight into the backing array, so buf must be array-backed. Its
        // full capacity, not its remaining bytes, is the length, and that same capacity is
        // returned as the number of bytes rendered.
        JNIGetRenderData(buf.array(), buf.capacity(), _playerSampleRate, _playerChannel);

        // The far-end copy is taken only while capture is running, and before the mute step, so a
        // muted player still feeds real samples to the far-end buffer.
        if (_capture != null) {
            ImRtcBase.RtcAudioFrame rtcFrame = new ImRtcBase.RtcAudioFrame(buf, buf.capacity(), _playerSampleRate, _playerChannel, 2, getPTSUs());
            inputAudioFromOtherSource(rtcFrame);
        }

        // Muting zeroes what the device plays only after the native fill and the far-end copy
        // above.
        if (mMuteRender) {
            Arrays.fill(buf.array(), (byte) 0);
        }
        // firstFarData is re-armed by startCapture, stopRender and startLinkLive, so this logs
        // once per such start.
        if (firstFarData) {
            Logger.i(TAG, "aec_ first far data");
            firstFarData = false;
        }
        return buf.capacity();
    }

    // start or stop mix mixed data
    public void startMixPlayerData(boolean useAec) {
        Logger.i(TAG, "start mix player data aec:" + useAec);
        // Flushing drops far-end bytes buffered before mixing begins; useAec is only logged.
        if (_circularBuffer != null) {
            _circularBuffer.Flush();
        }
        _mixedData = true;
    }

    public void stopMixPlayerData(boolean useAec) {
        Logger.i(TAG, "stop mix player data aec:" + useAec);
        _mixedData = false;
    }

    // start, restart stop render session.
    public int startRender(int sampleRate, int channel, boolean playerMix, boolean aec) {
        mRenderMixed = playerMix;
        // A renderer is created only once. Later calls keep its sample rate and channel count and
        // change only the mix flag, so a new format needs stopRender first.
        if (_render == null) {
            _render = new AEAudioRender(sampleRate, channel, aec);
            _render.setUpDataCallback(this);
            _render.starPlay();
            _playerSampleRate = sampleRate;
            _playerChannel = channel;
        }
        if (mRenderMixed) {
            startMixPlayerData(true);
        } else {
            stopMixPlayerData(true);
        }
        return 0;
    }

    /**
     * Stops and drops any renderer, re-arms the first-data log and the first-read discard, and
     * turns mixing off; with no renderer only the flags change.
     */
    public int stopRender() {
        if (_render != null) {
            _render.stopPlay();
            _render = null;
        }
        firstGetFarData = true;
        firstFarData = true;
        mRenderMixed = false;
        stopMixPlayerData(true);
        return 0;
    }

    // start or stop capture session.
    public int startCapture(int sampleRate, int channel, boolean aec) {
        Logger.i(TAG, "start capture sm:" + sampleRate + ",ch:" + channel + ",is voIp:" + aec);
        mIsVoIp = aec;
        _openAec = mIsVoIp;
        firstGetFarData = true;
        firstFarData = true;
        int audioChannel;
        // Channel counts above two are clamped to stereo: a request of 6 captures with
        // CHANNEL_IN_STEREO and records 2 as _captureChannel, while 0 or 1 gives mono.
        if (channel >= 2) {
            audioChannel = AudioFormat.CHANNEL_IN_STEREO;
            channel = 2;
        } else {
            audioChannel = AudioFormat.CHANNEL_IN_MONO;
        }
        // As with startRender, the helper is built only once. If capture is already running, a new
        // rate or channel count is ignored, while the VoIP and AEC flags are still updated.
        if (_capture == null) {
            AudioConfiguration.Builder builder = new AudioConfiguration.Builder();
            builder.setFrequency(sampleRate);
            builder.setChannelCount(channel);
            builder.setAudioChannel(audioChannel);
            builder.setAec(mIsVoIp);
            _capture = new AEAudioCaptureHelper(builder.build(), null);
            _capture.start(builder.build(), mIsVoIp);
            _captureSampleRate = sampleRate;
            _captureChannel = channel;
        }
        return 0;
    }
    public int stopCapture() {
        if (_capture != null) {
            _capture.stop();
            _capture.release();
            _capture = null;
        }
        // The capture scene returns to 0, so setAeCapScene then accepts any non-negative scene.
        aeCapturingScene = 0;
        Logger.i(TAG, "stopCapture");
        return 0;
    }

    //回调录制原始数据
    public void onDataOri(ByteBuffer data, int size, long timestampus) {
        // A capture listener takes the raw data instead of native code. Only when none is set does
        // JNICaptureData receive it, with the current capture format.
        if (mCaptureListener != null) {
            mCaptureListener.onData(data, size, timestampus);
        } else {
            JNICaptureData(data, size, timestampus, _captureSampleRate, _captureChannel);
        }
        if (firstRecordData) {
            firstRecordData = false;
            Logger.i(TAG, "aec_ first record data");
        }
    }

    //回调录制数据，原始数据+远端混流数据
    public void onDataMixed(ByteBuffer data, int size, long timestampus) {
        JNICaptureDataMixed(data, size, timestampus, _captureSampleRate, _captureChannel);
    }

    public void setAudioConfig(int sampleRate, int channel) {
        _captureSampleRate = sampleRate;
        _captureChannel = channel;
        // Buffered far-end bytes are in the old format, so they are flushed; the next
        // inputAudioFromOtherSource sees the new target and rebuilds the resampler.
        if (_circularBuffer != null) {
            _circularBuffer.Flush();
        }
        Logger.i(TAG, "set audio config sr:" + sampleRate + " ch:" + channel);
    }
// below is section for im rtc support

    private static final String TAG = "audio_engine_ses_";
    /**
     * When set, receives raw capture data in place of native code, and device errors when the
     * config allows.
     */
    private IAudioEngineSessionCallback mCaptureListener;
    private IAEEventCallback mEventCallback;
    private boolean mIsVoIp = false;
    private boolean _mixedData = false;
    private boolean _openAec = false;
    private AudioAECProcess mAudioAECProcess = null;
    public void setAecProcess(AudioAECProcess aecProcess) {
        mAudioAECProcess = aecProcess;
    }

    public int getReportInfo(HashMap<String, Float> stringHashMap) {
        // Returns -1 and adds nothing when no AEC process is set or silent capture is active; the
        // device status and render duration then stay pending for a later call.
        if (mAudioAECProcess != null && !mSilentCapture) {
            int retCode = mAudioAECProcess.getReportInfo(stringHashMap);
            // -2 marks no new device status, so a status stored by deviceError is reported once
            // and then cleared back to -2.
            if (mDeviceStatus != -2) {
                stringHashMap.put("adm_capture_state", new Float(mDeviceStatus));
                mDeviceStatus = -2;
            }
            // Render duration is reported only in VoIP mode and restarts from zero after each
            // report.
            if (mIsVoIp) {
                stringHashMap.put("render_duration", new Float(mRenderDuration));
                mRenderDuration = 0;
            }
            Logger.i(TAG, "reportInfo stringMap: " + stringHashMap);
            return retCode;
        }
        Logger.i(TAG, "mAudioAECProcess is null");
        return -1;
    }

    // media channel
    private int aeCapturingScene = 0;

    public boolean setAeCapScene(int scene) {
        boolean scret = false;
        Logger.i(TAG, "scene:" + scene + "，oriscene:" + aeCapturingScene);
        // The scene can only rise or stay: with the current scene 2, a request for 1 returns false
        // and leaves 2, while a request for 3 returns true and stores it. setAeCapturingSceneForce
        // and stopCapture bypass this rule.
        if (scene >= aeCapturingScene) {
            aeCapturingScene = scene;
            scret = true;
        }
        return scret;
    }
    public int getAeCapScene() {
        Logger.i(TAG, "oriscene:" + aeCapturingScene);
        return aeCapturingScene;
    }
    public void setAeCapturingSceneForce(int capScene) {
        Logger.i(TAG, "setAeCapturingSceneForce:" + capScene);
        aeCapturingScene = capScene;
    }
    private static AudioEngineSession _instance = null;

    /**
     * The method is already synchronized on the class, so the inner check and block take the same
     * lock again; the first call constructs the session.
     */
    public static synchronized AudioEngineSession shareInstance() {
        if (_instance == null) {
            synchronized (AudioEngineSession.class) {
                if (_instance == null) {
                    _instance = new AudioEngineSession();
                    Logger.i(TAG, "AudioEngineSession shareInstance new");
                }
            }
        }
        return _instance;
    }
    private Context mContext;
    public void setEngineContext(Context ctx) {
        // The application context is kept rather than the caller's; a null ctx throws
        // NullPointerException.
        mContext = ctx.getApplicationContext();
    }
    public Context getEngineContext() {
        return mContext;
    }
    /**
     * Far-end capacity in bytes. At 44100 Hz stereo 16-bit, which is 176400 bytes per second, it
     * holds about 232 ms.
     */
    private final int _circularBufferSize = 40960;
    private AECircularBuffer _circularBuffer;
    private final int _clearBufferSize = 10240;//刚读完数据如果flush关闭读，需要清除，clear buffer
    private byte[] _clearBuffer = new byte[_clearBufferSize]; // 导出buffer
    private byte[] _resampleBuffer = new byte[_clearBufferSize]; //重采样buffer

    /**
     * Capture format defaults; they are the resample target for far-end audio and are passed with
     * every native capture call.
     */
    private int _captureSampleRate = 44100;
    private int _captureChannel = 2;
    private int _playerSampleRate = 44100;
    private int _playerChannel = 2;
    private AEAudioResampler mReSampler = null;
    /**
     * When true, getReportInfo reports nothing; it is set only when mABSilentDataReport is on.
     */
    private boolean mSilentCapture = false;

    public void inputAudioFromOtherSource(ImRtcBase.RtcAudioFrame frame) {
        // Logs every 300th frame, counting from the first, together with the buffer fill.
        if (mRenderCount % 300 == 0) {
            Logger.i(TAG, "RtcAudioFrame:" + frame.size_ + "," + mRenderCount);
            if (_circularBuffer != null) {
                Logger.i(TAG, "_circularBuffer used size:" + _circularBuffer.GetUsedSize());
            }
        }
        mRenderCount++;
        // The buffer is created lazily on the first frame, so flushes requested before then do
        // nothing.
        if (_circularBuffer == null) {
            _circularBuffer = new AECircularBuffer(_circularBufferSize);
        }
        if (frame.sampleRate_ != 0 && frame.channels_ != 0) {
            // Assumes 2 bytes per sample: a 1764-byte frame at 44100 Hz stereo adds
            // 1764*1000/2/44100/2 = 10 ms. The compound assignment narrows each sum to int, so
            // fractional milliseconds are dropped.
            mRenderDuration += (frame.size_ * 1000 / 2.0 / frame.sampleRate_ / frame.channels_);
        }
        // need resample
        if (_captureSampleRate != frame.sampleRate_ || _captureChannel != frame.channels_) {
            // change param
            if (mReSampler == null) {
                // Builds a resampler from the frame format to the capture format and flushes, so
                // bytes in the old format are not mixed with new ones.
                mReSampler = new AEAudioResampler(frame.sampleRate_, frame.channels_, _captureSampleRate, _captureChannel);
                _circularBuffer.Flush();
            } else {
                // Any change on either side, such as the frame moving from 48000 to 44100 Hz or
                // setAudioConfig changing the target, releases and rebuilds the resampler and
                // flushes again.
                if (mReSampler._orgChannel != frame.channels_ ||
                        mReSampler._orgSamplerate != frame.sampleRate_ ||
                        mReSampler._tarSampleRate != _captureSampleRate ||
                        mReSampler._tarChannel != _captureChannel) {
                    mReSampler.releaseResampler();
                    mReSampler = new AEAudioResampler(frame.sampleRate_, frame.channels_, _captureSampleRate, _captureChannel);
                    _circularBuffer.Flush();
                }
            }
            // bytes takes precedence over data_. If the frame has neither, resampleSize stays 0
            // and nothing is written.
            int resampleSize = 0;
            if (frame.bytes != null) {
                // Output capacity is _clearBufferSize, so one resampled frame is at most 10240
                // bytes.
                resampleSize = mReSampler.process(ByteBuffer.wrap(frame.bytes), frame.size_, ByteBuffer.wrap(_resampleBuffer), _clearBufferSize);
            } else if (frame.data_ != null) {
                resampleSize = mReSampler.process(frame.data_, frame.size_, ByteBuffer.wrap(_resampleBuffer), _clearBufferSize);
            }
            // When the new data does not fit, min(resampleSize, 10240) bytes are read out into
            // _clearBuffer and discarded before the write; with 1000 bytes free and 3528 incoming,
            // 3528 bytes are read out.
            if (_circularBuffer.GetFreeSize() < resampleSize) {
                int readsize = _clearBufferSize > resampleSize ? resampleSize : _clearBufferSize;
                _circularBuffer.Read(_clearBuffer, readsize); // 导出
                Logger.i(TAG, "circular buffer full" + readsize);
            }
            _circularBuffer.Write(_resampleBuffer, resampleSize);
        } else { // no resample
            // Same overflow handling without resampling; the amount read out is capped at 10240
            // bytes.
            if (_circularBuffer.GetFreeSize() < frame.size_) {
                int readsize = _clearBufferSize > frame.size_ ? frame.size_ : _clearBufferSize;
                _circularBuffer.Read(_clearBuffer, readsize); // 导出
                Logger.i(TAG, "circular buffer full" + readsize);
            }
            if (frame.bytes != null) {
                _circularBuffer.Write(frame.bytes, frame.size_);
            } else if (frame.data_ != null) {
                // data_ must be array-backed here, since its backing array is written directly.
                _circularBuffer.Write(frame.data_.array(), frame.size_);
            }
        }
    }

    // getting activity from engine
    public void setupAEEventCallback(IAEEventCallback listener) {
        mEventCallback = listener;
    }

    // setup listener for capture from mix session
    public void setCaptureListener(IAudioEngineSessionCallback listener) {
        Logger.i(TAG, "setCaptureListener:" + listener);
        mCaptureListener = listener;
    }

    // setup data listener for other use
    public void setFrameListener(ImRtcBase.INativeFrameListener listener) {
        Logger.i(TAG, "setFrameListener");
        mNativeFrameListener = listener;
    }

    /**
     * Maps a channel value to a count: 16, the value of AudioFormat.CHANNEL_IN_MONO, and 1 both
     * give 1, while 2 and every other value give 2, so 12 maps to 2.
     */
    private int convertChannel(int channelBits) {
        int ret = 2;
        if (channelBits == 16) {
            ret = 1;
        } else if (channelBits == 1) {
            ret = 1;
        } else if (channelBits == 2) {
            ret = 2;
        }
        return ret;
    }

    public void putOutputAudioFrame(ByteBuffer frame, int size, int samplerate, int channels, int bytesperchannels) {// 播放数据回调
        // Frames are forwarded only in VoIP mode with a frame listener set, and the channels
        // argument goes through convertChannel.
        if (mNativeFrameListener == null || !mIsVoIp) {
            return;
        }
        ImRtcBase.RtcAudioFrame rtcFrame = new ImRtcBase.RtcAudioFrame(frame, size, samplerate, convertChannel(channels), bytesperchannels, getPTSUs());
        if (mNativeFrameListener != null) {
            mNativeFrameListener.onNativeAudioFrame(rtcFrame);
        }
    }

    public boolean getOtherSourceAudioData(byte[] pByteStream, int iStreamSize) {
        boolean bret = false;
        // Reads only when at least iStreamSize bytes are buffered; otherwise it returns false and
        // leaves the buffer untouched.
        if (_circularBuffer != null && _circularBuffer.GetUsedSize() >= iStreamSize) {
            bret = _circularBuffer.Read(pByteStream, iStreamSize);
            // The first successful read after firstGetFarData is re-armed is discarded: the buffer
            // is flushed and false returned. With 8000 bytes buffered and 1920 requested, nothing
            // is delivered, and later calls return Read's result.
            if (firstGetFarData) {
                firstGetFarData = false;
                Logger.i(TAG, "aec_ first get far data");
                _circularBuffer.Flush();
                bret = false;
            }
        }
        return bret;
    }

    public void farCacheDataFlus() {
        if (_circularBuffer != null) {
            _circularBuffer.Flush();
            Logger.i(TAG, "farCacheDataFlus");
        }
    }

    /**
     * Declared volatile, so a listener set by setFrameListener on one thread is visible to
     * putOutputAudioFrame on another.
     */
    private volatile ImRtcBase.INativeFrameListener mNativeFrameListener = null;

    public boolean getNeedMixRenderData() {
        return _mixedData;
    }

    public boolean getLinkLiveMode() {
        return mIsVoIp;
    }

    // Link Live
    public void startLinkLive() {
        // Flushes old far-end data, turns VoIP, AEC and mixing on, re-arms the first-data log and
        // the first-read discard, and restarts the render duration.
        Logger.i(TAG, "star link live");
        if (_circularBuffer != null) {
            _circularBuffer.Flush();
        }
        mIsVoIp = true;
        _openAec = true;
        _mixedData = true;
        firstGetFarData = true;
        firstFarData = true;
        mRenderDuration = 0;
    }

    public void stopLinkLive() {
        Logger.i(TAG, "stopLinkLive");
        // Resets only the flags, the duration and the first-read discard; firstFarData and the
        // far-end buffer are left as they are.
        mIsVoIp = false;
        _openAec = false;
        _mixedData = false;
        mRenderDuration = 0;
        firstGetFarData = true;
    }

    public long getEngineImpl() {
        // Returns 0 when no AEC process has been set.
        if (mAudioAECProcess != null) {
            return mAudioAECProcess.getAudioEngineImpl();
        }
        return 0;
    }

    public long getAECodecControl() {
        // Handles come from static AudioEngineSessionCPP calls; no state of this instance is
        // involved.
        return AudioEngineSessionCPP.getAECodecControlHandler();
    }

    public long getAEResampleAPICtl() {
        return AudioEngineSessionCPP.getAEResampleHandler();
    }

    public void log(String msg) {
        // Messages go under a fixed tag separate from TAG.
        Logger.i("audio_engine_native", msg);
    }


    public void mutePlayer(boolean mute) {
        mMuteRender = mute;
    }

    public void switchToSilentCapture(boolean enable) {
        Logger.i(TAG, "switchToSilentCapture:" + enable);
        // With no capture running, the call only logs, and mSilentCapture is left unchanged.
        if (_capture == null) {
            return;
        }
        _capture.enableMuteAudioMorkCapture(enable);
        // mSilentCapture follows enable only when the silent-data-report config is on, which makes
        // getReportInfo return -1 while silent.
        if (mABSilentDataReport) {
            mSilentCapture = enable;
        }
    }

    public boolean getOpenAEC() {
        return _openAec;
    }

    // Add Report Interface
    public void deviceError(int errorCode) {
        Logger.i(TAG, "aec_ errorCode:" + errorCode);
        // Stored for the next getReportInfo even when the listener is not told.
        mDeviceStatus = errorCode;
        String strVaue = getExperimentKeyValue("ab_audio_engine_device_error_6710", "false");
        // Boolean.parseBoolean is true only for "true", ignoring case, so any other config value,
        // including the default, keeps the error from the listener.
        boolean bValue = Boolean.parseBoolean(strVaue); // 默认false不回传
        if (mCaptureListener != null && bValue) {
            Logger.i(TAG, "device error for listener:" + mDeviceStatus);
            mCaptureListener.onDeviceError(mDeviceStatus);
        }
    }

    public String getExperimentKeyValue(String key, String defaultValue) {
        return ExpConfigShell.getInstance().getConfig(key, defaultValue);
    }

    public boolean getAbKeyValue(String key, boolean defaultValue) {
        // The default is passed in its string form, so a missing key parses back to defaultValue.
        String strVaue = getExperimentKeyValue(key, "" + defaultValue);
        boolean bValue = Boolean.parseBoolean(strVaue);
        Logger.i(TAG, "getAbKeyValue key:" + key + ",value:" + bValue);
        return bValue;
    }

    public double getAbDoubleKeyValue(String key, double defaultValue) {
        String strVaue = getExperimentKeyValue(key, "" + defaultValue);
        // A config value that is not a number makes Double.parseDouble throw
        // NumberFormatException.
        double bValue = Double.parseDouble(strVaue);
        Logger.i(TAG, "getAbDoubleKeyValue key:" + key + ",value:" + bValue);
        return bValue;
    }

    public int restartCapture() {
        if (_capture != null) {
            // Restarts with the current AEC flag; without a capture helper nothing happens and 0
            // is still returned.
            _capture.reStartAudio(_openAec);
        }
        return 0;
    }

    public void sendReportInfo() {
        if (mEventCallback == null) {
            return ;
        }
        HashMap<String, Float> hashMap = new HashMap<>(10);
        // The return code is ignored, so an empty map is sent when getReportInfo returns -1.
        getReportInfo(hashMap);
        mEventCallback.ae_reportInfo(null, null, hashMap);
    }

    public void reportPMMInfo(long key, Map<String, String> stringMap, Map<String, Long> longMap, Map<String, Float> floatMap) {
        Logger.i(TAG, "report groupID:" + key + ",stringMap:" + stringMap + ",longMap:" + longMap + ",floatMap:" + floatMap);
        // Logs all three maps, then hands them to the tracker under the given group ID.
        TrackerToolShell.getInstance().reportValues(key, stringMap, longMap, floatMap);
    }

    /**
     * Read once, when the singleton is built; defaults to true.
     */
    private boolean mABSilentDataReport = BoolConfigShell.getInstance().getBoolean("ab_audio_engine_silent_data_report_6290", true); // 默认true上报

    // impl
    private boolean mMuteRender = false;
    private boolean mRenderMixed = false;
    /**
     * firstFarData gates the one-time log in onAudioRenderData; firstGetFarData makes
     * getOtherSourceAudioData discard its first read.
     */
    private boolean firstFarData = true;
    private boolean firstGetFarData = true;
    private AEAudioCaptureHelper _capture = null;
    private AEAudioRender _render = null;

    private boolean firstRecordData = true;

    /**
     * -2 means no unreported device status.
     */
    private int mDeviceStatus = -2;
    /**
     * Milliseconds of far-end audio since the last report or link-live change.
     */
    private int mRenderDuration = 0;
    private int mRenderCount = 0;
    /**
     * Package-private, so code outside the package gets the session from shareInstance.
     * Construction registers AESoundPool as the sound pool class in PDDAudioClassMgr.
     */
    AudioEngineSession() {
        PDDAudioClassMgr.iPDDSoundPoolClass = AESoundPool.class;
        Logger.i(TAG, "mIsABLoadSo");
    }

    public boolean openDeviceMgr(boolean enable, boolean needSpeaker) {
        boolean bRet = false;
        if (enable) {
            if (mContext != null) {
                // setMode is followed by getMode, and the result is true only when the read-back
                // mode matches; with no context set the method returns false.
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int mode = audioManager.getMode();
                bRet = AudioManager.MODE_IN_COMMUNICATION == mode;
                Logger.i(TAG, "open audio manager mode:" + mode + ", setMode:" + AudioManager.MODE_IN_COMMUNICATION);
            }
        } else {
            if (mContext != null) {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                int mode = audioManager.getMode();
                bRet = AudioManager.MODE_NORMAL == mode;
                Logger.i(TAG, "close audio manager mode:" + mode + ",setMode:" + AudioManager.MODE_NORMAL);
            }
        }
        Logger.i(TAG, "");
        return bRet;
    }

    public void enableSpeaker(boolean enable) {
        if (mContext == null) {
            return;
        }
        // With a wired headset plugged in or Bluetooth available, the speakerphone setting is left
        // unchanged.
        boolean headsetPlugged = AEAudioCaptureHelper.isWiredHeadsetPluged(mContext);
        boolean isBluetoothOn = AEAudioCaptureHelper.isBluetoothAvailable();
        if (headsetPlugged || isBluetoothOn) {
            return;
        }
        AudioDeviceManager dmgr = new AudioDeviceManager(mContext);
        dmgr.setSpeakerphoneOn(enable);
    }
}
