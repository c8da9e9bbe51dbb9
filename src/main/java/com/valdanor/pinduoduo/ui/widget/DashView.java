/*
 * onMeasure records the width and height less padding and sizes the view to that length by the
 * stroke width. onDraw then calls drawVertical when the orientation is 1 and drawHorizontal
 * otherwise, and each steps one dash plus one gap at a time up to the recorded length.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.pinduoduo.app_base_ui.R;

/**
 * Draws a dashed line along its width or its height, sized to the stroke width across. The
 * dash, gap, stroke width, color and orientation come from the layout's attributes.
 */
public class DashView extends View {
    private Paint paint;
    private float dashLength;
    private float gap;
    private float strokeWidth;
    private int orientation; // 0为水平，1为垂直

    private int horizontalLength;
    private int verticalLength;

    public DashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DashView);
        // getDimension returns pixels, so the fallbacks of 10, 5 and 2 are pixel values, not dp.
        dashLength = typedArray.getDimension(R.styleable.DashView_dashLength, 10);
        gap = typedArray.getDimension(R.styleable.DashView_dashGap, 5);
        strokeWidth = typedArray.getDimension(R.styleable.DashView_dashStrokeWidth, 2);
        orientation = typedArray.getInt(R.styleable.DashView_dashOrientation, 0);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(typedArray.getColor(R.styleable.DashView_dashColor, Color.GRAY));
        paint.setStrokeWidth(strokeWidth);
        typedArray.recycle();
    }

    public void drawHorizontal(Canvas canvas) {
        // save and restore undo the translations that pile up in the loop, so later drawing on
        // this canvas is not shifted.
        canvas.save();

        float[] points = new float[]{0, 0, dashLength, 0};
        canvas.translate(0, strokeWidth / 2); // 把原点下移半个线宽，防止从this边缘开始绘制
        // The loop variable only counts; the canvas translation moves each dash. A dash starts at
        // each multiple of dash plus gap up to the length, so 100 px with 10 px dashes and 5 px
        // gaps gives starts 0, 15, ..., 90, seven dashes.
        for (float i = 0; i <= horizontalLength; i += (dashLength + gap)) {
            canvas.drawLines(points, paint);
            canvas.translate(dashLength + gap, 0);
        }

        canvas.restore();
    }

    public void drawVertical(Canvas canvas) {
        canvas.save();

        float[] points = new float[]{0, 0, 0, dashLength};
        canvas.translate(strokeWidth / 2, 0); // 把原点右移半个线宽，防止从this边缘开始绘制
        for (float i = 0; i <= verticalLength; i += (dashLength + gap)) {
            canvas.drawLines(points, paint);
            canvas.translate(0, dashLength + gap);
        }

        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (orientation == 1) {
            // vertical
            drawVertical(canvas);
        } else {
            // horizontal
            drawHorizontal(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec size is used whatever its mode, so with wrap_content the line takes all the
        // space offered: an AT_MOST width of 300 with 10 px side padding gives 280.
        horizontalLength = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        verticalLength = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        if (orientation == 0) {
            // horizontal
            setMeasuredDimension(horizontalLength, (int) strokeWidth);
        } else {
            // vertical
            setMeasuredDimension((int) strokeWidth, verticalLength);
        }
    }
}
