/*
 * Renders one scanned-in package as a list row and sends the row's taps back to the owner through
 * ScanInActionListener. The binder makes a PackageViewHolder for each row, which looks up its
 * child views once. On each bind the holder fills text, labels and visibility from a
 * ScanInPackageEntity and installs fresh click handlers that capture that entity. Detail taps are
 * throttled, and delete goes through a confirmation dialog first. The type toggle appears only
 * when a global setting allows it and the listener does not report the type as locked.
 */
package com.valdanor.station.rural_scan_component.scanIn;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.rural.foundation.label.LabelViewBuilder;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInPackageEntity;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Adapter for scanned-in package rows; the base class calls onBindViewHolder and onCreateViewHolder, and
 * both forward to the typed helpers below.
 */
public class ScanInPackageAdapter extends ItemViewBinder<Object, RecyclerView.ViewHolder> {

    /**
     * Callbacks the row uses; the same listener is handed to every holder on each bind and must
     * not be null, since the click handlers and the toggle check call it without a null test.
     */
    public interface ScanInActionListener {
        boolean isTypeLocked();

        void onDelete(ScanInPackageEntity entity);

        void onItemClick(ScanInPackageEntity entity);
        /**
         * Receives the requested type, which is 1 when the current type is 2 and 2 otherwise; the
         * row never changes the entity's type itself.
         */
        void onTypeChange(ScanInPackageEntity entity, int newType);
    }

    private ScanInActionListener listener;

    public ScanInPackageAdapter(ScanInActionListener listener) {
        this.listener = listener;
    }

    protected void bindItem(PackageViewHolder holder, ScanInPackageEntity item) {
        holder.bind(item, listener);
    }

