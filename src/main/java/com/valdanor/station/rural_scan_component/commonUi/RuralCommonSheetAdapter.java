/*
 * Backs a bottom sheet with a list of ScanResultItemEntity rows drawn by RuralCommonViewHolder.
 * Adds, bulk replaces, removals and clears end in notifyItemsChanged, which refreshes the list and
 * passes the new item count to the sheet layout's onSheetOffset. setItem replaces in place and
 * only refreshes, since the count stays the same. Several overrides first ask EfixPatchProxy and
 * return its result when it reports the call handled. Taps on a row's modify view reach
 * PositionListener with the row index.
 */
package com.valdanor.station.rural_scan_component.commonUi;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

import java.util.ArrayList;
import java.util.List;

public class RuralCommonSheetAdapter extends BottomSheetAdapter {

    private PositionListener listener;
    /**
     * getItems returns this list itself rather than a copy, so callers see later changes.
     */
    private List<ScanResultItemEntity> items = new ArrayList<>();

    public RuralCommonSheetAdapter(PositionListener listener) {
        this.listener = listener;
    }

    @Override
    public List<ScanResultItemEntity> getItems() {
        PatchResult patchResult2 = EfixPatchProxy.invokeNoArgs(this, 1705);
        if (patchResult2.handled) {
            return (List) patchResult2.result;
        }
        return items == null ? new ArrayList<>() : items;
    }

    public void addItem(ScanResultItemEntity entity) {
        items.add(entity);
        notifyItemsChanged();
    }

    /**
     * RecyclerView.NO_POSITION (-1) appends instead of replacing. Any other index must be within
     * the list: with 3 items, index 3 is logged and ignored.
     */
    public void setItem(int index, ScanResultItemEntity entity) {
        if (index == RecyclerView.NO_POSITION) {
            addItem(entity);
            return;
        }
        if (index < 0 || index >= NullSafeOps.safeListSize(items)) {
            PLog.i("RuralCommonSheetAdapter", "invalid pos: " + index);
            return;
        }
        items.set(index, entity);
        notifyDataSetChanged();
    }

    /**
     * data must be non-null; its items are copied into the existing list rather than the reference
     * being kept.
     */
    public void setItems(List<ScanResultItemEntity> data) {
        items.clear();
        items.addAll(data);
        notifyItemsChanged();
    }

    /**
     * The sheet offset is updated only when a sheet layout is attached; the refresh always
     * happens.
     */
    public void notifyItemsChanged() {
        notifyDataSetChanged();
        if (getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(items));
        }
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult2 = EfixPatchProxy.invokeNoArgs(this, 1687);
        if (patchResult2.handled) {
            return ((Integer) patchResult2.result).intValue();
        }
        return items == null ? 0 : NullSafeOps.safeListSize(items);
    }

    @Override
    public int getExtraHeight() {
        PatchResult patchResult2 = EfixPatchProxy.invokeNoArgs(this, 1690);
        if (patchResult2.handled) {
            return ((Integer) patchResult2.result).intValue();
        }
        // Extra sheet height fixed at 80dp, converted to pixels.
        return ScreenUtil.dip2px(80f);
    }

    @Override
    public void onItemAdded(Object newObj) {
        // The cast throws ClassCastException for anything other than a ScanResultItemEntity.
        addItem((ScanResultItemEntity) newObj);
    }

    @Override
    public void setItemAt(int pos, Object newObj) {
        setItem(pos, (ScanResultItemEntity) newObj);
    }

    @Override
    public void removeItemAt(int index) {
        if (EfixPatchProxy.invokeOneArg(index, this, 1696).handled) {
            return;
        }
        // Out-of-range indexes are logged and ignored, so a stale index cannot throw.
        if (index < 0 || index >= NullSafeOps.safeListSize(items)) {
            PLog.i("RuralCommonSheetAdapter", "invalid pos: " + index);
            return;
        }
        items.remove(index);
        notifyItemsChanged();
    }

    @Override
    public void onDataChanged() {
        if (EfixPatchProxy.invokeNoArgs(this, 1703).handled) {
            return;
        }
        // Empties the list and reports a zero count to the sheet.
        PLog.i("RuralCommonSheetAdapter", "clear data");
        items.clear();
        notifyItemsChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.invokeTwoArgs(holder, position, this, 1685).handled) {
            return;
        }
        // Each row gets its item, the listener and its index at bind time.
        if (holder instanceof RuralCommonViewHolder) {
            ((RuralCommonViewHolder) holder).bind(NullSafeOps.safeListGet(items, position), listener, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult2 = EfixPatchProxy.invokeTwoArgs(parent, viewType, this, 1683);
        if (patchResult2.handled) {
            return (RecyclerView.ViewHolder) patchResult2.result;
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_common_bottom_view_holder, parent, false);
        return new RuralCommonViewHolder(itemView);
    }

    /**
     * pos is the adapter index captured when the row was bound.
     */
    public interface PositionListener {
        void onPositionSelected(int pos);
    }

}
