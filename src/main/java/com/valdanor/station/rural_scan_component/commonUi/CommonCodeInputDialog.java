/*
 * Shows a dialog that collects a tracking number and, unless the action is "sign", a courier.
 * setInitialData and setResultCallback must be called before the view is built, because initView
 * reads action, modifyMode and the entity there. Typing a tracking number that passes
 * MobileValidator sends a form POST, and the response fills in the courier name and code. The
 * picker button instead sets the name, code and icon from a chosen list entry. Submit writes the
 * fields into the entity and hands it to the callback, while close hands null and dismisses.
 */
package com.valdanor.station.rural_scan_component.commonUi;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.entity.RuralForecastTrackNumberResponse;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.utils.WpListDisplay;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class CommonCodeInputDialog extends StationBaseDialog {

    /**
     * Its text watcher, attached in initView, starts the courier lookup whenever the text changes.
     */
    private EditTextWithDelete trackingNumberInput;
    /**
     * Display only: its EditText is disabled in initView, so the courier name comes only from the
     * picker, the lookup or the initial entity.
     */
    private EditTextWithDelete shippingNameInput;

    /**
     * The entity passed to setInitialData is filled in place by submit, so the caller's own object
     * carries the edits; submit creates a new one when this is null.
     */
    private ScanResultItemEntity scanResult;
    /**
     * Sent as the "action" form field of the lookup. The value "sign" hides two rows, skips the
     * lookup and drops the courier requirement on submit.
     */
    private String action;
    private ResultCallback callback;
    private boolean modifyMode;

    private TextView titleView;
    private View closeButton;
    private View confirmButton;
    private View wpSelectButton;
    /**
     * The courier value submit requires for non-sign actions; text in the name field alone does
     * not pass the check.
     */
    private String shippingCode;
    private String shippingIcon;

    /**
     * A non-null selection overwrites name text, code and icon together so the three stay
     * consistent; a null selection leaves them unchanged.
     */
    private void showWpList(String wpCode) {
        WpListDisplay.showWpList(getActivity(), wpCode, new WpListDialog.WpSelectListener() {
            @Override
            public void onWpSelected(WpEntity wpEntity) {
                if (wpEntity != null) {
                    PLog.i("CommonCodeInputDialog", "wpSelected = " + wpEntity.wpName + " " + wpEntity.wpCode);
                    shippingNameInput.setText(wpEntity.wpName);
                    shippingCode = wpEntity.wpCode;
                    shippingIcon = wpEntity.icon;
                }
            }
        });
    }

    /**
     * 查询运单号
     */
    private void queryTrackingNumber(String trackingNumber) {
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "action", action);
        NullSafeOps.safeMapPut(params, "tracking_number", trackingNumber);
        RequestUtil.postForm("/logistics/codelivery/action/forecast/tracking_number", null, params, new JsonCallback<RuralForecastTrackNumberResponse>() {
            @Override
            public void onSuccess(int httpStatusCode, RuralForecastTrackNumberResponse response) {
                super.onSuccess(httpStatusCode, response);
                // A null body ends silently. Otherwise the response goes to RuralGlobalToastUtils
                // before the success check, so failed responses reach it too.
                if (response == null) {
                    return;
                }
                RuralGlobalToastUtils.showToast(response, getActivity());
                // Unsuccessful or empty results leave the courier fields as they were.
                if (!response.success || response.result == null) {
                    return;
                }
                // The lookup gives no icon, so an icon set earlier (from the picker or the
                // initial entity) is cleared when the courier changes rather than left beside an
                // autofilled courier.
                if (!TextUtils.equals(shippingCode, response.result.shippingCode)) {
                    shippingIcon = null;
                }
                shippingCode = response.result.shippingCode;
                shippingNameInput.setText(response.result.shippingName);
            }

            @Override
            public void onFailure(int httpStatusCode, String msg) {
                super.onFailure(httpStatusCode, msg);
                // A failed request only shows the message; the fields keep their values.
                ToastUtil.showInActivity(getActivity(), msg);
            }
        });
    }

    /**
     * Reports null to mean no entity was produced, then closes the dialog.
     */
    private void cancel() {
        if (callback != null) {
            callback.onResult(null);
        }
        dismiss();
    }

    private void submit(View v) {
        // Rapid repeat taps return here before anything is read or changed.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (scanResult == null) {
            scanResult = new ScanResultItemEntity();
        }
        // The tracking number is stored before validation, so even a rejected submit leaves the
        // entity holding the typed text.
        scanResult.trackingNumber = trackingNumberInput.getCurrentText();
        if (TextUtils.isEmpty(scanResult.trackingNumber)) {
            ToastUtil.showShort("请输入运单号");
            return;
        }
        // Only non-sign actions copy and require the courier. Example: an initial entity with a
        // name but a null code is rejected here with a toast and no callback.
        if (!TextUtils.equals(action, "sign")) {
            scanResult.shippingName = shippingNameInput.getCurrentText();
            scanResult.shippingCode = shippingCode;
            scanResult.shippingIcon = shippingIcon;
            if (TextUtils.isEmpty(scanResult.shippingCode)) {
                ToastUtil.showShort("请输入快递公司");
                return;
            }
        }
        // The callback receives the same entity instance; submit itself never calls dismiss.
        if (callback != null) {
            callback.onResult(scanResult);
        }

    }

    private void onWpSelectClick(View v) {
        showWpList(shippingCode);
    }

    private void onCloseClick(View v) {
        cancel();
    }

    public void setResultCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Must precede initView, which reads all three values once.
     */
    public void setInitialData(ScanResultItemEntity entity, String action, boolean modifyMode) {
        this.scanResult = entity;
        this.action = action;
        this.modifyMode = modifyMode;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View inputView = inflater.inflate(R.layout.rural_common_input_dialog, container, false);
        closeButton = inputView.findViewById(R.id.iv_close_input);
        closeButton.setOnClickListener(this::onCloseClick);
        confirmButton = inputView.findViewById(R.id.btn_submit);

        wpSelectButton = inputView.findViewById(R.id.iv_select_shipping_name);
        wpSelectButton.setOnClickListener(this::onWpSelectClick);

        // For "sign", two rows looked up by numeric ids are hidden. submit likewise skips the
        // courier fields for this action.
        if (TextUtils.equals(action, "sign")) {
            NullSafeOps.safeSetVisibility(inputView.findViewById(2131364149), View.GONE);
            NullSafeOps.safeSetVisibility(inputView.findViewById(2131364150), View.GONE);
        }
        titleView = inputView.findViewById(R.id.tv_title);
        confirmButton.setOnClickListener(this::submit);
        shippingNameInput = inputView.findViewById(R.id.et_shipping_name);
        shippingNameInput.getEditText().setEnabled(false);
        trackingNumberInput = inputView.findViewById(R.id.et_tracking_number);
        trackingNumberInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String trackingNumber = s.toString();
                if (trackingNumber != null && MobileValidator.isValid(trackingNumber) && !TextUtils.equals(action, "sign")) {
                    queryTrackingNumber(trackingNumber);
                }
            }
        });
        // Modify mode locks and greys the tracking number, so only the courier can change.
        if (modifyMode) {
            NullSafeOps.safeSetText(titleView, "修改包裹信息");
            trackingNumberInput.getEditText().setFocusable(false);
            trackingNumberInput.getEditText().setFocusableInTouchMode(false);
            trackingNumberInput.getEditText().setEnabled(false);
            //浅灰色
            trackingNumberInput.setTextColor(ColorParser.parse("#66000000"));
        }
        // Prefilling code and icon lets an unchanged submit keep the entity's original courier
        // values.
        if (scanResult != null) {
            trackingNumberInput.setText(scanResult.trackingNumber);
            shippingNameInput.setText(scanResult.shippingName);
            shippingCode = scanResult.shippingCode;
            shippingIcon = scanResult.shippingIcon;
        }
        return inputView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When EfixPatchProxy reports the call handled, super.onCreate is skipped.
        if (EfixPatchProxy.invokeOneArg(savedInstanceState, this, 1684).handled) {
            return;
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Receives null on close, or the filled entity on a valid submit.
     */
    public interface ResultCallback {
        void onResult(ScanResultItemEntity result);
    }
}
