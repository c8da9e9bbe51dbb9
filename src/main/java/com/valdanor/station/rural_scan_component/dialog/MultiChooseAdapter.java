/*
 * Shows ScanUploadItemEntity entries as one-line rows through MultiChooseItemHolder and passes a
 * tapped entry to a WaybillChooseDialog.OnWaybillSelectedListener. The constructor and each
 * overridden method first call EfixPatchProxy; when it reports the call handled, its result is
 * returned and the body is skipped. The listener is captured when each row is bound, so rows bound
 * earlier keep the old one.
 */
package com.valdanor.station.rural_scan_component.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;

import java.util.ArrayList;
import java.util.List;

public class MultiChooseAdapter extends RecyclerView.Adapter {
    private List<ScanUploadItemEntity> items;
    private WaybillChooseDialog.OnWaybillSelectedListener selectionListener;

    public MultiChooseAdapter() {
        if (EfixPatchProxy.invoke1(this, 1775).handled) {
            return;
        }
        this.items = new ArrayList<>();
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show. It expects a non-null list and does not notify the RecyclerView; the caller must
     * trigger a refresh.
     */
    void setItems(List<ScanUploadItemEntity> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.invoke1(this, 1778);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(this.items);
    }

    void setSelectionListener(WaybillChooseDialog.OnWaybillSelectedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.invoke3(holder, position, this, 1777).handled) {
            return;
        }
        if (!(holder instanceof MultiChooseItemHolder)) {
            return;
        }

        // A position outside the list leaves the row unbound.
        if (position >= 0 && NullSafeOps.safeListSize(this.items) > position) {
            ((MultiChooseItemHolder) holder).bind(NullSafeOps.safeListGet(this.items, position), this.selectionListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        PatchResult patchResult = EfixPatchProxy.invoke3(viewGroup, position, this, 1776);
        if (patchResult.handled) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        return new MultiChooseItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.multi_choose_item, viewGroup, false));
    }
}
