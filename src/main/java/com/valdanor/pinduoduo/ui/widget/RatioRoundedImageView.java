/*
 * A rounded-corner image view from the RoundedImageView library that sizes itself like
 * RatioImageView, with height equal to exact width times ratio.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;
import com.valdanor.station.R;

public class RatioRoundedImageView extends RoundedImageView {
    private float ratio = 1.0f;

    public RatioRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RatioRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Reads RatioImageView's styleable, so both views share the same ratio attribute,
        // defaulting to 1.
        TypedArray typedArrayObj = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        if (typedArrayObj != null) {
            ratio = typedArrayObj.getFloat(0, 1.0f);
            typedArrayObj.recycle();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width exactly 300 with ratio 1.5 yields an exact height of 450; any other width mode
        // passes the height spec through unchanged.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                        ? MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * ratio), MeasureSpec.EXACTLY)
                        : heightMeasureSpec
        );
    }

    /**
     * Does not request a layout; the ratio is used on the next measure.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
