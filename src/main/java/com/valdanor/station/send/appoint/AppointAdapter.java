/*
 * Shows a list of couriers in a RecyclerView, puts a check mark on the row whose empId matches the
 * selected courier, and passes taps to an ItemClickListener. The adapter owns both the list and
 * the selected courier. Each SelectedViewHolder reads the selection from the adapter while
 * binding. On a tap, the holder writes the tapped courier back into the adapter and calls
 * notifyDataSetChanged, so every shown row rebinds and the mark moves. setItems swaps in a new
 * list and refreshes.
 */
package com.valdanor.station.send.appoint;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;

import java.util.ArrayList;
import java.util.List;

public class AppointAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;

    private ReasonAdapter.ItemClickListener<CourierListResponse.CourierInfo> listener;

    /**
     * Starts empty, so getItemCount returns 0 until setItems supplies a list.
     */
    private List<CourierListResponse.CourierInfo> items = new ArrayList<>();

    /**
     * Rows are matched to this courier by empId, not by object identity, so a courier object from
     * another response still marks the right row. Null means no row is checked.
     */
    private CourierListResponse.CourierInfo selectedItem;


    /**
     * The third argument is the courier to show as checked at first; a tapped row replaces it.
     */
    public AppointAdapter(Context context, ReasonAdapter.ItemClickListener<CourierListResponse.CourierInfo> listener, CourierListResponse.CourierInfo reasonItem) {
        this.inflater = LayoutInflater.from(context);
        this.selectedItem = reasonItem;
        this.listener = listener;

    }

    /**
     * The list is kept by reference, not copied. A null argument keeps the current list but still
     * triggers a full refresh.
     */
    public void setItems(List<CourierListResponse.CourierInfo> items) {
        if (items != null) {
            this.items = items;
        }
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // If EfixPatchProxy reports this call as patched, its result is returned instead of the
        // list size.
        PatchResult patchResult = EfixPatchProxy.proxyWithoutArgs(this, 2560);
        if (patchResult.patched) {
            return (Integer) patchResult.result;
        }

        return NullSafeOps.safeListSize(items);
    }

    public SelectedViewHolder createHolder(ViewGroup parent, int viewType) {
        return SelectedViewHolder.create(inflater, parent);
    }

    public void bindHolder(SelectedViewHolder holder, int position) {
        // If no item comes back for this position, the holder is left showing whatever it was last
        // bound to.
        CourierListResponse.CourierInfo item = NullSafeOps.safeListGet(items, position);
        if (item == null) {
            return;
        }
        holder.bind(item, listener, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates SelectedViewHolder
        // instances.
        bindHolder((SelectedViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class SelectedViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View checkMark;

        private SelectedViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
            checkMark = itemView.findViewById(R.id.check_mark);
        }

        public static SelectedViewHolder create(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.appoint_view_holder_selected_item, parent, false);
            return new SelectedViewHolder(view);
        }

        private void handleClick(AppointAdapter adapter, ReasonAdapter.ItemClickListener<CourierListResponse.CourierInfo> listener, CourierListResponse.CourierInfo reasonItem, View v) {
            // A throttled tap is dropped entirely: the selection does not change and the listener
            // is not called.
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // The check mark is shown at once for feedback, and selectedItem is updated so the
            // full rebind below moves the mark to the tapped row.
            NullSafeOps.safeSetVisibility(checkMark, View.VISIBLE);
            adapter.selectedItem = reasonItem;
            adapter.notifyDataSetChanged();
            // The listener gets the same courier object that is now stored as selectedItem.
            listener.OnItemClick(reasonItem);
        }

        public void bind(CourierListResponse.CourierInfo reasonItem, ReasonAdapter.ItemClickListener<CourierListResponse.CourierInfo> listener, AppointAdapter adapter) {
            // Example: selected empId "7" and row empId "7" give a visible mark and a selected
            // title. TextUtils.equals also counts two null empIds as equal.
            if (adapter.selectedItem != null && TextUtils.equals(adapter.selectedItem.empId, reasonItem.empId)) {
                NullSafeOps.safeSetVisibility(checkMark, View.VISIBLE);
                titleView.setSelected(true);
            } else {
                titleView.setSelected(false);
                NullSafeOps.safeSetVisibility(checkMark, View.GONE);
            }
            NullSafeOps.safeSetText(titleView, reasonItem.empName);

            // A new click listener is set on every bind because holders are reused for other
            // positions. The lambda captures this row's courier.
            itemView.setOnClickListener(v -> handleClick(adapter, listener, reasonItem, v));

        }
    }
}
