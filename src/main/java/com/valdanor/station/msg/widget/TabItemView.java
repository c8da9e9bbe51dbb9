/*
 * Builds one tab from an inflated layout holding a title, an indicator and a badge view. init
 * reads the selected color, unselected color, title text and initial selected flag from the
 * TabItemView styleable, then applies them through setText and setSelect. Both setters can also be
 * called later to restyle the tab.
 */
package com.valdanor.station.msg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;

public class TabItemView extends LinearLayout {

    private TextView titleView;
    private View indicatorView;
    private TextView badgeView;
    private boolean selected;
    private int unselectedColor;
    private int selectedColor;

    public TabItemView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public TabItemView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        // With attachToRoot true, inflate returns this view itself, so the params below are the
        // tab's own layout params, forced to wrap content (-2) in both directions.
        View view = LayoutInflater.from(context).inflate(R.layout.station_tab_item, this, true);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(-2, -2);
        } else {
            params.width = -2;
            params.height = -2;
        }
        view.setLayoutParams(params);
        titleView = view.findViewById(R.id.title);
        indicatorView = view.findViewById(R.id.indicator);
        badgeView = view.findViewById(R.id.badge_view);

        // The numeric indexes follow the attribute order in R.styleable.TabItemView: 0 is the
        // selected flag, 1 the selected color, 2 the text and 3 the unselected color.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TabItemView);
        selectedColor = array.getColor(1, Color.WHITE);
        unselectedColor = array.getColor(3, SafeCalls.parseColorSafely("#99FFFFFF"));
        String text = array.getString(2);
        selected = array.getBoolean(0, false);
        setText(text);
        setSelect(selected);
        // Recycle only after the last read from the array; any read after this point is invalid.
        array.recycle();
    }

    /**
     * When selected, the title takes selectedColor and the indicator is shown filled with the same
     * color. When unselected, the indicator goes INVISIBLE rather than GONE, so it keeps its
     * space. Each view is null-checked because findViewById returns null when the layout lacks
     * that id.
     */
    public void setSelect(boolean selected) {
        this.selected = selected;
        if (selected) {
            if (titleView != null) {
                titleView.setTextColor(selectedColor);
            }
            if (indicatorView != null) {
                NullSafeOps.safeSetVisibility(indicatorView, View.VISIBLE);
                indicatorView.setBackgroundColor(selectedColor);
            }
        } else {
            if (titleView != null) {
                titleView.setTextColor(unselectedColor);
            }
            if (indicatorView != null) {
                NullSafeOps.safeSetVisibility(indicatorView, View.INVISIBLE);
            }
        }
    }

    public void setText(String text) {
        if (titleView != null) {
            NullSafeOps.safeSetText(titleView, text);
        }
    }
}
