/*
 * Popup as wide as the display that shows filter options in a three-column grid with a close
 * button. The constructor inflates the content, wires the close button to dismiss, and sets up one
 * FilterAdapter that reports taps to the given listener. setItems then swaps in new data and sizes
 * the grid. Long lists are capped at half the screen height so they scroll, and short lists wrap
 * their content.
 */
package com.valdanor.station.rural.foundation.Filter.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.Filter.FilterAdapter;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;

import java.util.List;

public class FilterPopupWindow extends PopupWindow {

    private Context context;
    private RecyclerView recyclerView;
    private FilterAdapter adapter;

    public FilterPopupWindow(Context context, FilterAdapter.OnFilterSelectListener listener) {
        super(context);
        this.context = context;
        // Style 0 turns off the show and dismiss animations.
        setAnimationStyle(0);
        setWidth(ScreenUtil.getDisplayWidth());
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Without clipping the popup may be placed partly outside the screen bounds.
        setClippingEnabled(false);
        View contentView = LayoutInflater.from(context).inflate(R.layout.rural_station_filter_content, null);
        setContentView(contentView);
        // A transparent background together with outside-touchable lets a tap outside the popup
        // dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        // Focusable so the popup takes key input, such as back, and closes on it.
        setFocusable(true);
        contentView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterPopupWindow.this.dismiss();
            }
        });
        recyclerView = contentView.findViewById(R.id.recycler_view_filter);
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        recyclerView.setLayoutManager(new GridLayoutManager(this.context, 3));
        // The single adapter lives as long as the popup; later setItems calls only replace its
        // data.
        adapter = new FilterAdapter(listener);
        recyclerView.setAdapter(adapter);
    }

    public void setItems(List<RuralFilterStringEntity> items, int checkedTextId) {
        adapter.setData(items, checkedTextId);
        // Nine items fill three full rows of the grid; for example, 10 items need four rows, so
        // the list is capped at half the display height and scrolls.
        if (NullSafeOps.safeListSize(items) > 9) {
            ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
            lp.height = (int) (ScreenUtil.getDisplayHeight() * 0.5f);
            recyclerView.setLayoutParams(lp);
        } else {
            ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            recyclerView.setLayoutParams(lp);
        }
    }

}
