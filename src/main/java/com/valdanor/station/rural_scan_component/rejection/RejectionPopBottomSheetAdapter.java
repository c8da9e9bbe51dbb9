/*
 * Keeps the scan-result entities for a bottom-sheet list in one ArrayList, and every add, replace,
 * bulk-set and remove path edits it. Changes that alter the count go through notifyItemsChanged,
 * which rebinds rows, passes the new size to the sheet layout and reports it to the item-count
 * listener. A replacement in place at a valid index only rebinds rows. Rows are inflated as
 * RejectionPopViewHolder and bound with the shared click listener. The Object-typed base-class
 * hooks cast to ScanResultItemEntity and forward to the typed methods.
 */
package com.valdanor.station.rural_scan_component.rejection;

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

public class RejectionPopBottomSheetAdapter extends BottomSheetAdapter {

    /**
     * getItems hands out this same instance, so a caller editing it directly skips every
     * notification below.
     */
    private List<ScanResultItemEntity> items = new ArrayList<>();
    private ItemClickListener listener;

    public RejectionPopBottomSheetAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public List<ScanResultItemEntity> getItems() {
        return items;
    }

    public void addItem(ScanResultItemEntity item) {
        items.add(item);
        notifyItemsChanged();
    }

    // position 为 -1 时追加到末尾
    public void updateItem(int position, ScanResultItemEntity item) {
        if (position == -1) {
            addItem(item);
            return;
        }
        // Any other negative or out-of-range index is logged and ignored, e.g. position 3 with 3
        // items. A valid replacement keeps the count unchanged, so only the rows are rebound and
        // the sheet offset and count listener are not told.
        if (position < 0 || position >= NullSafeOps.safeListSize(items)) {
            PLog.i("RejectionPopBottomSheetAdapter", "invalid pos: " + position);
            return;
        }
        items.set(position, item);
        notifyDataSetChanged();
    }

    public void setItems(List<ScanResultItemEntity> list) {
        // The list is cleared before the copy, so passing the list returned by getItems empties it
        // before addAll runs.
        items.clear();
        items.addAll(list);
        notifyItemsChanged();
    }

    /**
     * Rebinds rows, then passes the current size to the sheet layout's onSheetOffset and to
     * itemNumListener. Each of the two receivers is skipped while it is null.
     */
    public void notifyItemsChanged() {
        notifyDataSetChanged();
        if (getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(items));
        }
        if(itemNumListener != null) {
            itemNumListener.onItemNumChange(NullSafeOps.safeListSize(items));
        }
    }

    @Override
    public int getItemCount() {
        // When the Efix dispatch reports intercepted, its result replaces the list size. The same
        // guard opens several methods here.
        PatchResult patchResult = EfixPatchProxy.dispatchNoArgs(this, 1997);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public int getExtraHeight() {
        PatchResult patchResult = EfixPatchProxy.dispatchNoArgs(this, 1998);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        // Fixed extra sheet height of 108dp, converted to pixels for the current screen density.
        return ScreenUtil.dip2px(108f);
    }

    @Override
    public void onItemAdded(Object item) {
        // The cast is unchecked, so an item of another type throws ClassCastException.
        addItem((ScanResultItemEntity) item);
    }

    @Override
    public void setItemAt(int position, Object item) {
        // A position of -1 reaches updateItem unchanged and appends.
        updateItem(position, (ScanResultItemEntity) item);
    }

    @Override
    public void removeItemAt(int position) {
        if (EfixPatchProxy.dispatchOneArg(position, this, 2000).intercepted) {
            return;
        }
        // Same bounds check as updateItem, but -1 has no special meaning here and is only logged.
        if (position < 0 || position >= NullSafeOps.safeListSize(items)) {
            PLog.i("RejectionPopBottomSheetAdapter", "invalid pos: " + position);
            return;
        }
        // Removal shifts later rows down one index. The full rebind in notifyItemsChanged
        // refreshes the positions the holders captured.
        items.remove(position);
        notifyItemsChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.dispatchTwoArgs(holder, position, this, 1995).intercepted) {
            return;
        }
        // The adapter position is passed through so a click can report which row was tapped.
        if(holder instanceof RejectionPopViewHolder) {
            ((RejectionPopViewHolder) holder).bindData(NullSafeOps.safeListGet(items, position), listener, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(parent, type, this, 1994);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rejection_pop_bottom_view_holder, parent, false);
        return new RejectionPopViewHolder(itemView);
    }

    /**
     * RejectionPopViewHolder always passes true for isManual.
     */
    public interface ItemClickListener {
        void onItemClick(int position, boolean isManual);
    }
}
