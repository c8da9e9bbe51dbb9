/*
 * Shows an animated image through the platform ImageDecoder, drawing the given bitmap until an
 * AnimatedImageDrawable is ready. Once the bounds have a positive size, G hands decoding of the
 * byte data to the engine's executor, with the bounds as the target size. H then posts a UI-thread
 * task that starts the animation if t is still set. Alpha, color filter and loop count reach only
 * the decoded animation.
 */
package com.bumptech.glide.load.resource.f;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.bumptech.glide.Glide;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.nio.ByteBuffer;

public class b_2 extends d {
    // 上次解码使用的宽度
    int C;
    // 上次解码使用的高度
    int D;
    AnimatedImageDrawable y;
    // 是否处于播放状态
    boolean t = false;
    Rect u = new Rect();
    Paint v = new Paint();
    byte[] B;
    // 边界是否变化，需要重新计算绘制区域
    boolean x;
    Bitmap z;

    com.bumptech.glide.load.engine.a.c A;
    com.bumptech.glide.load.engine.c.b_2 E;

    public b_2(byte[] data, Bitmap bitmap, com.bumptech.glide.load.engine.a.c bitmapPool, Context context) {
        this.B = data;
        this.z = bitmap;
        this.A = bitmapPool;
        // Executor taken from the Glide engine; G runs the decode task through it.
        this.E = Glide.get(context).getEngine().q().a();
    }

    private void G(Rect bounds) {
        int h = bounds.height();
        int w = bounds.width();
        // Zero-sized bounds or missing data skip decoding, and an existing animation of the same
        // size is kept. For example, 200x100 again returns here, while 300x100 decodes anew.
        if (h > 0 && w > 0 && B != null) {
            if (y != null && h == D && w == C) {
                return;
            }
            D = h;
            C = w;
            E.a("SystemWebpDrawable#decodeDrawable", () -> {
                H(w, h);
            });
        }
    }

    private void H(int width, int height) {
        try {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(B)),
                    (decoder, info, source) -> J(width, height, decoder, info, source));
            // A non-animated result is dropped and y stays as before, so the fallback bitmap keeps
            // drawing.
            if (drawable instanceof AnimatedImageDrawable) {
                y = (AnimatedImageDrawable) drawable;
                // The task checks t only once it runs on the UI thread, so a stop() before
                // decoding ends keeps the animation stopped.
                ThreadPool.getInstance().uiTask(ThreadBiz.Image, "SystemWebpDrawable#start", () -> {
                    I();
                });
            }
        } catch (IOException e) {
            Logger.i("Image.SystemWebpDrawable", "decodeDrawable throw:%s, url:%s", e, h);
        }
    }

    private void I() {
        if (t) {
            if (y != null) {
                y.start();
                invalidateSelf();
            }
        }
    }

    private static void J(int width, int height, ImageDecoder decoder,
                                      ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setTargetSize(width, height);
    }


    /**
     * New data is decoded at the current bounds. If an animation of that size already exists, G
     * returns early and the old one stays.
     */
    public void F(byte[] data) {
        this.B = data;
        G(getBounds());
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public void b(int loopCount) {
        // Before decoding ends y is null and the count is not kept, so the call has no effect.
        if (y != null) {
            // 0 时保持默认循环次数
            if (loopCount != 0) {
                y.setRepeatCount(loopCount);
            }
        }
    }

    @Override
    public Bitmap c() {
        return z;
    }

    @Override
    public Bitmap d() {
        return z;
    }

    @Override
    public void draw(Canvas canvas) {
        // Once decoded, the animation draws itself; only the fallback bitmap uses the Gravity.FILL
        // rectangle u.
        if (y != null) {
            y.draw(canvas);
        } else {
            if (x) {
                Gravity.apply(Gravity.FILL, getIntrinsicWidth(), getIntrinsicHeight(), getBounds(), u);
                x = false;
            }
            // A recycled fallback bitmap is skipped, leaving the canvas untouched.
            if (!z.isRecycled()) {
                canvas.drawBitmap(z, null /* src */, u, v);
            }
        }
    }

    @Override
    public int e() {
        return z.getWidth();
    }

    @Override
    public int f() {
        return z.getHeight();
    }

    @Override
    public ConstantState getConstantState() {
        return null;
    }

    @Override
    public int getIntrinsicHeight() {
        return y != null ? y.getIntrinsicHeight() : z.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return y != null ? y.getIntrinsicWidth() : z.getWidth();
    }

    @Override
    public int getOpacity() {
        return y != null ? y.getOpacity() : PixelFormat.UNKNOWN;
    }

    @Override
    public boolean isRunning() {
        return t;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        x = true;
        G(bounds);
    }

    @Override
    public int r() {
        return com.bumptech.glide.h.k.f(z);
    }

    @Override
    public int s() {
        return 101;
    }

    @Override
    public void setAlpha(int i) {
        // Alpha and color filter set before decoding are not stored, and the fallback paint v
        // never receives them.
        if (y != null) {
            y.setAlpha(i);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (y != null) {
            y.setColorFilter(colorFilter);
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Visibility calls start and stop directly, so becoming visible starts playback even
        // without an earlier start().
        if (!visible) {
            stop();
        } else {
            start();
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public void start() {
        t = true;
        if (y != null) {
            y.start();
        } else {
            // Without an animation, start triggers decoding, and the set t lets H's posted task
            // start it once it is ready.
            G(getBounds());
        }
    }

    @Override
    public void stop() {
        t = false;
        if (y != null) {
            y.stop();
        }
    }

    /**
     * Nothing is released here; the fallback bitmap and the animation stay as they are.
     */
    @Override
    public void w() {

    }
}
