/*
 * Serves a fixed two-page search pager and routes search requests to the component at
 * currentPosition. When a page is created while it is the current page, its component runs a
 * refresh search with the activity's "search_key" intent extra. Callers keep currentPosition in
 * step with the visible page through setCurrentPosition, so refreshSearch reaches the right
 * component.
 */
package com.valdanor.station.rural.home.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.rural.home.search.pure.RuralPureSearchComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-page search pager. A component is created per instantiated page and stored at its page
 * position in searchPages, so its index matches position in whatever order pages are created.
 */
public class RuralPureSearchAdapter extends PagerAdapter {

    private List<RuralPureSearchComponent> searchPages = new ArrayList<>();
    /**
     * Starts at 0, so the first page gets the initial search when it is created.
     */
    private int currentPosition = 0;
    FragmentActivity activity;

    public RuralPureSearchAdapter(FragmentActivity activity) {
        this.activity = activity;
    }


    private void loadInitialSearch(int position) {
        if (currentPosition == position) {
            // A missing extra passes null as the search content.
            String searchKey = activity.getIntent().getStringExtra("search_key");
            refreshSearch(searchKey, true);
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        RuralPureSearchComponent component = new RuralPureSearchComponent(activity, position);
        // Pads with nulls so that set() works whatever order pages are created in. If page 1 is
        // built first, the list becomes [null, component].
        while (searchPages.size() <= position) {
            searchPages.add(null);
        }
        searchPages.set(position, component);
        View view = component.createView(container, activity, position);
        // Runs after the component is stored, so refreshSearch can find it at currentPosition.
        loadInitialSearch(position);
        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    @Override
    public int getCount() {
        // Fixed at two pages, whatever components exist.
        return 2;
    }

    public void refreshSearch(String content, boolean isRefresh) {
        // If no component is stored at currentPosition yet, the request is dropped, not queued.
        if (NullSafeOps.safeListSize(searchPages) > currentPosition) {
            RuralPureSearchComponent component = NullSafeOps.safeListGet(searchPages, currentPosition);
            if (component != null) {
                Logger.d("RuralPureSearchAdapter", "content:" + content + ", isRefresh:" + isRefresh + ", position:" + currentPosition);
                component.search(content, isRefresh);
            }
        }

    }
}
