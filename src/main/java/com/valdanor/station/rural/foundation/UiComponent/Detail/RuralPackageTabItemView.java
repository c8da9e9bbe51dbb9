/*
 * Tab header widget inflated from rural_package_tab_item: a title text with an underline view
 * below it. Colors, text and the starting state are read from XML attributes once, in the
 * constructor. After that, setSelect swaps the title color and shows or hides the underline, and
 * setText replaces the title.
 */
package com.valdanor.station.rural.foundation.UiComponent.Detail;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;

public class RuralPackageTabItemView extends LinearLayout {

    private TextView titleView;

    private View lineView;

    private int selectedColor;

    private int unselectedColor;

    private int underlineColor;

    private String text;

    private boolean selected;

    public RuralPackageTabItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RuralPackageTabItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // With attachToRoot true, inflate returns this view itself, so the block below sets this
        // view's own layout params to wrap content in both directions.
        View contentView = LayoutInflater.from(context).inflate(R.layout.rural_package_tab_item,this, true);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        contentView.setLayoutParams(layoutParams);
        titleView = contentView.findViewById(R.id.tv_title);
        lineView = contentView.findViewById(R.id.v_line);

        // Attributes are read by raw indices 0 to 4, so each index must match the position of its
        // attribute in the PackageTabItemView styleable.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.PackageTabItemView);
        // The selected and unselected colors share one default. With neither attribute set, the
        // title color never changes and only the underline marks the selected tab.
        selectedColor = obtainStyledAttributes.getColor(2,
                SafeCalls.parseColorSafely("#FF333333"));
        unselectedColor = obtainStyledAttributes.getColor(4,
                SafeCalls.parseColorSafely("#FF333333"));
        underlineColor = obtainStyledAttributes.getColor(0,
                SafeCalls.parseColorSafely("#FFE02E24"));
        this.text = obtainStyledAttributes.getString(3);
        this.selected = obtainStyledAttributes.getBoolean(1, false);
        // Both calls run before recycle, and they need the titleView and lineView found above.
        setText(this.text);
        setSelect(this.selected);
        obtainStyledAttributes.recycle();
    }

    public void setSelect(boolean select) {
        this.selected = select;
        if (select) {
            titleView.setTextColor(selectedColor);
            NullSafeOps.safeSetVisibility(lineView, View.VISIBLE);
            lineView.setBackgroundColor(underlineColor);
        } else {
            titleView.setTextColor(unselectedColor);
            // INVISIBLE rather than GONE keeps the underline's space, so the tab height stays the
            // same in both states. The underline's color is set only when the tab is selected.
            NullSafeOps.safeSetVisibility(lineView, View.INVISIBLE);
        }
    }

    public void setText(String text) {
        NullSafeOps.safeSetText(titleView, text);
    }
}
