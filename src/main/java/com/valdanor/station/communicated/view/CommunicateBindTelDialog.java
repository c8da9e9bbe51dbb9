/*
 * Lets the user enter a contact phone number and posts it to the contact-update endpoint. The
 * caller must call setCallback before showing: isRebind picks the tip text, and the callback runs
 * once the server reports success. onViewCreated binds the views and click handlers. Submit trims
 * and checks the input, bindPhone sends it, and a successful response fires the callback and
 * closes the dialog.
 */
package com.valdanor.station.communicated.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

/**
 * 绑定联系电话弹窗
 */
public class CommunicateBindTelDialog extends StationBaseDialog {
    EditText phoneInput;
    TextView titleView;
    TextView confirmView;
    TextView tipView;
    View closeView;
    boolean isRebind;

    /**
     * When the proxy reports the call intercepted, the constructor returns early and skips
     * retaining the instance.
     */
    public CommunicateBindTelDialog() {
        if (EfixPatchProxy.invoke1(this, 388).intercepted) {
            return;
        }
        setRetainInstance(true);
    }

    /**
     * Not kept in any saved state, so it is null in an instance that the framework recreates.
     */
    ValueConsumer<String> callback;

    private void bindPhone(String phone) {
        HashMap<String, String> params = new HashMap<>(1);
        NullSafeOps.safeHashMapPut(params, "phone", phone);
        RequestUtil.postForm("/api/orion/basic/setting/contact/update", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int i, StationBaseHttpEntity stationBaseHttpEntity) {
                super.onSuccess(i, stationBaseHttpEntity);
                if (stationBaseHttpEntity == null) {
                    return;
                }
                // The server's message is shown for any non-null response, whether it succeeded or
                // not; only success fires the callback and closes the dialog.
                GlobalToastUtils.show(stationBaseHttpEntity, getActivity());
                if (stationBaseHttpEntity.success) {
                    // Receives an empty string; callback must be set before a success arrives.
                    callback.accept("");
                    // dismissAllowingStateLoss closes the dialog even after the host has saved its
                    // state, where plain dismiss would throw.
                    dismissAllowingStateLoss();
                }

            }

            // Failure leaves the dialog open with the entered number still in place.
            @Override
            public void onFailure(int i, String errorMsg) {
                super.onFailure(i, errorMsg);

            }
        });
    }


    private void onCloseClicked(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismissAllowingStateLoss();
    }

    private void onSubmitClicked(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        // Checks the trimmed text, so input of only spaces is rejected.
        if (TextUtils.isEmpty(NullSafeOps.safeStringTrim(phoneInput.getText().toString()))) {
            ToastUtil.showTextCentered("请输入电话号码");
            return;
        }
        // The same trimmed value is sent, so " 12345 " is posted as "12345".
        bindPhone(NullSafeOps.safeStringTrim(phoneInput.getText().toString()));
    }

    private void onCancelClicked(View v) {
        dismissAllowingStateLoss();
    }

    public void setCallback(ValueConsumer<String> callback, boolean isRebind) {
        this.callback = callback;
        this.isRebind = isRebind;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.station_dialog_communicate_bind_tel, container, false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke2(savedInstanceState, this, 392).intercepted) {
            return;
        }
        super.onCreate(savedInstanceState);
        // A non-null bundle means the framework rebuilt this dialog; it removes itself because
        // fields such as callback are not restored, and a failed removal is only logged.
        if (savedInstanceState != null) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

            } catch (Exception e) {
                Logger.e("CommunicateBindTelDialog", e);
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 395).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        phoneInput = view.findViewById(R.id.et_phone);
        titleView = (TextView) view.findViewById(R.id.tv_bind_tel);
        tipView = (TextView) view.findViewById(R.id.tv_tip);
        confirmView = (TextView) view.findViewById(R.id.tv_confirm);
        View cancelButton = view.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
        closeView = view.findViewById(R.id.iv_close);
        // isRebind only switches the tip between the update wording and the first-bind wording.
        if (isRebind) {
            NullSafeOps.safeSetText(tipView, "请修改专用联系电话");
        } else {
            NullSafeOps.safeSetText(tipView, "请绑定专用联系电话");
        }
        confirmView.setOnClickListener(this::onSubmitClicked);
        closeView.setOnClickListener(this::onCloseClicked);

    }


}
