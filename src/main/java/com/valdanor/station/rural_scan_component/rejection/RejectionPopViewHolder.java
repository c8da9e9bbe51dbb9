/*
 * Shows one scan-result entity as a row: carrier logo, tracking number, carrier name, the first
 * customer's phone with that customer's labels, and the item's own labels. The constructor looks
 * the views up once and hides both label containers. Rows are recycled, so bindData refills every
 * view on each bind and resets phone color and label containers. A tap on the action view is
 * forwarded to the adapter's ItemClickListener with the bound row position.
 */
package com.valdanor.station.rural_scan_component.rejection;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.rural.foundation.label.LabelViewBuilder;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

public class RejectionPopViewHolder extends RecyclerView.ViewHolder {

    private ImageView logoView;
    private TextView actionView;
    private TextView phoneText;
    private TextView trackingNumberText;
    private ViewGroup labelContainer;
    private ViewGroup customerLabelContainer;
    private TextView shippingNameText;

    public RejectionPopViewHolder(View itemView) {
        super(itemView);
        logoView = itemView.findViewById(R.id.logo);
        actionView = itemView.findViewById(R.id.action);
        phoneText = itemView.findViewById(R.id.phone);
        trackingNumberText = itemView.findViewById(R.id.tracking_number);
        labelContainer = itemView.findViewById(R.id.label_container);
        // Stays hidden until bindData finds a label list to show.
        labelContainer.setVisibility(View.GONE);
        shippingNameText = itemView.findViewById(R.id.shipping_name);
        customerLabelContainer = itemView.findViewById(R.id.customer_label_container);
         customerLabelContainer.setVisibility(View.GONE);
    }

    void bindData(ScanResultItemEntity entity, RejectionPopBottomSheetAdapter.ItemClickListener listener, int position)
    {
        // A null entity leaves the recycled row showing whatever it displayed before, since
        // nothing below runs.
        if (entity == null) {
            return;
        }

        // On PDA devices the logo becomes a 25dp square, customer labels get a 2dp left margin and
        // the phone text is 13dp. The casts require both views' layout params to be
        // MarginLayoutParams.
        if (AppInfo.isPda()) {
            ViewGroup.MarginLayoutParams logoLp = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
            logoLp.width = logoLp.height = ScreenUtil.dip2px(25f);
            logoView.setLayoutParams(logoLp);

            ViewGroup.MarginLayoutParams  customerLabelContainerLp = (ViewGroup.MarginLayoutParams)customerLabelContainer.getLayoutParams();
            customerLabelContainerLp.leftMargin = ScreenUtil.dip2px(2f);
            customerLabelContainer.setLayoutParams(customerLabelContainerLp);

            phoneText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        }

        GlideUtils.with(logoView.getContext()).load(entity.shippingIcon).into(logoView);
        NullSafeOps.safeSetText(trackingNumberText,entity.trackingNumber);
        NullSafeOps.safeSetText(shippingNameText, entity.shippingName);
        // The lambda captures the position given at this bind. The adapter rebinds all rows after
        // every change, which keeps the captured position current.
        actionView.setOnClickListener((v) -> notifyItemClicked(listener, position, v));

        customerLabelContainer.removeAllViews();
        customerLabelContainer.setVisibility(View.GONE);
        labelContainer.removeAllViews();
        labelContainer.setVisibility(View.GONE);

        // Only the first customer's mobile is used.
        if(entity.customerInfoList != null && !entity.customerInfoList.isEmpty() && !TextUtils.isEmpty(NullSafeOps.safeListGet(entity.customerInfoList, 0).customerMobile)) {
            // A mobile on a later customer is never shown when the first one's is empty; that case
            // takes the placeholder branch.
            NullSafeOps.safeSetText(phoneText, NullSafeOps.safeListGet(entity.customerInfoList, 0).customerMobile);
            // The color is set on every bind because the placeholder branch sets a different one
            // on the same recycled view.
            phoneText.setTextColor(0xcc000000);
            if(NullSafeOps.safeListGet(entity.customerInfoList, 0).labelList != null) {
                // Both label containers are cleared and hidden at the start of each bind.
                customerLabelContainer.setVisibility(View.VISIBLE);
                LabelViewBuilder.addLabels(customerLabelContainer, NullSafeOps.safeListGet(entity.customerInfoList, 0).labelList);
            }

        } else {
            // Placeholder text meaning no phone number was entered, in a warning color. Customer
            // labels stay hidden in this branch.
            NullSafeOps.safeSetText(phoneText, "未输入手机号");
            phoneText.setTextColor(0xffff7300);
        }

        // Item labels do not depend on customer info. The container becomes visible for any
        // non-null list, an empty one included.
        if(entity.labelList != null) {
            labelContainer.setVisibility(View.VISIBLE);
            LabelViewBuilder.addLabels(labelContainer, entity.labelList);
        }

    }

    /**
     * The clicked view is not used; only the position captured at bind time is reported.
     */
    private static void notifyItemClicked(RejectionPopBottomSheetAdapter.ItemClickListener listener, int position, View v) {
        listener.onItemClick(position, true);
    }
}
