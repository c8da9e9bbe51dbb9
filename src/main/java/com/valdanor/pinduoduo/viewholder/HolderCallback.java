/*
 * Callback contract notified when a RecyclerView view holder is attached, detached or recycled.
 */
package com.valdanor.pinduoduo.viewholder;

import android.support.v7.widget.RecyclerView;

public interface HolderCallback {
    void onHolderAttached(RecyclerView.ViewHolder viewHolder);

    void onHolderDetached(RecyclerView.ViewHolder viewHolder);

    void onHolderRecycled(RecyclerView.ViewHolder viewHolder);
}
