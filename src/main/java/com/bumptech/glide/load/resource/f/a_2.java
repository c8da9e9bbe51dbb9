/*
 * Plays an animated image whose frames come from a frame loader kept in a shared constant state,
 * so drawables made from that state share one loader. start() and setVisible() decide whether the
 * drawable registers itself with the loader as its h.b_2 listener (K) or unregisters (L). The
 * listener method u takes the index of each ready frame and invalidates. At the last index it
 * counts a finished loop, and it stops once the loop limit or the monitor check calls for it.
 * draw() paints the loader's current frame filled into the bounds, and after w() marks the
 * drawable recycled, draw and K return at once.
 */
package com.bumptech.glide.load.resource.f;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.bumptech.glide.load.Transformation;
import com.valdanor.core.log.Logger;

import java.util.Objects;

public class a_2 extends d implements h.b_2 {
    /**
     * Shared state returned by getConstantState; its a field is the frame loader that every call
     * delegates to.
     */
    private final a_3 z;
    /**
     * Destination rectangle for draw, recomputed only after onBoundsChange sets H.
     */
    private final Rect y = new Rect();
    private final Paint x;

    // 是否可见
    private boolean E = true;
    // 边界是否变化，需要重新计算绘制区域
    private boolean H;
    // 是否已调用 start()
    private boolean C;
    // 动画是否正在运行
    private boolean B;
    // 是否已回收
    private boolean D;

    // 最大循环次数，-1 表示无限循环
    private int G = -1;
    // 已播放完成的循环次数
    private int F;

    /**
     * Created on the first K call that starts playback, then reused; L calls its j() and each
     * finished loop calls its i().
     */
    private com.bumptech.glide.monitor.a_2 A;

    a_2(Context context, com.bumptech.glide.load.engine.a.c bitmapPool, Transformation<Bitmap> frameTransformation,
                    int targetFrameWidth, int targetFrameHeight, int targetFrameSampleSize, Bitmap firstFrame,
                    com.bumptech.glide.i.a_2 frameDecoder, long traceId) {
        this(new a_3(new h(context, frameDecoder,
                targetFrameWidth, targetFrameHeight, targetFrameSampleSize, frameTransformation, firstFrame, bitmapPool, traceId)));
    }

    a_2(a_3 state) {
        this.z = Objects.requireNonNull(state, "GifState must not be null");
        x = new Paint();
    }

    private void I() {
        // Reset on every start(), so the loop limit G counts from the new start.
        F = 0;
    }

    private void J() {
        z.a.r();
        invalidateSelf();
    }

    /**
     * Single-frame images only invalidate and never register or set B; an already running drawable
     * is left as is.
     */
    private void K() {
        if (D) {
            return;
        }
        if (z.a.c() == 1) {
            invalidateSelf();
        } else if (!B) {
            if (A == null) {
                A = new com.bumptech.glide.monitor.a_2("webp_a", j, h, s(), t());
                A.d = z.a.d();
                // 如果loopCount为1，直接record一次。
                if (z.a.d() == 1) {
                    A.i();
                }
            }
            B = true;
            z.a.m(this);
            invalidateSelf();
        }
    }

    private void L() {
        B = false;
        z.a.n(this);
        if (A != null) {
            A.j();
        }
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public void b(int loopCount) {
        // The condition reduces to loopCount < -1: for example -2 throws, while -1, 0 and any
        // positive count pass.
        if (loopCount <= 0 && loopCount != -1
                && loopCount != 0)
            throw new IllegalArgumentException(
                    "Loop count must be greater than 0, or equal to "
                            + "GlideDrawable.LOOP_FOREVER, or equal to GlideDrawable.LOOP_INTRINSIC");

        // 0 表示使用图片自带的循环次数，-1 表示无限循环
        if (loopCount == 0) {
            int intrinsicCount = z.a.d();
            // An intrinsic count of 0 becomes -1 and plays forever; an intrinsic count of 3 gives
            // G = 3.
            G =
                    (intrinsicCount == 0) ? -1 : intrinsicCount;

            Logger.v("Image.GlideWebpDrawable()", "loadId:" + i
                    + ", intrinsicCount:" + intrinsicCount + ", maxLoopCount:" + G);

        } else {
            G = loopCount;
        }

    }

    @Override
    public Bitmap c() {
        return d();
    }

    @Override
    public Bitmap d() {
        return z.a.k();
    }

    @Override
    public void draw(Canvas canvas) {
        if (D) {
            return;
        }
        if (H) {
            Gravity.apply(Gravity.FILL, getIntrinsicWidth(), getIntrinsicHeight(), getBounds(), y);
            H = false;
        }

        Bitmap currentFrame = z.a.s();
        // A missing or recycled frame is logged and nothing is drawn on this call.
        if (currentFrame == null || currentFrame.isRecycled()) {
            Logger.w("Image.GlideWebpDrawable()",
                "can't draw this bitmap, total frameCount:%d, current frame index:%d, loadId:%d",
                s(), z.a.h(), i);
        } else {
            canvas.drawBitmap(currentFrame, null /* src */, y, x);
        }
    }

    @Override
    public int e() {
        return z.a.i();
    }

    @Override
    public int f() {
        return z.a.j();
    }

    @Override
    public ConstantState getConstantState() {
        return z;
    }

    @Override
    public int getIntrinsicHeight() {
        return z.a.f();
    }

    @Override
    public int getIntrinsicWidth() {
        return z.a.e();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public boolean isRunning() {
        // B is set only while registered with the loader, so this stays false after start() for a
        // hidden or single-frame image.
        return B;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        H = true;
    }

    @Override
    public int r() {
        return z.a.g();
    }

    @Override
    public int s() {
        return z.a.c();
    }

    @Override
    public void setAlpha(int i) {
        x.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        x.setColorFilter(colorFilter);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Hiding unregisters but keeps C, so showing again resumes only if start() was called and
        // stop() has not been since.
        this.E = visible;
        if (!visible) {
            L();
        } else if (C) {
            K();
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public void start() {
        C = true;
        I();
        if (E) {
            K();
        }
    }

    @Override
    public void stop() {
        C = false;
        L();
    }

    static class a_3 extends ConstantState {
        h a;

        public a_3(h frameLoader) {
            this.a = frameLoader;
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return newDrawable();
        }

        @Override
        public Drawable newDrawable() {
            return new a_2(this);
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }

    public int t() {
        return z.a.l();
    }

    @Override
    public void u(int loadIndex) {
        // Without a callback nothing can be redrawn, so playback stops, J runs and no loop is
        // counted.
        if (getCallback() == null) {
            // We can't draw on a null Callback, so stop rendering.
            stop();
            J();
            return;
        } else {
            invalidateSelf();
            // The last index is frame count minus one: with 10 frames, index 9 ends a loop and F
            // grows by one.
            if (loadIndex == z.a.c() - 1) {
                F++;
                if (A != null) {
                    A.i();
                }
                if (g != null) {
                    g.onLastFrameReady();
                }
                // This check can stop playback after any finished loop, whatever G allows.
                if (com.bumptech.glide.monitor.c.a().x(h, j)) {
                    stop();
                }
            }

            // With G = 2, the second callback at the last index makes F = 2 and stops; G = -1
            // never stops here.
            if (G != -1 && F >= G) {
                stop();
            }
        }
    }

    public void v(byte[] data) {
        z.a.b(data);
    }

    @Override
    public void w() {
        // D is set first, so draw and K return early from now on.
        D = true;
        z.a.q();
    }
}
