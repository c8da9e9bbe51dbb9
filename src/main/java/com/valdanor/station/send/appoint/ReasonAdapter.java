/*
 * Shows reason items in a RecyclerView, puts a check mark on the row whose code matches the
 * selected reason, and passes taps to an ItemClickListener. Unlike the courier adapter, the list
 * is fixed when the adapter is constructed, and selection is compared by int code. The adapter
 * holds the selected reason, and bindHolder hands it to each holder. A tap stores the tapped
 * reason and calls notifyDataSetChanged, so every row re-evaluates its mark. The same generic
 * listener interface is also used by AppointAdapter for couriers.
 */
package com.valdanor.station.send.appoint;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;

import java.util.List;

public class ReasonAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;

    private ItemClickListener<AppointReasonResponse.ReasonItem> listener;

    private List<AppointReasonResponse.ReasonItem> reasons;

    private AppointReasonResponse.ReasonItem selectedReason;

    public interface ItemClickListener<T> {
        void OnItemClick(T item);
    }

    /**
     * reasons may be null, in which case getItemCount returns 0 and nothing is bound. The list is
     * kept by reference.
     */
    public ReasonAdapter(Context context, List<AppointReasonResponse.ReasonItem> reasons, AppointReasonResponse.ReasonItem reasonItem, ItemClickListener<AppointReasonResponse.ReasonItem> listener) {
        this.selectedReason = reasonItem;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.reasons = reasons;
    }

    public ReasonViewHolder createHolder(ViewGroup parent, int viewType) {
        return ReasonViewHolder.create(inflater, parent);
    }

    @Override
    public int getItemCount() {
        // If EfixPatchProxy reports this call as patched, its result is returned instead of the
        // reason count.
        PatchResult patchResult = EfixPatchProxy.proxyWithoutArgs(this, 2571);
        if (patchResult.patched) {
            return (Integer) patchResult.result;
        }

        return reasons == null ? 0 : NullSafeOps.safeListSize(reasons);
    }

    public void bindHolder(ReasonViewHolder holder, int position) {
        AppointReasonResponse.ReasonItem reasonItem = reasons != null ? NullSafeOps.safeListGet(reasons, position) : null;
        if (reasonItem == null) {
            return;
        }
        // selectedReason is read from the adapter at bind time, so a change made by a tap takes
        // effect on the rebind that follows it.
        holder.bind(selectedReason, reasonItem, listener, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ReasonViewHolder instances.
        bindHolder((ReasonViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class ReasonViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View checkMark;

        private ReasonViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
            checkMark = itemView.findViewById(R.id.check_mark);
        }

        public static ReasonViewHolder create(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.appoint_view_holder_selected_item, parent, false);
            return new ReasonViewHolder(view);
        }

        private void handleClick(ReasonAdapter adapter, ItemClickListener<AppointReasonResponse.ReasonItem> listener, AppointReasonResponse.ReasonItem reason, View v) {
            // A throttled tap changes nothing and does not reach the listener.
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // Selected state and check mark are set before the rebind, and selectedReason is
            // updated so the rebind moves the mark to the tapped row.
            titleView.setSelected(true);
            NullSafeOps.safeSetVisibility(checkMark, View.VISIBLE);
            adapter.selectedReason = reason;
            adapter.notifyDataSetChanged();
            listener.OnItemClick(reason);
        }

        public void bind(AppointReasonResponse.ReasonItem selectedReason, AppointReasonResponse.ReasonItem reasonItem, ItemClickListener<AppointReasonResponse.ReasonItem> listener, ReasonAdapter adapter) {
            // Example: selected code 3 and row code 3 give a checked row. With no selection, every
            // row is unchecked. Two reasons that share a code would both show the mark.
            if (selectedReason != null && selectedReason.code == reasonItem.code) {
                NullSafeOps.safeSetVisibility(checkMark, View.VISIBLE);
                titleView.setSelected(true);
            } else {
                titleView.setSelected(false);
                NullSafeOps.safeSetVisibility(checkMark, View.GONE);
            }
            NullSafeOps.safeSetText(titleView, reasonItem.desc);

            // The listener is replaced on each bind because the holder is recycled. The lambda
            // captures this row's reason.
            itemView.setOnClickListener(v -> handleClick(adapter, listener, reasonItem, v));

        }
    }
}
