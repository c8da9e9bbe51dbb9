/*
 * Adds a super-resolution step to each video frame. The OES frame is first drawn as luma into an
 * input texture, a session from SRSessionManager turns that into an output texture, and YuvRender
 * combines the output with the original frame's chroma into a color texture that FrameOutputRender
 * draws. The expected call order is: construct, setBusinessInfo, init on the GL thread,
 * setFrameSize on every size change, processFrame per frame, and finally release. Atomic flags tie
 * the stages together: setFrameSize sets srEnabled and needReshape and starts session setup whose
 * callback sets sessionReady, and processFrame reshapes and binds textures lazily, setting
 * dataBound.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.sr;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.GLES20;
import android.os.Build;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.media.tronplayer.util.TronNativeUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CompatController;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_fundation.pddplayer.extension.SRSessionManager;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 超分渲染：输入帧转灰度，经超分session处理后与原始帧色度合成彩图输出
 */
public class VideoSrRender {

    public static boolean enabled = true;
    /**
     * 输入YUV渲染输出灰度图片
     */
    private GrayscaleRender inputRender;
    /**
     * 超分输出与原始帧色度合成RGB彩图
     */
    private YuvRender colorRender;

    /**
     * 将合成的彩图绘制到输出
     */
    private FrameOutputRender outputRender;

    private String logTag = "SrRender#avpai#";
    /**
     * session对象
     */
    private CompatController pnnSession = null;

    /**
     * Written inside the applyCompat callback and by release; processFrame rejects frames while it
     * is false.
     */
    private final AtomicBoolean sessionReady = new AtomicBoolean(false);
    /**
     * True once checkCustom has accepted the current texture pair; a successful reshape and
     * release both clear it, so the next processFrame binds again.
     */
    private final AtomicBoolean dataBound = new AtomicBoolean(false);
    private final AtomicBoolean srEnabled = new AtomicBoolean(false);
    /**
     * Set by setFrameSize when reshape is enabled and the new frame size differs from the last
     * bound size; cleared after checkState succeeds.
     */
    private final AtomicBoolean needReshape = new AtomicBoolean(false);
    /**
     * These experiment flags are read once, when the instance is constructed.
     */
    private final boolean srEnabledByAb = InnerPlayerGreyUtil.isABWithMemCache("ab_open_video_sr_6620", false);
    private final boolean gpuSupported = InnerPlayerGreyUtil.isABWithMemCache("ab_device_support_by_gpu_672", false);
    private final boolean reshapeEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_video_sr_reshape_665", false);
    /**
     * The model size from config, 540x960 when the config value is missing or not a number. It is
     * used as the initial bound size and as the area limit in isSizeSupported.
     */
    private final int modelWidth = parseIntOrDefault(ExpConfigShell.getInstance().getConfig("sr_model_config_width", "540"), 540);
    private final int modelHeight = parseIntOrDefault(ExpConfigShell.getInstance().getConfig("sr_model_config_height", "960"), 960);

    private int frameWidth;
    private int frameHeight;
    /**
     * Holds the frame size last bound into the session. Starting at the model size means a 540x960
     * frame needs no reshape under the default config.
     */
    private int outputWidth = modelWidth;
    private int outputHeight = modelHeight;
    private int[] outputTextures = null;
    private int[] inputTextures = null;
    private Context context;

