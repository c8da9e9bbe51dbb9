/*
 * An AppCompat ImageView whose height is its exact width times a ratio, and which paints a color
 * over itself while selected.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.valdanor.station.R;

public class RatioImageView extends AppCompatImageView {
    /**
     * Read from the styleable's first attribute, defaulting to 1 (square).
     */
    private float ratio = 1.0f;
    /**
     * Subclasses can set this to fall back to normal measuring.
     */
    protected boolean ignoreRatio = false;

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context,attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context,attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArrayObj = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        if (typedArrayObj != null) {
            ratio = typedArrayObj.getFloat(0, 1.0f);
            typedArrayObj.recycle();
        }
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isSelected()) {
            // Drawn after the image, so the color covers it.
            canvas.drawColor(getContext().getResources().getColor(R.color.app_base_shade_5per));
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ignoreRatio) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Only an exact width drives the height: width 400 with ratio 0.5 gives an exact
            // height of 200; other width modes keep the given height spec.
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                            ? MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * ratio), MeasureSpec.EXACTLY)
                            : heightMeasureSpec);
        }
    }

    /**
     * No layout is requested here, so the new ratio applies at the next measure pass.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
