/*
 * A small text tag with a linear gradient background, whose colors come from XML attributes or
 * from bind(label). applyStyle rebuilds the background from station_bg_gradient_tag with the
 * current start and end colors, and it also sets fixed padding, 12dp text and centered gravity.
 * The color setters only store values, which show the next time applyStyle runs; bind calls it
 * after setting them.
 */
package com.valdanor.station.rural.foundation.label;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.station.R;

/**
 * 渐变背景标签
 */
public class RuralGradientTagTextView extends AppCompatTextView {

    /**
     * 2dp converted to pixels, used as the left and right padding only.
     */
    private final int horizontalPadding = ScreenUtil.dip2px(2f);

    private int startColor;

    private int endColor;

    public RuralGradientTagTextView(Context context) {
        this(context, null);
    }

    public RuralGradientTagTextView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RuralGradientTagTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Without attrs, as with the one-argument constructor that LabelViewBuilder uses, both
        // colors stay 0 until bind sets them.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GradientTagTextView);
            // Styleable index 1 supplies the start color and index 0 the end color, each with a
            // color resource as its default.
            startColor = ta.getColor(1, context.getResources().getColor(R.color.pdd_station_gradient_def_start));
            endColor = ta.getColor(0, context.getResources().getColor(R.color.pdd_station_gradient_def_end));
            ta.recycle();
        }

        applyStyle();
    }

    private void applyStyle() {
        setIncludeFontPadding(false);

        GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.station_bg_gradient_tag);
        if (gradientDrawable != null && gradientDrawable.getConstantState() != null) {
            // A mutated copy of the constant state is colored, so the shared resource drawable and
            // other tags keep their own colors.
            gradientDrawable = (GradientDrawable) gradientDrawable.getConstantState().newDrawable().mutate();
            gradientDrawable.setColors(new int[]{startColor, endColor});
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gradientDrawable.setOrientation(GradientDrawable.Orientation.BR_TL);
        }

        // When no drawable was loaded, the resource is fetched again. A drawable without a
        // constant state is used as loaded, without the gradient colors.
        setBackgroundDrawable(null == gradientDrawable
                ? (GradientDrawable) getContext().getResources().getDrawable(R.drawable.station_bg_gradient_tag)
                : gradientDrawable);

        setPadding(horizontalPadding, 0, horizontalPadding, 0);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        setGravity(Gravity.CENTER);
    }

    public RuralGradientTagTextView setStartColor(int startColor) {
        this.startColor = startColor;
        return this;
    }

    public RuralGradientTagTextView setEndColor(int endColor) {
        this.endColor = endColor;
        return this;
    }

    public RuralGradientTagTextView bind(RuralLabelDtoEntity label) {
        if (label == null) {
            return this;
        }

        // The label's color strings are parsed with white, and the default gradient colors, passed
        // as the defaults.
        setTextColor(ColorUtil.parseColorOrDefault(label.textColor, getResources().getColor(R.color.white)));
        setStartColor(ColorUtil.parseColorOrDefault(label.startColor, getResources().getColor(R.color.pdd_station_gradient_def_start)));
        setEndColor(ColorUtil.parseColorOrDefault(label.endColor, getResources().getColor(R.color.pdd_station_gradient_def_end)));
        setText(label.text);

        // Re-applying the style is needed because the setters above do not repaint the background.
        applyStyle();

        return this;
    }
}