    /**
     * requestCount counts every processFrame call, preprocessedCount only frames that passed every
     * gate, and successCount frames fully drawn to the output.
     */
    private long requestCount = 0L;
    private long successCount = 0L;
    private long preprocessedCount = 0L;
    /**
     * One-shot switch for failure logs: the first failure logs and clears it, and a later success
     * sets it again.
     */
    private boolean shouldLog = true;
    private String businessId;
    private String businessType;
    /**
     * 当前实例标识
     */
    private long instanceId = NullSafeOps.safeObjectHashCode(this);
    /**
     * 传给session的调用方对象
     */
    private Object owner;

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for malformed text, so
     * both cases return defaultValue; for example "abc" gives 540 for the width.
     */
    private static int parseIntOrDefault(String intStr, int defaultValue) {
        int intVal = defaultValue;
        try {
            intVal = Integer.parseInt(intStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return intVal;
    }

    /**
     * Compares the current frame size with the size last bound in bindSrData, not with the size of
     * the output view.
     */
    private boolean isSizeChanged() {
        return frameWidth != outputWidth || frameHeight != outputHeight;
    }

    /**
     * 模型reshape
     * @return true时表示不需要reshape或者reshape成功，可继续运行推理
     */
    private boolean ensureReshaped() {
        // With reshape turned off no reshape step exists, and the frame size is then limited only
        // by the whitelist in isSizeSupported.
        if (!reshapeEnabled) {
            return true;
        }
        if (pnnSession == null) {
            return false;
        }

        if (needReshape.get()) {
            // checkState is retried on every frame until it succeeds, and a failure is logged only
            // once. On success dataBound is cleared, so bindSrData creates new textures and binds
            // them again at the new size.
            if (!pnnSession.checkState(instanceId, frameWidth, frameHeight)) {
                if (shouldLog) {
                    shouldLog = false;
                    PlayerLogger.i(logTag, "reshapeSize failed, width: " + frameWidth + ",height:" + frameHeight);
                }
                return false;
            } else {
                shouldLog = true;
                needReshape.set(false);
                dataBound.set(false);
                PlayerLogger.i(logTag, "ReshapeSize succeed width: " + frameWidth + ", height:" + frameHeight);
            }
        }
        return true;
    }

    /**
     * 绑定模型数据
     * @return true时表示模型中可以用于预测的数据绑定好了
     */
    private boolean bindSrData() {
        // getNativeHandle on the EGL display needs API 21 (LOLLIPOP), so lower API levels never
        // bind.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        if (!dataBound.get()) {
            // Each bind attempt deletes the previous texture pair and generates a new one, so
            // after a failed checkCustom the next frame retries with fresh ids.
            initTextures();
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            if (pnnSession != null
                    && this.outputTextures != null
                    && this.outputTextures.length > 0
                    && this.inputTextures != null
                    && this.inputTextures.length > 0) {
                // Passes the current EGL display and both texture ids to the session. inputRender
                // draws the luma image into the input texture, and colorRender later samples the
                // output texture as luma.
                boolean needRebind = pnnSession.checkCustom(context, instanceId, display.getNativeHandle(), NullSafeOps.safeIntArrayGet(this.inputTextures, 0), NullSafeOps.safeIntArrayGet(this.outputTextures, 0), owner);
                dataBound.set(needRebind);
                if (needRebind) {
                    // From here on inputRender holds the input texture id and deletes it when its
                    // size changes.
                    inputRender.configure(inputTextures, frameWidth, frameHeight);
                    // 彩图输出宽高为帧的两倍
                    colorRender.configure(frameWidth * 2, frameHeight * 2);
                    // Recording the bound size keeps isSizeChanged false until setFrameSize
                    // reports a different size.
                    outputWidth = frameWidth;
                    outputHeight = frameHeight;
                }
                PlayerLogger.i(logTag, "bindSrData result:" + needRebind);
            }
            return dataBound.get();
        }
        return true;
    }

    /**
     * The whitelist is checked first; with reshape enabled the frame area must also fit the model
     * area. With the defaults the limit is 540x960 = 518400, so 480x854 = 409920 passes and
     * 720x1280 = 921600 fails.
     */
    private boolean isSizeSupported() {
        boolean isInConfig = TronNativeUtils.isSizeInConfig("player_sr_white_list_config", frameWidth, frameHeight);
        if (isInConfig && reshapeEnabled) {
            isInConfig = frameWidth * frameHeight <= modelWidth * modelHeight;
        }
        return isInConfig;
    }

    /**
     * Must run on the GL thread; each array holds exactly one id.
     */
    private void initTextures() {
        if (inputTextures != null) {
            GLES20.glDeleteTextures(1, inputTextures,0);
        }
        inputTextures = new int[1];
        if (outputTextures != null) {
            GLES20.glDeleteTextures(1, outputTextures,0);
        }
        outputTextures = new int[1];
        GLES20.glGenTextures(inputTextures.length, inputTextures,0);
        GLES20.glGenTextures(outputTextures.length, outputTextures,0);
        PlayerLogger.i(logTag, "initTexture inputTexture:" + NullSafeOps.safeIntArrayGet(inputTextures, 0) + " outputTexture:" + NullSafeOps.safeIntArrayGet(outputTextures, 0));
    }

    /**
     * The instance id in the log tag is passed on to all three child renders, so their logs carry
     * the same prefix.
     */
    public VideoSrRender(Object owner){
        logTag = logTag+instanceId;
        this.owner = owner;
        PlayerLogger.i(logTag, "new VideoSrRender");
        inputRender = new GrayscaleRender(logTag);
        colorRender = new YuvRender(logTag);
        outputRender = new FrameOutputRender(logTag);
    }

    /**
     * Builds the GL programs of all three renders, so a GL context must be current. When the
     * experiment flag is off this is skipped, and processFrame then stops at its first check.
     */
    public void init() {
        PlayerLogger.i(logTag, "init");
        if (!srEnabledByAb) {
            return ;
        }
        inputRender.init();
        colorRender.init();
        outputRender.init();
    }

    /**
     * 设置帧尺寸，并按需创建超分session
     * @param frameWidth 帧宽
     * @param frameHeight 帧高
     */
    public void setFrameSize(int frameWidth,int frameHeight) {
        // The size is stored even when the feature is off, so it is already in place if the
        // feature is used later.
        PlayerLogger.i(logTag, "setFrameSize width:" + frameWidth + " height:" + frameHeight + " frameWidth:" + this.frameWidth + " frameHeight:" + this.frameHeight);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        if (!srEnabledByAb) {
            return ;
        }
        // Disabled first, so any early return below leaves processFrame rejecting frames until a
        // size passes every check.
        srEnabled.set(false);
        needReshape.set(false);
        if (!isSizeSupported()) {
            return ;
        }
        // gpuSupported decides whether device support comes from the session manager or from the
        // feature switch.
        boolean sessionSupport = gpuSupported ? SRSessionManager.getInstance().isSupportSR() : FeatureSwitchShell.getInstance().isActive();
        if (!sessionSupport) {
            PlayerLogger.i(logTag, "not support sr device");
            return;
        }
        boolean enable= InnerPlayerGreyUtil.bizEnableVideoSr(businessId);
        srEnabled.set(enable);
        // Example: after a binding at 540x960, a new 480x854 frame sets needReshape, while a
        // repeat of 540x960 leaves it false.
        if (reshapeEnabled && srEnabled.get()) {
            this.needReshape.set(isSizeChanged());
        }
        PlayerLogger.i(logTag, "setFrameSize enable sr: " + enable + ",need reshape: " + this.needReshape);
        // The session is created at most once until release clears it. Frames are rejected until
        // the callback reports success, and a call made before then starts applyCompat again on
        // the same session.
        if (enable && !sessionReady.get()) {
            if (pnnSession == null) {
                pnnSession = SRSessionManager.getInstance().createPnnSession();
            }
            if (pnnSession == null){
                PlayerLogger.i(logTag, "no sr session to use");
                return ;
            }
            pnnSession.applyCompat(context, (ret, values) -> {
                if (ret) {
                    PlayerLogger.i(logTag, "init pnnSesssion success");
                    sessionReady.set(true);
                }else {
                    PlayerLogger.w(logTag, "init pnnSesssion fail");
                    sessionReady.set(false);
                }
            }, 1);
        }
    }

    /**
     * 初始化业务数据，设置成默认
     * @param businessId 业务id  和 businessType 类似
     * @param businessType 业务类型
     */
    public void setBusinessInfo(Context context, String businessId, String businessType) {
        // Clears the counters and both flags, so a setFrameSize call is needed afterwards to
        // enable the feature again. The context stored here is the one setFrameSize passes to
        // applyCompat, so this call has to come first.
        PlayerLogger.i(logTag, "", "setBusinessInfo:" + businessId + "." + businessType);
        this.context = context;
        this.businessId = businessId;
        this.businessType = businessType;
        //处理计数器
        requestCount = 0L;
        successCount = 0L;
        preprocessedCount = 0L;
        shouldLog = true;
        this.srEnabled.set(false);
        this.needReshape.set(false);
    }


    /**
     * Returns true only when the super-resolved color frame has been drawn to the currently bound
     * target. The outputWidth and outputHeight parameters hide the fields of the same name and
     * only set the final viewport. The gates run in order: experiment flag, session ready, enabled
     * for this size, reshape, binding, then the output texture.
     */
    public boolean processFrame(int frameBufferTexture,
                              FloatBuffer vertexBuffer,
                              FloatBuffer outputVertexBuffer,
                              FloatBuffer frameBufferTextureBuffer,
                              FloatBuffer outputFrameBufferTextureBuffer,
                              float[] transformMatrix,
                              int outputWidth,
                              int outputHeight) {

        // Incremented before any check, so the count includes frames that are rejected.
        requestCount++;

        if (!srEnabledByAb) {
            return false;
        }

        //判断是否已经准备好
        if (!sessionReady.get()) {
            return false;
        }

        //判断是否初始化enable
        if (!srEnabled.get()) {
            return false;
        }

        // Below API 21 both steps are skipped and dataBound stays false, so the next check rejects
        // the frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            //判断是否需要reshape且已完成
            if (!ensureReshaped()) {
                return false;
            }

            //绑定模型数据
            if (!bindSrData()) {
                return false;
            }
        }

        //判断数据是否已绑定
        if (!dataBound.get() || !sessionReady.get() || pnnSession == null) {
            return false;
        }

        //超分输出纹理需有效
        if (outputTextures == null || outputTextures.length <= 0) {
            return false;
        }

        //统计应超分的帧数
        preprocessedCount++;

        //输入YUV转灰度
        if (!inputRender.renderFrame(frameBufferTexture, vertexBuffer,frameBufferTextureBuffer, transformMatrix)) {
            //失败时只打印一次日志
            if (shouldLog) {
                shouldLog = false;
                PlayerLogger.i(logTag, "inputFilter onDrawFrameBuffer fail " + successCount + " frames,total request:" + requestCount);
            }
            return false;
        }

        //执行超分特效
        int code = pnnSession.getCode(context, instanceId);
        if (code != 0) {
            if (shouldLog) {
                shouldLog = false;
                PlayerLogger.i(logTag, "pnnManager detectSr fail "  + successCount + " frames,total request:" + requestCount);
            }
            return false;
        } else {
            //超分输出与原始帧色度合成RGB彩图
            int colorTextures =colorRender.renderFrame(NullSafeOps.safeIntArrayGet(outputTextures, 0), frameBufferTexture, vertexBuffer, frameBufferTextureBuffer, transformMatrix);
            // colorRender.renderFrame returns -1 when it has not been configured.
            if (colorTextures < 0) {
                PlayerLogger.e(logTag, "pnnManager detectSr onDrawFrameBuffer fail");
                return false;
            }
            //将彩图绘制到输出
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            // colorRender has already rebound framebuffer 0, so this draws into the default target
            // at the viewport set from the parameters.
            outputRender.drawFrame(colorTextures, outputVertexBuffer,outputFrameBufferTextureBuffer);
        }

        // Logs the first success, then every 250th (250, 500, ...). It also logs a success that
        // comes right after a logged failure, since shouldLog is still false at that point.
        if (1L == ++successCount) {
            PlayerLogger.i(logTag, "pnnManager detectSr the fst frame succeed." + " request: " + requestCount  + " width: " + frameWidth + " height: " + frameHeight);
        } else {
            if (!shouldLog || 0 == successCount % 250) {
                PlayerLogger.i(logTag, "pnnManager detectSr " + successCount + " frames,total request:" + requestCount  + " width: " + frameWidth + " height: " + frameHeight);
            }
        }
        shouldLog = true;
        return true;
    }

    public void release() {
        PlayerLogger.i(logTag, "release");

        // Returns the session to the manager and clears both flags, so a later setFrameSize
        // creates and prepares a new session before frames are accepted again.
        if (pnnSession != null) {
            SRSessionManager.getInstance().releasePnnSession(pnnSession, context);
            sessionReady.set(false);
            dataBound.set(false);
            pnnSession = null;
        }

    }

    public boolean hasProcessedFrame() {
        return successCount > 0L;
    }

    /**
     * Counts frames that passed every gate but then failed the grayscale, session or color step;
     * for example 300 preprocessed with 290 successes returns 10.
     */
    public long getSRRenderDiffFrames() {
        PlayerLogger.i(logTag, "shouldSrenderFrames:" + preprocessedCount + " srFrames:" + successCount);
        return preprocessedCount - successCount;
    }
}
