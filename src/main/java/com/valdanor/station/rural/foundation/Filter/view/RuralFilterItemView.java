/*
 * Filter tab cell with a title and an icon whose colours and image follow a three-state
 * ItemStatus. init inflates the layout and applies the optional title and single-line attributes
 * from XML. setStatus paints a state and stores it, but a CLICK on an item that is already
 * selected keeps the selected look and state. refreshStatus turns a leftover CLICK back to NORMAL.
 * setText routes title updates through ConsumerUtil.acceptOnUiThread.
 */
package com.valdanor.station.rural.foundation.Filter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.ConsumerUtil;

public class RuralFilterItemView extends RelativeLayout {

    TextView titleView;
    ImageView iconView;
    /**
     * Starts as NORMAL and changes only through setStatus.
     */
    private ItemStatus status = ItemStatus.NORMAL;

    public RuralFilterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RuralFilterItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.rural_filter_tab_item, this, true);
        titleView = findViewById(R.id.tv_title);
        iconView = findViewById(R.id.iv_down);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RuralFilterItemView);
            String text = a.getString(R.styleable.RuralFilterItemView_tab_title);
            // A missing or empty attribute keeps whatever title the inflated layout already has.
            if (!TextUtils.isEmpty(text)) {
                NullSafeOps.safeSetText(titleView, text);
            }
            // Defaults to a single line; false lifts the line limit entirely.
            boolean isSingleLine = a.getBoolean(R.styleable.RuralFilterItemView_tab_singleLine, true);
            titleView.setMaxLines(isSingleLine ? 1 : Integer.MAX_VALUE);
            // The TypedArray must be recycled once it has been read.
            a.recycle();
        }
    }

    private static void bindText(String text, TextView view) {
        NullSafeOps.safeSetText(view, text);
    }

    /**
     * Repaints the current state; for example, a CLICK tab goes back to NORMAL while a SELECT tab
     * stays SELECT.
     */
    public void refreshStatus() {
        if (status == ItemStatus.CLICK) {
            status = ItemStatus.NORMAL;
        }
        setStatus(status);
    }

    public ItemStatus getStatus() {
        return status;
    }

    public void setStatus(ItemStatus status) {
        switch (status) {
            case NORMAL:
                titleView.setTextColor(ColorParser.parseColor("#99000000"));
                iconView.setImageResource(R.drawable.icon_filter);
                break;
            case CLICK:
                // this.status still holds the previous state here, because the new one is stored
                // only at the end.
                if (this.status == ItemStatus.SELECT) {
                    // A selected item keeps its selected state while clicked
                    titleView.setTextColor(getResources().getColor(R.color.pdd_station_main_color));
                    iconView.setImageResource(R.drawable.icon_filter_checked);
                    // Returning early skips the assignment below, so the stored state stays SELECT
                    // instead of becoming CLICK.
                    return;
                } else {
                    titleView.setTextColor(getResources().getColor(R.color.black));
                    iconView.setImageResource(R.drawable.icon_filter_checked);
                }
                break;
            case SELECT:
                titleView.setTextColor(getResources().getColor(R.color.pdd_station_main_color));
                iconView.setImageResource(R.drawable.icon_filter_img);
                this.status = ItemStatus.SELECT;
                return;
        }
        // NORMAL, and CLICK on an unselected item, reach this line and become the stored state.
        this.status = status;
    }

    /**
     * RuralFilterTimeView sets its date labels through this method.
     */
    public void setText(String text) {
        ConsumerUtil.acceptOnUiThread(titleView, view -> {
            bindText(text, view);
        });
    }

    public enum ItemStatus {
        CLICK,
        SELECT,
        NORMAL;
    }
}
