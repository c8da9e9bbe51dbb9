package com.valdanor.pinduoduo.viewholder;

import android.support.v7.widget.RecyclerView;

/**
 * Receives a view holder at each stage of its attach, detach and recycle cycle.
 */
public interface HolderCallback {
    void onHolderAttached(RecyclerView.u viewHolder);

    void onHolderDetached(RecyclerView.u viewHolder);

    void onHolderRecycled(RecyclerView.u viewHolder);
}
