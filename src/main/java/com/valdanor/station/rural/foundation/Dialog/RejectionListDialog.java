/*
 * Shows a list of rejection reasons in a dialog, marks the currently selected one and reports a
 * tapped reason to a listener before closing. Callers pass the reasons, the current choice and the
 * listener through setData, which must happen before onViewCreated because the adapter is built
 * there and keeps what it is given. The view holders read the outer selectedReason when they bind,
 * and every row tap, like the close view, ends by dismissing the dialog. A separate link opens a
 * web page for back reasons.
 */
package com.valdanor.station.rural.foundation.Dialog;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

public class RejectionListDialog extends StationBaseDialog {
    private RecyclerView recyclerView;
    private View closeView;

    private String selectedReason;

    private View backReasonView;

    private OnReasonSelectedListener listener;

    private List<String> reasons;
    private RejectionAdapter adapter;

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onBackReasonClick(View view) {
        openBackReasonPage();
    }

    /**
     * Builds the URL from the environment's web base URL plus a fixed path and the
     * is_hide_bar=true query, and opens it through the route navigator.
     */
    private void openBackReasonPage() {
        RouteNavigator.getInstance().navigateByUrl(
                getContext(),
                ServiceEnv.getWebBaseUrl() + "/vm/setting/business/backReason" + "?is_hide_bar=true");
    }

    /**
     * Only stores the values and redraws nothing. Reasons may be null, in which case the list
     * stays empty.
     */
    public void setData(String selectedReason, List<String> reasons, OnReasonSelectedListener listener) {
        this.reasons = reasons;
        this.listener = listener;
        this.selectedReason = selectedReason;
    }

    @Override
    public View initView(LayoutInflater from, ViewGroup parent) {
        return from.inflate(R.layout.rural_rejection_list_dialog, parent, false);
    }

    @Override
    public void onResume() {
        // When the proxy check reports the call intercepted, the base onResume is skipped.
        if (EfixPatchProxy.check(this, 1398).intercepted) {
            return;
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.checkWithTwoArgs(view, savedInstanceState, this, 1393).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        closeView = view.findViewById(R.id.br_close_view);
        recyclerView = view.findViewById(R.id.br_reject_reason_recycleView);
        backReasonView = view.findViewById(R.id.tv_rejection_backReason);
        closeView.setOnClickListener(v -> onCloseClick(v));
        backReasonView.setOnClickListener(v -> onBackReasonClick(v));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter gets the listener and reasons only here, so a later setData does not reach
        // it; only selectedReason is read live by the rows.
        adapter = new RejectionAdapter(listener);
        recyclerView.setAdapter(adapter);
        if (reasons != null) {
            adapter.setReasons(reasons);
        }
    }

    class RejectionAdapter extends RecyclerView.Adapter<RejectionViewHolder> {
        private List<String> reasons;
        private OnReasonSelectedListener listener;

        public RejectionAdapter(OnReasonSelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public RejectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RejectionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rejection_choose_view_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(RejectionViewHolder holder, int position) {
            if (reasons != null) {
                holder.bind(NullSafeOps.safeListGet(reasons, position), listener, position);
            }
        }

        @Override
        public int getItemCount() {
            // Returns the proxy's result when intercepted; otherwise a null list counts as 0 rows.
            PatchResult patchResult = EfixPatchProxy.check(this, 1423);
            if (patchResult.intercepted) {
                return (Integer) patchResult.result;
            }
            return (reasons == null) ? 0 : NullSafeOps.safeListSize(reasons);
        }

        @Override
        public int getItemViewType(int i) {
            // Every row uses the same layout, so one constant view type is enough.
            return 1;
        }

        void setReasons(List<String> reasons) {
            this.reasons = reasons;
            // Redraws every row because the whole list may have changed.
            notifyDataSetChanged();
        }
    }

    class RejectionViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView iconView;

        private RejectionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_choose_title);
            iconView = itemView.findViewById(R.id.iv_choose_select);
            // The check icon starts hidden; bind decides per row whether to show it.
            NullSafeOps.safeSetImageVisibility(iconView, View.GONE);
        }

        void bind(String reason, OnReasonSelectedListener listener, int position) {
            NullSafeOps.safeSetText(titleView, reason);
            // Shown only for a non-empty selection that equals this row. For example,
            // selectedReason "Damaged" with rows "Damaged" and "Late" shows the icon on the first
            // row only, and a null or empty selection marks no row.
            if (!TextUtils.isEmpty(selectedReason) && TextUtils.equals(selectedReason, reason)) {
                NullSafeOps.safeSetImageVisibility(iconView, View.VISIBLE);
            } else {
                NullSafeOps.safeSetImageVisibility(iconView, View.GONE);
            }
            itemView.setOnClickListener(v -> onItemClick(listener, reason, v));
        }

        /**
         * The listener is optional, but the dialog is dismissed on every row tap either way.
         */
        private void onItemClick(OnReasonSelectedListener listener, String reason, View v) {
            if (listener != null) {
                listener.onReasonSelected(reason);
            }
            RejectionListDialog.this.dismiss();
        }
    }

    public interface OnReasonSelectedListener {
        void onReasonSelected(String reason);
    }
}
