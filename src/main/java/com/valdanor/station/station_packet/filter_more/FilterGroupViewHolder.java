/*
 * Renders one titled group of filter options as a grid inside a list row. The constructor picks a
 * two- or three-column grid from elder mode alone. In elder mode it also shifts the title so it
 * lines up with the left inset that GridSpacingDecoration gives the grid. Each call to bindFilters
 * builds a new FilterContentAdapter and routes every item selection to the caller's
 * OnFilterSelectListener under the group's key. Depending on useSelectedValue, the listener gets
 * either the adapter's JSON state or the tapped entity's value.
 */
package com.valdanor.station.station_packet.filter_more;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.station_packet.FilterContentAdapter;
import com.valdanor.station.station_packet.entity.FilterStringEntity;
import com.valdanor.station.station_packet.view.GridSpacingDecoration;
import com.valdanor.station.station_packet.view.HorizontalSpacingDecoration;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import java.util.List;

public class FilterGroupViewHolder extends BaseViewHolder<Object> {

    private TextView titleView;
    private RecyclerView recyclerView;
    private FilterContentAdapter adapter;
    private GridLayoutManager layoutManager;

    private boolean useSelectedValue;
    private boolean elderMode;

    private int spanLimit;

    public FilterGroupViewHolder(View itemView, boolean useSelectedValue, int spanCount, boolean elderMode) {
        super(itemView);
        // The grid's column count depends only on elder mode (2 or 3); the spanCount argument is
        // kept separately as spanLimit and is handed to each FilterContentAdapter.
        int spanCount2 = elderMode ? 2 : 3;
        this.elderMode = elderMode;
        layoutManager = new GridLayoutManager(itemView.getContext(), spanCount2);

        titleView = (TextView) getCachedView(R.id.tv_filter_title);
        if (elderMode) {
            itemView.findViewById(R.id.tv_filter_title);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
            // This margin matches the outer inset in GridSpacingDecoration. For example, on a 1080
            // px wide display at density 3: (1080 × 0.8 − 774) / 2 = (864 − 774) / 2 = 45 px.
            double width = ScreenUtil.getDisplayWidth() * 0.8;
            params.leftMargin = (int) ((width - ScreenUtil.dip2px(258.0F)) / 2);
            titleView.setLayoutParams(params);
        }
        recyclerView = (RecyclerView) getCachedView(R.id.filter_more_recycler);
        this.useSelectedValue = useSelectedValue;
        this.spanLimit = spanCount;
    }


    public void bindFilters(List<FilterStringEntity> filterList, String title, String key, final OnFilterSelectListener listener) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(titleView, title);
        }

        // A fresh adapter per bind makes the callback capture this bind's key and listener. The
        // callback reads the adapter field, which is already assigned by the time any item is
        // tapped.
        adapter = new FilterContentAdapter(new FilterContentAdapter.FilterSelectListener() {
            @Override
            public void onItemSelected(FilterStringEntity entity) {
                if (useSelectedValue) {
                    // With useSelectedValue the listener gets the adapter's whole serialized
                    // selection instead of the single tapped value.
                    listener.onSelect(key, adapter.toJson());
                    return;
                }
                listener.onSelect(key, entity.getValue());
            }
        }, spanLimit);

        adapter.setElderMode(elderMode);
        adapter.setFixedWidth(elderMode);
        adapter.noPadding = true;
        adapter.setTrackInfo(extras);
        recyclerView.setAdapter(adapter);
        // Item decorations pile up on a RecyclerView, so a reused holder adds its decoration only
        // on the first bind.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(elderMode ? new GridSpacingDecoration() :
                    new HorizontalSpacingDecoration());
        }
        recyclerView.setLayoutManager(layoutManager);
        adapter.setItems(filterList, 4);

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        // An empty group collapses to zero height rather than being removed, so adapter positions
        // and view types stay unchanged.
        layoutParams.height = filterList.isEmpty() ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        itemView.setLayoutParams(layoutParams);
    }
}
