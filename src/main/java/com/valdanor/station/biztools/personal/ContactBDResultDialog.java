/*
 * A dialog that loads evaluation options from the server when its view is created, lets the user
 * pick one, and submits the choice. Option rows report picks and typed detail back into this
 * dialog's fields through an EvaluationListener. The confirm button stays disabled until a pick
 * arrives. Closing submits a fixed result of 4 instead of the pick. A successful submit dismisses
 * the dialog; a failed one dismisses it only when the AB flag is on.
 */
package com.valdanor.station.biztools.personal;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class ContactBDResultDialog extends StationBaseDialog {
    /**
     * Holds the code of the picked option and stays 0 until one is picked; closing overwrites it
     * with 4 before submitting.
     */
    private int evaluationResult;
    private RecyclerView optionsList;
    private TextView titleView;
    private TextView confirmButton;
    private ImageView closeButton;
    private EvaluationOptionAdapter adapter;

    /**
     * Holds the latest text typed in the detail box; it is sent only when the result is 2.
     */
    private String detailText;

    private void requestOptions() {
        // Sends no parameters. The reply's title replaces the layout's title only when non-empty,
        // and its options become the adapter's items.
        RequestUtil.postWithParams("/api/aries/botein/station/bd/evaluation/display", null, null, new JsonCallback<EvaluationResponse>() {

            public void handleResponse(int code, final EvaluationResponse response) {
                super.onSuccess(code, response);
                if (response == null) {
                    Logger.e("ContactBDResultDialog", "request bd contact error");
                    return;
                }
                GlobalToastUtils.show(response, getActivity());
                // Needs both success and a result. A null options list keeps the adapter's current
                // items, because setItems ignores null.
                if (response.success && response.result != null) {
                    if (!TextUtils.isEmpty(response.result.title)) {
                        NullSafeOps.safeSetText(titleView, response.result.title);
                    }
                    adapter.setItems(response.result.options);
                    refreshAdapter();
                    Logger.i("ContactBDResultDialog", "request bd contact success");
                } else {
                    Logger.e("ContactBDResultDialog", "request bd contact fail");
                }
            }

            @Override
            public void onFailure(int code, String desc) {
                super.onFailure(code, desc);
                ToastUtil.showInActivity(getActivity(), desc);
                Logger.e("ContactBDResultDialog", "request bd contact error: " + desc);
            }

            @Override
            public void onSuccess(int code, EvaluationResponse data) {
                handleResponse(code, data);
            }
        });
    }

    private void submitEvaluation() {
        HashMap<String, Object> param = new HashMap<>();
        NullSafeOps.safeMapPut(param, "evaluation_result", evaluationResult);
        // Code 2 is the only result sent with a detail; other picks send evaluation_result alone,
        // so picking code 1 sends just 1.
        if (evaluationResult == 2) {
            NullSafeOps.safeMapPut(param, "detail", detailText);
        }
        RequestUtil.postJsonMap("/api/aries/botein/station/bd/evaluation/submit", null, param, new JsonCallback<StationBaseHttpEntity>() {

            public void handleResponse(int code, final StationBaseHttpEntity response) {
                super.onSuccess(code, response);
                if (response == null) {
                    Logger.e("ContactBDResultDialog", "request submit error");
                    return;
                }
                GlobalToastUtils.show(response, getActivity());
                if (response.success) {
                    Logger.i("ContactBDResultDialog", "request submit success");
                    // Dismissing while allowing state loss avoids a failure if the reply arrives
                    // after the host has saved its state.
                    dismissAllowingStateLoss();
                } else {
                    Logger.i("ContactBDResultDialog", "request submit fail");
                    // With the flag off, which is its default, a failed submit leaves the dialog
                    // open so the user can submit again.
                    if (AbTest.isTrue("ab_contact_bd_submit_3160",false)) {
                        dismissAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onFailure(int code, String desc) {
                super.onFailure(code, desc);
                ToastUtil.showInActivity(getActivity(), desc);
                if (AbTest.isTrue("ab_contact_bd_submit_3160",false)) {
                    dismissAllowingStateLoss();
                }
                Logger.e("ContactBDResultDialog", "request submit error: " + desc);
            }

            @Override
            public void onSuccess(int code, StationBaseHttpEntity data) {
                handleResponse(code, data);
            }
        });
    }

    //点击确定
    private void onConfirmClick(View v) {
        // A throttled tap submits nothing.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        submitEvaluation();
    }

    //点击关闭
    private void onCloseClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        Logger.i("ContactBDResultDialog", "close dialog.");

        // The close path also goes through submit, so the dialog closes only through the submit
        // reply handling, just like a confirm.
        evaluationResult = 4;
        submitEvaluation();
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.contact_bd_result_list_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        // When the patch proxy reports the call handled, the method returns without running its
        // own body, including the super call.
        if (EfixPatchProxy.invoke1(this, 313).handled) {
            return;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 311).handled) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.title);
        confirmButton = view.findViewById(R.id.bd_button_confirm);
        optionsList = view.findViewById(R.id.bd_options_list);
        closeButton = view.findViewById(R.id.close_button);

        closeButton.setOnClickListener(this::onCloseClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        // Stays disabled until onCodeSelected enables it, so a confirm can't submit the 0 default.
        confirmButton.setEnabled(false);

        optionsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new EvaluationOptionAdapter(getContext());
        // The listener must be set before setAdapter, because each row holder keeps the listener
        // it was created with.
        adapter.setListener(new EvaluationListener() {
            @Override
            public void onCodeSelected(int code) {
                evaluationResult = code;
                confirmButton.setEnabled(true);
            }

            @Override
            public void onDetailChanged(String detail) {
                detailText = detail;
            }
        });
        optionsList.setAdapter(adapter);

        // Options are requested only after the views and adapter exist, because the reply writes
        // into both.
        requestOptions();

    }
}
