package com.valdanor.pinduoduo.safemode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

/**
 * ImageView that can also show a circle progress bar.
 * In modes 0 and 2 it draws like a normal ImageView,
 * in any other mode it draws the circle progress bar.
 */
public class FixImageView extends ImageView {

    // Current fix mode
    private int fixMode = 0;
    // There are 2 colors.
    // backgroundColor is the one behind the progress part, and initialized with gray color.
    // progressColor is the color of the progress part, and initialized with green color.
    // The percent of progress, default is 0.
    private float percent = 0.0f;
    // The color used by circle background
    private int backgroundColor = SafeCalls.parseColorSafely("#fafafa");
    // The color used by circle progressbar
    private int progressColor = SafeCalls.parseColorSafely("#37ba38");
    // Line Width for circle progress bar
    private int strokeWidth = 24;

    // progress bar radius, default to 100 * 2 = 200
    private int radius = 200;

    // handle to progress bar
    private RectF arcRect;
    private Paint paint;

    public FixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readDimensions(context);
    }

    public FixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readDimensions(context);
    }

    /**
     * Draw the contents of this view.
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // radius minus some radius to make circle not to full of the canvas.
        int finalRadius;

        // Modes 0 and 2 draw the plain image; every other value draws the progress ring.
        switch (fixMode) {
            case 0:
                super.onDraw(canvas);
                break;
            case 2:
                super.onDraw(canvas);
                break;
            default:
                // The centre comes from the width alone, so the ring assumes a square view.
                int center = getWidth() / 2;
                // The stroke is subtracted so the ring sits inside the radius; for example radius
                // 200 and stroke 24 gives a drawn radius of 176.
                finalRadius = radius - strokeWidth;

                // The rect is allocated once, on the first ring draw, and its bounds are updated
                // on every draw so the arc follows width and setRadius changes like drawCircle.
                if (null == paint) {
                    paint = new Paint();
                    arcRect = new RectF();
                }
                arcRect.set(center - finalRadius, center - finalRadius, center + finalRadius, center + finalRadius);
                paint.setColor(backgroundColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setAntiAlias(true);
                // 圆头
                paint.setStrokeCap(Paint.Cap.ROUND);
                // draw background circle
                canvas.drawCircle(center, center, finalRadius, paint);
                // update paint color;
                paint.setColor(progressColor);
                // We starts angle at 270, meaning 12 O'clock
                canvas.drawArc(arcRect, 270, (percent / 100) * 360, false, paint);
                // Example: percent 50 sweeps 180 degrees from 12 o'clock; values over 100 sweep
                // past a full turn.
                break;
        }
    }

    /**
     * Return the current fix mode.
     *
     * @return current fix mode.
     */
    public int getFixMode() {
        return fixMode;
    }

    /**
     * Set the current fix mode then redraw the view.
     *
     * @param mode Current fix mode index.
     */
    public void setFixMode(int mode) {
        this.fixMode = mode;
        // postInvalidate allows calls from any thread, since the mode is set from handler posts.
        postInvalidate();
    }

    /**
     * Set the percent of the circle progressbar.
     *
     * @param percent The percent of progressbar.
     */
    public void setPercent(float percent) {
        this.percent = percent;
        // Also safe off the UI thread.
        this.postInvalidate();
    }

    /**
     * No invalidate here; the new radius applies to the arc rect on the next draw.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    private void readDimensions(Context context) {
        // Overrides the field defaults, so the defaults only matter if this is skipped.
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.lib_safe_mode_stroke_width);
        radius = context.getResources().getDimensionPixelSize(R.dimen.lib_safe_mode_radius);
    }
}
