/*
 * Filter tab label with an arrow icon, drawn in one of three states. The title and elder mode come
 * from XML attributes at construction, and elder mode selects the layout. setStatus repaints the
 * text color and icon and records the state. A CLICK on a tab that is already SELECT keeps the
 * selected color and leaves the status as SELECT. refresh turns a lingering CLICK back to NORMAL
 * and repaints.
 */
package com.valdanor.station.station_packet.view;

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

public class FilterItemView extends RelativeLayout {
    TextView titleView;
    ImageView iconView;
    private FilterStatus status = FilterStatus.NORMAL;
    private boolean elderMode;

    public FilterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FilterItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        String title = "";
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilterItemView);
            // Reads the FilterItemView styleable by index: index 1 is the title and index 0 is the
            // elder-mode flag, which defaults to false.
            title = typedArray.getString(1);
            elderMode = typedArray.getBoolean(0, false);
            typedArray.recycle();
        }

        int layoutId = elderMode ? R.layout.view_filter_tab_item_elder : R.layout.view_filter_tab_item;
        LayoutInflater.from(context).inflate(layoutId, this, true);

        this.titleView = findViewById(R.id.tv_title);
        // The title attribute is optional; when it is missing or empty, the layout's own text
        // stays.
        if (!TextUtils.isEmpty(title) && titleView != null) {
            NullSafeOps.safeSetText(titleView, title);
        }
        iconView = findViewById(R.id.iv_arrow);
    }

    private static void applyText(String text, TextView view) {
        NullSafeOps.safeSetText(view, text);
    }

    public void refresh() {
        // CLICK is transient; SELECT and NORMAL are repainted as they are.
        if (status == FilterStatus.CLICK) {
            status = FilterStatus.NORMAL;
        }
        setStatus(status);
    }

    public void setStatus(FilterStatus status) {
        // Without a title view nothing is repainted, but the requested status is still recorded
        // below.
        if (titleView != null) {
            switch (status) {
                // Both CLICK branches show the checked icon; only the text color depends on
                // whether the tab was already selected.
                case CLICK:
                    if (this.status == FilterStatus.SELECT) {
                        titleView.setTextColor(getResources().getColor(R.color.pdd_station_main_color));
                        iconView.setImageResource(R.drawable.icon_filter_checked);
                        // Returning here skips the final assignment, so the status stays SELECT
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
                    this.status = FilterStatus.SELECT;
                    return;
                case NORMAL:
                    titleView.setTextColor(ColorParser.parseColor("#99000000"));
                    iconView.setImageResource(R.drawable.icon_filter);
                    break;
            }
        }
        this.status = status;
    }

    public void setText(final String text) {
        ConsumerUtil.acceptOnUiThread(titleView, view -> applyText(text, view));
    }

    public enum FilterStatus {
        // 点击
        CLICK,
        // 已选择
        SELECT,
        // 未点击
        NORMAL
    }
}
