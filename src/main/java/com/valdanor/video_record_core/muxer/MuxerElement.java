/*
 * Wraps one concrete muxer, built from muxerType (0 gives HwMediaMuxer, any other value
 * SwMediaMuxer), and forwards frames and lifecycle calls to it. It listens to that muxer, re-sends
 * every event to its own listeners and changes its own status on completion or stop failure.
 * isRecordParamsValid must succeed before onFrame, because it is what sets activeMuxer. When a
 * hardware muxer fails setup, the element marks RecordAbility blocked, switches the config to
 * muxerType 1, retries with SwMediaMuxer and reports the result as a down_grade_tron_muxer value
 * of 1 or 0.
 */
package com.valdanor.video_record_core.muxer;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;
import com.valdanor.video_record_core.util.RecordAbility;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MuxerElement extends BaseElement {

    private BaseElement activeMuxer;
    private String muxerName = "";
    private AtomicBoolean errorNotified = new AtomicBoolean(false);

    public MuxerElement(String recordIdentify) {
        name = recordIdentify + "#MuxerElement";
        this.muxerName = recordIdentify;
    }

    private void handleMuxerEvent(ElementData data) {
        // Code508 comes from BaseMediaMuxer after a successful stop; CodeNeg5006 comes from a
        // failed TronMuxer stop.
        if (data.getHeight() == ElementData.ErrorCode.Code508) {
            setStatus(3);
            notifyListeners(new ElementData(ElementData.StateFlag.Flag2, ElementData.ErrorCode.CodeD605));
        } else if (data.getHeight() == ElementData.ErrorCode.CodeNeg5006) {
            setStatus(4);
            // Sends the CodeNeg6003 report only once, however many stop failures arrive.
            if (!errorNotified.getAndSet(true)) {
                notifyListeners(new ElementData(ElementData.StateFlag.Flag4, ElementData.ErrorCode.CodeNeg6003));
            }
        }
    }

    @Override
    public void onElementData(ElementData data) {
        // Events are forwarded before they are handled, so listeners see the inner event before
        // the status event built from it.
        notifyListeners(data);
        handleMuxerEvent(data);
    }

    @Override
    public void onFrame(MediaFrame mediaFrame) {
        // Throws if isRecordParamsValid has not run, since activeMuxer is null until then.
        activeMuxer.onFrame(mediaFrame);
    }

    @Override
    public boolean isRecordParamsValid(RecordParams recordParams) {
        if (recordParams.getVideoEncodeConfig() == null) {
            notifyListeners(new ElementData(ElementData.StateFlag.Flag3, ElementData.ErrorCode.CodeNeg3007));
            return false;
        }

        // 校验配置是否可用
        if (TextUtils.isEmpty(recordParams.getVideoEncodeConfig().codec)
                || (recordParams.getVideoEncodeConfig().encoder != null && !recordParams.getVideoEncodeConfig().encoder.check(recordParams.getVideoEncodeConfig().codec))
        ) {
            // Rejects an empty codec string, and also a non-null encoder whose check fails for
            // that codec.
            notifyListeners(new ElementData(ElementData.StateFlag.Flag3, ElementData.ErrorCode.CodeNeg3005));
            return false;
        }

        if (recordParams.getVideoEncodeConfig().muxerType == 0) {
            activeMuxer = new HwMediaMuxer(muxerName);
        } else {
            activeMuxer = new SwMediaMuxer(muxerName);
        }

        activeMuxer.addListener(this);
        boolean isValid = activeMuxer.isRecordParamsValid(recordParams);
        // 硬混合创建失败时降级为软混合
        if (!isValid && recordParams.getVideoEncodeConfig().muxerType == 0) {
            // muxerType is changed in the shared config, so later readers of recordParams also see
            // the software choice.
            RecordAbility.setBlocked();
            recordParams.getVideoEncodeConfig().muxerType = 1;
            activeMuxer.removeListener(this);
            activeMuxer = new SwMediaMuxer(muxerName);
            activeMuxer.addListener(this);
            isValid = activeMuxer.isRecordParamsValid(recordParams);
            ElementData muxerGradeData = new ElementData(ElementData.StateFlag.Flag8, ElementData.ErrorCode.Code12);
            HashMap<String, Float> params = new HashMap<>();
            // The reported value is 1 when the software retry succeeded and 0 when it failed.
            NullSafeOps.safeMapPut(params, "down_grade_tron_muxer", isValid ? 1.f : 0.f);
            muxerGradeData.setParams(params);
            notifyListeners(muxerGradeData);
            Logger.i(name, "down grade tron muxer success: " + isValid);
        }
        // After muxerType ends up 1, either chosen or through the fallback above, a record options
        // mode of 2 is reset to 0.
        if (recordParams.getVideoEncodeConfig().muxerType == 1 
                && recordParams.getRecordOptions() != null && recordParams.getRecordOptions().mode == 2) {
            recordParams.getRecordOptions().mode = 0;
        }
        if (isValid) {
            setStatus(0);
            notifyListeners(new ElementData(ElementData.StateFlag.Flag1, ElementData.ErrorCode.Code301));
        } else {
            notifyListeners(new ElementData(ElementData.StateFlag.Flag3, ElementData.ErrorCode.CodeNeg5002));
        }
        return isValid;
    }

    @Override
    public boolean canStart() {
        // Only status 0, which is set by a successful isRecordParamsValid, can start.
        if (status.get() != 0) {
            Logger.e(name, "start fail status:" + NullSafeOps.safeHashMapGet(statusNames, status.get()));
            notifyListeners(new ElementData(ElementData.StateFlag.Flag3, ElementData.ErrorCode.CodeNeg4006));
            return false;
        }

        // The inner canStart result is ignored; without an inner muxer, true is still returned and
        // the status stays 0.
        if (activeMuxer != null) {
            activeMuxer.canStart();
            setStatus(1);
        }
        return true;
    }

    @Override
    public boolean canStop() {
        setStatus(2);
        if (activeMuxer != null) {
            activeMuxer.canStop();     // 通知本地混合器停止
        }
        return true;
    }

    @Override
    public boolean canRelease() {
        if (activeMuxer != null) {
            activeMuxer.canRelease();
        }
        return true;
    }

}
