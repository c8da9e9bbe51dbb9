/*
 * Binds one titled section of filter options into a three-column grid inside a list row. Each bind
 * builds a new FilterAdapter whose selection callback sends the section key to a
 * FilterSelectListener. It sends either all codes the adapter marks selected or only the tapped
 * item's code. A row with no items collapses to zero height, and a non-empty row gets wrap-content
 * height and visibility back.
 */
package com.valdanor.station.rural.foundation.Filter.filter_more;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.Filter.FilterAdapter;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;
import com.valdanor.station.rural.foundation.Filter.view.SpaceItemDecoration;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import java.util.List;

public class FilterMoreViewHolder extends BaseViewHolder<Object> {

    private TextView titleView;
    private RecyclerView recyclerView;
    private FilterAdapter filterAdapter;
    private GridLayoutManager layoutManager;
    /**
     * When true, a tap reports every code the adapter holds as selected; when false, only the
     * tapped item's code.
     */
    private boolean selectByAdapter;
    /**
     * Passed to each new FilterAdapter as its selection limit; the one-argument constructor uses
     * Integer.MAX_VALUE, which in effect means no limit.
     */
    private int maxSelectCount;

    public FilterMoreViewHolder(View itemView) {
        this(itemView, false, Integer.MAX_VALUE);
    }

    public FilterMoreViewHolder(
            View itemView, boolean selectByAdapter, int maxSelectCount) {
        super(itemView);
        // Created once per holder and reused across binds, so rebinding does not build a new
        // layout manager.
        layoutManager = new GridLayoutManager(itemView.getContext(), 3);
        titleView = (TextView) getCachedView(R.id.tv_more_title);
        recyclerView = (RecyclerView) getCachedView(R.id.more_recycler_view);
        this.selectByAdapter = selectByAdapter;
        this.maxSelectCount = maxSelectCount;
    }

    public void bind(List<RuralFilterStringEntity> items, String title, String key, FilterSelectListener listener) {
        NullSafeOps.safeSetText(titleView, title);
        // A new adapter for each bind lets the callback capture this bind's key and listener
        // rather than those of an earlier bind.
        filterAdapter = new FilterAdapter(new FilterAdapter.OnFilterSelectListener() {
            @Override
            public void onFilterSelected(RuralFilterStringEntity filterItem) {
                // Either report every code the adapter holds as selected, or only the tapped one
                if (selectByAdapter) {
                    listener.onSelected(key, filterAdapter.getSelectedCodes());
                } else {
                    listener.onSelected(key, filterItem.getCode());
                }
            }
        }, maxSelectCount);
        filterAdapter.setTrackParams(extras);
        filterAdapter.noPadding = true;
        recyclerView.setAdapter(filterAdapter);
        // Spacing is added only when the view has none yet, so repeated binds don't stack offsets;
        // an empty first bind skips it until a bind brings items.
        if (recyclerView.getItemDecorationCount() == 0 && NullSafeOps.safeListSize(items) > 0) {
            recyclerView.addItemDecoration(new SpaceItemDecoration());
        }
        recyclerView.setLayoutManager(layoutManager);
        filterAdapter.setData(items, 5);
        // Zero height hides the row while keeping it in the parent list, so positions stay the
        // same.
        if (NullSafeOps.safeListSize(items) == 0) {
            ViewGroup.LayoutParams lp = this.itemView.getLayoutParams();
            lp.height = 0;
            this.itemView.setLayoutParams(lp);
        } else {
            // This restores visibility and resets a height set to zero by an earlier empty bind.
            ViewGroup.LayoutParams lp = this.itemView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.itemView.setLayoutParams(lp);
            NullSafeOps.safeSetVisibility(this.itemView, View.VISIBLE);
        }
    }
}
