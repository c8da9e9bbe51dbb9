/*
 * Draws a row of filled circles, one per page, with the dot at the current index in the active
 * color and the others in the inactive color; nothing is drawn for zero or one page. Radius and
 * spacing start out scaled by the display's scaled density and can be overridden, and every setter
 * except setColors and setBoundsListener asks for a redraw. After drawing, the bounds are reset to
 * fit the row, and a registered listener is told of bounds changes through onBoundsChange.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class PageIndicatorDrawable extends Drawable{

    private int count;

    private int current;

    private float width;

    private float height;

    private int inactiveColor = 0xffffffff;

    private int activeColor = SafeCalls.parseColorSafely("#fe0100");

    private float radius;

    private float spacing;

    private float density;

    private Paint paint;

    private BoundsListener boundsListener;

    public interface BoundsListener {
        void onBoundsChanged(Rect bounds);
    }

    public PageIndicatorDrawable(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        density = context.getResources().getDisplayMetrics().scaledDensity;
        // Ten density-scaled units form the diameter and twenty form the gap. For example, density
        // 2 gives radius 10 px and spacing 40 px.
        radius = 10 * density / 2;
        spacing = 10 * 2 * density;
    }

    public void setColors(int inactiveColor, int activeColor) {
        this.inactiveColor = inactiveColor;
        this.activeColor = activeColor;
    }

    public void setBoundsListener(BoundsListener boundsListener) {
        this.boundsListener = boundsListener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (count <= 1)
            return;
        for (int i = 0; i < count; i++) {
            if (i == current) {
                paint.setColor(activeColor);
            } else {
                paint.setColor(inactiveColor);
            }
            // Each dot's center x steps by one diameter plus one gap, and center y equals the
            // radius so the dots touch the top edge. With r=10 and spacing=40, dot 2 is centered
            // at x=130.
            canvas.drawCircle(i * (radius * 2 + spacing) + radius, radius, radius, paint);
        }
        // resize the bounds to fit all dots in one row
        width = radius * 2 * count + spacing * (count - 1);
        // For 3 dots with r=10 and spacing=40, width is 60+80=140 and height is 20.
        height = radius * 2;
        setBounds(0, 0, (int) width, (int) height);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the anti-aliased circles are painted and the rest
        // stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void setCount(int count) {
        this.count = count;
        invalidateSelf();
    }

    public void setCurrent(int current) {
        // This call needs a non-zero count set first, because a count of 0 throws
        // ArithmeticException. Values wrap, so with count 3, setCurrent(4) selects 1. A negative
        // value stays negative, and then no dot matches.
        this.current = current % count;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (boundsListener != null) {
            boundsListener.onBoundsChanged(bounds);
        }
    }
}
