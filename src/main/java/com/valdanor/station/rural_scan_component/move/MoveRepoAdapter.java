package com.valdanor.station.rural_scan_component.move;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the move repository bottom sheet.
 * This class manages a list of move repository items and provides methods to add, remove, or refresh items.
 */
public class MoveRepoAdapter extends BottomSheetAdapter {
    private final List<ScanResultItemEntity> moveItems = new ArrayList<>();
    private FragmentActivity activity;


    /**
     * Constructor for MoveRepoAdapter.
     *
     * @param activity The FragmentActivity associated with this adapter.
     */
    public MoveRepoAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public List<ScanResultItemEntity> getItems() {
        return moveItems;
    }

    /**
     * Sets the items for the adapter.
     *
     * @param items The list of items to set.
     */
    public void setItems(List<ScanResultItemEntity> items) {
        // The caller's list is copied, so later changes to it do not reach the adapter; a null
        // list throws in addAll.
        moveItems.clear();
        moveItems.addAll(items);
        refreshItems();
    }

    /**
     * Adds a new item to the adapter.
     * This method also updates the item number listener and sheet state.
     *
     * @param item The item to add.
     */
    public void addItem(ScanResultItemEntity item) {
        // Unlike setItems, no refreshItems is called, but the same count and listener update is
        // done inline.
        moveItems.add(item);
        notifyDataSetChanged();
        if(getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(moveItems));
        }

        if (itemNumListener != null) {
            itemNumListener.onItemNumChange(NullSafeOps.safeListSize(moveItems));
        }
    }

    /**
     * Sets an item at a specific position in the adapter, or adds it when the position is -1.
     *
     * @param pos  The position to set the item.
     * @param item The item to set.
     */
    public void setItem(int pos, ScanResultItemEntity item) {
        // -1 means append, matching setItemAt callers that pass -1 for a new scan.
        if (pos == -1) {
            addItem(item);
        } else {
            // An out-of-range position is logged and the request is ignored.
            if (pos < 0 || pos >= NullSafeOps.safeListSize(moveItems)) {
                PLog.i("MoveRepoBottomSheetAdapter", "invalid pos: " + pos);
                return;
            }
            moveItems.set(pos, item);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes a specific item from the adapter and refreshes the items.
     *
     * @param item The item to remove.
     */
    public void removeScanItem(ScanResultItemEntity item) {
        // Removes by equals, first match only; an absent item leaves the list as is but still
        // refreshes.
        moveItems.remove(item);
        refreshItems();
    }

    /**
     * Refreshes the items in the adapter.
     * This method also updates the item number listener and sheet state.
     */
    public void refreshItems() {
        notifyDataSetChanged();
        if(getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(moveItems));
        }

        if (itemNumListener != null) {
            itemNumListener.onItemNumChange(NullSafeOps.safeListSize(moveItems));
        }
    }

    /**
     * Binds data to a ViewHolder at a specific position.
     *
     * @param holder   The ViewHolder to bind data to.
     * @param position The position of the item in the adapter.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Out-of-range binds are logged, and safeListGet is relied on to return null, which
        // bindItem skips.
        if (position < 0 || position >= NullSafeOps.safeListSize(moveItems)) {
            PLog.i("MoveRepoBottomSheetAdapter", "invalid pos: " + position);
        }
        if (holder instanceof MoveRepoViewHolder) {
            ((MoveRepoViewHolder) holder).bindItem(NullSafeOps.safeListGet(moveItems, position), position);
        }
    }

    /**
     * Creates a new ViewHolder for the adapter.
     *
     * @param parent   The parent ViewGroup.
     * @param viewType The view type of the new ViewHolder.
     * @return A new MoveRepoViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bottom_sheet_view_holder_move, parent, false);
        return new MoveRepoViewHolder(itemView, this, activity);
    }

    /**
     * Gets the extra height used by the bottom sheet.
     *
     * @return The height in pixels.
     */
    @Override
    public int getExtraHeight() {
        // 108 dp converted to pixels for the current screen density.
        return ScreenUtil.dip2px(108);
    }

    /**
     * Gets the number of items in the adapter.
     *
     * @return The count of items.
     */
    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(moveItems);
    }

    /**
     * Called after adding data to the adapter.
     * This method adds an item to the adapter.
     *
     * @param data The data to add.
     */
    @Override
    public void onItemAdded(Object data) {
        addItem((ScanResultItemEntity) data);
    }

    /**
     * Sets data at a specific position in the adapter.
     *
     * @param pos  The position to set the data.
     * @param data The data to set.
     */
    @Override
    public void setItemAt(int pos, Object data) {
        setItem(pos, (ScanResultItemEntity) data);
    }

    /**
     * Removes data at a specific position from the adapter.
     *
     * @param pos The position to remove the data.
     */
    @Override
    public void removeItemAt(int pos) {
        // An out-of-range position is logged and the request is ignored.
        if (pos < 0 || pos >= NullSafeOps.safeListSize(moveItems)) {
            PLog.i("MoveRepoBottomSheetAdapter", "invalid pos: " + pos);
            return;
        }
        // remove(int) is chosen over remove(Object) because pos is a primitive int.
        moveItems.remove(pos);
        refreshItems();
    }

    /**
     * Removes a specific item from the adapter.
     *
     * @param data The data to remove.
     */
    @Override
    public void removeItem(Object data) {
        removeScanItem((ScanResultItemEntity) data);
    }

    /**
     * Clears all data from the adapter and refreshes the items.
     */
    @Override
    public void onDataChanged() {
        PLog.i("MoveRepoBottomSheetAdapter", "clear data");
        // 先清空原有的数据
        moveItems.clear();
        refreshItems();
    }
}
