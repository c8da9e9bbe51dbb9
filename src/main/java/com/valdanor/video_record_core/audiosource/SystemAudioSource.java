/*
 * Captures audio through the shared AudioEngineSession and republishes each buffer as a
 * MediaFrame. canStart registers this object as the capture listener and starts capture with the
 * configured sample rate and track count. isRecordParamsValid must therefore run first to store
 * the config and set status 0. The engine then calls onData, which copies the buffer, reports
 * first-frame and progress events and dispatches the frame, while onDeviceError reports runtime
 * errors. canStop collects the engine's report, stops capture and detaches the listener.
 */
package com.valdanor.video_record_core.audiosource;

import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.dratalix.audio.audioenginesdk.enginesession.IAudioEngineSessionCallback;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.config.AudioRecordConfig;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.AudioSourceFrame;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统采集类
 */
public class SystemAudioSource extends BaseElement<MediaFrame> implements IAudioEngineSessionCallback {
    private AudioRecordConfig config;
    private String tag = "";
    /**
     * Set on the first non-null buffer and never reset here, so Code103 is reported once per
     * instance.
     */
    private boolean firstFrameSent = false;

    public SystemAudioSource(String tag) {
        this.tag = tag + "#SystemAudioSource";
    }

    private MediaFrame copyFrame(ByteBuffer buf, int size, long pts) {
        // A null buffer yields no frame and no progress event.
        if (buf == null) {
            return null;
        }

        if (!firstFrameSent) {
            firstFrameSent = true;
            Logger.i(tag, "first frame pts: " + pts);
            // 返回给业务方的首帧时间
            notifyListeners(new ElementData(ElementData.StateFlag.START, ElementData.ErrorCode.Code103));
        }
        // 返回输入音视频帧的进度
        notifyListeners(new ElementData(ElementData.StateFlag.PROGRESS, ElementData.ErrorCode.Code1201, pts));
        // The copy reads from position 0 of the engine buffer into a new direct buffer of the same
        // capacity, so the frame does not share memory with the engine's buffer. Both buffers are
        // rewound afterwards, so the engine buffer stays readable and the copy is read from its
        // start.
        buf.rewind();
        ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(buf.capacity());
        tmpBuffer.put(buf);
        buf.rewind();
        tmpBuffer.rewind();
        MediaFrame frame = new AudioSourceFrame(tmpBuffer, size, pts);
        return frame;
    }

    @Override
    public void onData(ByteBuffer buf, int size, long pts) {
        // The engine pts is scaled by 1000 before use, so 40 becomes 40000.
        MediaFrame frame = copyFrame(buf, size, pts * 1000);
        if (frame != null) {
            dispatchFrame(frame);
        }
    }

    /**
     * 采集设备错误回调
     */
    @Override
    public void onDeviceError(int errCode) {
        // Code 0 is ignored; any other code is logged and reported as a runtime error.
        if (errCode != 0) {
            Logger.e(tag, "device error : " + errCode);
            notifyListeners(new ElementData(ElementData.StateFlag.RUNTIME_ERROR, ElementData.ErrorCode.CodeNeg1003));
        }
    }

    @Override
    public boolean isRecordParamsValid(RecordParams recordParams) {
        // Without an audio config there is nothing to start capture with, so validation fails and
        // status is left unchanged.
        if (recordParams == null || recordParams.getAudioRecordConfig() == null) {
            notifyListeners(new ElementData(ElementData.StateFlag.ERROR, ElementData.ErrorCode.CodeNeg1001));
            return false;
        }
        config = recordParams.getAudioRecordConfig();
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
        setStatus(1);
        // The start event is sent before startCapture, so listeners can see Code102 followed by an
        // error event.
        notifyListeners(new ElementData(ElementData.StateFlag.START, ElementData.ErrorCode.Code102));
        AudioEngineSession.shareInstance().setCaptureListener(this);
        int ret = AudioEngineSession.shareInstance().startCapture(config.sampleRate, config.trackCount, false);
        // On failure the listener is removed and status goes back to 0 so start can be retried.
        if (ret != 0) {
            Logger.e(tag, "audioRecord state error");
            AudioEngineSession.shareInstance().setCaptureListener(null);
            setStatus(0);
            notifyListeners(new ElementData(ElementData.StateFlag.ERROR, ElementData.ErrorCode.CodeNeg1003));
            return false;
        }

        return true;
    }

    @Override
    public boolean canStop() {
        // Report info is gathered while status is already 2 but before stopCapture runs.
        setStatus(2);
        notifyListeners(new ElementData(ElementData.StateFlag.REPORT, ElementData.ErrorCode.Code12, getReportInfo2(), null));
        int ret = AudioEngineSession.shareInstance().stopCapture();
        AudioEngineSession.shareInstance().setCaptureListener(null);
        notifyListeners(new ElementData(ElementData.StateFlag.STOP, ElementData.ErrorCode.Code104));
        setStatus(3);
        // Every stop step runs even when stopCapture fails; only the return value reflects its
        // result.
        return ret == 0;
    }

    public Map<String, Float> getReportInfo2() {
        HashMap<String, Float> floatInfo = new HashMap<>();
        // The engine fills the map, which stays empty if the engine adds nothing.
        AudioEngineSession.shareInstance().getReportInfo(floatInfo);
        return floatInfo;
    }
}
