/*
 * Keeps a bitmap's aspect ratio when the width is fixed, and tints the view while it is selected.
 * On API 19 and lower the constructor turns adjustViewBounds off, sets FIT_CENTER and raises
 * legacyMode, which onMeasure reads to compute the height itself. On newer releases it only turns
 * adjustViewBounds on and leaves measuring to the superclass.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class AdjustBoundsImageView extends AppCompatImageView {

    /**
     * Set only by the constructor and read only by onMeasure.
     */
    private boolean legacyMode = false;

    public AdjustBoundsImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAdjustBounds();
    }

    public AdjustBoundsImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initAdjustBounds();
    }

    private void initAdjustBounds() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            legacyMode = true;
            this.setAdjustViewBounds(false);
            this.setScaleType(ScaleType.FIT_CENTER);
        } else {
            this.setAdjustViewBounds(true);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // super.onDraw has already painted the image, so this low-alpha black fill lies over it as
        // the selection tint.
        if (isSelected()) {
            canvas.drawColor(0x0D000000);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (legacyMode && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            Drawable drawable = this.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                int intrinsicHeight = drawable.getIntrinsicHeight();
                int intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The height is the content width scaled by the bitmap's height-to-width
                    // ratio, plus vertical padding: a width of 400 with 10 px side padding and a
                    // 200x100 bitmap gives 380 * 100 / 200 = 190, passed on as an EXACTLY spec.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((((MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight()) - getPaddingLeft()) * intrinsicHeight) / intrinsicWidth + getPaddingTop() + getPaddingBottom(),
                            MeasureSpec.EXACTLY);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
