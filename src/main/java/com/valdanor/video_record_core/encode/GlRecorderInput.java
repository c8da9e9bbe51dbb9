/*
 * Turns decoded video frames into draws on an encoder input surface through EGL, on a single
 * worker thread. onFrame queues each type-1 frame under a fair lock and signals one shared
 * condition, and EncodeTask takes the queue one frame at a time. The worker first waits for an EGL
 * context and builds the renderer from the configured surface. isRecordParamsValid must run before
 * canStart, because it builds the task, the executor and the texture coordinates and sets status
 * 0. canStart moves status 0 to 1, canStop sets 2, and the worker sets 3 once it has released the
 * renderer.
 */
package com.valdanor.video_record_core.encode;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.egl.EglRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.egl.EglVersionContext;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter.EffectFilter;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter.EffectProcessor;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util.EffectPipeline;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util.Rotation;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util.TexCoords;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.IndexedValue;
import com.valdanor.video_record_core.base.data.config.RecordOptions;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;
import com.valdanor.video_record_core.base.data.frame.VideoSourceFrame;
import com.valdanor.video_record_core.psnr.PsnrManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class GlRecorderInput extends BaseElement {

    /**
     * Shared between onFrame and the worker thread, and touched only while lock is held; items
     * leave it first in, first out.
     */
    private final LinkedList<FrameItem> pendingFrames;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texBufferNormal;
    private FloatBuffer texBufferMirror;
    // 编码
    private EGLContext eglContext;
    private Surface encoderSurface;
    private EglRenderer eglRenderer;
    private final String tag;

    private int rotation;
    private boolean mirror;

    private final ReentrantLock lock;
    /**
     * One condition serves two waits in the worker: for the first EGL context to arrive and for a
     * frame to be queued. It is signalled by both onFrame and canStop.
     */
    private Condition frameCondition;
    private EncodeTask renderTask;
    /**
     * Set by the first encodeFrame call and never cleared here, so the first-frame notification is
     * sent once per instance.
     */
    private boolean firstFrameLogged;
    private SmartExecutor executor;
    private EffectFilter frameProcessor;

    private PsnrManager psnrListener;

    /**
     * When frame is null, or there is no filter, sourceIndex is drawn directly as the GL texture
     * id.
     */
    public class FrameItem {
        public EffectPipeline.PipelineFrame frame = null;
        public int sourceIndex;
        public long timestamp;
    }

    private class EncodeTask implements Runnable {
        private void encodeItem(FrameItem item) {
            encodeFrame(item.frame.textureId, item.timestamp);
        }

        @Override
        public void run() {
            Logger.i(name, "thread begin");

            // The loop runs only while status is 1; canStop sets 2 and signals, which ends it.
            while (status.get() == 1) {
                if (eglRenderer == null || eglContext == null) {
                    lock.lock();
                    try {
                        if (eglRenderer == null) {
                            // Without a context, the worker blocks until onFrame stores one or
                            // canStop wakes it. prepareEncoder is still attempted after the wait,
                            // and a false result ends the loop.
                            if (eglContext == null && status.get() == 1) {
                                try {
                                    frameCondition.await();
                                } catch (InterruptedException e) {
                                    Logger.e(name, e);
                                }
                            }
                            if (!prepareEncoder()) {
                                break;
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                }
                // After a stop signal, continue re-checks the loop condition, which now fails and
                // leads to the drain and release below.
                if (status.get() != 1) {
                    Logger.i(name, "has stop and exit");
                    continue;
                }
                int sourceId;
                long timestamp;
                lock.lock();
                // One wait per pass: a wake-up with the list still empty leaves item null, and the
                // loop simply starts again.
                if (NullSafeOps.safeLinkedListSize(pendingFrames) == 0 && status.get() == 1) {
                    try {
                        frameCondition.await();
                    } catch (InterruptedException e) {
                        Logger.e(name, e);
                    }
                }
                FrameItem item = null;
                if (NullSafeOps.safeLinkedListSize(pendingFrames) > 0) {
                    item = pendingFrames.poll();
                }
                lock.unlock();
                if (item != null) {
                    if (item.frame != null && frameProcessor != null) {
                        sourceId = item.frame.textureId;
                        timestamp = item.timestamp;
                        // Blocks until the producer's GPU fence completes, so the texture is fully
                        // written before it is used; the call needs API 18 or later.
                        if (!item.frame.fenceSignaled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            GLES30.glClientWaitSync(item.frame.fence, GLES30.GL_SYNC_FLUSH_COMMANDS_BIT, GLES30.GL_TIMEOUT_IGNORED);
                        }
                        final FrameItem releasedItem = item;
                        // Encoding is deferred: the frame is drawn only when the filter invokes
                        // the release callback, so the draw happens inside the filter's handling
                        // rather than on this line.
                        item.frame.setReleaseCallback(() -> {
                            encodeItem(releasedItem);
                        });
                        frameProcessor.submitFrame(item.frame);
                    } else {
                        sourceId = item.sourceIndex;
                        timestamp = item.timestamp;
                        encodeFrame(item.sourceIndex, item.timestamp);
                    }

                    // Sends a Flag7/Code1104 notification whenever the source id or its metrics
                    // sub-id changes. For example, with both last values at -1 and metrics mapping
                    // "5" to 2, a first frame from source 5 gives subId 2 and notifies; a
                    // following frame from source 5 with the same mapping does not.
                    if (recordConfig != null) {
                        String sourceKey = sourceId + "";
                        int subId = -1;
                        if (recordConfig.metrics.containsKey(sourceKey)) {
                            subId = UnboxGuard.unboxInteger(
                                    (Integer) NullSafeOps.safeMapGet(recordConfig.metrics, sourceKey));
                        }
                        if (sourceId != lastSourceId || subId != lastSubId) {
                            notifyListeners(new ElementData(ElementData.StateFlag.Flag7, ElementData.ErrorCode.Code1104, timestamp));
                        }
                        lastSourceId = sourceId;
                        lastSubId = subId ;

                    }

                }
            }
            // Queued frames left after the loop are handed back to the filter rather than drawn,
            // so none of them stays in the list.
            if (frameProcessor != null) {
                lock.lock();
                while (NullSafeOps.safeLinkedListSize(pendingFrames) > 0) {
                    FrameItem item = pendingFrames.poll();
                    if (item.frame != null) {
                        frameProcessor.submitFrame(item.frame);
                    }
                }
                lock.unlock();
            }
            // The renderer is released on this worker thread before status 3 is published.
            releaseEncoder();
            setStatus(3);
            Logger.i(name, "thread end");
        }
    }

    private EffectProcessor effectProcessor = new EffectProcessor();

    private RecordOptions recordConfig;
    /**
     * Both start at -1, so the first frame from a non-negative source always triggers the change
     * notification.
     */
    private int lastSubId= -1;
    private int lastSourceId= -1;

    public GlRecorderInput(final String elementName) {
        this.tag = "AVSDK#RecoderGLRender";
        lock = new ReentrantLock(true);
        frameCondition = lock.newCondition();
        firstFrameLogged = false;
        pendingFrames = new LinkedList<>();
        mirror = false;
        name = elementName + "#VESInput";
    }

    /**
     * The surface can be used only once: it is set to null after success, so a later call fails
     * the validity check with CodeNeg4006 unless configure supplies a new surface. Any old
     * renderer is released before the new one is built.
     */
    private boolean prepareEncoder() {
        boolean isSurfaceValid = encoderSurface != null && encoderSurface.isValid();
        Logger.i(name, "internalPrepare mEncoderInputSurface is valid:" + isSurfaceValid);

        if (!isSurfaceValid) {
            Logger.w(name, "internalPrepare fail surface invalid");
            notifyListeners(new ElementData(ElementData.StateFlag.Flag5,
                    ElementData.ErrorCode.CodeNeg4006));
            return false;
        }
        releaseEncoder();
        try {
            // A layers value of 3 requests an EGL version-3 context that shares eglContext; any
            // other value requests version 1. A failure while building or initialising reports
            // CodeNeg4007.
            if (recordConfig.layers == 3) {
                eglRenderer = new EglRenderer(new EglVersionContext(eglContext, 3), encoderSurface, true);
            } else {
                eglRenderer = new EglRenderer(new EglVersionContext(eglContext, 1), encoderSurface, true);
            }
            eglRenderer.init();
        } catch (Exception e) {
            Logger.w(name, "internalPrepare fail " + Log.getStackTraceString(e));
            notifyListeners(new ElementData(ElementData.StateFlag.Flag5,
                    ElementData.ErrorCode.CodeNeg4007));
            return false;
        }
        encoderSurface = null;
        return true;
    }

    /**
     * Always returns true. With no renderer or a negative texture id it draws nothing, but the
     * first-frame notification is still sent.
     */
    private boolean encodeFrame(int textureId, long timestamp) {
        if (!firstFrameLogged) {
            firstFrameLogged = true;
            Logger.i(name, "video encode in fst frame");
            notifyListeners(new ElementData(ElementData.StateFlag.Flag1, ElementData.ErrorCode.Code402));
        }
        if (eglRenderer != null && textureId >= 0) {
            // The processor is reset before each draw, then the target is cleared to transparent
            // black and the viewport is sized to the configured output resolution.
            effectProcessor.reset();
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            GLES20.glViewport(0, 0, recordConfig.resolution.getWidth(), recordConfig.resolution.getHeight());
            if (mirror) {
                effectProcessor.draw(textureId, vertexBuffer, texBufferMirror);
            } else {
                effectProcessor.draw(textureId, vertexBuffer, texBufferNormal);
            }
            // The PSNR source frame is taken after the draw and before the swap; the timestamp is
            // divided by 1000, so 33000000 becomes 33000.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (psnrListener != null && psnrListener.isAvailable()) {
                    psnrListener.obtainSrcFrame(textureId, timestamp/1000);
                }
            }
            // The full timestamp is stamped on the surface before swapBuffers submits the frame to
            // the encoder.
            eglRenderer.setPresentationTime(timestamp);
            eglRenderer.swapBuffers();
        }
        return true;
    }

    /**
     * When the options are null, the surface stays unchanged and rotation keeps its previous
     * value, which starts at 0.
     */
    private void configure(final RecordParams param) {
        if (param.getRecordOptions() != null) {
            encoderSurface = param.getRecordOptions().surface;
            rotation = param.getRecordOptions().angle;
        }

        // The buffers are direct and in native byte order, with 4 bytes per float, so GL can read
        // them. position(0) rewinds each one after put.
        vertexBuffer = ByteBuffer.allocateDirect(TexCoords.VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(TexCoords.VERTEX_COORDS).position(0);

        float[] texNormal;
        float[] texMirror;

        // The source rotation maps to the opposite texture rotation: 90 uses the 270 coordinates
        // and 270 uses the 90 ones. 180 maps to itself, and 0 or any other value falls back to the
        // normal coordinates.
        switch (rotation) {
            case 90: {
                texNormal = TexCoords.TEX_ROTATE_270;
                texMirror = TexCoords.getTexCoords(Rotation.ROTATION_270, true, false);
                break;
            }
            case 180: {
                texNormal = TexCoords.TEX_ROTATE_180;
                texMirror = TexCoords.getTexCoords(Rotation.ROTATION_180, true, false);
                break;
            }
            case 270: {
                texNormal = TexCoords.TEX_ROTATE_90;
                texMirror = TexCoords.getTexCoords(Rotation.ROTATION_90, true, false);
                break;
            }
            case 0:
            default: {
                texNormal = TexCoords.TEX_NORMAL;
                texMirror = TexCoords.getTexCoords(Rotation.NORMAL, true, false);
                break;
            }
        }

        texBufferMirror = ByteBuffer.allocateDirect(texMirror.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texBufferMirror.put(texMirror).position(0);

        texBufferNormal = ByteBuffer.allocateDirect(texNormal.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texBufferNormal.put(texNormal).position(0);
    }

    private void releaseEncoder() {
        if (eglRenderer != null) {
            Logger.i(name, "releaseEGL");
            eglRenderer.release();
            eglRenderer = null;
        }
    }

    @Override
    public void onFrame(MediaFrame frame) {
        // While not running, frames are not queued; a type-1 frame with a pipeline buffer goes
        // straight back to the filter, and any other frame is dropped.
        if (status.get() != 1) {
            if (frame.type == 1) {
                final VideoSourceFrame videoSourceFrame = (VideoSourceFrame) frame;
                if (frameProcessor != null && videoSourceFrame.bufferInfo != null) {
                    frameProcessor.submitFrame(videoSourceFrame.bufferInfo);
                }
            }
            return;
        }
        lock.lock();
        if (frame.type == 1) {
            final VideoSourceFrame videoSourceFrame = (VideoSourceFrame) frame;
            // Only the first context is kept; later frames with a different context do not replace
            // it.
            if (eglContext == null) {
                eglContext = videoSourceFrame.eglContext;
            }

            FrameItem item = new FrameItem();
            item.sourceIndex = videoSourceFrame.sourceId;
            item.frame = videoSourceFrame.bufferInfo;
            item.timestamp = videoSourceFrame.timestamp;
            // Appending and signalling under the lock wakes a worker waiting for either a context
            // or a frame.
            pendingFrames.addLast(item);
            frameCondition.signalAll();
        }
        lock.unlock();
    }

    /**
     * Always returns true. It stores the options, filter and PSNR meter, builds the coordinate
     * buffers, the task and the executor, and sets status 0, which canStart requires.
     */
    @Override
    public boolean isRecordParamsValid(RecordParams param) {
        recordConfig = param.getRecordOptions();
        if (recordConfig != null) {
            frameProcessor = recordConfig.effectFilter;
            psnrListener = recordConfig.psnrMeter;
        }
        configure(param);
        renderTask = new EncodeTask();
        executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.RecoderGLRender);
        setStatus(0);
        return true;
    }

    /**
     * Only index 1 with a Boolean value changes state: it selects the mirrored texture coordinates
     * for later draws. All other values are ignored, and true is returned either way.
     */
    @Override
    public boolean isIndexedValueValid(IndexedValue value) {
        if (value.index == 1 && value.value instanceof Boolean) {
            mirror = UnboxGuard.unboxBoolean( (Boolean) (value.value));
        }
        return true;
    }

    @Override
    public boolean canStart() {
        Logger.i(name, "start");
        if (status.get() != 0) {
            Logger.e(name, "start fail status:" + NullSafeOps.safeHashMapGet(statusNames, status.get()));
            return false;
        }
        if (executor == null || renderTask == null) {
            Logger.e(name, "start fail: null executor or runnable!");
            return false;
        }
        // Status becomes 1 before the task is submitted, so the worker's loop condition already
        // holds when it starts.
        setStatus(1);
        executor.execute("AVSDK#RecoderGLRender", renderTask);
        notifyListeners(new ElementData(ElementData.StateFlag.Flag1, ElementData.ErrorCode.Code407));
        return true;

    }

    /**
     * Signalling must happen while the lock is held; it wakes a worker blocked in either wait so
     * that it sees status 2 and exits.
     */
    @Override
    public boolean canStop() {
        setStatus(2);
        lock.lock();
        frameCondition.signalAll();
        lock.unlock();
        return true;
    }

    @Override
    public void consume(Object data) {
        // The data must be a MediaFrame; anything else throws ClassCastException from the cast.
        onFrame((MediaFrame) data);
    }

}
