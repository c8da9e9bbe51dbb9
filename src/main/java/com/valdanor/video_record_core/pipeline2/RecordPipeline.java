/*
 * Builds a recording chain out of a source, a video encoder and a muxer and drives their lifecycle
 * as one element. The constructor links source to encoder to muxer and adds a monitor as listener;
 * isRecordParamsValid, canStart, canStop and release each walk the upstream elements and set the
 * pipeline status from the outcome. dispatch receives status data from the chain, counts
 * completion and failure codes under a lock, and once three are in it reports a final success or
 * failure to listeners and to the RecordStateListener. Other codes either end the source or are
 * passed on to listeners.
 */
package com.valdanor.video_record_core.pipeline2;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.ChainedElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.IndexedValue;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.SignalFrame;
import com.valdanor.video_record_core.callback.RecordCallbacks;
import com.valdanor.video_record_core.callback.RecordStateListener;
import com.valdanor.video_record_core.config.EncodeParamResolver;
import com.valdanor.video_record_core.encoder.VideoEncoderElement;
import com.valdanor.video_record_core.monitor.RecordMonitor;
import com.valdanor.video_record_core.muxer.MuxerElement;
import com.valdanor.video_record_core.pipeline.SourceElement;
import com.valdanor.video_record_core.audiosource.AudioBufferListener;
import com.valdanor.video_record_core.audiosource.AudioFrameSource;
import com.valdanor.video_record_core.audiosource.AudioFrameSourceAdapter;
import com.valdanor.video_record_core.videosource.VideoCaptureController;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class RecordPipeline extends ChainedElement {
    private String tag = "RecPipe";
    private BaseElement sourceElement;
    private VideoCaptureController captureController;
    private final AudioFrameSource audioAdapter;
    private BaseElement encoderElement;
    private BaseElement muxerElement;

    private RecordMonitor monitor;
    private RecordStateListener eventCallback;

    private ReentrantLock stateLock = new ReentrantLock();
    /**
     * completeCount counts every completion code, repeats included; flagSeenCount counts each of
     * the three failure codes once; neither is reset in this class.
     */
    private int maxCount = 3;
    private int completeCount = 0;
    private int flagSeenCount = 0;
    /**
     * getAndSet(true) returns false only the first time, so each failure code adds to
     * flagSeenCount at most once.
     */
    private AtomicBoolean arFlagSeen = new AtomicBoolean(false);
    private AtomicBoolean asFlagSeen = new AtomicBoolean(false);
    private AtomicBoolean atFlagSeen = new AtomicBoolean(false);

    public RecordPipeline(String dataTag, VideoCaptureController controller, RecordStateListener listener, RecordCallbacks recordCallbacks) {
        // The hash suffix tells pipelines apart in logs; the same tag is passed to the encoder,
        // muxer and monitor.
        this.tag = this.tag + "_" + NullSafeOps.safeObjectHashCode(this);
        this.captureController = controller;
        this.audioAdapter = new AudioFrameSourceAdapter();
        this.sourceElement = new SourceElement(dataTag, captureController, this.audioAdapter,
                recordCallbacks.getFrameListener());
        this.encoderElement = new VideoEncoderElement(this.tag);
        this.muxerElement = new MuxerElement(this.tag);

        monitor = new RecordMonitor(this.tag, recordCallbacks.getEventListener(), controller);
        this.eventCallback = listener;

        // The monitor receives every ElementData sent through notifyListeners.
        this.addListener(monitor);

        //指定node先后顺序
        this.addUpstream(muxerElement);
        // With the muxer added before this, upstreams holds muxer, source, encoder, and the
        // lifecycle loops below visit them in the order the list keeps.
        this.addUpstream(sourceElement);
        this.addUpstream(encoderElement);


        //指定node进行连接
        this.connect(sourceElement,encoderElement);
        // Together with the previous line this fixes the data path: source to encoder to muxer.
        this.connect(encoderElement,muxerElement);
    }

    /**
     * Returns 1 once three completion codes arrived, -1 once completions plus distinct failures
     * reach three, else 0. Example: B603, C604 and then Neg6002 give 2+1=3, so -1; B603 three
     * times gives 1.
     */
    private int evaluateFrameType(int statusFlag){
        int recordStatus = 0;
        //判断录屏状态是否发生改变
        if (statusFlag == ElementData.ErrorCode.CodeB603
                || statusFlag == ElementData.ErrorCode.CodeC604
                || statusFlag == ElementData.ErrorCode.CodeD605) {
            completeCount++;
        } else if (statusFlag == ElementData.ErrorCode.CodeNeg6001
                && !arFlagSeen.getAndSet(true)) {
            flagSeenCount++;
        } else if (statusFlag == ElementData.ErrorCode.CodeNeg6002
                && !asFlagSeen.getAndSet(true)) {
            flagSeenCount++;
        } else if (statusFlag == ElementData.ErrorCode.CodeNeg6003
                && !atFlagSeen.getAndSet(true)) {
            flagSeenCount++;
        }
        // Completion is checked first, so three completions return 1 even if failures were also
        // seen.
        if (completeCount >= maxCount) {
            recordStatus = 1;
        } else if (completeCount + flagSeenCount >= maxCount) {
            recordStatus = -1;
        }
        return recordStatus;
    }

    public void updateMonitor(int status) {
        monitor.reportRecordReject(status);
    }

    /**
     * Returns a fresh ResolverInput filled in by the controller, or left as constructed when there
     * is no controller.
     */
    public EncodeParamResolver.ResolverInput collectStats() {
        EncodeParamResolver.ResolverInput stats = new EncodeParamResolver.ResolverInput();
        if (captureController != null) {
            captureController.setEncodeOption(stats);
        }
        return stats;
    }

    /**
     * The adapter is the same one handed to SourceElement, so audio delivered through this
     * callback feeds that source.
     */
    public AudioBufferListener getFrameSource() {
        return audioAdapter.getFrameCallback();
    }

    @Override
    public void dispatch(ElementData data){
        // The status code travels in getHeight and the flag in getWidth; these six status codes
        // are consumed here and not forwarded to listeners.
        if(data.getHeight() == ElementData.ErrorCode.CodeB603
                ||data.getHeight() == ElementData.ErrorCode.CodeC604
                ||data.getHeight() == ElementData.ErrorCode.CodeD605
                ||data.getHeight() == ElementData.ErrorCode.CodeNeg6001
                ||data.getHeight() == ElementData.ErrorCode.CodeNeg6002
                ||data.getHeight() == ElementData.ErrorCode.CodeNeg6003){
            //处理录屏各个模块的状态
            stateLock.lock();
            // The counters are plain ints, so the lock keeps concurrent status reports from losing
            // increments.
            int finalState=evaluateFrameType(data.getHeight());
            stateLock.unlock();
            // Because the counters never reset, any later status code also yields a non-zero
            // result and repeats these notifications.
            if(finalState>0){
                setStatus(3);

                //向上层传递最终录制状态
                notifyListeners(
                        new ElementData(ElementData.StateFlag.Flag2,
                                ElementData.ErrorCode.CodeE606));

                //向adapter层返回状态
                eventCallback.onStateChanged(true, NullSafeOps.safeObjectHashCode(this));
            }else if(finalState<0){
                // Status 4 is the same failure value set when validation or start fails.
                setStatus(4);

                //向上层传递最终录制状态
                notifyListeners(
                        new ElementData(ElementData.StateFlag.Flag4,
                                ElementData.ErrorCode.CodeNeg6004));

                //向adapter层返回状态
                eventCallback.onStateChanged(false, NullSafeOps.safeObjectHashCode(this));
            }
        }else if (data.getHeight() == ElementData.ErrorCode.Code407){
            //数据源结束
            SignalFrame keyNode = new SignalFrame(4);
            // 调用sourceElement的onFrame方法处理SignalFrame
            sourceElement.onFrame(keyNode);
        }else if(data.getHeight() == ElementData.ErrorCode.Code504){
            //录制失败，通知adapter层
            eventCallback.onError(NullSafeOps.safeObjectHashCode(this));

            // The 504 error is reported to the adapter first and then forwarded to listeners
            // unchanged.
            notifyListeners(data);
        }else {
            notifyListeners(data);
        }

        //通知adapter层
        if(data.getWidth() == ElementData.StateFlag.Flag5) {
            // Runs after every branch, so a Flag5 item also triggers onInfo whatever its status
            // code.
            eventCallback.onInfo(NullSafeOps.safeObjectHashCode(this));
        }
    }

    @Override
    public boolean isRecordParamsValid(RecordParams params){
        // Listeners get the record-start notice before any element validates, so they hear of the
        // start even if validation then fails.
        monitor.setRecordParams(params);
        notifyListeners(new ElementData(ElementData.StateFlag.Flag1,
                ElementData.ErrorCode.CodeRecordStart));

        //依次执行下游处理
        Iterator iterator = NullSafeOps.safeArrayListIterator(upstreams);
        while (iterator.hasNext()) {
            // The first element that rejects stops the loop; elements after it are not asked.
            if(!((BaseElement) iterator.next()).isRecordParamsValid(params)){
                setStatus(4);
                return false;
            }
        }
        setStatus(0);
        return true;
    }

    @Override
    public boolean isIndexedValueValid(IndexedValue value){
        Iterator iterator = NullSafeOps.safeArrayListIterator(upstreams);
        while (iterator.hasNext()) {
            // Same short-circuit as above, but with no status change on failure.
            if(!((BaseElement) iterator.next()).isIndexedValueValid(value)){
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canStart(){
        //依次执行下游处理
        Iterator iterator = NullSafeOps.safeArrayListIterator(upstreams);
        while (iterator.hasNext()) {
            // A start failure sets status 4 and leaves later elements unstarted.
            if(!((BaseElement) iterator.next()).canStart()){
                setStatus(4);
                return false;
            }
        }
        setStatus(1);
        return true;
    }

    @Override
    public boolean canStop() {
        // Stopping is reported before the elements are asked, each element's result is ignored,
        // and the method always returns true.
        setStatus(2);

        //通知各模块停止录制
        notifyListeners(new ElementData(ElementData.StateFlag.Flag2,
                ElementData.ErrorCode.CodeA602));

        Iterator iterator = NullSafeOps.safeArrayListIterator(upstreams);
        while (iterator.hasNext()) {
            ((BaseElement) iterator.next()).canStop();
        }
        return true;
    }

    @Override
    public boolean release() {
        // The monitor stops before the elements are released; their return values are ignored.
        monitor.stopMonitor();
        Iterator iterator = NullSafeOps.safeArrayListIterator(upstreams);
        while (iterator.hasNext()) {
            ((BaseElement) iterator.next()).release();
        }
        return true;
    }
}
