/*
 * Shows a list of pickup code strings, one text row each, with the ninth row always reading "...".
 * setItems copies the caller's list into the adapter's own list. Count, binding and holder
 * creation may each be answered by a patch hook before the normal path runs.
 */
package com.valdanor.station.scan_component;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PickupCodeAdapter extends RecyclerView.Adapter {
    List<String> items;

    public PickupCodeAdapter() {
        // patch hook: returns early when a loaded patch handles this call
        if (EfixPatchProxy.proxyNoArgs(this, 2122).isPatched) {
            return;
        }
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 2166);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(items);
    }

    public void setItems(List<String> items) {
        // A null list leaves the current items untouched; otherwise the contents are copied, so
        // later changes to the caller's list do not show, and no change notification is sent.
        if (items == null) return;

        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // When no patch handles the bind, only position 8 is replaced: with 12 codes, rows 0 to 7
        // and 9 to 11 show codes and row 8 shows "...".
        if (EfixPatchProxy.proxyTwoArgs(holder, position, this, 2148).isPatched) {
            return;
        }
        ((PickupCodeHolder) holder).setTitle(position == 8 ? "..." : NullSafeOps.safeListGet(items, position));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(parent, viewType, this, 2131);
        if (patchResult.isPatched) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_pickup_code_holder, parent, false);
        return new PickupCodeAdapter.PickupCodeHolder(view);
    }

    public class PickupCodeHolder extends BaseViewHolder {
        private final TextView titleView;

        public PickupCodeHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_2);
        }

        @Override
        public void bindData(Object item) {
            // The generic bind path assumes each item is a String.
            setTitle((String) item);
        }

        public void setTitle(String s) {
            NullSafeOps.safeSetText(titleView, s);
        }
    }

}
