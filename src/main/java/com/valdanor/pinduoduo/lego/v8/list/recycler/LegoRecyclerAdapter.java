/*
 * Section adapter that creates a LegoRecyclerViewHolder for every view type, using this section's
 * Lego context. The constructor passes the layout helper, item type helper, recycler view and
 * section index to BaseCellAdapter. cacheEnabled is a flag that is only stored and returned here.
 */
package com.valdanor.pinduoduo.lego.v8.list.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.BaseCellAdapter;
import com.valdanor.pinduoduo.lego.v8.list.ItemTypeHelper;
import com.valdanor.pinduoduo.lego.v8.list.LegoCellViewHolder;

public class LegoRecyclerAdapter extends BaseCellAdapter {
    private boolean cacheEnabled;

    public LegoRecyclerAdapter(com.alibaba.android.vlayout.LayoutHelper layoutHelper, LegoContext context, ItemTypeHelper typeHelper, RecyclerView recyclerView, int sectionIndex) {
        super(layoutHelper, context, typeHelper, recyclerView, sectionIndex);
    }

    @Override
    public LegoCellViewHolder<LegoRecyclerCell> createHolder(ViewGroup parent, int viewType) {
        return new LegoRecyclerViewHolder(parent, legoContext);
    }

    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Routed through createHolder, so a subclass that overrides createHolder also changes what
        // RecyclerView receives.
        return createHolder(parent, viewType);
    }
}
