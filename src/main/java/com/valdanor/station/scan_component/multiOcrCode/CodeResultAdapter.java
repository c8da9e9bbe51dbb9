/*
 * Lists CodeItems for the inner list of the code layer and keeps at most one of them selected.
 * Each holder gets the same listener, selectItem, which clears every flag, marks the tapped item
 * and rebinds all rows; getSelectedItem then reads the choice back. A call through EfixPatchProxy
 * can intercept a method, in which case its result is used and the body is skipped.
 */
package com.valdanor.station.scan_component.multiOcrCode;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CodeResultAdapter extends RecyclerView.Adapter {
    private List<CodeItem> items;
    private ItemSelectListener selectListener;

    public CodeResultAdapter() {
        // When intercepted, items and selectListener stay null.
        if (EfixPatchProxy.proxyNoArg(this, 2392).intercepted) {
            return;
        }
        items = new ArrayList<>();
        selectListener = this::selectItem;
    }

    private void selectItem(CodeItem item) {
        Iterator iterator = NullSafeOps.safeListIterator(items);
        while (iterator.hasNext()) {
            ((CodeItem) iterator.next()).selected = false;
        }

        item.selected = true;
        // A full rebind is used because the previously selected row, wherever it is in the list,
        // must also drop its mark.
        notifyDataSetChanged();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter. No
     * notify is made here; the caller does that.
     */
    void setItems(List<CodeItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(parent, viewType, this, 2427);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.station_scan_in_multi_code_holder, parent, false);
        return new CodeItemHolder(view, selectListener);
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 2437);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.proxyTwoArgs(holder, position, this, 2433).intercepted) {
            return;
        }
        if (!(holder instanceof CodeItemHolder)) {
            return;
        }
        // Positions out of range bind nothing.
        if (position >= 0 && NullSafeOps.safeListSize(items) > position) {
            CodeItem item = NullSafeOps.safeListGet(items, position);
            ((CodeItemHolder) holder).bind(item);
        }
    }


    /**
     * Returns the first selected item, or null when none is; selectItem keeps the count of
     * selected items to one.
     */
    CodeItem getSelectedItem() {
        Iterator iterator = NullSafeOps.safeListIterator(this.items);
        while (iterator.hasNext()) {
            CodeItem i = (CodeItem) iterator.next();
            if (i.selected) {
                return i;
            }
        }

        return null;
    }

    public interface ItemSelectListener {
        void select(CodeItem item);
    }




}
