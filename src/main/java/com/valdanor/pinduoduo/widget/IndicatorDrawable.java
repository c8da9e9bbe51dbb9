package com.valdanor.pinduoduo.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The bar under a tab bar's selected tab: a filled band from start to end (pixels from the
 * drawable's left), as tall as the bounds, with round ends when rounded. Either edge can slide to
 * a new place.
 */
public class IndicatorDrawable extends Drawable {

    private static final long MOVE_DURATION = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean rounded;
    private int start;
    private int end;
    private ValueAnimator startAnimator;
    private ValueAnimator endAnimator;

    public IndicatorDrawable(int color, boolean rounded) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        this.rounded = rounded;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
        invalidateSelf();
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setStart(int start) {
        cancel(startAnimator);
        this.start = start;
        invalidateSelf();
    }

    public void setEnd(int end) {
        cancel(endAnimator);
        this.end = end;
        invalidateSelf();
    }

    public void moveStart(int to, boolean animate) {
        if (!animate) {
            setStart(to);
            return;
        }
        cancel(startAnimator);
        startAnimator = ValueAnimator.ofInt(start, to).setDuration(MOVE_DURATION);
        startAnimator.addUpdateListener(a -> {
            start = (Integer) a.getAnimatedValue();
            invalidateSelf();
        });
        startAnimator.start();
    }

    public void moveEnd(int to, boolean animate) {
        if (!animate) {
            setEnd(to);
            return;
        }
        cancel(endAnimator);
        endAnimator = ValueAnimator.ofInt(end, to).setDuration(MOVE_DURATION);
        endAnimator.addUpdateListener(a -> {
            end = (Integer) a.getAnimatedValue();
            invalidateSelf();
        });
        endAnimator.start();
    }

    private static void cancel(ValueAnimator animator) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (end <= start) {
            return;
        }
        Rect b = getBounds();
        rect.set(b.left + start, b.top, b.left + end, b.bottom);
        if (rounded) {
            float r = b.height() / 2f;
            canvas.drawRoundRect(rect, r, r, paint);
        } else {
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
