/*
 * Renders a small tag as a text view whose background is a linear gradient, with an optional
 * stroke and rounded corners. Colors come from XML attributes, from the setters or from a
 * BannerStyleEntity. applyBackground rebuilds the drawable, padding, text size and gravity from
 * the current fields. Setter changes only appear the next time applyBackground runs, which happens
 * at construction and in bindEntity.
 */
package com.valdanor.station.uikit.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.station.R;
import com.valdanor.station.entity.BannerStyleEntity;

public class GradientTagTextView extends android.support.v7.widget.AppCompatTextView {
    private int startColor;
    private int endColor;
    private float cornerRadius;
    private int strokeColor;
    private int strokeWidth;
    /**
     * Two dp in pixels, used as the left and right padding.
     */
    private final int padding = ScreenUtil.dip2px(2);
    /**
     * Chooses between 16dp and 12dp text, but only takes effect on the next applyBackground call.
     */
    private boolean elderMode;

    public GradientTagTextView(Context context) {
        this(context, null);
    }

    public GradientTagTextView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * When the attribute set is null, such as with the one-argument constructor, startColor and
     * endColor stay 0 until they are set in code.
     */
    public GradientTagTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.GradientTagTextView);
            // Index 1 holds the start color and index 0 the end color; resource colors are used
            // when an attribute is absent.
            startColor = array.getColor(1, context.getResources().getColor(R.color.pdd_station_gradient_def_start));
            endColor = array.getColor(0, context.getResources().getColor(R.color.pdd_station_gradient_def_end));
            array.recycle();
        }
        applyBackground();
    }

    private void applyBackground() {
        setIncludeFontPadding(false);
        GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.station_bg_gradient_tag);
        if (gradientDrawable != null) {
            Drawable.ConstantState constantState = gradientDrawable.getConstantState();
            if (constantState != null){
                // A copy from the constant state, made mutable, is recolored, so other users of
                // the same drawable resource keep their original colors.
                gradientDrawable = (GradientDrawable) constantState.newDrawable().mutate();
                gradientDrawable.setColors(new int[] {startColor, endColor});
                gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                gradientDrawable.setOrientation(GradientDrawable.Orientation.BR_TL);
            }

            // strokeWidth is only set by bindEntity, so stroke and corner radius are applied only
            // after an entity with a positive width is bound.
            if (strokeWidth > 0) {
                gradientDrawable.setStroke(strokeWidth, strokeColor);
                gradientDrawable.setCornerRadius(cornerRadius);
            }
        }

        if (gradientDrawable == null) {
            // Used when ContextCompat returns null; this fallback keeps the resource's own colors.
            gradientDrawable = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.station_bg_gradient_tag);
        }
        //noinspection deprecation
        setBackgroundDrawable(gradientDrawable);
        setPadding(padding, 0, padding, 0);
        //设置字体大小，长辈模式为16dp，否则为12dp
        setTextSize( TypedValue.COMPLEX_UNIT_DIP, elderMode ? 16f : 12f);
        setGravity(Gravity.CENTER);

        if (strokeWidth > 0) {
            setIncludeFontPadding(false);
            // Layout params are usually null before the view is added to a parent, so the height
            // change only applies once the view has params.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Only stores the color; the background is redrawn on the next applyBackground call.
     */
    public GradientTagTextView setStartColor(int startColor) {
        this.startColor = startColor;
        return this;
    }

    public GradientTagTextView setEndColor(int endColor) {
        this.endColor = endColor;
        return this;
    }

    /**
     * bind entity setter.
     *
     * @param entity entity
     */
    public GradientTagTextView bindEntity(BannerStyleEntity entity) {
        if (entity == null) {
            return this;
        }
        // Each entity color falls back to the default resource color when it cannot be parsed.
        setTextColor(ColorUtil.parseColorOrDefault(entity.textColor, getResources().getColor(R.color.white)));
        setStartColor(ColorUtil.parseColorOrDefault(entity.startColor, getResources().getColor(R.color.pdd_station_gradient_def_start)));
        setEndColor(ColorUtil.parseColorOrDefault(entity.endColor, getResources().getColor(R.color.pdd_station_gradient_def_end)));
        setText(entity.text);
        // The fallback 0xFFFFFF has zero alpha, so an unparsable border color gives an invisible
        // stroke.
        strokeColor = ColorUtil.parseColorOrDefault(entity.borderColor, 0xFFFFFF);
        // The border width is scaled by density and rounded up, for example 3.0 × 0.5 = 1.5, which
        // becomes 2 px. A width of 0 gives no stroke.
        strokeWidth = (int) Math.ceil(ScreenUtil.getDisplayDensity() * entity.borderWidth);
        cornerRadius = ScreenUtil.dip2px(2);
        applyBackground();
        return this;
    }

    /**
     * Call before bindEntity; on its own this setter does not resize the text.
     */
    public void setNeedElderMode(boolean elderMode) {
        this.elderMode = elderMode;
    }
}
