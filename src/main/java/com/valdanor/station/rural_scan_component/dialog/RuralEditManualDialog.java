package com.valdanor.station.rural_scan_component.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.common.RuralLightBarComponent;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInItemResponse;
import com.valdanor.station.rural_scan_component.utils.WpListDisplay;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The scan pages' form for a waybill typed or fixed by hand: courier, waybill, mobile (with the
 * last four digits of a temporary or virtual number) and name. Scene 1 is a new manual entry: the
 * form is checked, sent with the page's request fields to the action's manual lookup
 * (pre_action/data) and the server's answer is handed on. Scenes 2 (fix a scanned waybill) and 3
 * (edit a listed package) hand the checked form on for the page to send; the waybill is then
 * locked. The dialog stays open while the page's request runs (setLoading).
 */
public class RuralEditManualDialog extends StationBaseDialog {
    private static final String TAG = "RuralEditManualDialog";

    public interface OnSubmitListener {
        void onSubmit(ScanResultItemEntity result, int scene, boolean modifyMobile, boolean modifyName,
                      String trackingNumber, boolean isShowNew);
    }

    private ScanResultItemEntity entity;
    private String action;
    private int scene;
    private boolean genPickCode;
    private Map<String, Object> requestParams;
    private RuralLightBarComponent lightBarComponent;
    private OnSubmitListener submitListener;
    private boolean loading;

    private TextView wpNameView;
    private EditText waybillInput;
    private EditText mobileInput;
    private EditText lastFourInput;
    private EditText nameInput;
    private View lastFourLayout;
    private TextView saveButton;
    private CheckBox newTypeBox;
    private String shippingCode;
    private String shippingName;
    private String shippingIcon;
    private String originMobile;
    private String originName;
    private int mobileType;

    /**
     * result: the waybill to fix or edit (null for a new entry); params: the page's request fields
     * for a new entry (pick-code rule, printer, light bar); genPickCode: pick codes are given, so a
     * mobile is required; lightBar: the page's light bar, whose confirmed state marks the package
     * as the new type (may be null).
     */
    public void initData(ScanResultItemEntity result, String action, int scene, boolean genPickCode,
                         Map<String, Object> params, RuralLightBarComponent lightBar) {
        this.entity = result;
        this.action = action;
        this.scene = scene;
        this.genPickCode = genPickCode;
        this.requestParams = params != null ? params : new HashMap<>();
        this.lightBarComponent = lightBar;
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        this.submitListener = listener;
    }

