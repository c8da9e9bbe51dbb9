/*
 * Paints a coloured rectangle with a transparent circular hole in its centre, plus a white stroked
 * arc along the hole's edge that grows clockwise from the top as a progress ring. The hole's
 * diameter is the view width, so it fits inside only when the height is at least the width.
 * startProgress animates the sweep from 0 to 360 degrees over the given duration. stopProgress
 * detaches the listener, cancels the animation and zeroes the sweep without invalidating, so the
 * arc stays on screen until the next redraw.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class HoloView extends View {
    private static final int ARC_START_DEGREE = 270;
    private final float ARC_WIDTH = ScreenUtil.dip2px(4);
    private final Paint dstOutPaint;
    private final Paint normalPaint;
    private final Paint arcPaint;
    private final ValueAnimator valueAnimator;
    private RectF arcRect;
    private int arcSweepDegree;
    private int measuredWidth;
    private int measuredHeight;
    private boolean isSizeChanged;

    public HoloView(Context context) {
        this(context, null);
    }

    public HoloView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoloView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        dstOutPaint = new Paint();
        dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        dstOutPaint.setAntiAlias(true);

        normalPaint = new Paint();
        normalPaint.setColor(Color.WHITE);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);
        arcPaint.setStrokeWidth(ARC_WIDTH);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setAntiAlias(true);

        // DST_OUT erases what is already drawn beneath it. A software layer gives the view its own
        // bitmap, so the circle clears only this view's rectangle and not the content behind the
        // view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        valueAnimator = ValueAnimator.ofInt(0, 360);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // arcRect is cached across draws and is dropped here so it can be rebuilt from the new
        // measured size.
        if (isSizeChanged) {
            arcRect = null;
            isSizeChanged = false;
        }
        canvas.drawRect(0, 0, measuredWidth, measuredHeight, normalPaint);
        canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, measuredWidth / 2f, dstOutPaint);
        if (arcRect == null) {
            // The square is centred vertically with side equal to the width and inset by half the
            // stroke, so the stroke stays inside the hole. With width 300, height 500 and
            // ARC_WIDTH 12, it spans (6, 106) to (294, 394).
            arcRect = new RectF(ARC_WIDTH / 2f, measuredHeight / 2f - measuredWidth / 2f + ARC_WIDTH / 2f,
                    measuredWidth - ARC_WIDTH / 2f, measuredHeight / 2f + measuredWidth / 2f - ARC_WIDTH / 2f);
        }
        // On Android's canvas, 270 degrees is the top of the circle, and a positive sweep runs
        // clockwise.
        canvas.drawArc(arcRect, ARC_START_DEGREE, arcSweepDegree, false, arcPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // True only when there was an earlier non-zero size. On first layout arcRect is still
        // null, so it is built on the first draw anyway.
        isSizeChanged = oldw != 0 && oldh != 0 && (oldw != w || oldh != h);
    }

    public void setHoloBackgroundColor(int color) {
        normalPaint.setColor(color);
        invalidate();
    }

    public void startProgress(int duration) {
        // A second call while the animation runs is ignored, so its duration cannot be changed
        // mid-run.
        if (valueAnimator.isStarted())
            return;
        valueAnimator.addUpdateListener(animation -> {
            arcSweepDegree = UnboxGuard.unboxInt((Integer) animation.getAnimatedValue());
            // postInvalidate schedules the redraw that picks up the new sweep.
            postInvalidate();
        });
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    public void stopProgress() {
        valueAnimator.removeAllUpdateListeners();
        valueAnimator.cancel();
        arcSweepDegree = 0;
    }
}
