/*
 * Feeds customer entries to a RecyclerView, one MobileChooseItemHolder per row inflated from
 * multi_choose_item. Each row gets the shared listener and whether the list holds exactly one
 * entry. The adapter keeps its own list, refilled from the caller's on setCustomers, and hands it
 * out through getCustomers so its owner can change it in place. getSelectedCustomer reads the
 * choice back from the isSelected flags, except that a lone entry is the answer by itself.
 */
package com.valdanor.station.rural_scan_component.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomerChooseAdapter extends RecyclerView.Adapter {
    private List<RuralCustomerInfo> customers = new ArrayList<>();
    private OnCustomerSelectListener listener;

    /**
     * The list object is the adapter's own, but the entries are the caller's objects, so flags set
     * on them are seen on both sides. This does not notify the view, so the caller must refresh
     * it.
     */
    public void setCustomers(List<RuralCustomerInfo> customers, OnCustomerSelectListener listener) {
        this.customers.clear();
        this.customers.addAll(customers);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(customers);
    }

    /**
     * Returns the live internal list, not a copy; removing from it changes the rows shown after
     * the next notifyDataSetChanged.
     */
    public List<RuralCustomerInfo> getCustomers() {
        return customers;
    }

    boolean isSingle() {
        return NullSafeOps.safeListSize(customers) == 1;
    }

    /**
     * With one entry, that entry is returned whether or not it is flagged. Otherwise the first
     * flagged entry wins, and null comes back when none is flagged, e.g. three entries with no
     * flags set give null.
     */
    RuralCustomerInfo getSelectedCustomer() {
        if (isSingle()) {
            return NullSafeOps.safeListGet(customers, 0);
        }
        RuralCustomerInfo selected = null;
        Iterator iterator = NullSafeOps.safeListIterator(customers);
        while (iterator.hasNext()) {
            RuralCustomerInfo customer = (RuralCustomerInfo) iterator.next();
            if (customer.isSelected) {
                selected = customer;
                break;
            }
        }
        return selected;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof MobileChooseItemHolder)) {
            return;
        }
        // Skips positions outside the list so a stale bind after the list shrinks does not read
        // past its end.
        if (position < 0 || NullSafeOps.safeListSize(customers) <= position) {
            return;
        }
        ((MobileChooseItemHolder) holder).bind(NullSafeOps.safeListGet(customers, position), this.listener, isSingle());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_choose_item, parent, false);
        return new MobileChooseItemHolder(v);
    }

    public interface OnCustomerSelectListener {
        void onItemSelected(RuralCustomerInfo info);
        void onItemDelete(RuralCustomerInfo info);
    }
}
