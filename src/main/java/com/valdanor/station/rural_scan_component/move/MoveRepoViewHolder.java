package com.valdanor.station.rural_scan_component.move;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.rural.foundation.label.LabelViewBuilder;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewHolder for displaying move repository items in the bottom sheet.
 * This class is responsible for binding data to the views and handling user interactions.
 */
public class MoveRepoViewHolder extends RecyclerView.ViewHolder {
    private TextView shippingNameText;
    private TextView trackingNumberText;
    private TextView customerMobileText;
    private TextView pickCodeText;
    private ImageView shippingIcon;
    private TextView deleteButton;
    private ViewGroup labelContainer;
    private ViewGroup customerLabelContainer;
    private FragmentActivity activity;
    private BottomSheetAdapter<ScanResultItemEntity> callback;

    /**
     * Constructs a new MoveRepoViewHolder.
     *
     * @param itemView    The view associated with this ViewHolder.
     * @param callback    The callback for adapter actions.
     * @param activity    The FragmentActivity associated with this ViewHolder.
     */
    public MoveRepoViewHolder(View itemView,
                              BottomSheetAdapter<ScanResultItemEntity> callback,
                              FragmentActivity activity) {
        super(itemView);
        this.callback = callback;
        this.activity = activity;
        shippingIcon = itemView.findViewById(R.id.iv_shipping_icon);
        shippingNameText = itemView.findViewById(R.id.tv_shipping_name);
        trackingNumberText = itemView.findViewById(R.id.tv_tracking_number);
        customerMobileText = itemView.findViewById(R.id.tv_customer_mobile);
        pickCodeText = itemView.findViewById(R.id.tv_pick_code);
        deleteButton = itemView.findViewById(R.id.tv_btn_delete);
        labelContainer = itemView.findViewById(R.id.cl_label_container);
        labelContainer.setVisibility(View.GONE);
        customerLabelContainer = itemView.findViewById(R.id.cl_customer_label_container);
        customerLabelContainer.setVisibility(View.GONE);
    }

    /**
     * Binds a ScanResultItem to the views in this ViewHolder.
     *
     * @param item     The ScanResultItem to bind.
     * @param position The position of the item in the adapter.
     */
    public void bindItem(ScanResultItemEntity item, final int position) {
        if (item == null) return;
        // On PDA devices the icon shrinks to 25 dp, the label margin to 2 dp and the mobile text
        // to 13 dp; these are set on every bind and never reset, which is fine since the device
        // type does not change.
        if (AppInfo.isPda()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) shippingIcon.getLayoutParams();
            params.width = params.height = ScreenUtil.dip2px(25);
            shippingIcon.setLayoutParams(params);
            ViewGroup.MarginLayoutParams params0 = (ViewGroup.MarginLayoutParams) customerLabelContainer.getLayoutParams();
            params0.leftMargin = ScreenUtil.dip2px(2);
            customerLabelContainer.setLayoutParams(params0);
            customerMobileText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        }
        GlideUtils.with(shippingIcon.getContext()).load(item.shippingIcon).into(shippingIcon);
        NullSafeOps.safeSetText(shippingNameText, item.shippingName);
        NullSafeOps.safeSetText(trackingNumberText, item.trackingNumber);

        // With no customer, the mobile line shows an orange prompt; otherwise only the first
        // customer in the list is shown.
        if(item.customerInfoList == null || NullSafeOps.safeListSize(item.customerInfoList) == 0) {
            NullSafeOps.safeSetText(customerMobileText, "未输入手机号");
            customerMobileText.setTextColor(0xFFFF7300);
            customerLabelContainer.setVisibility(View.GONE);
        } else {
            RuralCustomerInfo customerInfo = NullSafeOps.safeListGet(item.customerInfoList, 0);
            NullSafeOps.safeSetText(customerMobileText, customerInfo.customerMobile);
            customerMobileText.setTextColor(0xCC000000);
            // The customer label container is shown here and hidden for a row that lacks labels.
            if(customerInfo.labelList != null) {
                customerLabelContainer.setVisibility(View.VISIBLE);
                // Labels are added onto the container; whether old ones are removed first depends
                // on LabelViewBuilder.
                LabelViewBuilder.addLabels(customerLabelContainer, customerInfo.labelList);
            } else {
                customerLabelContainer.setVisibility(View.GONE);
            }
        }

        // A null pick code is shown as empty brackets.
        String pickCodeDetail = "取件码【" + (item.pickCode == null ? "" : item.pickCode) + "】";
        NullSafeOps.safeSetText(pickCodeText, pickCodeDetail);
        // position is captured at bind time, so a deletion elsewhere that shifts rows without a
        // rebind makes this delete the wrong index.
        deleteButton.setOnClickListener(v -> showDeleteConfirm(item, position, v));
        if (item.labelList != null && NullSafeOps.safeListSize(item.labelList) > 0) {
            labelContainer.setVisibility(View.VISIBLE);
            LabelViewBuilder.addLabels(labelContainer, item.labelList);
        } else {
            labelContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a confirmation dialog for deleting an item.
     *
     * @param position The position of the item in the adapter.
     */
    private void showDeleteConfirm(ScanResultItemEntity item, int position, View view) {
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent("确认删除吗?", item.shippingName + " " + item.trackingNumber, "确认", "取消");
        dialog.setListener(() -> deleteItem(position));
        // The button context is cast to FragmentActivity rather than using the stored activity; it
        // throws if the view is hosted in a wrapped context.
        dialog.show(((FragmentActivity) deleteButton.getContext()).getSupportFragmentManager(), "MoveRepoDeleteDialog");
    }

    /**
     * Deletes an item from the adapter and saves the remaining list in the background.
     *
     * @param position The position of the item to delete.
     */
    private boolean deleteItem(int position) {
        if (callback != null) {
            // The item is removed first, so the list saved below no longer contains it.
            callback.removeItemAt(position);
            // items is a copy of the adapter's list, so the background save is not changed by
            // later adds or removes on the UI thread.
            List<ScanResultItemEntity> items = new ArrayList<>(callback.getItems());
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "save_list_delete", new Runnable() {
                @Override
                public void run() {
                    ScanResultStore.saveScanResults(ScanCacheManager.ScanType.MOVE, items);
                }
            });
        }
        // Always returns true, even when there is no callback and nothing was deleted.
        return true;
    }
}
