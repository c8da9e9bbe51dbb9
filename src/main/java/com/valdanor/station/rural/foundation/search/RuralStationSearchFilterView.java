/*
 * Shows a row of four filter labels, keeps exactly one selected (the first to start with) and
 * reports which one is chosen. initViews inflates the layout and collects the labels in order. It
 * applies the optional background and text color attributes to each label and sends every label's
 * click to selectFilter. selectFilter and setFilterViewSelect both walk the list, mark only the
 * target as selected and pass its 0-based index to the listener. getSearchType reads the same
 * selection back as a 1-based number.
 */
package com.valdanor.station.rural.foundation.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索过滤栏控件
 */
public class RuralStationSearchFilterView extends FrameLayout {
    /**
     * The order in which initViews adds the labels sets the index passed to the listener and the
     * number returned by getSearchType.
     */
    private final List<TextView> filterViews = new ArrayList<>(3);
    private RuralStationSearchFilterView.OnSelectedListener selectedListener;

    public RuralStationSearchFilterView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context, attr);
    }

    public RuralStationSearchFilterView(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
        initViews(context, attr);
    }

    private void initViews(Context context, AttributeSet attr) {
        LayoutInflater.from(context).inflate(R.layout.rural_station_view_search_bar_filter, this, true);

        // The first label starts selected, so a visible view returns 1 from getSearchType before
        // any click; no listener is told about this default.
        findViewById(R.id.tv_search_all).setSelected(true);
        filterViews.add(findViewById(R.id.tv_search_all));
        filterViews.add(findViewById(R.id.tv_search_domestic));
        filterViews.add(findViewById(R.id.tv_search_global));
        filterViews.add(findViewById(R.id.tv_search_ddp));

        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.StationSearchFilterView);
        // -1 marks a missing attribute, so the loop replaces a label's background only when
        // attribute 0 holds a resource id.
        int backgroundRes = typedArray.getResourceId(0, -1);
        ColorStateList textColor = typedArray.getColorStateList(1);
        //遍历filter view列表给每一种view赋值
        for (final TextView filterView : filterViews) {
            if (backgroundRes != -1) {
                filterView.setBackgroundResource(backgroundRes);
            }
            if (textColor != null) {
                filterView.setTextColor(textColor);
            }
            filterView.setOnClickListener(view -> selectFilter(filterView, view));
        }
        typedArray.recycle();
    }

    private void selectFilter(TextView selectedView, View view) {
        //重置所有的view状态
        for (int i = 0; i < NullSafeOps.safeListSize(filterViews); i++) {
            TextView filterView = NullSafeOps.safeListGet(filterViews, i);
            // Exactly one label ends up selected; clicking the label that is already selected
            // still reports its index again.
            filterView.setSelected(filterView == selectedView);
            //对最终选中的view，发送选中事件
            if (filterView.isSelected() && selectedListener != null) {
                // The listener runs inside the loop as soon as the selected label is reached, so
                // labels after it have not been updated yet at that moment.
                selectedListener.onSelected(i);
            }
        }
    }

    /**
     * 获取当前的搜索类型
     *
     * @return 选中项的序号（从1开始），控件不可见或无选中项时返回-1
     */
    public int getSearchType() {
        // Example: with the third label selected, i is 2 and the method returns 3. A hidden or
        // gone view returns -1 even though a label is still selected.
        if (getVisibility() == View.VISIBLE) {
            for (int i = 0; i < NullSafeOps.safeListSize(filterViews); i++) {
                TextView filterView = NullSafeOps.safeListGet(filterViews, i);
                if (filterView != null && filterView.isSelected()) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * 设置当前选中的搜索类型
     *
     * @param selectedIndex 选中项的下标（从0开始）
     */
    public void setFilterViewSelect(int selectedIndex) {
        //重置所有的view状态
        for (int i = 0; i < NullSafeOps.safeListSize(filterViews); i++) {
            TextView filterView = NullSafeOps.safeListGet(filterViews, i);
            // An index outside 0 to 3 leaves no label selected and calls no listener; after that,
            // getSearchType returns -1.
            filterView.setSelected(selectedIndex == i);
            if (filterView.isSelected() && selectedListener != null) {
                selectedListener.onSelected(i);
            }
        }
    }

    public void setSelectedListener(OnSelectedListener listener) {
        this.selectedListener = listener;
    }

    public interface OnSelectedListener {
        void onSelected(int type);
    }
}
