/*
 * Shows one ScanUploadItemEntity as "shippingName trackingNumber" in a single TextView and reports
 * a tap to the listener. The TextView is looked up on every bind rather than cached. A null item
 * leaves the row unchanged, and a null listener makes taps do nothing.
 */
package com.valdanor.station.rural_scan_component.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;

public class MultiChooseItemHolder extends RecyclerView.ViewHolder {
    public MultiChooseItemHolder(View itemView) {
        super(itemView);
    }

    public void bind(ScanUploadItemEntity item, WaybillChooseDialog.OnWaybillSelectedListener listener) {
        if (item == null) {
            return;
        }
        TextView textView = (TextView) itemView.findViewById(R.id.dqa);
        NullSafeOps.setText(textView, item.shippingName+" "+item.trackingNumber);
        textView.setOnClickListener((v) -> onItemClick(listener, item, v));
    }

    private static void onItemClick(WaybillChooseDialog.OnWaybillSelectedListener listener, ScanUploadItemEntity item, View v) {
        if (listener != null) {
            listener.onWaybillSelected(item);
        }
    }
}
