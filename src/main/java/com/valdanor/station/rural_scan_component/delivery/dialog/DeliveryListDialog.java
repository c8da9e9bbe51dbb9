package com.valdanor.station.rural_scan_component.delivery.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.delivery.entity.DispatcherListEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

/**
 * The delivery scan's sender picker: each station the account sends from, with its couriers under
 * it. Tapping a station makes it the sending station; tapping a courier who can be picked makes
 * his station and him the sender and closes the list. One who can't be picked shows his tip.
 */
public class DeliveryListDialog extends StationBaseDialog {

    public interface DeliveryListListener {
        void onCourierSelected(String courierName, String senderCode);

        void onStationSelected(String stationName, String siteCode);
    }

    private List<DispatcherListEntity.OrgInfoTogether> orgInfoList;
    private DeliveryListListener listener;

    public void setOrgInfoList(List<DispatcherListEntity.OrgInfoTogether> orgInfoList) {
        this.orgInfoList = orgInfoList;
    }

    public void setListener(DeliveryListListener listener) {
        this.listener = listener;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflater.inflate(R.layout.rural_delivery_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.iv_cancel).setOnClickListener(v -> dismiss());
        LinearLayout list = view.findViewById(R.id.ll_delivery_list);
        for (int i = 0; i < NullSafeOps.safeListSize(orgInfoList); i++) {
            DispatcherListEntity.OrgInfoTogether org = NullSafeOps.safeListGet(orgInfoList, i);
            if (org == null || org.orgInfo == null) {
                continue;
            }
            TextView station = row(list, org.orgInfo.orgName, org.selected, 16);
            station.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onStationSelected(org.orgInfo.orgName, org.orgInfo.orgCode);
                }
            });
            for (int j = 0; j < NullSafeOps.safeListSize(org.empList); j++) {
                DispatcherListEntity.EmpEntity emp = NullSafeOps.safeListGet(org.empList, j);
                if (emp == null || emp.empInfo == null) {
                    continue;
                }
                TextView courier = row(list, emp.empInfo.empName, emp.selected, 32);
                courier.setEnabled(true);
                if (!emp.canSelect) {
                    // Grey as a disabled row, but still clickable so the courier's tip is shown.
                    courier.setTextColor(0xFF9E9E9E);
                }
                courier.setOnClickListener(v -> onCourierClick(org, emp));
            }
        }
    }

    private void onCourierClick(DispatcherListEntity.OrgInfoTogether org, DispatcherListEntity.EmpEntity emp) {
        if (!emp.canSelect) {
            if (!TextUtils.isEmpty(emp.commonTip)) {
                com.valdanor.toast.ToastUtil.showInActivity(getActivity(), emp.commonTip);
            }
            return;
        }
        if (listener != null) {
            listener.onStationSelected(org.orgInfo.orgName, org.orgInfo.orgCode);
            listener.onCourierSelected(emp.empInfo.empName, emp.empInfo.empCode);
        }
        dismiss();
    }

    private TextView row(LinearLayout list, String text, boolean selected, int indentDp) {
        TextView row = (TextView) LayoutInflater.from(list.getContext())
                .inflate(R.layout.rural_delivery_list_item, list, false);
        NullSafeOps.safeSetText(row, text);
        row.setSelected(selected);
        float density = list.getResources().getDisplayMetrics().density;
        row.setPadding((int) (indentDp * density), row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
        list.addView(row);
        return row;
    }
}
