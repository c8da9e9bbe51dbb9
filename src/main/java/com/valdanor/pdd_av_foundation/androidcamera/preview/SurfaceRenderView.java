/*
 * Sizes a GLSurfaceView camera preview and forwards touch and lifecycle events to a TouchListener.
 * onMeasure lets the superclass measure, then uses measurePreRatio when preLimitRatio has positive
 * sides and measureDefault otherwise. Both helpers record the raw measured size in originViewSize,
 * reshape it, keep the result in fallbackSize and post initViewSize so that viewSize is read after
 * layout. Touches are copied and replayed on the GL thread through queueEvent. setAspectRatio and
 * setPreLimitRatio trigger a new layout, while setPreviewPolicy only applies at the next measure.
 */
package com.valdanor.pdd_av_foundation.androidcamera.preview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.facelistener.TouchListener;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

public class SurfaceRenderView extends GLSurfaceView  {

    /**
     * Height divided by width, since case 0 computes the height as aspectRatio times the width;
     * zero or less leaves the measured size unchanged.
     */
    protected float aspectRatio = 0;
    protected Size preLimitRatio = null;
    private TouchListener renderCallback;
    private Size viewSize;
    private Size originViewSize;
    /**
     * Raw size from the previous measure pass, compared with fallbackSize before it is renewed.
     */
    private Size measuredSize = new Size(0, 0);
    private Size fallbackSize = new Size(1, 1); // last size passed to setMeasuredDimension
    private PddHandler mainHandler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();
    /**
     * Selects the reshaping in measureDefault: 0 derives height from width, 1 derives width from
     * height, and 2 (the default) grows one side so the ratio holds; any other value keeps the raw
     * size.
     */
    private int previewPolicy = 2;

    public SurfaceRenderView(Context context, TouchListener callback) {
        super(context);
        Logger.i("SurfaceRenderView", "PddGLSurfaceView");
        this.renderCallback = callback;
    }