    protected PackageViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.bottom_sheet_view_holder_in, parent, false);
        return new PackageViewHolder(itemView);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        // The casts assume every item given to this binder is a ScanInPackageEntity and every
        // holder came from createHolder; anything else throws ClassCastException.
        bindItem((PackageViewHolder) holder, (ScanInPackageEntity) item);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }

    /**
     * Caches the row's child views so binding does no lookups; holders are recycled, so bind must
     * reset every view it might have changed for an earlier package.
     */
    public static class PackageViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView trackingNumberView;
        private TextView mobileView;
        private TextView pickCodeView;
        private TextView receiverNameView;
        private TextView lightContentView;
        private ViewGroup labelContainer;
        private TextView detailView;
        private TextView deleteView;
        private View dividerView;

        private ImageView typeToggleIcon;
        private ViewGroup typeToggleContainer;

        public PackageViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon_iv);
            nameView = itemView.findViewById(R.id.shipping_name_tv);
            trackingNumberView = itemView.findViewById(R.id.tracking_number_tv);
            mobileView = itemView.findViewById(R.id.mobile_tv);
            receiverNameView = itemView.findViewById(R.id.name_tv);
            pickCodeView = itemView.findViewById(R.id.pick_code_tv);
            deleteView = itemView.findViewById(R.id.delete_tv);
            detailView = itemView.findViewById(R.id.detail_tv);
            dividerView = itemView.findViewById(R.id.divider_view);
            labelContainer = itemView.findViewById(R.id.label_container);
            lightContentView = itemView.findViewById(R.id.light_content_tv);
            typeToggleContainer = itemView.findViewById(R.id.type_toggle_container);
            typeToggleIcon = itemView.findViewById(R.id.type_toggle_icon);
        }

        void bind(ScanInPackageEntity packageEntity, ScanInActionListener listener) {
            // A null entity returns before any view is touched, so the row keeps whatever the
            // previous bind left.
            if (packageEntity == null) {
                return;
            }

            GlideUtils.with(iconView.getContext())
                    .load(packageEntity.shippingIcon)
                    .into(iconView);

            NullSafeOps.safeSetText(nameView, packageEntity.shippingName);
            NullSafeOps.safeSetText(trackingNumberView, packageEntity.trackingNumber);
            // Cleared first because a recycled holder may still show another package's labels; the
            // container is shown again only if one of the label lists below is non-empty.
            labelContainer.setVisibility(View.GONE);
            labelContainer.removeAllViews();

            // 收件人
            if (!TextUtils.isEmpty(packageEntity.receiverName)) {
                NullSafeOps.safeSetText(receiverNameView, packageEntity.receiverName);
                receiverNameView.setVisibility(View.VISIBLE);
            } else {
                receiverNameView.setVisibility(View.GONE);
            }

            // 轻内容
            if (!TextUtils.isEmpty(packageEntity.lightContent)) {
                NullSafeOps.safeSetText(lightContentView, packageEntity.lightContent);
                lightContentView.setVisibility(View.VISIBLE);
            } else {
                lightContentView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(packageEntity.pickCode)) {
                // Wraps the code in the label text, e.g. pickCode "A12" becomes "取件码【A12】".
                String pickCodeText = "取件码【" + packageEntity.pickCode + "】";
                NullSafeOps.safeSetText(pickCodeView, pickCodeText);
                pickCodeView.setVisibility(View.VISIBLE);
            } else {
                pickCodeView.setVisibility(View.GONE);
            }

            // Package labels here and customer labels further down both go into the same container
            // through fillLabels.
            if (packageEntity.labelList != null && NullSafeOps.safeListSize(packageEntity.labelList) > 0) {
                labelContainer.setVisibility(View.VISIBLE);
                LabelViewBuilder.fillLabels(labelContainer, packageEntity.labelList, false);
            }

            if (!TextUtils.isEmpty(packageEntity.receiverMobile)) {
                // The suffix is added only when a last-four value exists and mobileType is
                // positive, e.g. "5551234" with "6789" and type 1 shows "5551234-6789", while type
                // 0 shows just "5551234".
                if (!TextUtils.isEmpty(packageEntity.mobileLastFour) && packageEntity.mobileType > 0) {
                    NullSafeOps.safeSetText(mobileView, packageEntity.receiverMobile + "-" + packageEntity.mobileLastFour);
                } else {
                    NullSafeOps.safeSetText(mobileView, packageEntity.receiverMobile);
                }
                // The colour is set in both branches because a recycled row may still carry the
                // colour used for a missing number.
                mobileView.setTextColor(0xcc000000);

                if (packageEntity.customerLabelList != null && NullSafeOps.safeListSize(packageEntity.customerLabelList) > 0) {
                    labelContainer.setVisibility(View.VISIBLE);
                    LabelViewBuilder.fillLabels(labelContainer, packageEntity.customerLabelList, false);
                }

            } else {
                // Placeholder text for a package with no receiver mobile, drawn in its own colour
                // so it stands out.
                NullSafeOps.safeSetText(mobileView, "未输入手机号");
                mobileView.setTextColor(0xffff7300);
            }

            // Handlers are reassigned on every bind so each lambda captures the current entity and
            // not one from a recycled row.
            detailView.setOnClickListener(v -> {
                // 防抖
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                listener.onItemClick(packageEntity);
            });

            deleteView.setOnClickListener(v -> {
                // 删除
                StandardNormalDialog fragment = new StandardNormalDialog();
                fragment.setContent("确认删除包裹吗？", packageEntity.shippingName + " " + packageEntity.trackingNumber, "确认", "取消");
                // Deletion is reported only from inside the dialog's listener, never on the tap
                // itself.
                fragment.setListener(() -> {
                    listener.onDelete(packageEntity);
                    return true;
                });
                // The row's context must be a FragmentActivity because the dialog is shown through
                // its support fragment manager; any other context throws ClassCastException here.
                fragment.show(((FragmentActivity) deleteView.getContext()).getSupportFragmentManager(), "ScanInDeleteDialog");
            });

            // Both conditions are read on every bind, so a change to the setting or the lock takes
            // effect the next time rows are bound.
            if (RuralBaseSettingManager.getInstance().isLightZoneEnabled() && !listener.isTypeLocked()) {
                typeToggleContainer.setVisibility(View.VISIBLE);
                // The selected state marks type 2; any other value, including 0, shows the
                // unselected icon, and a tap then requests 2.
                typeToggleIcon.setSelected(packageEntity.newPackageType == 2);

                typeToggleContainer.setOnClickListener(v -> {
                    if (packageEntity.newPackageType == 2) {
                        listener.onTypeChange(packageEntity, 1);
                    } else {
                        listener.onTypeChange(packageEntity, 2);
                    }
                });
            } else {
                typeToggleContainer.setVisibility(View.GONE);
            }

            // isLast hides the divider under the final row; the else branch restores it for a
            // recycled holder.
            if (packageEntity.isLast) {
                NullSafeOps.safeSetVisibility(dividerView, View.GONE);
            } else {
                NullSafeOps.safeSetVisibility(dividerView, View.VISIBLE);
            }
        }
    }
}
