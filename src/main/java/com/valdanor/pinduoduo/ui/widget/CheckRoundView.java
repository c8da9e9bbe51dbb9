/*
 * Toggles a check mark on tap by showing one of two icon views from an inflated layout, and
 * reports each change to a listener. The constructor inflates the layout and looks up both icons
 * before reading attributes, because readAttributes writes text, color and size straight into
 * them. A click flips the chosen field through setChosen, which swaps the visible icon and then
 * calls the listener.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.widget.IconView;
import com.valdanor.station.R;

public class CheckRoundView extends FrameLayout {

    private IconView checkedIcon;
    private IconView uncheckedIcon;

    /**
     * Starts true, but no visibility is applied until setChosen first runs, so the icons show as
     * the inflated layout leaves them and the first click sets it to false.
     */
    private boolean chosen = true;

    /**
     * At most one listener is held; setCallback replaces it and null removes it.
     */
    private OnChosenListener callback;

    public interface OnChosenListener {
        void onChosenChanged(boolean chosen);
    }

    public CheckRoundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckRoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckRoundView);
        String iconText = typedArray.getString(0);
        String uncheckedIconText = typedArray.getString(3);
        // Whether each color attribute is present is recorded before the array is recycled, so
        // any ARGB color, including opaque ones whose int is negative, is applied.
        boolean hasIconTextColor = typedArray.hasValue(1);
        boolean hasUncheckedIconColor = typedArray.hasValue(4);
        int iconTextColor = typedArray.getColor(1, -1);
        int uncheckedIconColor = typedArray.getColor(4, -1);
        // -1 marks a missing size, so an explicit size of 0 is still applied.
        int iconSize = typedArray.getDimensionPixelSize(2, -1);
        typedArray.recycle();

        // An empty or absent string keeps the icon text that the inflated layout gives.
        if (!TextUtils.isEmpty(iconText)) {
            checkedIcon.setText(iconText);
        }
        if (!TextUtils.isEmpty(uncheckedIconText)) {
            uncheckedIcon.setText(uncheckedIconText);
        }
        if (hasIconTextColor) {
            checkedIcon.setTextColor(iconTextColor);
        }
        if (hasUncheckedIconColor) {
            uncheckedIcon.setTextColor(uncheckedIconColor);
        }
        if (iconSize >= 0) {
            // The pixel size is passed to setTextSize in pixel units.
            checkedIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
            uncheckedIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
        }
    }

    private void initViews() {
        NullSafeOps.safeViewInflate(getContext(), R.layout.app_base_view_check_round, this);
        checkedIcon = (IconView) findViewById(R.id.iv_checked);
        uncheckedIcon = (IconView) findViewById(R.id.iv_unchecked);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChosen(!chosen);
            }
        });
    }

    public void setCallback(OnChosenListener callback) {
        this.callback = callback;
    }

    /**
     * The listener is called on every call, including programmatic calls and calls that repeat the
     * current value.
     */
    public void setChosen(boolean chosen) {
        this.chosen = chosen;
        if (chosen) {
            checkedIcon.setVisibility(VISIBLE);
            uncheckedIcon.setVisibility(GONE);
        } else {
            checkedIcon.setVisibility(GONE);
            uncheckedIcon.setVisibility(VISIBLE);
        }
        if (callback != null) {
            callback.onChosenChanged(this.chosen);
        }
    }
}
