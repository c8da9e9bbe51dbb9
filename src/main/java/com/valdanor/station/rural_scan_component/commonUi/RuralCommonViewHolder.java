/*
 * Row view for RuralCommonSheetAdapter. bind shows the courier icon through Glide, the tracking
 * number and the courier name, and makes the modify view report the row's index.
 */
package com.valdanor.station.rural_scan_component.commonUi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

/**
 * 包裹列表底部ViewHolder
 */
public class RuralCommonViewHolder extends RecyclerView.ViewHolder {
    private ImageView iconView;
    private TextView trackingNumberView;
    private TextView actionView;
    private TextView shippingNameView;

    public RuralCommonViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.iv_shipping_icon);
        trackingNumberView = itemView.findViewById(R.id.tv_tracking_number);
        actionView = itemView.findViewById(R.id.tv_modify);
        shippingNameView = itemView.findViewById(R.id.tv_shipping_name);
    }

    private static void onItemClick(RuralCommonSheetAdapter.PositionListener listener, int pos, View v) {
        listener.onPositionSelected(pos);
    }


    /**
     * A null item or listener returns before any view is touched. The position is captured at bind
     * time, so the listener gets the index from the latest bind.
     */
    void bind(ScanResultItemEntity data, RuralCommonSheetAdapter.PositionListener listener, int position) {
        if (data == null || listener == null) {
            return;
        }
        GlideUtils.with(iconView.getContext()).load(data.shippingIcon).into(iconView);
        NullSafeOps.safeSetText(trackingNumberView, data.trackingNumber);
        NullSafeOps.safeSetText(shippingNameView, data.shippingName);
        actionView.setOnClickListener(v -> {
            onItemClick(listener, position, v);
        });
    }
}
