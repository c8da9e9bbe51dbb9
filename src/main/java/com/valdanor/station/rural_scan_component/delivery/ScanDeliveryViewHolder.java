/*
 * Row view for the delivery list. bind shows the courier icon, tracking number and courier name,
 * labels, and the first customer's mobile and name. Delete asks for confirmation through a dialog,
 * while edit reports at once. Both report the index captured at bind time through ActionListener.
 */
package com.valdanor.station.rural_scan_component.delivery;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.label.LabelViewBuilder;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

/**
 * 包裹列表底部ViewHolder
 */
public class ScanDeliveryViewHolder extends RecyclerView.ViewHolder {
    private ImageView iconView;
    private TextView deleteView;
    private TextView trackingNumberView;
    private TextView editView;
    private TextView shippingNameView;
    private TextView mobileView;
    private TextView customerNameView;
    private ViewGroup labelContainer;

    public ScanDeliveryViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.iv_shipping_icon);
        deleteView = itemView.findViewById(R.id.tv_delete);
        mobileView = itemView.findViewById(R.id.tv_mobile);
        customerNameView = itemView.findViewById(R.id.tv_customer_name);
        trackingNumberView = itemView.findViewById(R.id.tv_tracking_number);
        editView = itemView.findViewById(R.id.tv_modify);
        shippingNameView = itemView.findViewById(R.id.tv_shipping_name);
        labelContainer = itemView.findViewById(R.id.label_container);
    }

    private static void onEdit(ScanDeliveryBottomSheetAdapter.ActionListener listener, int pos, View v) {
        listener.onItemAction(pos, false);
    }

    /**
     * The cast needs deleteView's context to be a FragmentActivity. The dialog text names the
     * courier and tracking number, and confirming reports a delete for pos.
     */
    private void showDeleteDialog(ScanResultItemEntity data, ScanDeliveryBottomSheetAdapter.ActionListener listener, int pos, View view) {
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent("确认删除包裹吗？", data.shippingName + " " + data.trackingNumber , "确认", "取消");
        dialog.setListener(() -> confirmDelete(listener, pos));
        dialog.show((((FragmentActivity) deleteView.getContext()).getSupportFragmentManager()), "ScanDeliveryDeleteDialog");
    }

    /**
     * The listener is told to delete before true is returned to the dialog.
     */
    private static boolean confirmDelete(ScanDeliveryBottomSheetAdapter.ActionListener listener, int pos) {
        listener.onItemAction(pos, true);
        return true;
    }


    void bind(ScanResultItemEntity data, ScanDeliveryBottomSheetAdapter.ActionListener listener, int position) {
        // A null item or listener returns before any reset, so the row keeps whatever the previous
        // bind showed.
        if (data == null || listener == null) {
            return;
        }
        // Rows are reused, so labels from an earlier item are cleared and hidden before this
        // item's labels are added.
        labelContainer.setVisibility(View.GONE);
        labelContainer.removeAllViews();
        GlideUtils.with(iconView.getContext()).load(data.shippingIcon).into(iconView);
        NullSafeOps.safeSetText(trackingNumberView, data.trackingNumber);
        NullSafeOps.safeSetText(shippingNameView, data.shippingName);
        deleteView.setOnClickListener(v -> {
            showDeleteDialog(data, listener, position, v);
        });
        editView.setOnClickListener(v -> {
            onEdit(listener, position, v);
        });
        // The item's own labels go in first; the container is shown only when there is at least
        // one.
        if (data.labelList != null && NullSafeOps.safeListSize(data.labelList) > 0) {
            labelContainer.setVisibility(View.VISIBLE);
            LabelViewBuilder.fillLabels(labelContainer, data.labelList, false);
        }
        // Hidden by default and shown only when the first customer has a name.
        customerNameView.setVisibility(View.GONE);
        // Only the first customer entry is used, and only if its mobile is non-empty; otherwise
        // the placeholder branch runs.
        if (data.customerInfoList != null && NullSafeOps.safeListSize(data.customerInfoList) > 0 && !TextUtils.isEmpty(NullSafeOps.safeListGet(data.customerInfoList, 0).customerMobile)) {
            NullSafeOps.safeSetText(mobileView, NullSafeOps.safeListGet(data.customerInfoList, 0).customerMobile);
            mobileView.setTextColor(-872415232);
            if (!TextUtils.isEmpty(NullSafeOps.safeListGet(data.customerInfoList, 0).customerName)) {
                NullSafeOps.safeSetText(customerNameView, NullSafeOps.safeListGet(data.customerInfoList, 0).customerName);
                customerNameView.setVisibility(View.VISIBLE);
            }
            // The first customer's labels go into the same container, after the item's own labels.
            if (NullSafeOps.safeListGet(data.customerInfoList, 0).labelList != null && NullSafeOps.safeListSize(NullSafeOps.safeListGet(data.customerInfoList, 0).labelList) > 0) {
                labelContainer.setVisibility(View.VISIBLE);
                LabelViewBuilder.fillLabels(labelContainer, NullSafeOps.safeListGet(data.customerInfoList, 0).labelList, false);
            }
        } else {
            // Shows the placeholder text in a different color from a real number.
            NullSafeOps.safeSetText(mobileView, "未输入手机号");
            mobileView.setTextColor(-36096);
        }
    }
}
