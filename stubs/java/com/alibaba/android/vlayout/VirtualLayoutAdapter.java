package com.alibaba.android.vlayout;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Stand-in for vlayout's (not served) VirtualLayoutAdapter: a RecyclerView adapter that hands its
 * sections' LayoutHelpers to the VirtualLayoutManager.
 */
public abstract class VirtualLayoutAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected VirtualLayoutManager mLayoutManager;

    public VirtualLayoutAdapter(VirtualLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    public void setLayoutHelpers(List<LayoutHelper> helpers) {
        this.mLayoutManager.setLayoutHelpers(helpers);
    }

    public List<LayoutHelper> getLayoutHelpers() {
        return this.mLayoutManager.getLayoutHelpers();
    }
}
