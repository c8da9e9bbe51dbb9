/*
 * Holds the scanned result entities shown in a bottom-sheet list and keeps two observers in step
 * with its size. Each change that alters the count (append, remove, clear) follows the same
 * sequence. It refreshes the RecyclerView, passes the new size to the sheet layout's
 * onSheetOffset, then reports it to itemNumListener when one is set. The untyped add, set and
 * remove overrides cast to ScanResultItemEntity and forward to the typed methods, so an object of
 * any other type fails with a ClassCastException.
 */
package com.valdanor.station.rural_scan_component.inventory;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.inventory.callback.ScanItemCallback;

import java.util.ArrayList;
import java.util.List;

public class InvBottomSheetAdapter extends BottomSheetAdapter {

    /**
     * The only backing store; getItems hands out this list itself, so outside changes to it bypass
     * the count callbacks.
     */
    private final List<ScanResultItemEntity> items = new ArrayList<>();
    private ScanItemCallback actionListener;
    private FragmentActivity activity;

    public InvBottomSheetAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public List<ScanResultItemEntity> getItems() {
        return items;
    }

    /**
     * Appending grows the count, so unlike an in-place replace it also updates the sheet offset
     * and the item-number listener; for example, adding a third item passes 3 to both.
     */
    public void appendItem(ScanResultItemEntity item) {
        items.add(item);
        notifyDataSetChanged();
        if (getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(items));
        }
        if (itemNumListener != null) {
            itemNumListener.onItemNumChange(NullSafeOps.safeListSize(items));
        }
    }

    /**
     * Position -1 means append; any other value must be an existing index, otherwise the call is
     * logged and ignored. A replace keeps the size unchanged, so only the list is refreshed; the
     * append path notifies the adapter twice.
     */
    public void putItem(int position, ScanResultItemEntity item) {
        if (position == -1) {
            appendItem(item);
        } else {
            if (position < 0 || position >= NullSafeOps.safeListSize(items)) {
                PLog.i("InvBottomSheetAdapter", "invalid pos: " + position);
                return;
            }
            items.set(position, item);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the first element equal to the argument; if none matches, the list is unchanged but
     * the count callbacks still fire.
     */
    public void removeEntity(ScanResultItemEntity item) {
        items.remove(item);
        refreshCount();
    }

    public void refreshCount() {
        notifyDataSetChanged();
        if (getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(items));
        }
        if (itemNumListener != null) {
            itemNumListener.onItemNumChange(NullSafeOps.safeListSize(items));
        }
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    /**
     * Holders receive the listener when they are created, so set it before rows are first
     * inflated; holders built earlier keep the value they were given.
     */
    public void setActionListener(ScanItemCallback actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holder = LayoutInflater.from(parent.getContext()).inflate(R.layout.inv_detail_item_holder, parent, false);
        return new ScanResultViewHolder(holder, this, activity, actionListener,false,null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An out-of-range position is only logged; binding still goes ahead with whatever
        // safeListGet returns.
        if (position < 0 || position >= NullSafeOps.safeListSize(items)) {
            PLog.i("InvBottomSheetAdapter", "invalid pos: " + position);
        }
        if (holder instanceof ScanResultViewHolder) {
            ((ScanResultViewHolder) holder).bind(NullSafeOps.safeListGet(items, position), position);
        }
    }

    @Override
    public int getExtraHeight() {
        // Reports 108 dp converted to pixels for the current screen density.
        return ScreenUtil.dip2px(108);
    }

    @Override
    public void addItem(Object item) {
        appendItem((ScanResultItemEntity) item);
    }

    @Override
    public void setItem(int position, Object item) {
        putItem(position, (ScanResultItemEntity) item);
    }

    @Override
    public void removeItemAt(int index) {
        // Unlike removeEntity, removal by index checks bounds first, and a bad index skips the
        // count callbacks.
        if (index < 0 || index >= NullSafeOps.safeListSize(items)) {
            PLog.i("InvBottomSheetAdapter", "invalid pos: " + index);
            return;
        }
        items.remove(index);
        refreshCount();
    }

    @Override
    public void removeItem(Object item) {
        removeEntity((ScanResultItemEntity) item);
    }

    @Override
    public void onDataChanged() {
        // Clears every item and reports a count of 0 to the sheet layout and the listener.
        PLog.i("InvBottomSheetAdapter", "clear data");
        items.clear();
        refreshCount();
    }
}
