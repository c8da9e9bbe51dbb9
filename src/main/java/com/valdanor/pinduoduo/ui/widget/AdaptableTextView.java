/*
 * Shrinks the text size one pixel at a time until the current text fits the view's inner width,
 * never going below 8 px. It runs again whenever the text or the width changes. Each pass starts
 * from the size captured at construction, so a shorter text can grow back up to that size.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 *  <b>会根据宽度自动调节字体大小的TextView.</b>
 */
@Deprecated
public class AdaptableTextView extends TextView {
    /**
     * originalTextSize is read once in initPaint and caps every search; minTextSize is the floor,
     * in pixels.
     */
    private float minTextSize, originalTextSize;
    private Paint paint;

    public AdaptableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public AdaptableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        // A copy of the view's Paint is used for measuring, so trial sizes don't change the drawn
        // text until the result is set.
        paint = new Paint();
        paint.set(getPaint());
        originalTextSize = getTextSize();
        minTextSize = 8;
    }

    private void adjustTextSize(String text, int viewWidth) {
        if (viewWidth > 0) {
            // Six extra pixels are held back beyond the padding; for example, a width of 200 with
            // 10 px padding on each side leaves 174 px.
            int availableWidth = viewWidth - getPaddingLeft()
                    - getPaddingRight() - 6;
            float trySize = originalTextSize;
            paint.setTextSize(trySize);
            while ((trySize > minTextSize)
                    && (paint.measureText(text) > availableWidth)) {
                // The loop stops at the floor even if the text is still too wide at that size.
                trySize -= 1;
                if (trySize <= minTextSize) {
                    trySize = minTextSize;
                    break;
                }
                paint.setTextSize(trySize);
            }
            // The pixel result is applied in pixels, so the size set is the one measured to fit.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before the first layout getWidth() is 0, so nothing is resized here; onSizeChanged
        // applies the size once a width is known.
        adjustTextSize(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            adjustTextSize(getText().toString(), w);
        }
    }

    public int px2sp(float pxValue) {
        // Divides by scaledDensity and rounds half up: 32 px at a scale of 3 gives 10.67 + 0.5,
        // truncated to 11.
        final float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
