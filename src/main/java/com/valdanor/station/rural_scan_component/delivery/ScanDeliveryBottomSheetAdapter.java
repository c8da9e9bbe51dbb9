/*
 * Backs the delivery bottom sheet with ScanResultItemEntity rows drawn by ScanDeliveryViewHolder.
 * It follows the same pattern as the common sheet adapter, but each mutation reports the item
 * count to onSheetOffset inline instead of through a shared helper. Rows report edit and delete
 * through ActionListener. The extra height is 108dp, and several overrides defer to EfixPatchProxy
 * when it reports the call handled.
 */
package com.valdanor.station.rural_scan_component.delivery;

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

/**
 * 扫码派件底部adapter
 */
public class ScanDeliveryBottomSheetAdapter extends BottomSheetAdapter {

    private ActionListener listener;

    /**
     * getItems hands out this list itself, not a copy.
     */
    private List<ScanResultItemEntity> items = new ArrayList<>();

    public ScanDeliveryBottomSheetAdapter(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public List<ScanResultItemEntity> getItems() {
        PatchResult patchResult2 = EfixPatchProxy.invokeNoArgs(this, 1767);
        if (patchResult2.handled) {
            return (List) patchResult2.result;
        }
        return items == null ? new ArrayList<>() : items;
    }

    /**
     * 添加单个item 并更新
     */
    public void addItem(ScanResultItemEntity disEntity) {
        // The sheet offset is reported before the refresh here, but after it in removeItemAt.
        items.add(disEntity);
        if (getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(items));
        }
        notifyDataSetChanged();
    }

    /**
     * 替换指定位置的item 并更新
     */
    public void setItem(int pos, ScanResultItemEntity newObj) {
        // NO_POSITION (-1) appends. Otherwise the index must be within the list: with 2 items, pos
        // 2 is logged and ignored. Replacing leaves the count unchanged, so no sheet offset is
        // sent.
        if (pos == RecyclerView.NO_POSITION) {
            addItem(newObj);
            return;
        }
        if (pos < 0 || pos >= NullSafeOps.safeListSize(items)) {
            PLog.i("ScanDeliveryBottomSheetAdapter", "invalid pos: " + pos);
            return;
        }
        items.set(pos, newObj);
        notifyDataSetChanged();
    }

    /**
     * 刷新完整的item list
     */
    void setItems(List<ScanResultItemEntity> data) {
        // data must be non-null. It is package-private, unlike the other mutators.
        items.clear();
        items.addAll(data);
        if (getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(items));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult2 = EfixPatchProxy.invokeNoArgs(this, 1708);
        if (patchResult2.handled) {
            return ((Integer) patchResult2.result).intValue();
        }
        return items == null ? 0 : NullSafeOps.safeListSize(items);
    }

    @Override
    public int getExtraHeight() {
        PatchResult patchResult2 = EfixPatchProxy.invokeNoArgs(this, 1724);
        if (patchResult2.handled) {
            return ((Integer) patchResult2.result).intValue();
        }
        // 108dp converted to pixels.
        return ScreenUtil.dip2px(108f);
    }

    @Override
    public void onItemAdded(Object newObj) {
        // The cast throws ClassCastException for any other type.
        addItem((ScanResultItemEntity) newObj);
    }

    @Override
    public void setItemAt(int pos, Object newObj) {
        setItem(pos, (ScanResultItemEntity) newObj);
    }

    @Override
    public void removeItemAt(int index) {
        if (EfixPatchProxy.invokeOneArg(index, this, 1756).handled) {
            return;
        }
        // Invalid indexes are logged and ignored; a valid removal refreshes first and then reports
        // the smaller count.
        if (index < 0 || index >= NullSafeOps.safeListSize(items)) {
            PLog.i("ScanDeliveryBottomSheetAdapter", "invalid pos: " + index);
            return;
        }
        items.remove(index);
        notifyDataSetChanged();
        if (getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(items));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.invokeTwoArgs(holder, position, this, 1707).handled) {
            return;
        }
        // Each row gets its item, the listener and its index at bind time.
        if (holder instanceof ScanDeliveryViewHolder) {
            ((ScanDeliveryViewHolder) holder).bind(NullSafeOps.safeListGet(items, position), listener, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult2 = EfixPatchProxy.invokeTwoArgs(parent, viewType, this, 1706);
        if (patchResult2.handled) {
            return (RecyclerView.ViewHolder) patchResult2.result;
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_delivery_bottom_view_holder, parent, false);
        return new ScanDeliveryViewHolder(itemView);
    }


    /**
     * isDelete is true after the delete dialog is confirmed, and false for an edit tap.
     */
    public interface ActionListener {

        void onItemAction(int pos, boolean isDelete);
    }

}