    private void measureDefault() {
        int widthMeasureSpec = getMeasuredWidth();
        int heightMeasureSpec = getMeasuredHeight();
        Logger.d("SurfaceRenderView", "OnMeasure before w " + widthMeasureSpec + " h " + heightMeasureSpec);
        //只有当前measure大小不是之前设置的size时，再设置originViewSize
        if (!fallbackSize.equals(measuredSize) ) {
            // fallbackSize and measuredSize start as 1x1 and 0x0, so the first pass takes this
            // branch and originViewSize exists before the log below dereferences it.
            if(originViewSize == null){
                originViewSize = new Size(widthMeasureSpec,heightMeasureSpec);
            }else {
                originViewSize.renew(widthMeasureSpec, heightMeasureSpec);
            }
        }
        measuredSize.renew(widthMeasureSpec, heightMeasureSpec);

        Logger.d("SurfaceRenderView", "OnMeasure origin " + originViewSize.toString());

        if (aspectRatio > 0) {
            switch (previewPolicy) {
                case 0:
                    heightMeasureSpec = (int) (aspectRatio * widthMeasureSpec);
                    break;
                case 1:
                    widthMeasureSpec = (int) (1.0f * heightMeasureSpec / aspectRatio);
                    break;
                case 2:
                    // Fit aspect
                    int newWidth = (int) (1.0f * heightMeasureSpec / aspectRatio);
                    // Example with aspectRatio 2.0 and a raw 1080x1920: newWidth is 960, which is
                    // below 1080, so height becomes 2160 and width stays. With a raw 1080x2400,
                    // newWidth is 1200 and replaces the width. The result covers the raw area,
                    // with one side larger than measured.
                    if (newWidth < widthMeasureSpec) {
                        heightMeasureSpec = (int) (widthMeasureSpec * aspectRatio);
                    } else {
                        widthMeasureSpec = newWidth;
                    }
                    break;
                default:
            }
        }

        // Posted rather than read now, because getWidth and getHeight only reflect this measure
        // once layout completes.
        initViewSize();
        // Records the output size; the next pass compares it with the raw size kept in
        // measuredSize to decide whether to refresh originViewSize.
        fallbackSize.renew(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        Logger.i("SurfaceRenderView","onMeasureDefault width:"+widthMeasureSpec + " height:"+heightMeasureSpec);
    }

    private void measurePreRatio() {
        int widthMeasureSpec = getMeasuredWidth();
        int heightMeasureSpec = getMeasuredHeight();
        if (!fallbackSize.equals(measuredSize) ) {
            if(originViewSize == null){
                originViewSize = new Size(widthMeasureSpec,heightMeasureSpec);
            }else {
                originViewSize.renew(widthMeasureSpec, heightMeasureSpec);
            }
        }
        measuredSize.renew(widthMeasureSpec, heightMeasureSpec);
        // Width over height. onMeasure has already checked that both sides are positive. Float
        // division keeps fractional ratios, so 3x4 gives 0.75.
        float ratio = (float) preLimitRatio.getWidth() / preLimitRatio.getHeight();

        // Portrait or square keeps the width and derives the height; landscape keeps the height.
        // With ratio 0.75 and a raw 1080x1920, the result is 1080x1440.
        if (widthMeasureSpec <= heightMeasureSpec) {
            heightMeasureSpec = (int) (widthMeasureSpec / ratio);
         } else {
            widthMeasureSpec = (int) (heightMeasureSpec * ratio);
        }
        initViewSize();
        fallbackSize.renew(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        Logger.i("SurfaceRenderView","onMeasurePreRatio width:"+widthMeasureSpec + " height:"+heightMeasureSpec);
    }

    private void ensureViewSize() {
        // Falls back to the real screen size when no positive size has been captured, for example
        // before the posted initViewSize has run or after onPause cleared it.
        if (this.viewSize == null || this.viewSize.getWidth() == 0 || this.viewSize
                .getHeight() == 0) {
            this.viewSize = CameraUtils.getRealScreenSize(getContext());
            Logger.i("SurfaceRenderView", "View size is null and set to ScreenSize");
        }
    }

    private void handleTouch(MotionEvent event) {
        if (this.renderCallback != null) {
            this.renderCallback.onTouch(event);
        }
    }

    private void updateViewSize() {
        // Runs on the main handler from initViewSize, so it reads the laid-out size.
        this.viewSize = new Size(getWidth(), getHeight());
        Logger.d("SurfaceRenderView", "View size is " + this.viewSize);
    }

    public void setPreviewRenderer(Renderer renderer, int version) {
        Logger.i("SurfaceRenderView", "setPreviewRenderer, version: " + version);
        // GLSurfaceView requires the client version and config chooser before setRenderer, and the
        // render mode after it, so this order must stay.
        setEGLContextClientVersion(version);
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(3);
        setRenderer(renderer);
        setRenderMode(0);// GLSurfaceView.RENDERMODE_WHEN_DIRTY
        // Keeps the EGL context across onPause where the device allows it, so GL resources need
        // not be rebuilt on resume.
        setPreserveEGLContextOnPause(true);
    }

    public void initViewSize() {
        // 通过Handler在布局完成后再获取View的尺寸
        mainHandler.post("SurfaceRenderView#initViewSize", () -> {
            updateViewSize();
        });
    }

    public Size getOriginViewSize() {
        return originViewSize;
    }

    public Size getViewSize() {
        // Fills viewSize from the screen size first when it is missing or zero, so this getter can
        // change state.
        ensureViewSize();
        return this.viewSize;
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.i("SurfaceRenderView", "onDetachedFromWindow begin");
        // The listener's onTouchStart runs before the superclass detach, which shuts down the GL
        // thread; onTouchEnd runs after it returns.
        if (this.renderCallback != null) {
            this.renderCallback.onTouchStart();
        }
        super.onDetachedFromWindow();
        Logger.i("SurfaceRenderView", "onDetachedFromWindow end");
        if (this.renderCallback != null) {
            this.renderCallback.onTouchEnd();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must come first, because both measure helpers read getMeasuredWidth and
        // getMeasuredHeight, which this call sets.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A preLimitRatio with a zero or negative side falls through to the aspectRatio path,
        // which also guards the division in measurePreRatio.
        if(preLimitRatio != null && preLimitRatio.getHeight() > 0 && preLimitRatio.getWidth() > 0) {
            measurePreRatio();
        }else {
            measureDefault();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i("SurfaceRenderView","onPause");
        viewSize = null;// view size is fetched again on next access
        if (renderCallback != null) {
            renderCallback.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("SurfaceRenderView","onResume");
        if (renderCallback != null) {
            renderCallback.setEnabled(false);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The framework reuses the event after this returns, so a copy is queued to the GL thread
        // and recycled there once it is handled.
        final MotionEvent copy = MotionEvent.obtain(event);
        queueEvent(() -> {
            handleTouch(copy);
            copy.recycle();
        });
        // Every touch is consumed, so parent views never receive these events.
        return true;
    }

    public void setAspectRatio(float aspectRatio) {
        Logger.i("SurfaceRenderView","setAspectRatio:"+aspectRatio);
        this.aspectRatio = aspectRatio;
        // requestLayout re-runs onMeasure so the new ratio is applied; setPreviewPolicy does not
        // do this.
        requestLayout();
    }


    public void setGLRenderer(Renderer renderer) {
        // Uses OpenGL ES client version 2.
        setPreviewRenderer(renderer, 2);
    }

    public void setPreLimitRatio(Size ratio) {
        Logger.i("SurfaceRenderView","setPreLimitRatio:"+ratio);
        this.preLimitRatio = ratio;
        requestLayout();
    }

    public void setPreviewPolicy(int policy) {
        Logger.i("SurfaceRenderView","setPreviewPolicy:"+policy);
        this.previewPolicy = policy;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.i("SurfaceRenderView", "onSurfaceCreated");
        super.surfaceCreated(holder);
        // The listener's onResume runs after the superclass has handed the new surface to the GL
        // thread.
        if(renderCallback != null){
            renderCallback.onResume();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.i("SurfaceRenderView", "onSurfaceDestroyed");
        // The listener's onPause runs before the superclass tears the surface down, while the
        // surface still exists.
        if (renderCallback != null) {
            renderCallback.onPause();
        }
        super.surfaceDestroyed(holder);

    }
}