    /** While loading, the save button is disabled, so the form is not sent twice. */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (saveButton != null) {
            saveButton.setEnabled(!loading);
            NullSafeOps.safeSetText(saveButton, loading ? "提交中" : "保存");
        }
    }

    /** Drops what the dialog holds of the page once it is dismissed. */
    public void releaseDialog() {
        submitListener = null;
        lightBarComponent = null;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflater.inflate(R.layout.rural_edit_manual_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wpNameView = view.findViewById(R.id.et_wp_name);
        waybillInput = view.findViewById(R.id.et_waybill_code);
        mobileInput = view.findViewById(R.id.et_mobile);
        lastFourInput = view.findViewById(R.id.et_mobile_last_four);
        nameInput = view.findViewById(R.id.et_name);
        lastFourLayout = view.findViewById(R.id.layout_mobile_last);
        saveButton = view.findViewById(R.id.tv_save);
        newTypeBox = view.findViewById(R.id.cb_new_package_type);
        view.findViewById(R.id.img_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.wp_click_area).setOnClickListener(this::onWpClick);
        saveButton.setOnClickListener(this::onSaveClick);
        if (entity != null) {
            shippingCode = entity.shippingCode;
            shippingName = entity.shippingName;
            shippingIcon = entity.shippingIcon;
            NullSafeOps.safeSetText(wpNameView, shippingName);
            waybillInput.setText(entity.trackingNumber);
            RuralCustomerInfo customer = NullSafeOps.safeListSize(entity.customerInfoList) > 0
                    ? NullSafeOps.safeListGet(entity.customerInfoList, 0) : null;
            if (customer != null) {
                originMobile = customer.customerMobile;
                originName = customer.customerName;
                mobileType = customer.mobileType;
                // A masked mobile can't be sent back: the field is left for a new one.
                if (!customer.desensitization) {
                    mobileInput.setText(customer.customerMobile);
                }
                nameInput.setText(customer.customerName);
                lastFourInput.setText(customer.mobileLastFour);
            }
        }
        lastFourLayout.setVisibility(mobileType > 0 ? View.VISIBLE : View.GONE);
        // A waybill that was scanned or listed is fixed; only a new entry takes one.
        waybillInput.setEnabled(scene == 1);
        boolean lightZone = RuralBaseSettingManager.getInstance().isLightZoneEnabled();
        newTypeBox.setVisibility(lightZone ? View.VISIBLE : View.GONE);
        newTypeBox.setChecked(entity != null && entity.newPackageType == 2
                || lightBarComponent != null && lightBarComponent.isLightBarConfirmed());
        setLoading(loading);
    }

    private void onWpClick(View v) {
        WpListDisplay.showWpList(getActivity(), shippingCode, new WpListDialog.WpSelectListener() {
            @Override
            public void onWpSelected(WpEntity wpEntity) {
                if (wpEntity == null) {
                    return;
                }
                shippingCode = wpEntity.wpCode;
                shippingName = wpEntity.wpName;
                shippingIcon = wpEntity.icon;
                NullSafeOps.safeSetText(wpNameView, shippingName);
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * Checks the form; a wrong or missing field is told and nothing is sent. A mobile is required
     * when pick codes are given or the mobile is asked for; one that is given must be valid.
     */
    private boolean checkForm(String waybill, String mobile, String name, String lastFour) {
        if (TextUtils.isEmpty(waybill)) {
            ToastUtil.showInActivity(getActivity(), "请输入运单号");
            return false;
        }
        if (scene != 1 && TextUtils.isEmpty(shippingCode)) {
            ToastUtil.showInActivity(getActivity(), "请选择快递公司");
            return false;
        }
        boolean mobileRequired = genPickCode || entity != null && entity.showMobileInput;
        if ((mobileRequired || !TextUtils.isEmpty(mobile)) && !MobileValidator.isValidMobile(mobile)) {
            ToastUtil.showInActivity(getActivity(), "手机号必须为11位");
            return false;
        }
        if (NullSafeOps.safeStringLength(name) > 16) {
            ToastUtil.showInActivity(getActivity(), "收件人姓名不可超过16个字");
            return false;
        }
        if (lastFourLayout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(lastFour)
                && NullSafeOps.safeStringLength(lastFour) != 4) {
            ToastUtil.showInActivity(getActivity(), "分机号必须为4位");
            return false;
        }
        return true;
    }

    private void onSaveClick(View v) {
        if (loading) {
            return;
        }
        String waybill = waybillInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();
        String name = nameInput.getText().toString().trim();
        String lastFour = lastFourInput.getText().toString().trim();
        if (!checkForm(waybill, mobile, name, lastFour)) {
            return;
        }
        if (scene == 1) {
            submitManual(waybill, mobile, name, lastFour, false);
            return;
        }
        ScanResultItemEntity result = entity != null ? entity : new ScanResultItemEntity();
        result.trackingNumber = waybill;
        result.shippingCode = shippingCode;
        result.shippingName = shippingName;
        result.shippingIcon = shippingIcon;
        RuralCustomerInfo customer = NullSafeOps.safeListSize(result.customerInfoList) > 0
                ? NullSafeOps.safeListGet(result.customerInfoList, 0) : new RuralCustomerInfo();
        customer.customerMobile = mobile;
        customer.customerName = name;
        customer.mobileType = TextUtils.equals(mobile, originMobile) ? mobileType : 0;
        customer.mobileLastFour = customer.mobileType > 0 ? lastFour : null;
        result.customerInfoList = new ArrayList<>();
        result.customerInfoList.add(customer);
        if (submitListener != null) {
            submitListener.onSubmit(result, scene, !TextUtils.equals(mobile, originMobile),
                    !TextUtils.equals(name, originName), waybill, newTypeBox.isChecked());
        }
    }

    /**
     * A new entry: the page's fields and the form go to the action's manual lookup; the server's
     * answer (its toast, and a 1001 button to confirm) is told in this dialog's window and, when it
     * succeeds, handed on as scene 1.
     */
    private void submitManual(String waybill, String mobile, String name, String lastFour, boolean confirm) {
        Map<String, Object> params = new HashMap<>(requestParams);
        NullSafeOps.safeMapPut(params, "action", action);
        NullSafeOps.safeMapPut(params, "tracking_number", waybill);
        NullSafeOps.safeMapPut(params, "confirm", confirm);
        if (!TextUtils.isEmpty(shippingCode)) {
            NullSafeOps.safeMapPut(params, "shipping_code", shippingCode);
        }
        if (!TextUtils.isEmpty(mobile)) {
            NullSafeOps.safeMapPut(params, "customer_mobile", mobile);
        }
        if (!TextUtils.isEmpty(name)) {
            NullSafeOps.safeMapPut(params, "customer_name", name);
        }
        if (lastFourLayout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(lastFour)) {
            NullSafeOps.safeMapPut(params, "mobile_last_four", lastFour);
        }
        if (newTypeBox.isChecked()) {
            NullSafeOps.safeMapPut(params, "new_package_type", 2);
        }
        setLoading(true);
        RequestUtil.postJsonMap("/logistics/codelivery/action/pre_action/data", null, params, new JsonCallback<ScanInItemResponse>() {
            @Override
            public void onSuccess(int statusCode, ScanInItemResponse response) {
                super.onSuccess(statusCode, response);
                setLoading(false);
                if (response == null || getActivity() == null) {
                    return;
                }
                RuralGlobalToastUtils.showGlobalToast(response, getActivity(),
                        getDialog() != null ? getDialog().getWindow() : null, button -> {
                            if (button != null && button.event_type == 1001) {
                                submitManual(waybill, mobile, name, lastFour, true);
                            }
                        });
                if (!response.success || response.result == null
                        || response.toast != null && response.toast.need_block) {
                    return;
                }
                PLog.i(TAG, "manual entry saved: " + waybill);
                if (submitListener != null) {
                    submitListener.onSubmit(response.result, 1, false, false, waybill, newTypeBox.isChecked());
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                setLoading(false);
                ToastUtil.showInActivity(getActivity(), message);
            }
        });
    }
}
