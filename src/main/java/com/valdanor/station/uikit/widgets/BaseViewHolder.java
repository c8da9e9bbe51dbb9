/*
 * RecyclerView holder that keeps the extras map handed to it and an empty bindData hook for
 * subclasses. It caches child views by id so repeated lookups skip findViewById.
 */
package com.valdanor.station.uikit.widgets;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import java.util.Map;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    private SparseArray<View> viewCache;
    protected Map<String, String> extras;

    public BaseViewHolder(View view) {
        super(view);
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void bindData(T model) {

    }

    /**
     * The cache is created on first use. A null result is cached too, but still counts as a miss,
     * so the lookup is retried next time. The cast is unchecked, so asking for the wrong V fails
     * at the caller.
     */
    public <V extends View> V getCachedView(int resourceId) {
        if (viewCache == null) {
            viewCache = new SparseArray<>();
        }
        View view = viewCache.get(resourceId);
        if (view == null) {
            view = itemView.findViewById(resourceId);
            viewCache.put(resourceId, view);
        }
        return (V) view;
    }

    /**
     * Same lookup without the generic cast.
     */
    public View getView(int resourceId) {
        return getCachedView(resourceId);
    }

}
