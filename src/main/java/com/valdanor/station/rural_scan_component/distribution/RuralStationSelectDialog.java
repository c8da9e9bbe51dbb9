/*
 * Shows a dialog listing organisations in a vertical RecyclerView, marks the one whose name equals
 * the current selection, and reports a tapped row to a listener before closing. The caller hands
 * over the list and selected name through setOrgData, and the callback through setListener.
 * onViewCreated passes the stored values to a new OrgAdapter, so data set after that point never
 * reaches the adapter through this code. Each OrgViewHolder reads the dialog's listener when it
 * binds, so set the listener before rows appear.
 */
package com.valdanor.station.rural_scan_component.distribution;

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
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

public class RuralStationSelectDialog extends StationBaseDialog {

    private View closeView;
    private RecyclerView recyclerView;

    /**
     * Held only until onViewCreated hands it to the adapter; null is allowed and yields zero rows.
     */
    private List<OrgInfo> orgList;
    private String selectedOrgName;
    /**
     * Read by each row at bind time; rows bound while it is null get no click handler.
     */
    private OrgSelectListener listener;
    private OrgAdapter adapter;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup root) {
        return inflater.inflate(R.layout.rural_station_select_dialog, root, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the proxy call reports the event handled, all setup below is skipped, including
        // super.onViewCreated.
        if(EfixPatchProxy.proxy(view, savedInstanceState, this, 1774).handled) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        closeView = view.findViewById(R.id.iv_cancel);
        recyclerView = view.findViewById(R.id.rv_info_list);
        closeView.setOnClickListener(v -> onCloseClicked(v));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        adapter = new OrgAdapter();
        recyclerView.setAdapter(adapter);
        // Passes whatever setOrgData stored beforehand; a null list leaves the adapter reporting
        // zero rows.
        adapter.updateData(orgList, selectedOrgName);
    }

    public void setListener(OrgSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 设置数据
     * @param orgList 乡镇站点列表
     * @param selectedOrgName 当前选中的乡镇站点
     */
    public void setOrgData(List<OrgInfo> orgList, String selectedOrgName) {
        // Only stores the values; they take effect when onViewCreated builds the adapter, so call
        // this before the view is created.
        this.orgList = orgList;
        this.selectedOrgName = selectedOrgName;
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    public interface OrgSelectListener {
        void onSelected(OrgInfo orgInfo);
    }

    class OrgAdapter extends RecyclerView.Adapter<OrgViewHolder> {

        private List<OrgInfo> orgList;
        private String selectedName;

        /**
         * Every row uses the same layout, so one constant view type is returned.
         */
        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Replaces both references and redraws every row, which is what moves the selection mark.
         */
        void updateData(List<OrgInfo> orgList, String selectedName) {
            this.orgList = orgList;
            this.selectedName = selectedName;
            this.notifyDataSetChanged();
        }

        @Override
        public OrgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OrgViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_scan_info_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(OrgViewHolder holder, int position) {
            // With no list there is nothing to bind, and getItemCount already reports 0 in that
            // case.
            if (orgList == null) {
                return;
            }
            // bind handles a null entry by hiding the check mark and returning.
            holder.bind(NullSafeOps.safeListGet(orgList, position), selectedName);
        }

        @Override
        public int getItemCount() {
            // When the proxy reports handled, its result is returned as the count instead.
            PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 1805);
            if (patchResult.handled) {
                return (Integer) patchResult.result;
            }
            // Example: a list of three organisations gives three rows; a null list falls through
            // to 0.
            if (orgList != null) {
                return NullSafeOps.safeListSize(orgList);
            }
            return 0;
        }
    }

    /**
     * Binds one organisation row: the name text, a check icon shown only for the selected name,
     * and an arrow icon this list always hides.
     */
    class OrgViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private ImageView selectedIcon;
        private ImageView hiddenIcon;


        private OrgViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_order);
            // The row layout has an arrow this list never shows, so it is hidden once at creation
            // rather than on every bind.
            hiddenIcon = itemView.findViewById(R.id.iv_icon_arrow);
            NullSafeOps.safeSetImageVisibility(hiddenIcon, View.GONE);
            selectedIcon = itemView.findViewById(R.id.iv_icon_select);
        }

        void bind(OrgInfo orgInfo, String selectedName) {
            // Cleared first because holders are recycled; a row that showed the check for another
            // organisation would otherwise keep it.
            NullSafeOps.safeSetImageVisibility(selectedIcon, View.GONE);
            if (orgInfo == null) {
                return;
            }
            // TextUtils.equals treats two nulls as equal, so a null selected name marks any
            // organisation whose name is also null. Example: selectedName "East" checks only the
            // row named "East".
            if (TextUtils.equals(orgInfo.orgName, selectedName)) {
                NullSafeOps.safeSetImageVisibility(selectedIcon, View.VISIBLE);
            }
            NullSafeOps.safeSetText(nameText, orgInfo.orgName);
            // The handler captures this row's orgInfo, so a rebind replaces it with the new
            // entry's handler.
            if (listener != null) {
                itemView.setOnClickListener(v -> onItemClicked(orgInfo, v));
            }
        }

        /**
         * The listener runs first and the dialog is dismissed afterwards, so the callback runs
         * while the dialog is still showing.
         */
        private void onItemClicked(OrgInfo orgInfo, View v) {
            listener.onSelected(orgInfo);
            RuralStationSelectDialog.this.dismiss();
        }
    }
}
