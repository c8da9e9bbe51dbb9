/*
 * Verifies an account with an SMS code sent to a phone number. Send validates the number and posts
 * it with verifyType to sendVerifyCode; success starts a 60-second countdown that keeps the button
 * disabled and blocks resends until the countdown resets. Submit does not check the code with the
 * server here; it broadcasts a LOGIN_VERITY_CODE_EVENT message, passes the code to the callback,
 * dispatches a true result and dismisses the dialog. updateVerifyType and showDialog must be
 * called before the view is created for the focus setting and preset number to be applied in
 * initViews. onDestroy passes an empty string to the callback and calls dispatchStart.
 */
package com.valdanor.station.base;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.listener.StateDispatcher;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.widgets.CountDownTextView;
import com.valdanor.station.uikit.widgets.TimeRangeCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.toast.ToastUtil;

import org.json.JSONException;

/**
 * 手机验证码校验账号dialog
 */
public class CheckAccountByTelDialog extends StationBaseDialog {
    private EditText phoneInput;
    private EditText codeInput;
    private CountDownTextView sendCodeButton;
    protected View closeButton;
    /**
     * Read only once, in initViews, so a change after the view exists has no effect.
     */
    boolean phoneFocusable;

    /**
     * Either 124 (the default) or 138, as chosen by updateVerifyType. It is sent as "type" and
     * also passed to dispatchResult.
     */
    private int verifyType;
    private ResultCallback callback;
    /**
     * True from a successful send until the countdown resets. While true, further sends are
     * ignored.
     */
    private boolean codeSent;
    private String presetPhone;

    public CheckAccountByTelDialog() {
        phoneFocusable = true;
        verifyType = 124;
    }

    /**
     * Only an empty input is rejected; the code is not checked here.
     */
    private void submitVerifyCode() {
        String code = codeInput.getText()
                .toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showForActivity(getActivity(), "请输入验证码");
            return;
        }
        JsonMessage message = new JsonMessage("LOGIN_VERITY_CODE_EVENT");
        // If the put fails, the error is only printed and the message is still sent without the
        // field.
        try {
            message.data.put("verity", code);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        MessageCenter2.getInstance().sendMessage(message);
        // The callback receives the entered code here, and receives an empty string again from
        // onDestroy.
        ConsumerUtil.acceptIfNonNull(callback, call -> call.accept(code));
        StateDispatcher.getInstance().dispatchResult(true, verifyType, code);
        dismiss();
    }

