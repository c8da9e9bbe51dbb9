/*
 * Shows the customer phone numbers found in a scanned image as a list to choose from, with the
 * image as a preview. setCustomerData must come before the view is built: it fills the adapter,
 * wires row selection and row deletion, and stores the preview and subtitle that onViewCreated
 * reads. Selecting a row clears every flag, sets one and enables confirm; deleting asks for
 * confirmation, then sends a delete request. The exits report through OnMobileSelectedListener:
 * confirm passes the chosen customer, cancel passes null with isDismiss false, and the outside
 * area passes null with isDismiss true, as does deleting the last number.
 */
package com.valdanor.station.rural_scan_component.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MobileChooseDialog extends StationBaseDialog {

    public interface OnMobileSelectedListener {
        void onMobileSelected(RuralCustomerInfo customer, boolean isDismiss);
    }

    /**
     * Built with the dialog, so setCustomerData can fill it before any view exists.
     */
    private CustomerChooseAdapter adapter = new CustomerChooseAdapter();
    private OnMobileSelectedListener listener;
    private TextView confirmButton;
    private RecyclerView recyclerView;
    private View cancelButton;
    private Bitmap previewBitmap;
    private ImageView previewImage;
    private ViewGroup dismissArea;
    private String subtitle;

    /**
     * Sent as the action value in every delete request; setCustomerData replaces it.
     */
    private String action = "";

    /**
     * Posts the number, its type and the action, plus the site code when there is one. On success
     * it removes the same entry from the adapter's list and then either closes or refreshes. A
     * failed call or a reply with success false only shows the error message, and the list is left
     * as it was.
     */
    private void deleteMobile(RuralCustomerInfo info) {
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "customer_mobile", info.customerMobile);
        NullSafeOps.safeHashMapPut(params, "mobile_type", info.mobileType);
        NullSafeOps.safeHashMapPut(params, "action", action);
        // The site code is left out entirely when blank rather than sent as an empty value.
        if (!TextUtils.isEmpty(info.customerSiteCode)) {
            NullSafeOps.safeHashMapPut(params, "customer_site_code", info.customerSiteCode);
        }
        RequestUtil.postJsonMap("/logistics/codelivery/action/ocr/delete/mobile", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int error_code, String error_msg) {
                super.onFailure(error_code, error_msg);
                ToastUtil.showInActivity(getActivity(), error_msg);
            }
            @Override
            public void onSuccess(int httpError, StationBaseHttpEntity httpResult) {
                super.onSuccess(httpError, httpResult);
                if (httpResult == null) {
                    return;
                }
                if (httpResult.success) {
                    if (adapter == null || adapter.getCustomers() == null) {
                        return;
                    }
                    adapter.getCustomers().remove(info);
                    // Once the last number is deleted there is nothing left to choose, so the
                    // dialog reports it the same way as a tap outside and closes.
                    if (NullSafeOps.safeListSize(adapter.getCustomers()) == 0) {
                        if (listener!=null) {
                            listener.onMobileSelected(null, true);
                        }
                        dismiss();
                    } else {
                        adapter.notifyDataSetChanged();
                        // The one row left needs no choice, as in a dialog made with one row.
                        if (adapter.isSingle()) {
                            confirmButton.setEnabled(true);
                        }
                    }
                } else {
                    ToastUtil.showShort(httpResult.errorMsg);
                }
            }
        });
    }

    /**
     * A tap on the dismiss area reports null with isDismiss true, which sets it apart from the
     * cancel button.
     */
    private void onDismissClick(View v) {
        if (listener!=null) {
            listener.onMobileSelected(null, true);
        }
        dismiss();
    }

    /**
     * Cancel reports null with isDismiss false, so the caller can tell a deliberate cancel from a
     * tap outside.
     */
    private void onCancelClick(View v) {
        if (listener!=null) {
            listener.onMobileSelected(null, false);
        }
        dismiss();
    }

    /**
     * Throttled so a double tap cannot report twice. With no listener set, nothing happens and the
     * dialog stays open. With nothing selected, a prompt is shown and the dialog stays open too.
     */
    private void onSelectClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (listener!=null) {
            RuralCustomerInfo info = adapter.getSelectedCustomer();
            if (info != null) {
                // An edited number replaces the stored one only if the validator accepts it. For
                // example, a half-typed number in curText is dropped, and the number found in the
                // scan is reported instead.
                if (info.isEditing) {
                    if (MobileValidator.isValidMobile(info.curText)) {
                        info.customerMobile = info.curText;
                    }
                }

                PLog.i("MobileChooseDialog", "select item, number = " + info.customerMobile);
                listener.onMobileSelected(info, false);
                dismiss();
            } else {
                PLog.i("MobileChooseDialog", "not select item, show toast");
                ToastUtil.showShort("请选择或手动输入");
            }
        }
    }

    public void setListener(OnMobileSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the action, preview and subtitle, and hands the customers to the adapter with the
     * listener that handles row taps and deletions.
     */
    public void setCustomerData(List<RuralCustomerInfo> customers, Bitmap previewBitmap, String subtitle, String action) {
        this.action = action;
        adapter.setCustomers(customers, new CustomerChooseAdapter.OnCustomerSelectListener() {
            @Override
            public void onItemSelected(RuralCustomerInfo customer) {
                // Clears the flags on the list passed in here, whose entry objects the adapter
                // shares, so at most one entry stays selected.
                Iterator iterator = NullSafeOps.safeListIterator(customers);
                while (iterator.hasNext()) {
                    ((RuralCustomerInfo) iterator.next()).isSelected = false;
                }
                customer.isSelected = true;
                adapter.notifyDataSetChanged();
                // With several rows, confirm starts disabled and is enabled by the first pick.
                confirmButton.setEnabled(true);
            }

            @Override
            public void onItemDelete(RuralCustomerInfo info) {
                // The number is deleted only after the user confirms in this second dialog.
                StandardNormalDialog dialog = new StandardNormalDialog();
                dialog.setContent("确认删除该号码吗？",
                        "删除后，扫描时遇到相似手机号，不再匹配该号码",
                        "确认删除",
                        "取消");
                dialog.show(getActivity().getSupportFragmentManager(),"MobileDeleteDialog");
                dialog.setListener(() -> {
                    deleteMobile(info);
                    return true;
                });
            }
        });
        this.previewBitmap = previewBitmap;
        this.subtitle = subtitle;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflater.inflate(R.layout.rural_mobile_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = view.findViewById(R.id.cancel_button);
        previewImage = view.findViewById(R.id.preview_image);
        // A missing or unusable bitmap leaves the image view as the layout defines it.
        if (ImageUtils.isBitmapUsable(previewBitmap)) {
            previewImage.setImageBitmap(previewBitmap);
        }

        TextView title = view.findViewById(R.id.title_text);
        // The title depends on whether one number or several were found.
        NullSafeOps.safeSetText(title, adapter.isSingle() ? "图片识别结果" : "图片识别到多个结果");
        TextView subtitleText = view.findViewById(R.id.chose_text);

        // The subtitle row is hidden when there is no subtitle, so no blank line shows.
        if (!TextUtils.isEmpty(subtitle)) {
            PLog.i("MobileChooseDialog", "subtitle = " + subtitle);
            NullSafeOps.safeSetText(subtitleText, subtitle);
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            PLog.i("MobileChooseDialog", "no subtitle");
            subtitleText.setVisibility(View.GONE);
        }

        confirmButton = view.findViewById(R.id.confirm_button);
        // Enabled at the start only for a single row, because getSelectedCustomer returns that row
        // without any flag being set.
        confirmButton.setEnabled(adapter.isSingle());
        confirmButton.setOnClickListener(this::onSelectClick);

        recyclerView = view.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        dismissArea = view.findViewById(R.id.rl_dismiss_area);
        cancelButton.setOnClickListener(this::onCancelClick);
        dismissArea.setOnClickListener(this::onDismissClick);
    }
}
