/*
 * Draws a circular progress ring: a full-circle track and a clockwise arc starting at 12 o'clock
 * whose sweep is the progress fraction times 360 degrees. Stroke width and colours are fixed in
 * code at construction, and the arc rectangle is fitted inside the view so the stroke stays within
 * its bounds.
 */
package com.valdanor.station.uikit.widgets.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条
 */
public class CircleProgressBar extends View {

    private int trackColor; // 轨道颜色
    private int progressColor; // 进度条颜色
    private float strokeWidth; // 进度条宽度

    private Paint trackPaint = new Paint(); // 背景轨道画笔
    private Paint progressPaint = new Paint(); // 进度条画笔

    private float progress = 0; // 进度
    private float radius;
    private RectF arcRect = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs);
        initPaints();
    }

    /**
     * 初始化属性
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // Raw pixel width, not converted from dp.
        strokeWidth = 10;
        trackColor = Color.TRANSPARENT;
        // Opaque white, including the alpha bits, so the progress arc is visible.
        progressColor = 0xFFFFFFFF;
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    private void updateArcRect() {
        int width = getWidth();
        int height = getHeight();
        // The radius is shrunk by half the stroke so the stroke's outer edge touches the shorter
        // side. Example: a 100x80 view with stroke 10 gives radius 35 and rect (15, 5, 85, 75),
        // centred at (50, 40).
        radius = Math.min(width, height) / 2f - strokeWidth / 2;
        arcRect.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateArcRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle is computed lazily on the first draw that has a positive radius. It is
        // recomputed in onSizeChanged after a size change.
        if (radius <= 0) {
            updateArcRect();
        }

        // 绘制背景轨道
        if (trackColor != Color.TRANSPARENT) {
            canvas.drawArc(arcRect, 0, 360, false, trackPaint);
        }

        // 根据进度绘制进度条
        if (progress > 0) {
            // -90 starts at the top; progress is a fraction, so 0.25 sweeps 90 degrees to the 3
            // o'clock position, and values of 0 or below draw nothing.
            canvas.drawArc(arcRect, -90, progress * 360, false, progressPaint);
        }
    }

    /**
     * Expects a fraction, not a percentage; postInvalidate lets this be called from a non-UI
     * thread.
     */
    public void setProgressPercent(float progress) {
        this.progress = progress;
        postInvalidate();
    }
}
