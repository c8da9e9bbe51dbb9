/*
 * A LinearLayout that, after its normal drawing, paints a light grey strip along its bottom edge,
 * one dp high by default and inset by the left and right padding.
 */
package com.valdanor.station.pop_repo.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class UnderLineLinearlayout extends LinearLayout {

    private Rect rect = new Rect();
    private Paint paint = new Paint();

    /**
     * 底部线条的高度，默认1dp
     */
    private int lineHeight = ScreenUtil.dip2px(1.0f);

    public UnderLineLinearlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(0xffefedee);
        // LinearLayout normally skips onDraw when it has no background, so without this call the
        // line would never be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect spans from the left padding to the width minus the right padding, covering the
        // bottom lineHeight pixels.
        rect.set(getPaddingLeft(), getHeight() - lineHeight, getWidth() - getPaddingRight(), getHeight());
        canvas.drawRect(rect, paint);
    }
}