    private void sendVerificationCode() {
        String mobile = phoneInput.getText()
                .toString();
        // The number is validated before the countdown check, so an invalid number always gets the
        // toast.
        if (!MobileValidator.isValid(mobile)) {
            ToastUtil.showForActivity(getActivity(), "请填写正确的手机号");
            return;
        }

        // 倒计时未结束
        if (codeSent) {
            return;
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mobile", mobile);
        jsonObject.addProperty("type", verifyType);
        // A relative path passed to postRaw, unlike the absolute URL used by the image dialog.
        RequestUtil.postRaw("/sixers/api/verifyCode/sendVerifyCode", null,
                jsonObject.toString(), new JsonCallback<JsonObject>() {
                    @Override
                    public void onSuccess(int code, JsonObject response) {
                        super.onSuccess(code, response);
                        // The chain reads the response's success field, converts it with
                        // getAsBoolean, and UnboxGuard turns the Boolean into the branch
                        // condition.
                        if (UnboxGuard.unboxBoolean(ConsumerUtil.Optional.of(response).map(r -> r.get("success")).map(JsonElement::getAsBoolean).get())) {
                            Logger.e("CheckAccountByTelDialog", "getVerificationCode suc!");
                            ToastUtil.showForActivity(getActivity(), "发送验证码成功");
                            codeSent = true;
                            // The countdown targets the current time plus 60,000 ms and ticks
                            // every 1,000 ms, so the label runs from about 60 down to 0.
                            sendCodeButton.startWithInterval(TimeStamp.getRealLocalTimeV2() + 60 * 1000, 1000);
                            sendCodeButton.setEnabled(false);
                            codeInput.requestFocus();
                        }
                        else {
                            // The server's errorMsg, read through the same Optional chain, becomes
                            // the toast text.
                            String errorMsg = ConsumerUtil.Optional.of(response).map(r -> r.get("errorMsg")).map(JsonElement::getAsString).get();
                            Logger.e("CheckAccountByTelDialog", "getVerificationCode unSuc.");
                            ToastUtil.showForActivity(getActivity(), errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        super.onFailure(code, msg);
                        // codeSent stays false after a transport failure, so the user can try
                        // sending again at once.
                        ToastUtil.showForActivity(getActivity(), msg);
                    }
                });
    }

    /**
     * 设置倒计时相关功能
     */
    private void setupCountDown() {
        // Called from initViews, before any send, so the listener is already in place when
        // startWithInterval runs.
        sendCodeButton.setCountDownListener(new TimeRangeCallback() {
            @Override
            public void onReset() {
                // The reset re-enables the button and clears codeSent, which allows the next send.
                super.onReset();
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("重新发送");
                codeSent = false;
            }

            @Override
            public void onRangeSelected(long nextTriggerTime, long currentTime) {
                // Remaining seconds use integer division; for example, 45,500 ms left shows 45.
                sendCodeButton.setText(SafeCalls.format("重新发送(%d)", (nextTriggerTime - currentTime) / 1000));
            }
        });
    }

    /**
     * 根据接口设置验证类型及手机号输入框是否可填
     *
     * @param url
     */
    public void updateVerifyType(String url) {
        // url must not be null. Scan-login URLs get type 138 and a read-only phone field, and
        // every other URL gets 124. The else branch leaves phoneFocusable unchanged.
        if (url.contains("/sixers/api/user/scan/login/verify")) {
            phoneFocusable = false;
            verifyType = 138;
        }
        else {
            verifyType = 124;
        }
    }

    /**
     * 展示dialog
     *
     * @param presetPhone 预填充的电话号码
     * @param activity
     * @param ret         处理回调
     */
    public void showDialog(String presetPhone, AppCompatActivity activity, ResultCallback ret) {
        // If the view already exists, the number is filled in now; otherwise initViews fills it
        // from presetPhone.
        ConsumerUtil.acceptIfNonNull(phoneInput, input -> input.setText(presetPhone));
        this.presetPhone = presetPhone;
        callback = ret;
        show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.station_dialog_check_account_by_tel, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConsumerUtil.acceptIfNonNull(callback, ret -> ret.accept(""));
        // This dialog calls dispatchStart here, whereas the image dialog calls dispatchStop.
        StateDispatcher.getInstance().dispatchStart();
    }

    /**
     * 初始化view
     *
     * @param view
     */
    public void initViews(View view) {
        phoneInput = view.findViewById(R.id.edt_mobile);
        // The preset number is used only when it is non-empty, so the layout's own text is kept
        // otherwise.
        if (!TextUtils.isEmpty(presetPhone)) {
            phoneInput.setText(presetPhone);
        }
        codeInput = view.findViewById(R.id.edt_password);
        sendCodeButton = view.findViewById(R.id.send_code);
        setupCountDown();
        sendCodeButton.setOnClickListener((v) -> onSendCodeClick(v));
        view.findViewById(R.id.tv_submit).setOnClickListener((v) -> onSubmitClick(v));
        // Applies the value set by updateVerifyType. With 138, the preset number cannot be edited.
        phoneInput.setFocusable(phoneFocusable);
        closeButton = view.findViewById(R.id.iv_close);
        closeButton.setOnClickListener((v) -> onCloseClick(v));

    }

    private void onCloseClick(View v) {
        if (!ClickThrottle.isThrottled()) {
            dismiss();
        }
    }

    private void onSubmitClick(View v) {
        submitVerifyCode();
    }

    private void onSendCodeClick(View v) {
        sendVerificationCode();
    }
}
