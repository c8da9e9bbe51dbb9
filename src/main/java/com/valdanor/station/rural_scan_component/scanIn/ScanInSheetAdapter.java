/*
 * Adapter for the pending-pickup list, built on LoadMoreAdapter. Each change goes through
 * notifyItemNumChanged, which redraws the list and passes the caller's item count to the attached
 * sheet (to recompute the peek height) and to an optional listener. The count comes from callers,
 * not from the list; getDataCount separately counts only parcel entries.
 */
package com.valdanor.station.rural_scan_component.scanIn;

import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInPackageEntity;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import java.util.List;

/**
 * 揽件页面 - 待揽件列表的adapter
 */
public class ScanInSheetAdapter extends LoadMoreAdapter {

    private FragmentActivity activity;

    /**
     * Set by ScanInBottomSheetLayout.setScanInAdapter; null until then.
     */
    protected ScanInBottomSheetLayout sheetLayout;

    protected BottomSheetAdapter.ItemNumChangeListener itemNumListener;

    public ScanInSheetAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    public void attachSheet(ScanInBottomSheetLayout sheetLayout) {
        this.sheetLayout = sheetLayout;
    }

    public ScanInBottomSheetLayout getSheetLayout() {
        return sheetLayout;
    }

    public void setItemNumListener(BottomSheetAdapter.ItemNumChangeListener itemNumListener) {
        this.itemNumListener = itemNumListener;
    }

    /**
     * Always appends at the end; position does not place the item and is passed on as the item
     * count.
     */
    public void addItem(ScanInPackageEntity item, int position) {
        List oldList = getItems();

        oldList.add(item);
        setItems(oldList);
        notifyItemNumChanged(position);
    }

    public void replaceItemAt(int index, ScanInPackageEntity newItem, int itemNum) {
        // -1 means the item was not found, so it is appended instead.
        if (index == -1) {
            addItem(newItem, itemNum);
            return;
        }
        if (index < 0 || index >= NullSafeOps.safeListSize(getItems())) {
            PLog.i("RuralScanInSheetAdapter", "invalid pos: " + index);
            return;
        }
        List list = getItems();
        list.set(index, newItem);
        setItems(list);
        notifyItemNumChanged(itemNum);
    }

    /**
     * A null list is ignored, while an empty one still replaces the items and notifies. Only the
     * final entry gets isLast, and only if it is non-null: with 3 items, indices 0 and 1 get false
     * and 2 gets true.
     */
    public void updateItems(List<ScanInPackageEntity> list, int itemNum) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < NullSafeOps.safeListSize(list); ++i) {
            if (NullSafeOps.safeListGet(list, i) != null) {
                NullSafeOps.safeListGet(list, i).isLast = false;
                if (i == NullSafeOps.safeListSize(list) - 1) {
                    NullSafeOps.safeListGet(list, i).isLast = true;
                }
            }
        }
        setItems(list);
        notifyItemNumChanged(itemNum);
    }

    /**
     * The list is redrawn first, then the sheet and then the listener get the count.
     */
    public void notifyItemNumChanged(int itemNum) {
        notifyDataSetChanged();
        if (this.getSheetLayout() != null) {
            this.getSheetLayout().onSheetOffset(itemNum);
        }
        if (itemNumListener != null) {
            itemNumListener.onItemNumChange(itemNum);
        }
    }

    /**
     * The number of parcels listed (the load-more footer is not one).
     */
    public int getDataCount() {
        int count = 0;
        for (Object item : getItems()) {
            if (item instanceof ScanInPackageEntity) {
                count++;
            }
        }
        return count;
    }

    /**
     * A fixed 108dp that the sheet uses for the seek bar margin and the peek height.
     */
    public int getExtraHeight() {
        return ScreenUtil.dip2px(108f);
    }
}
