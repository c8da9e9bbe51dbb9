/*
 * Shows search history entries in a RecyclerView and reports taps. The adapter owns a list that
 * setItems replaces and addRecord updates most-recent-first, capped at 10 entries. Each view
 * holder is built with the adapter's displayMode and formats its own text, and a tap passes the
 * bound HistoryItem to the listener set through setListener.
 */
package com.valdanor.station.biztools.search.history;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 历史搜索框的适配器
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
    private int displayMode;
    private ResultCallback<HistoryItem> listener;
    /**
     * Owned list; getItems returns it directly, so changes a caller makes to it show up in the
     * adapter.
     */
    private final List<HistoryItem> items = new ArrayList<>();

    public HistoryAdapter(int displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.dispatchNoArgs(this, 314);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.station_history_item, viewGroup, false);
        return new HistoryViewHolder(rootView,displayMode);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder viewHolder, int position) {
        // The item is captured at bind time, while listener is read at click time, so a listener
        // set after binding still receives taps.
        HistoryItem historyItem = NullSafeOps.safeListGet(items, position);
        viewHolder.bindItem(historyItem);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.accept(historyItem);
                }
            }
        });
    }

    public void setListener(ResultCallback<HistoryItem> listener) {
        this.listener = listener;
    }

    /**
     * Copies newItems into the owned list, or leaves the list empty for null; like addRecord, it
     * makes no notify call.
     */
    public void setItems(List<HistoryItem> newItems) {
        items.clear();
        if (newItems != null)
            items.addAll(newItems);
    }

    /**
     * Moves an existing entry with the same text and type to the front instead of adding a
     * duplicate. Example: with 10 unique entries, a new text drops index 9, the oldest, and
     * inserts at index 0, which keeps the count at 10. Repeating an existing entry removes that
     * entry first, so no other entry is dropped.
     */
    public void addRecord(String text, int type) {
        Iterator<HistoryItem> iterator = NullSafeOps.safeListIterator(items);
        while (iterator.hasNext()) {
            HistoryItem item = iterator.next();
            if (NullSafeOps.safeStringEquals(text, item.text) && item.type == type) {
                iterator.remove();
                break;
            }
        }
        HistoryItem item = new HistoryItem();
        item.text = text;
        item.type = type;
        // 最多只保留10条记录
        if (NullSafeOps.safeListSize(items) == 10) {
            items.remove(9);
        }
        NullSafeOps.safeListAdd(items, 0, item);
    }

    public List<HistoryItem> getItems() {
        return items;
    }
}
