/*
 * A select field built from one inflated TextView, exposing its text and its color. Attribute 1
 * gives the initial text and attribute 0 its color, which defaults to 0xCC000000 (black at 80
 * percent alpha).
 */
package com.valdanor.station.uikit.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class StationSelectView extends FrameLayout {

    private TextView textView;

    public StationSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public StationSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.station_view_select, this, true);
        textView = findViewById(R.id.tv_conponent_select_text);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StationSelectView);
        String text = typedArray.getString(1);
        // The color is applied only together with non-empty initial text; without text the
        // layout's own color stays.
        int color = typedArray.getColor(0, 0xCC000000);
        if (!TextUtils.isEmpty(text)) {
            NullSafeOps.safeSetText(textView, text);
            textView.setTextColor(color);
        }
        typedArray.recycle();
    }

    public String getText() {
        // A TextView never returns null text, so this gives an empty string rather than null.
        return textView.getText().toString();
    }

    public void setText(String text) {
        NullSafeOps.safeSetText(textView, text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextColor(ColorStateList color) {
        textView.setTextColor(color);
    }
}
