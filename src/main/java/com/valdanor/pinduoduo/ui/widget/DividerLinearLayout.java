/*
 * Reads the divider height and color once in readAttributes; the setters replace them, and onDraw
 * paints a full-width rectangle of that height flush with the bottom edge. Nothing is drawn while
 * the height is zero or negative or the color is 0.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valdanor.station.R;

/* LinearLayout that draws a divider line along its bottom edge */
public class DividerLinearLayout extends LinearLayout {
    private int dividerHeight = 0;
    private int dividerColor = 0;

    private Paint dividerPaint = new Paint();

    public DividerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public DividerLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.DividerLinearLayout);
        if (typedArray == null) return;
        dividerHeight = typedArray.getDimensionPixelSize(1, 0);
        dividerColor = typedArray.getColor(0, 0);
        typedArray.recycle();
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both values default to 0, so with neither attribute set the divider is skipped; a color
        // of 0 is fully transparent in any case.
        if (dividerHeight <= 0) return;
        if (dividerColor == 0) return;
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        dividerPaint.setColor(dividerColor);

        // For a 100 px tall layout with a 2 px divider the rectangle spans y 98 to 100. Children
        // are drawn after onDraw, so a child that reaches the bottom edge covers the line.
        canvas.drawRect(0, height - dividerHeight, width, height, dividerPaint);
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }
}
