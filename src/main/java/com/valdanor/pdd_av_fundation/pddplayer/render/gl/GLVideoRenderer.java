/*
 * Draws video frames, which arrive through a SurfaceTexture on an external GL texture, onto a GL
 * surface, with a cover image or a first-frame snapshot drawn behind or before the video. Other
 * threads set atomic flags and call requestRender; onDrawFrame on the GL thread consumes the flags
 * under mSurfaceLock, then draws under mRenderLock. onSurfaceCreated must run first: it builds the
 * programs, texture, SurfaceTexture and Surface, then a message on the notify thread registers the
 * frame-available listener and hands the Surface to the callback. Size, zoom and offset changes
 * are posted to that notify thread and rebuild coordinate buffers under mRenderLock.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLThread;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TaskExecutor;
import com.valdanor.pdd_av_fundation.pddplayer.extension.SRSessionManager;
import com.valdanor.pdd_av_fundation.pddplayer.render.ITextureListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.program.VideoProgram;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.program.ImageProgram;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.sr.VideoSrRender;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.GLCoordData;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.TextureUtil;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.RenderSizeParam;
import com.valdanor.pdd_av_fundation.pddplayer.render.surface.ISurfaceCallback;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLVideoRenderer implements IGLRender
{

    private static final String TAG = "GLVideoRendererV2";

    /**
     * Message code sent after each texture and Surface creation; doHandle answers it on the notify
     * thread by registering the frame-available listener and passing the Surface to the surface
     * callback.
     */
    public static final int RENDER_COMMAND_SET_SURFACE_LISTENER = 0x3E9;


    /**
     * Placeholder only; the constructor replaces it with the parent prefix joined to this object's
     * hash.
     */
    private String LOG_PREFIX = "" + NullSafeOps.safeObjectHashCode(this);

    /**
     * When set and its target still reachable, drawVideoFrame renders into a framebuffer and hands
     * the texture to this listener instead of drawing to the screen.
     */
    private WeakReference<ITextureListener> mTextureListenerRef;

    /**
     * Draws the external video texture with mVideoMatrix, also renders the framebuffer output for
     * the texture listener, and is passed to snapshots.
     */
    private VideoProgram mVideoProgram;


    /**
     * Draws the background texture (cover or first frame) with mImageMatrix.
     */
    private ImageProgram mImageProgram;


    /**
     * Replaced by a fresh copy in setRenderSizeParam rather than changed in place, so a posted
     * task can keep the copy it captured.
     */
    private RenderSizeParam mRenderSizeParam;


    /**
     * Held weakly; requestRender does nothing until setGLThread is called or after the thread is
     * collected.
     */
    private WeakReference<GLThread> mGLThreadRef;


    private WeakReference<ISurfaceCallback> mSurfaceCallbackRef;
    private WeakReference<IGLErrorListener> mOutGlErrorListenerRef;


    /**
     * Created, released and read on the GL thread under mSurfaceLock; doHandle reads it on the
     * notify thread under the same lock.
     */
    private SurfaceTexture mSurfaceTexture;
    // nullable
    private Surface mSurface;
    /**
     * 0 means no video texture; onDrawFrame treats values above 0 as a live texture and resets the
     * field to 0 after deleting it.
     */
    private int mTextureID;


    /**
     * Set by the frame-available listener and cleared by onDrawFrame, so updateTexImage runs only
     * on a draw that follows a new frame; several frames between two draws collapse into one
     * latch.
     */
    private AtomicBoolean mNeedUpdateTexImage = new AtomicBoolean(false);


    /**
     * While false, onDrawFrame draws the cover instead of the video texture.
     */
    private AtomicBoolean mFrameDecoded = new AtomicBoolean(false);

    // 首帧是否上屏
    private AtomicBoolean mFrameDisplayed = new AtomicBoolean(false);

    /**
     * One-shot request consumed by the next onDrawFrame, which releases the Surface and deletes
     * the video texture.
     */
    private AtomicBoolean mNeedCleanDisplay = new AtomicBoolean(false);

    /**
     * One-shot request consumed by checkSnapShot on the next draw that shows a decoded frame.
     */
    private AtomicBoolean mTakeShotPic = new AtomicBoolean(false);

    private WeakReference<VideoSnapShotListener> mVideoSnapShotListenerRef;


    /**
     * One-shot request consumed by onDrawFrame to delete and recreate the texture, SurfaceTexture
     * and Surface.
     */
    private AtomicBoolean mUpdateSurface = new AtomicBoolean(false);


    /**
     * Keeps checkFirstFrameSnapShot to one snapshot until cleanDisplay, notifyFirstFrameDecoded or
     * setCoverImage resets it.
     */
    private AtomicBoolean mFirstFrameBitmapCreated = new AtomicBoolean(false);

    // 停止的时候是否需要渲染首帧
    private volatile boolean mRenderFstFrameWhenStop = false;
    // 业务是否设置过封面图片
    private volatile boolean mHasSetCoverImage = false;

    /**
     * Written by setCoverImage on any thread; createCoverImageTexture turns it into a texture on
     * the GL thread.
     */
    private volatile Bitmap mBgBitmap;

    private volatile boolean mNeedGauss;

    /**
     * Filled by the first-frame snapshot callback; becomes the background texture when no cover
     * has been set.
     */
    private volatile Bitmap mFstFrameBitmap;

    // Bitmap，textureID
    private Pair<Bitmap, Integer> mBgTexturePair;

    /**
     * Texture transform copied from the SurfaceTexture on each latch; reset to identity whenever
     * the video texture is deleted.
     */
    private float[] mVideoMatrix = new float[16];
    /**
     * Starts as identity, then GLCoordData.transformImageMatrix adjusts it once in the
     * constructor; it is not changed afterwards.
     */
    private float[] mImageMatrix = new float[16];
    private GLCoordData mVideoCoordData;
    private GLCoordData mImageCoordData;
    /**
     * Fair locks (true), so the longest waiter gets the lock next. mRenderLock guards programs and
     * coordinate buffers between GL drawing and notify-thread updates; mSurfaceLock guards the
     * SurfaceTexture, Surface and video texture. onSurfaceCreated takes the render lock before the
     * surface lock.
     */
    private final ReentrantLock mRenderLock = new ReentrantLock(true);
    private final ReentrantLock mSurfaceLock = new ReentrantLock(true);
    /**
     * Optional processing path; when processFrame returns false, drawVideoFrame draws with
     * mVideoProgram instead.
     */
    private VideoSrRender mVideoSrRender;

    /**
     * Passed to both snapshot paths; set with the snapshot listener.
     */
    private boolean mHighShot = false;

    /**
     * Per-frame draw time in microseconds, summed on the GL thread and reset by getFrameRenderDur.
     */
    long frameRenderDur = 0;
    long frameRenderCnt = 0;
    long maxFrameRenderDur = 0;

    /**
     * Read once at construction; when true, onSurfaceCreated logs the GL strings it records.
     */
    public boolean mEnableGLThreadLog = BoolConfigShell.getInstance().getBoolean("ab_enable_gl_thread_log",
            false);

    /**
     * True when a "gl_renderer" value is already stored, so only an instance that finds none
     * queries and stores the GL strings.
     */
    private boolean mHaveGLInfo = !TextUtils.isEmpty(AVCommonShell.getInstance().getConfig("gl_renderer", ""));

    // 判定为横屏视频的阈值
    private final float landscapeThreshold = NumberUtilsShell.getInstance().getFloat(
            ExpConfigShell.getInstance().getExtraConfig("player_base.video_landscape_threshold",
                    "1.33"), 1.33f);


    // 横屏视频是否横向适配
    private boolean mRenderLandscapeFit = false;
    /**
     * Set by setNotDrawCoverImage and cleared by cleanDisplay; while true, onDrawFrame skips
     * drawCoverImage.
     */
    private AtomicBoolean mNotDrawCover = new AtomicBoolean(false);

    /**
     * Runs every posted coordinate update and the surface-listener message, so those updates are
     * serialized with each other but not with the GL thread, hence mRenderLock.
     */
    private HandlerThread mRenderNotifyThread;
    private Handler mNotifyHandler;


    /**
     * Bundle keys for the texture id, width and height handed to the texture listener.
     */
    private static final String KEY_TEXTURE_ID = "texture_id";
    private static final String KEY_TEXTURE_WIDTH = "texture_width";
    private static final String KEY_TEXTURE_HEIGHT = "texture_height";


    /**
     * Builds coordinate data, matrices and programs without a GL context; GL objects are created
     * later in onSurfaceCreated. If the thread pool returns no thread, mNotifyHandler stays null
     * and every posted update (zoom, size, offsets, surface listener) is silently skipped.
     */
    public GLVideoRenderer(String parentLog, Object commonTag)
    {

        LOG_PREFIX = parentLog + "@" + NullSafeOps.safeObjectHashCode(this);
        PlayerLogger.i(TAG, LOG_PREFIX, "init");

        mRenderSizeParam = new RenderSizeParam();
        mVideoCoordData = new GLCoordData();
        mImageCoordData = new GLCoordData();
        // 初始化为单位矩阵
        Matrix.setIdentityM(mVideoMatrix, 0);
        Matrix.setIdentityM(mImageMatrix, 0);
        GLCoordData.transformImageMatrix(mImageMatrix);
        mImageProgram = new ImageProgram();
        mVideoProgram = new VideoProgram();
        mVideoSrRender = new VideoSrRender(commonTag);

        mRenderNotifyThread = ThreadPool.getInstance().createSubBizHandlerThread(SubThreadBiz.Rdnotify);
        if (mRenderNotifyThread != null) {
            // Messages on this handler go through HandlerCallback to doHandle.
            mNotifyHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, mRenderNotifyThread.getLooper())
                    .callback(new HandlerCallback())
                    .buildOrigin("GLVideoRenderer#GLVideoRenderer");
        }
    }

    /**
     * Takes the first-frame snapshot used as a background when playback stops. The checks are
     * ordered so the getAndSet runs last: the once-only flag is claimed only when the mode is on,
     * no cover is set and the first frame has been shown.
     */
    private void checkFirstFrameSnapShot()
    {

        // Reads the volatile once so the whole check sees one value.
        boolean hasSetCoverImage = mHasSetCoverImage;


        if (mRenderFstFrameWhenStop && !hasSetCoverImage && mFrameDisplayed.get() && !mFirstFrameBitmapCreated.getAndSet(true))
        {
            TextureUtil.createSnapshot(
                    mVideoCoordData.cubeBuffer(), mVideoCoordData.textureBuffer(), mRenderSizeParam, mVideoProgram, mTextureID, mVideoMatrix, mHighShot
                    , bitmap -> {
                        PlayerLogger.i(TAG, LOG_PREFIX, "take first frame ok: " + bitmap);
                        // Stored for createFstFrameTexture, which builds its texture on a later
                        // draw.
                        mFstFrameBitmap = bitmap;

                        if (mSurfaceCallbackRef != null)
                        {
                            ISurfaceCallback callback = mSurfaceCallbackRef.get();
                            if (callback != null)
                            {
                                callback.onFirstFrameBitMapReady();
                            }
                        }

                        // Posts the bitmap's width and height to the image coordinates so the
                        // first frame is fitted like a cover image.
                        loadBgImageSizeData(mFstFrameBitmap);
                    });
        }
    }

    /**
     * Keeps at most one background texture in mBgTexturePair. If the cover bitmap has changed by
     * reference, the old texture is deleted; a new one is made only for a non-null, non-recycled
     * bitmap. Example: cover A, then B gives delete A's texture, create B's; recycling B leaves no
     * texture.
     */
    private void createCoverImageTexture() {

        // Reads the volatile once so the compare and the create use the same bitmap.
        Bitmap coverBitmap = mBgBitmap;

        if (mBgTexturePair != null &&mBgTexturePair.first != coverBitmap) {

            PlayerLogger.i(TAG, LOG_PREFIX, "updateCoverImageTexture unbind:" + mBgTexturePair.first + "," + mBgTexturePair.second);

            TextureUtil.deleteTexture(UnboxGuard.unboxInteger(mBgTexturePair.second));
            mBgTexturePair = null;
        }

        if (mBgTexturePair == null && coverBitmap != null && !coverBitmap.isRecycled()) {

            int textureId = TextureUtil.createTextureFromBitmap(coverBitmap);
            mBgTexturePair = new Pair<>(coverBitmap, textureId);

            PlayerLogger.i(TAG, LOG_PREFIX, "updateCoverImageTexture new:" + mBgTexturePair.first + "," + mBgTexturePair.second);
        }
    }


    /**
     * Same replace-on-change rule as createCoverImageTexture but sourced from the first-frame
     * snapshot; both share mBgTexturePair, so switching source deletes the other source's texture.
     */
    private void createFstFrameTexture() {

        Bitmap fstFrameBitmap = mFstFrameBitmap;

        if (mBgTexturePair != null &&mBgTexturePair.first != fstFrameBitmap) {

            PlayerLogger.i(TAG, LOG_PREFIX, "updateFstFrameImageTexture unbind:" + mBgTexturePair.first + "," + mBgTexturePair.second);

            TextureUtil.deleteTexture(UnboxGuard.unboxInteger(mBgTexturePair.second));
            mBgTexturePair = null;
        }

        if (mBgTexturePair == null && fstFrameBitmap != null && !fstFrameBitmap.isRecycled()) {

            int textureId = TextureUtil.createTextureFromBitmap(fstFrameBitmap);
            mBgTexturePair = new Pair<>(fstFrameBitmap, textureId);

            PlayerLogger.i(TAG, LOG_PREFIX, "updateFstFrameImageTexture new: " + mBgTexturePair.first + ", " + mBgTexturePair.second);
        }
    }


    private void doClearColor() {
        mVideoProgram.clearColor();
    }


    /**
     * Requests that the next draw delete the video texture and Surface; also re-enables the cover
     * and, in first-frame mode, drops the stored snapshot so a new one is taken.
     */
    @Override
    public void cleanDisplay() {
        PlayerLogger.i(TAG, LOG_PREFIX, "notify cleanDisplay: " + mRenderFstFrameWhenStop);
        mNeedCleanDisplay.compareAndSet(false, true);
        mNotDrawCover.set(false);
        // Clearing the snapshot bitmap and its once-flag together lets checkFirstFrameSnapShot run
        // again after the next displayed frame.
        if (mRenderFstFrameWhenStop) {
            mFstFrameBitmap = null;
            mFirstFrameBitmapCreated.compareAndSet(true, false);
        }

        requestRender();
    }

    /**
     * Applied on the notify thread under mRenderLock; dropped when there is no handler, and this
     * method requests no render itself.
     */
    @Override
    public void enableZoom(boolean enable) {
        PlayerLogger.d(TAG, LOG_PREFIX, "enableZoom:" + enable);
        Handler notifyHandler = mNotifyHandler;

        if (notifyHandler != null)
        {
            notifyHandler.post(() -> {

                try {
                    mRenderLock.lock();
                    mVideoCoordData.setZoomEnabled(enable);
                    mVideoCoordData.genCoordBuffer();
                } finally {
                    mRenderLock.unlock();
                }
            });
        }
    }


    /**
     * Draws only when a background texture exists and is valid, covering the whole view.
     */
    private void drawCoverImage()
    {
        Pair<Bitmap, Integer> bgTexture = mBgTexturePair;

        if (bgTexture != null && TextureUtil.isValidTexture(UnboxGuard.unboxInteger(bgTexture.second)))
        {
            mImageProgram.clearColor();
            // Sets the viewport to the full view so the cover fills it.
            GLES20.glViewport(0, 0, mRenderSizeParam.getViewWidth(), mRenderSizeParam.getViewHeight());
            mImageProgram.onDraw(UnboxGuard.unboxInteger(mBgTexturePair.second), mImageCoordData.cubeBuffer(), mImageCoordData.textureBuffer(), mImageMatrix);
        }

    }

    /**
     * Two paths: with a live texture listener, renders the video at its own size into a
     * framebuffer, passes the result texture in a Bundle and returns before timing; otherwise
     * tries the processing renderer and falls back to mVideoProgram. Only the second path updates
     * the timing statistics.
     */
    private void drawVideoFrame()
    {

        boolean hasSetCoverImage = mHasSetCoverImage;
        // 横屏视频 + 有封面时不清色
        if (!isVideoLandscape() || !hasSetCoverImage)
        {
            // Skipped only for a landscape video with a cover set, so the cover drawn just before
            // stays visible around the video.
            mVideoProgram.clearColor();
        }
        if (mTextureListenerRef != null) {
            ITextureListener listener = mTextureListenerRef.get();
            if (listener != null) {
                // Framebuffer is sized to the video, not the view, and uses default cube and FBO
                // texture coordinates instead of the clipped view ones.
                mVideoProgram.initFrameBuffer(mRenderSizeParam.getVideoWidth(), mRenderSizeParam.getVideoHeight());
                int finalTextureId = mVideoProgram.onDrawFrameBuffer(
                        mTextureID,
                        mVideoCoordData.defaultCubeBuffer(),
                        mVideoCoordData.fboTextureBuffer(),
                        mVideoMatrix
                );
                Bundle textureInfo = new Bundle();
                textureInfo.putInt(KEY_TEXTURE_ID, finalTextureId);
                textureInfo.putInt(KEY_TEXTURE_WIDTH, mRenderSizeParam.getVideoWidth());
                textureInfo.putInt(KEY_TEXTURE_HEIGHT, mRenderSizeParam.getVideoHeight());
                // The listener receives the texture id and video size under the three KEY_
                // constants.
                listener.onTextureData(textureInfo);
                glErrorCallback(mVideoProgram.getGlError());
                return;
            }
        }

        long startTime = System.nanoTime();
        // A false return means the processing path did not render this frame.
        if (!mVideoSrRender.processFrame(
                mTextureID,
                mVideoCoordData.defaultCubeBuffer(),
                mVideoCoordData.cubeBuffer(),
                mVideoCoordData.textureBuffer(),
                mVideoCoordData.textureBuffer(),
                mVideoMatrix,
                mRenderSizeParam.getViewWidth(),
                mRenderSizeParam.getViewHeight())
        ) {
            GLES20.glViewport(0, 0, mRenderSizeParam.getViewWidth(), mRenderSizeParam.getViewHeight());
            mVideoProgram.onDraw(
                    mTextureID,
                    mVideoCoordData.cubeBuffer(),
                    mVideoCoordData.textureBuffer(),
                    mVideoMatrix
            );
            glErrorCallback(mVideoProgram.getGlError());
        }

        // Nanoseconds to microseconds, e.g. 2,500,000 ns becomes 2500 us.
        long durationUS = (System.nanoTime() -startTime) / 1000;

        frameRenderDur += durationUS;
        frameRenderCnt += 1;
        maxFrameRenderDur = Math.max(durationUS, maxFrameRenderDur);
    }

    /**
     * Only the first non-zero GL error is reported; releaseAll resets this flag.
     */
    private boolean hasReportGlError = false;

    /**
     * Ignores error 0 and any error after the first; the listener runs on the UI thread. The flag
     * is set even when the listener has been collected, so that first error is consumed either
     * way.
     */
    private void glErrorCallback(final int error) {
        if (mOutGlErrorListenerRef == null || error == 0 || hasReportGlError) return;
        final IGLErrorListener mOutGlErrorListener = mOutGlErrorListenerRef.get();
        if (mOutGlErrorListener != null) {
            ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "GLVideoRenderer#glErrorCallback", () -> mOutGlErrorListener.getError(error));
        }
        hasReportGlError = true;
    }


    /**
     * Reports statistics since the previous call, then resets them. Average is total over count,
     * or -1 with no frames; e.g. draws of 2000 and 4000 us give avg 3000 and max 4000.
     * render_use_sr is 1 or 0.
     */
    @Override
    public Bundle getFrameRenderDur() {
        Bundle result = new Bundle();
        float avgFramRenderDur = frameRenderCnt > 0 ? (float) frameRenderDur / (float) frameRenderCnt : -1;
        result.putFloat("max_frame_render_dur", maxFrameRenderDur);
        result.putFloat("avg_frame_render_dur", avgFramRenderDur);
        result.putFloat("render_use_sr", (float) (mVideoSrRender.hasProcessedFrame()  ? 1.0 : 0.0));
        result.putFloat("sr_cnt", (float) SRSessionManager.getInstance().getSRSessionCnt());
        result.putFloat("sr_render_diff_frames", (float) mVideoSrRender.getSRRenderDiffFrames());
        frameRenderDur = 0;
        frameRenderCnt = 0;
        maxFrameRenderDur = 0;
        return result;
    }

    /**
     * Returns the snapshot only in first-frame mode; otherwise null even if a bitmap is held.
     */
    @Override
    public Bitmap getFstFrame() {
        if (mRenderFstFrameWhenStop) {
            PlayerLogger.i(TAG, LOG_PREFIX, "getFstFrame: " + mFstFrameBitmap);
            return mFstFrameBitmap;
        }
        return null;
    }


    /**
     * Landscape test on height/width against landscapeThreshold. For rotation index 0 or 2,
     * 1920x1080 gives 0.5625 <= 1.33, so landscape; 720x1280 gives 1.78, so not. For the other
     * indices the comparison flips, so a rotated 720x1280 (1.78 >= 1.33) counts as landscape.
     * Width 0 makes the ratio infinite (NaN if height is also 0).
     */
    private boolean isVideoLandscape()
    {
        if (mRenderSizeParam != null) {
            // 旋转角度归一化为 0~3 的序号
            int rotation = GLCoordData.transformRotation(mRenderSizeParam.getVideoRotation());
            // Adding 0.0f forces float division; integer division would turn 0.5625 into 0.
            float videoAspectRatio = mRenderSizeParam.getVideoHeight() / (mRenderSizeParam.getVideoWidth() + 0.0f);


             if (rotation == 0 || rotation == 2) {
                return videoAspectRatio <= landscapeThreshold;
            } else {
                return videoAspectRatio >= landscapeThreshold;
            }
        }

        return false;
    }

    /**
     * Acts on transitions: false to true requests a render and, in first-frame mode, resets the
     * snapshot; true to false requests a render only in first-frame mode so the background is
     * redrawn; any false also clears the displayed flag.
     */
    @Override
    public void notifyFirstFrameDecoded(boolean ok) {

        boolean oldValue = mFrameDecoded.getAndSet(ok);
        PlayerLogger.i(TAG, LOG_PREFIX, "notifyFirstFrameDecoded = " + oldValue + " -> " + ok);

        if (!oldValue && ok)
        {
            PlayerLogger.i(TAG, LOG_PREFIX, "notify fast render");
            if (mRenderFstFrameWhenStop) {
                mFstFrameBitmap = null;
                mFirstFrameBitmapCreated.compareAndSet(true, false);
            }
            requestRender();
        }
        else if (oldValue && !ok && mRenderFstFrameWhenStop)
        {
            requestRender();
        }

        // Clearing this stops checkFirstFrameSnapShot until notifyFirstFrameDisplayed is called
        // again.
        if (!ok) {
            mFrameDisplayed.set(false);
        }
    }

    /**
     * Enables the first-frame snapshot on the next draw that shows a decoded frame.
     */
    @Override
    public void notifyFirstFrameDisplayed() {
        mFrameDisplayed.set(true);
        PlayerLogger.i(TAG, LOG_PREFIX, "notifyFirstFrameDisplayed");
    }

    /**
     * Per-frame order: refresh the background texture, then under mSurfaceLock handle a clean
     * request, then a surface rebuild, then latch a new frame; then under mRenderLock draw the
     * cover, the video and snapshots. Throwables are logged, not rethrown, so one failing frame
     * does not stop the GL thread.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {

        //处理封面图片加载的业务
        updateCoverImageTexture();

        try {
            mSurfaceLock.lock();
            // 清屏逻辑
            if (mNeedCleanDisplay.getAndSet(false))
            {
                // The Surface and SurfaceTexture are released before their texture is deleted; the
                // matrix returns to identity for the next texture.
                if (mTextureID > 0)
                {
                    releaseSurface();
                    PlayerLogger.i(TAG, LOG_PREFIX, "cleanDisplay deleteTexture = " + mTextureID);
                    TextureUtil.deleteTexture(mTextureID);
                    mTextureID = 0;
                    Matrix.setIdentityM(mVideoMatrix, 0);
                }
            }

            // 重建 Surface
            if (mUpdateSurface.getAndSet(false)) {
                PlayerLogger.i(TAG, LOG_PREFIX, "do updateSurface");
                if (mTextureID > 0)
                {
                    releaseSurface();
                    PlayerLogger.i(TAG, LOG_PREFIX, "updateSurface deleteTexture = " + mTextureID);
                    TextureUtil.deleteTexture(mTextureID);
                    mTextureID = 0;
                    Matrix.setIdentityM(mVideoMatrix, 0);
                }

                // After the deletion above this recreates the texture; with both requests pending,
                // clean runs first, so the texture is deleted and then rebuilt.
                if (mTextureID == 0) {
                    mTextureID = TextureUtil.createTexture(mGlErrorListener);
                    PlayerLogger.i(TAG, LOG_PREFIX, "updateSurface createVideoTexture = " + mTextureID);
                }

                if (mTextureID > 0){
                    mSurfaceTexture = new SurfaceTexture(mTextureID);
                    mSurface = new Surface(mSurfaceTexture);
                    PlayerLogger.i(TAG, LOG_PREFIX, "updateSurface mSurface = " + mSurface);
                    Handler notifyHandler = mNotifyHandler;
                    // Listener registration and the Surface hand-off happen on the notify thread
                    // through doHandle.
                    if (notifyHandler != null)  notifyHandler.sendEmptyMessage(RENDER_COMMAND_SET_SURFACE_LISTENER);
                } else {
                    PlayerLogger.e(TAG, LOG_PREFIX, "updateSurface failed mTextureID =" + mTextureID);
                }
            }

            SurfaceTexture surfaceTexture = mSurfaceTexture;
            if (surfaceTexture != null) {
                // getAndSet ensures each pending flag is latched once; updateTexImage takes the
                // most recent frame queued on the SurfaceTexture.
                boolean needUpdateTexImage = mNeedUpdateTexImage.getAndSet(false);
                if (needUpdateTexImage) {
                    // 更新纹理图像并取得变换矩阵
                    surfaceTexture.updateTexImage();
                    // This matrix feeds both the drawing programs and the snapshots.
                    surfaceTexture.getTransformMatrix(mVideoMatrix);
                }
            }
        } catch (Throwable throwable) {
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(throwable));
        } finally {
            mSurfaceLock.unlock();
        }

        try {
            mRenderLock.lock();
            // Cover is drawn before the first decoded frame, and also under landscape video, where
            // drawVideoFrame leaves it uncleared around the frame.
            if (!mFrameDecoded.get() || isVideoLandscape()) {
                if (!mNotDrawCover.get()) {
                    drawCoverImage();
                }
            }

            // Without a valid texture, for instance right after cleanDisplay, the screen is just
            // cleared.
            if (TextureUtil.isValidTexture(mTextureID))
            {
                if (mFrameDecoded.get())
                {
                    // First-frame snapshot is taken before the frame is drawn and the requested
                    // snapshot after it.
                    checkFirstFrameSnapShot();
                    drawVideoFrame();
                    checkSnapShot();
                }
            }
            else

            {
                doClearColor();
            }
        } catch (Throwable t){
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(t));
        }finally {
            mRenderLock.unlock();
        }



    }

    /**
     * Only resets the viewport; the view size used for drawing comes from setRenderSizeParam.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        PlayerLogger.i(TAG, LOG_PREFIX, "onSurfaceChanged " + width + ":" + height);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Needs the GL context, so it runs on the GL thread. Records GL strings once, initializes
     * programs, builds the background and video textures, then creates the SurfaceTexture and
     * Surface with both locks held, render lock first. Failures are logged, leaving mTextureID at
     * whatever createTexture returned.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        try {
            PlayerLogger.i(TAG, LOG_PREFIX, "onSurfaceCreated");

            // GL 信息只记录一次
            if (!mHaveGLInfo) {
                // Set before querying so a later instance or call does not query again.
                mHaveGLInfo = true;

                String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                String version = GLES20.glGetString(GLES20.GL_VERSION);
                String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);

                AVCommonShell.getInstance().putConfig("gl_renderer", renderer);
                AVCommonShell.getInstance().putConfig("gl_vendor", vendor);
                AVCommonShell.getInstance().putConfig("gl_version", version);
                AVCommonShell.getInstance().putConfig("gl_extensions", extensions);

                if (mEnableGLThreadLog) {
                    PlayerLogger.i(TAG, LOG_PREFIX, "glInfo %s | %s | %s | %s " + renderer + vendor + version + extensions);
                }
            }

            try {
                mRenderLock.lock();
                mImageProgram.init();
                mVideoProgram.init();

                mVideoSrRender.init();
                glErrorCallback(mVideoProgram.getGlError());
                
                // Runs after program init because creating a texture needs the GL context.
                updateCoverImageTexture();

                mTextureID = TextureUtil.createTexture(mGlErrorListener);
                PlayerLogger.i(TAG, LOG_PREFIX, "onSurfaceCreated mTextureID = " + mTextureID);


                try {
                    mSurfaceLock.lock();

                    if (mTextureID > 0) {
                        mSurfaceTexture = new SurfaceTexture(mTextureID);
                        mSurface = new Surface(mSurfaceTexture);
                        PlayerLogger.i(TAG, LOG_PREFIX, "onSurfaceCreated mSurface = " + mSurface);
                        Handler notifyHandler = mNotifyHandler;
                        if (notifyHandler != null)  notifyHandler.sendEmptyMessage(RENDER_COMMAND_SET_SURFACE_LISTENER);
                    } else {
                        PlayerLogger.e(TAG, LOG_PREFIX, "onSurfaceCreated failed mTextureID = " + mTextureID);
                    }
                } finally {
                    mSurfaceLock.unlock();
                }
            } finally {
                mRenderLock.unlock();
            }
        } catch (Throwable e) {
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(e));
        }
    }

    /**
     * Releases the processing renderer and Surface, then stops the notify thread; afterwards
     * mNotifyHandler is null, so posted updates and the surface-listener message no longer run.
     */
    @Override
    public void releaseAll() {

        PlayerLogger.i(TAG, LOG_PREFIX, "releaseAll");
        // Lets the next GL error after a release be reported again.
        hasReportGlError = false;
        mVideoSrRender.release();

        try {
            mSurfaceLock.lock();

            releaseSurface();

        } catch (Throwable e) {
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(e));
        } finally {
            mSurfaceLock.unlock();
        }

        try {
            mRenderLock.lock();

            Handler notifyHandler = mNotifyHandler;
            if (notifyHandler != null) {
                // Drops queued updates before the thread quits.
                notifyHandler.removeCallbacksAndMessages(null);
                mNotifyHandler = null;
            }

            if (mRenderNotifyThread != null) {
                mRenderNotifyThread.quit();
                mRenderNotifyThread = null;
            }
        } catch (Throwable e) {
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(e));
        } finally {
            mRenderLock.unlock();
        }

    }

    /**
     * Releases the Surface before its SurfaceTexture. Every caller in this class holds
     * mSurfaceLock.
     */
    private void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * No-op until setGLThread is called or after the thread is collected.
     */
    public void requestRender()
    {
        if (mGLThreadRef != null)
        {
            GLThread mGLThread = mGLThreadRef.get();
            if (mGLThread != null)
            {
                mGLThread.requestRender();
            }
        }
    }

    @Override
    public void setBusinessInfo(Context context, String key, String value)
    {
        mVideoSrRender.setBusinessInfo(context, key, value);
    }

    /**
     * A null bitmap clears mHasSetCoverImage, which makes updateCoverImageTexture switch to the
     * first-frame source. The size is posted now; the texture is built on the next draw.
     */
    @Override
    public void setCoverImage(Bitmap bitmap, boolean needGauss) {
        mHasSetCoverImage = bitmap != null;
        mBgBitmap = bitmap;
        mNeedGauss = needGauss;


        loadBgImageSizeData(bitmap);

        // In first-frame mode a cover change discards the stored snapshot and allows a new one.
        if (mRenderFstFrameWhenStop) {
            mFstFrameBitmap = null;
            mFirstFrameBitmapCreated.compareAndSet(true, false);
        }

        requestRender();
        PlayerLogger.i(TAG, LOG_PREFIX, "setCoverImage = " + bitmap + " needGauss = " + needGauss);
    }

    @Override
    public void setGLThread(GLThread thread) {
        mGLThreadRef = new WeakReference<>(thread);
    }

    @Override
    public void setGlErrorListener(IGLErrorListener glErrorListener) {
        mOutGlErrorListenerRef = new WeakReference<>(glErrorListener);
    }

    /**
     * Passed to TextureUtil.createTexture; forwards into glErrorCallback, so the same
     * first-error-only rule applies.
     */
    private final IGLErrorListener mGlErrorListener = new IGLErrorListener() {
        @Override
        public void getError(int error) {
            glErrorCallback(error);
        }
    };

    @Override
    public void setNotDrawCoverImage() {
        // 关闭封面显示
        mNotDrawCover.set(true);
    }

    /**
     * Turns on first-frame capture and makes getFstFrame return it; read by cleanDisplay,
     * notifyFirstFrameDecoded and setCoverImage.
     */
    @Override
    public void setRenderFstFrameWhenStop(boolean renderFstFrame) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setRenderFstFrameWhenStop = " + renderFstFrame);
        mRenderFstFrameWhenStop = renderFstFrame;
    }

    /**
     * Applied on the notify thread under mRenderLock; requests no render, so it shows on the next
     * draw.
     */
    @Override
    public void setRenderHeightFromTop(final int heightFromTop)
    {
        PlayerLogger.i(TAG, LOG_PREFIX, "setRenderHeightFromTop = " + heightFromTop);
        Handler notifyHandler = mNotifyHandler;

        if (notifyHandler != null)
        {
            notifyHandler.post(() -> {

                try {
                    mRenderLock.lock();
                    mVideoCoordData.setHeightFromTop(heightFromTop);
                    mVideoCoordData.genCoordBuffer();
                } finally {
                    mRenderLock.unlock();
                }
            });

        }
    }

    /**
     * Takes effect only at the next setRenderSizeParam whose values differ.
     */
    @Override
    public void setRenderLandscapeFit(boolean fit) {
        mRenderLandscapeFit = fit;
    }

    /**
     * Ignores null and equal values. Stores a copy and posts an update that captures that copy, so
     * a later replacement does not alter values already queued; the render request runs after the
     * lock is released.
     */
    @Override
    public void setRenderSizeParam(RenderSizeParam renderSizeParam)
    {
        if (renderSizeParam != null && !renderSizeParam.equals(mRenderSizeParam))
        {
            mRenderSizeParam = new RenderSizeParam(renderSizeParam);

            Handler notifyHandler = mNotifyHandler;
            if (notifyHandler != null)
            {
                RenderSizeParam curRenderSizeParam = mRenderSizeParam;

                notifyHandler.post(() -> {
                    try {
                        mRenderLock.lock();
                        mVideoSrRender.setFrameSize(curRenderSizeParam.getVideoWidth(), curRenderSizeParam.getVideoHeight());
                        mVideoProgram.setImageSize(curRenderSizeParam.getVideoWidth(), curRenderSizeParam.getVideoHeight());
                        mVideoCoordData.setSrcSize(curRenderSizeParam.getVideoWidth(), curRenderSizeParam.getVideoHeight());
                        mVideoCoordData.setDstSize(curRenderSizeParam.getViewWidth(), curRenderSizeParam.getViewHeight());
                        mVideoCoordData.setDisplayRotation(curRenderSizeParam.getVideoRotation());
                        // 横屏视频横向适配
                        if (isVideoLandscape() && mRenderLandscapeFit) {
                            // Landscape video with fit enabled forces clip type 0 instead of the
                            // requested clip type.
                            mVideoCoordData.setClipType(0);
                        } else {
                            mVideoCoordData.setClipType(curRenderSizeParam.getClipType());
                        }
                        mVideoCoordData.genCoordBuffer();

                        // Image coordinates take the view size and clip type here; their source
                        // size comes from loadBgImageSizeData.
                        mImageCoordData.setDstSize(curRenderSizeParam.getViewWidth(), curRenderSizeParam.getViewHeight());
                        mImageCoordData.setClipType(curRenderSizeParam.getClipType());
                        mImageCoordData.genCoordBuffer();
                    } finally {
                        mRenderLock.unlock();
                    }
                    requestRender();
                });
            }
        }
    }

    /**
     * If a Surface already exists, the callback is told at once on the caller's thread; otherwise
     * doHandle tells it once the Surface is created.
     */
    @Override
    public void setSurfaceCallback(ISurfaceCallback callback)
    {
        mSurfaceCallbackRef = new WeakReference<>(callback);

        if (mSurface != null && callback != null)
        {

            try {
                mSurfaceLock.lock();

                // Checked again under the lock because the GL thread may release the Surface
                // between the first check and the lock.
                if (mSurface != null)
                {
                    PlayerLogger.i(TAG, LOG_PREFIX, "notify hook callback surface = " + mSurface);
                    callback.onSurfaceReady(mSurface);
                }

            } catch (Throwable e) {
                PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(e));
            } finally {
                mSurfaceLock.unlock();
            }

        }

    }

    @Override
    public void setTextureListener(ITextureListener l) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setTextureListener: " + l);
        mTextureListenerRef = new WeakReference<>(l);
    }

    /**
     * Both values are read by checkSnapShot on the GL thread.
     */
    @Override
    public void setVideoShotListener(final VideoSnapShotListener shotListener, boolean isHighShot) {
        mVideoSnapShotListenerRef = new WeakReference<VideoSnapShotListener>(shotListener);
        mHighShot = isHighShot;
    }

    /**
     * Applied on the notify thread under mRenderLock, with a render requested so the change shows.
     */
    @Override
    public void setZoomHeight(int top, int bottom)
    {
        PlayerLogger.d(TAG, LOG_PREFIX, "setZoomHeight: topHeight = " + top + ", bottomHeight = " + bottom);

        Handler notifyHandler = mNotifyHandler;

        if (notifyHandler != null)
        {
            notifyHandler.post(() -> {

                try {

                    mRenderLock.lock();
                    mVideoCoordData.setZoom(top, bottom);
                    mVideoCoordData.genCoordBuffer();
                    requestRender();
                } finally {
                    mRenderLock.unlock();
                }

            });

        }
    }

    /**
     * Served only on a draw with a valid texture and a decoded frame; until then the request stays
     * pending.
     */
    @Override
    public void takeShotPic()
    {
        mTakeShotPic.set(true);
        requestRender();
    }


    /**
     * Raises the rebuild flag and requests a render; onDrawFrame performs the rebuild on the GL
     * thread.
     */
    @Override
    public void updateSurface() {
        PlayerLogger.i(TAG, LOG_PREFIX, "updateSurface");
        requestRender();
        mUpdateSurface.compareAndSet(false, true);
        requestRender();
    }

    /**
     * getAndSet clears the request even when the listener has been collected, so that request is
     * dropped.
     */
    protected void checkSnapShot()
    {

        if (mTakeShotPic.getAndSet(false))
        {

            VideoSnapShotListener shotListener = mVideoSnapShotListenerRef != null ? mVideoSnapShotListenerRef.get() : null;

            if (shotListener != null)
            {

                PlayerLogger.i(TAG, LOG_PREFIX, "createBitmapFromFbo");

                TextureUtil.createSnapshot(
                        mVideoCoordData.cubeBuffer(),
                        mVideoCoordData.textureBuffer(),
                        mRenderSizeParam,
                        mVideoProgram,
                        mTextureID,
                        mVideoMatrix,
                        mHighShot,
                        shotListener);
            }

        }
    }

    /**
     * Reads the size on the caller's thread and posts it; null bitmaps and a missing handler are
     * ignored.
     */
    private void loadBgImageSizeData(final Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return;
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        Handler notifyHandler = mNotifyHandler;
        if (notifyHandler != null)
        {
            notifyHandler.post(() -> {

                try {

                    mRenderLock.lock();
                    mImageCoordData.setSrcSize(width, height);
                    mImageCoordData.genCoordBuffer();
                } finally {
                    mRenderLock.unlock();
                }


            });
        }

    }


    /**
     * A cover set by the business takes precedence over the first-frame snapshot.
     */
    private void updateCoverImageTexture() {

        if (mHasSetCoverImage) {
            createCoverImageTexture();
        } else {
            createFstFrameTexture();
        }
    }


    /**
     * Runs on the notify thread. From Lollipop, frame-available callbacks are delivered on
     * mNotifyHandler; on older versions Android picks the callback thread.
     */
    private void doHandle(Message message) {


        switch (message.what) {
            case RENDER_COMMAND_SET_SURFACE_LISTENER:

                try {
                    mSurfaceLock.lock();

                    if (mSurfaceTexture != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mSurfaceTexture.setOnFrameAvailableListener(mFrameAvailableListener, mNotifyHandler);
                        } else {
                            mSurfaceTexture.setOnFrameAvailableListener(mFrameAvailableListener);
                        }
                        PlayerLogger.i(TAG, LOG_PREFIX, "setOnFrameAvailableListener .");
                    }

                    // Surface hand-off done here after each creation in onSurfaceCreated and
                    // onDrawFrame.
                    if (mSurface != null && mSurfaceCallbackRef != null)
                    {
                        ISurfaceCallback callback = mSurfaceCallbackRef.get();
                        if (callback != null)
                        {
                            PlayerLogger.i(TAG, LOG_PREFIX, "notify callback surface = " + mSurface);
                            callback.onSurfaceReady(mSurface);
                        }

                    }

                } catch (Throwable e) {
                    PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(e));
                } finally {
                    mSurfaceLock.unlock();
                }

                break;

            default:
                break;

        }
    }





    /**
     * Marks a frame pending and wakes the GL thread; synchronized serializes overlapping calls.
     */
    private SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            mNeedUpdateTexImage.set(true);
            requestRender();
        }
    };

    /**
     * Returns true so the handler treats each message as handled.
     */
    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            doHandle(msg);
            return true;
        }
    }

    /**
     * Routes TaskExecutor messages to the same doHandle as HandlerCallback.
     */
    private class MessageDispatchHandler implements TaskExecutor.MessageCallback {

        @Override
        public void handleMessage(Message msg) {
            doHandle(msg);
        }
    }

}
