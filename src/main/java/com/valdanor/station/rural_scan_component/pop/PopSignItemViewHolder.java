/*
 * Renders one customer group as a row: a header with the customer's mobile, labels and an action
 * line, above a nested vertical list of that group's waybills. bind must run before any click: it
 * stores the listener and row position and points the entities field at the group's own
 * scanResults list. A deletion starts in WaybillViewHolder's confirm dialog and passes through
 * WaybillRemoveListener to the callback built in the constructor. That callback edits the shared
 * list and then notifies PopSignListener. Tapping the action line either opens the package edit
 * page after a network lookup or hands the customer mobile to the listener.
 */
package com.valdanor.station.rural_scan_component.pop;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.rural.foundation.entity.EditPackgeInfoResponse;
import com.valdanor.station.rural.foundation.label.LabelViewBuilder;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.pop.PopSignBottomSheetAdapter.PopSignListener;
import com.valdanor.station.rural_scan_component.pop.entity.PopSignScanInfo;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class PopSignItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Same list object as the bound group's scanResults, so removals here also change what the
     * outer adapter flattens. Stays null until bind receives a group with results.
     */
    private List<ScanResultItemEntity> entities;

    /**
     * Implemented once per row in the constructor. The index is the waybill's position inside the
     * nested list.
     */
    public interface WaybillRemoveListener {
        void removeItem(int position);
    }

    /**
     * One waybill line: carrier icon and name, tracking number, optional labels and a delete
     * action.
     */
    class WaybillViewHolder extends RecyclerView.ViewHolder {
        private TextView shippingNameText;
        private TextView trackingNumberText;
        private ImageView shippingIcon;
        private TextView deleteButton;
        private ViewGroup labelContainer;

        private WaybillViewHolder(View itemView) {
            super(itemView);
            shippingIcon = itemView.findViewById(R.id.iv_shipping_icon);
            shippingNameText = itemView.findViewById(R.id.tv_shipping_name);
            deleteButton = itemView.findViewById(R.id.tv_delete);
            trackingNumberText = itemView.findViewById(R.id.tv_tracking_number);
            labelContainer = itemView.findViewById(R.id.waybill_label_container);
            // Hidden until bindData finds labels to show.
            labelContainer.setVisibility(View.GONE);
            // On PDA devices all three text views get a fixed 14 dp text size.
            if (AppInfo.isPda()) {
                shippingNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                trackingNumberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            }
        }

        /**
         * Shows the carrier name and tracking number for confirmation; only the confirm callback
         * removes anything. The cast requires the item view's context to be a FragmentActivity.
         */
        private void confirmDelete(ScanResultItemEntity entity, WaybillRemoveListener listener, int position, View v) {
            StandardNormalDialog dialog = new StandardNormalDialog();

            dialog.setContent("确认删除吗？", entity.shippingName + " " + entity.trackingNumber, "确认", "取消");
            dialog.setListener(() -> {
                // position was captured when bindData last ran, and removeItem checks it against
                // the current list size before removing.
                listener.removeItem(position);
                return true;
            });
            dialog.show(((FragmentActivity) (itemView.getContext())).getSupportFragmentManager(), "PopSignDeleteDialog");
        }

        void bindData(ScanResultItemEntity data, WaybillRemoveListener listener, int position) {
            NullSafeOps.safeSetText(shippingNameText, data.shippingName);
            NullSafeOps.safeSetText(trackingNumberText, data.trackingNumber);
            GlideUtils.with(shippingIcon.getContext())
                    .load(data.shippingIcon)
                    .into(shippingIcon);
            // Labels are shown only when the waybill carries at least one.
            if (data.labelList != null && NullSafeOps.safeListSize(data.labelList) > 0) {
                labelContainer.setVisibility(View.VISIBLE);
                LabelViewBuilder.addLabels(labelContainer, data.labelList);
            } else {
                labelContainer.setVisibility(View.GONE);
            }
            // With a null listener, bindData attaches no click handler to the delete button.
            if (listener != null) {
                deleteButton.setOnClickListener(v -> confirmDelete(data, listener, position, v));
            }
        }
    }

    /**
     * Nested adapter that keeps the caller's list reference rather than a copy, so each
     * setWaybills call redraws from the current list contents.
     */
    class WaybillAdapter extends RecyclerView.Adapter<WaybillViewHolder> {
        WaybillRemoveListener listener;

        public WaybillAdapter(WaybillRemoveListener listener) {
            this.listener = listener;
        }

        private List<ScanResultItemEntity> waybills;

        @Override
        public int getItemCount() {
            if (waybills != null) {
                return NullSafeOps.safeListSize(waybills);
            }

            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every waybill line uses the same view type.
            return 1;
        }


        /**
         * Called on each bind and after each removal; the full redraw also rebinds positions, so
         * delete buttons get fresh indexes.
         */
        void setWaybills(List<ScanResultItemEntity> entities) {
            waybills = entities;
            notifyDataSetChanged();
        }

        @Override
        public WaybillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WaybillViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pop_sign_waybill_view_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(WaybillViewHolder holder, int position) {
            if (waybills != null) {
                holder.bindData(NullSafeOps.safeListGet(waybills, position), listener, position);
            }
        }
    }


    private TextView modifyText;
    private ImageView modifyIcon;
    private TextView mobileText;
    private ViewGroup labelContainer;

    private RecyclerView waybillList;
    private WaybillAdapter waybillAdapter;
    private PopSignListener listener;
    private int position;


    public PopSignItemViewHolder(View itemView) {
        super(itemView);
        modifyText = itemView.findViewById(R.id.tv_modify_phone);
        modifyIcon = itemView.findViewById(R.id.iv_arrow);
        mobileText = itemView.findViewById(R.id.tv_mobile);
        labelContainer = itemView.findViewById(R.id.labelContainer);
        labelContainer.setVisibility(View.GONE);
        waybillList = itemView.findViewById(R.id.rv_waybill);
        waybillList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false));
        waybillAdapter = new WaybillAdapter(new WaybillRemoveListener() {
            @Override
            public void removeItem(int index) {
                // Ignores an index that no longer fits the list, such as one captured before an
                // earlier removal.
                if (entities == null || index >= NullSafeOps.safeListSize(entities)) {
                    return;
                }
                entities.remove(index);
                if (listener != null) {
                    listener.onDataChanged();

                    // onCountChanged fires only when the group has just become empty, with the
                    // outer row position. For example, removing the single waybill in row 2 calls
                    // onCountChanged(2) after onDataChanged.
                    if (NullSafeOps.safeListSize(entities) == 0) {
                        listener.onCountChanged(position);
                    }
                }
                waybillAdapter.setWaybills(entities);
            }
        });
        // On PDA devices the mobile text is 14 dp and the action text 12 dp.
        if (AppInfo.isPda()) {
            mobileText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            modifyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        }
        waybillList.setAdapter(waybillAdapter);
    }

    /**
     * Looks up the package by its site order number. On success it opens the package_edit route
     * with request code 5000 and passes the response fields in a Bundle. On failure it does only
     * what the base callback does.
     */
    private void openPackageEdit(String siteOrderSn) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "site_order_sn", siteOrderSn);
        RequestUtil.postForm("/logistics/codelivery/package/modify/detail", null,
                params, new JsonCallback<EditPackgeInfoResponse>() {
                    @Override
                    public void onSuccess(int httpCode, EditPackgeInfoResponse pduResponse) {
                        super.onSuccess(httpCode, pduResponse);
                        Bundle bundle = new Bundle();
                        bundle.putString("site_order_sn", pduResponse.result.site_order_sn);
                        bundle.putString("wp_code", pduResponse.result.wp_code);
                        bundle.putString("wall_code", pduResponse.result.way_bill_code);
                        bundle.putString("wp_name", pduResponse.result.wp_name);
                        bundle.putString("user_name", pduResponse.result.customer_name);
                        bundle.putString("user_mobile", pduResponse.result.mobile);
                        bundle.putBoolean("show_remark", true);
                        bundle.putString("remark", pduResponse.result.remark);
                        // The edit page is told to allow only remark edits whenever can_modify_sp
                        // is false.
                        bundle.putBoolean("onlyModifyRemark", !pduResponse.result.can_modify_sp);
                        bundle.putInt("new_package_type", pduResponse.result.new_package_type);
                        // Taken from the local base settings, not from the response.
                        bundle.putBoolean("is_big_zone", RuralBaseSettingManager.getInstance().isLightZoneEnabled());
                        RouteNavigator.getInstance().buildRoute("package_edit")
                                .with(bundle)
                                .requestCode(5000)
                                .go(modifyText.getContext());
                    }

                    @Override
                    public void onFailure(int httpCode, String msg) {
                        super.onFailure(httpCode, msg);
                    }
                });
    }

    private void handleMobileClick(String customerMobile, int mobileType, PopSignListener listener, View v) {
        // There are three outcomes: an empty mobile shows a toast, a mobileType above zero opens
        // package edit, and anything else goes to onCustomerSelected.
        if (TextUtils.isEmpty(customerMobile)) {
            ToastUtil.showShort("没有手机号，无法跳转");
        } else if (mobileType > 0) {
            // Only the first waybill's site order number is used, so the group must still hold at
            // least one entity here.
            openPackageEdit(NullSafeOps.safeListGet(entities, 0).siteOrderSn);
        } else {
            listener.onCustomerSelected(customerMobile);
        }
    }

    void bind(PopSignScanInfo group, PopSignListener listener, int position) {
        // Listener and position are stored before the null check, so the removal callback always
        // reports the newest position. A null group or missing results returns early and leaves
        // the previously bound text in place.
        this.listener = listener;
        this.position = position;
        if (group == null || group.scanResults == null) {
            return;
        }
        entities = group.scanResults;
        waybillAdapter.setWaybills(entities);

        RuralCustomerInfo customerInfoItem = group.customerInfo;
        // These defaults make a missing mobile behave as mobileType 0 with an empty number, which
        // handleMobileClick turns into a toast.
        int mobileType = 0;
        String customerMobile = "";
        if (customerInfoItem != null && !TextUtils.isEmpty(customerInfoItem.customerMobile)) {
            mobileType = group.customerInfo.mobileType;
            customerMobile = customerInfoItem.customerMobile;
            String mobileDesc;
            // A mobileType above zero with a last-four value shows both joined by a hyphen, for
            // example mobile X with last four 1234 becomes X-1234.
            if (!TextUtils.isEmpty(customerInfoItem.mobileLastFour) && mobileType > 0) {
                mobileDesc = customerMobile + "-" + customerInfoItem.mobileLastFour;
            } else {
                mobileDesc = customerMobile;
            }
            NullSafeOps.safeSetText(mobileText, mobileDesc);
            mobileText.setTextColor(Color.BLACK);
            if (customerInfoItem.labelList != null && NullSafeOps.safeListSize(customerInfoItem.labelList) > 0) {
                labelContainer.setVisibility(View.VISIBLE);
                LabelViewBuilder.addLabels(labelContainer, customerInfoItem.labelList);
            } else {
                labelContainer.setVisibility(View.GONE);
            }
        } else {
            // With no mobile, the placeholder text is shown in orange (0xFFFF7300) and labels are
            // hidden.
            NullSafeOps.safeSetText(mobileText, "未输入手机号");
            labelContainer.setVisibility(View.GONE);
            mobileText.setTextColor(0xFFFF7300);
        }
        // If mobileType is above zero, the edit prompt is shown. Otherwise a positive count fills
        // the pending-parcel template (count 3 formats it with 3), and a count of zero or less
        // hides the line and its arrow.
        if (mobileType > 0) {
            modifyText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(modifyText, "修改为真实手机号");
            NullSafeOps.safeSetImageVisibility(modifyIcon, View.VISIBLE);
        } else {
            if (group.count <= 0) {
                modifyText.setVisibility(View.GONE);
                NullSafeOps.safeSetImageVisibility(modifyIcon, View.GONE);
            } else {
                modifyText.setVisibility(View.VISIBLE);
                int count = group.count;
                NullSafeOps.safeSetText(modifyText, SafeCalls.str("还有%s个包裹待取", count));
                NullSafeOps.safeSetImageVisibility(modifyIcon, View.VISIBLE);
            }
        }

        // Final copies for the lambda. The click handler is attached even when the action line is
        // hidden, and it uses this bind's values.
        final String clickMobile = customerMobile;
        final int clickMobileType = mobileType;
        modifyText.setOnClickListener(v -> handleMobileClick(clickMobile, clickMobileType, listener, v));
    }
}
