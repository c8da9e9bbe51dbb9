/*
 * Dialog that collects an SMS verification code and, depending on bindType, posts it to one of
 * four server endpoints; when bindType is 140 it also collects a new mobile number. Callers set
 * phoneNumber, activity, title, bindType and weChatToken through setup, showWithPhone and the
 * setters before the view is inflated, because initView calls initViews, which reads them to
 * choose the layout. The send-code button runs sendVerificationCode, whose success path sets
 * codeSent and starts a 60-second countdown, and the countdown's reset clears codeSent again. The
 * confirm button runs submit. A success reply for 135, 136 or 140 broadcasts a
 * refresh_account_info message and dismisses the dialog, while a success reply for 125 opens an
 * update-mobile page before dismissing.
 */
package com.valdanor.station.personal.dialog;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.login.network.LoginApi;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.widgets.CountDownTextView;
import com.valdanor.station.uikit.widgets.TimeRangeCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class BindAccountByTelDialog extends StationBaseDialog {
    private TextView phoneView;
    private TextView tipView;
    private TextView titleView;
    private TextView hintView;
    private CountDownTextView sendCodeButton;
    private EditText codeInput;
    private EditText newMobileInput;
    /**
     * Row holding the extra input fields; it is hidden for every bindType except 140.
     */
    private View inputContainer;
    /**
     * Same view as codeInput, since both look up verificationCodeInput; it is used only to re-lay
     * out the code input when bindType is 140.
     */
    private EditText editText;
    private TextView confirmButton;
    /**
     * Current number, shown masked by showMaskedPhone; set by setup or showWithPhone.
     */
    private String phoneNumber;
    private String title;
    /**
     * Assigned only in sendVerificationCode when bindType is 140, and later posted by submit as
     * the mobile field.
     */
    private String mobile;
    /**
     * Set by setWeChatToken; only the bindType 136 submit sends it.
     */
    private String weChatToken;
    /**
     * 参数
     */
    private int bindType;
    /**
     * Context for navigation after a 125 code check succeeds; set by setup or showWithPhone.
     */
    private FragmentActivity activity;
    private View closeButton;
    /**
     * 是否已经发送验证码
     */
    private boolean codeSent;
    public BindAccountByTelDialog() {
    }

    /**
     * Rejects an empty code with a toast, then posts it under verificationCode to the endpoint
     * chosen by bindType. The checks are separate ifs, so a bindType other than 125, 135, 136 or
     * 140 sends nothing. Each onSuccess tests a success flag from the reply and, when it is false,
     * toasts an error message.
     */
    private void submit() {
        String verificationCode = codeInput.getText().toString();
        if (TextUtils.isEmpty(verificationCode)) {
            ToastUtil.showForActivity(getActivity(), "请输入验证码");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "verificationCode", verificationCode);
        if (bindType == 125) {

            LoginApi.postJson("/sixers/api/user/modifyMobile/checkVerificationCode", params, new JsonCallback<JsonObject>() {
                @Override
                public void onSuccess(int code, JsonObject data) {
                    super.onSuccess(code, data);
                    // Walks data to its success member and reads it as a Boolean, which is unboxed
                    // through UnboxGuard before the test.
                    Boolean success = ConsumerUtil.Optional.of(data)
                            .map(json -> json.get("success"))
                            .map(JsonElement::getAsBoolean)
                            .get();
                    if (UnboxGuard.unbox(success)) {
                        try {
                            PLog.i("BindAccountByTelDialog ", " get checkVerificationCode success");
                            int env = ServiceEnv.getEnv();
                            // Only env values below 2 open the update-mobile page; any other value
                            // only shows a toast saying the test environment is not supported.
                            if (env < 2) {
                                String urlFormat = "https://station.example/mobile/mdkd/setting/updateMobile?is_hide_bar=true&oldVerificationCode=%s";
                                // Uri.encode escapes the code before it fills the %s placeholder,
                                // so characters such as & or spaces cannot break the query string.
                                String targetUrl = String.format(urlFormat, Uri.encode(verificationCode));
                                RouteNavigator.getInstance().navigateByUrl(activity, targetUrl);
                                notifyAccountRefresh();
                            } else {
                                ToastUtil.showShort("测试环境不支持");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            PLog.e("BindAccountByTelDialog ", "jump mobile error," + e.toString());
                        }
                        // Dismisses after every success reply, including when the environment
                        // check only showed a toast.
                        dismiss();
                    } else {
                        String msg = ConsumerUtil.Optional.of(data)
                                .map(json -> json.get("errorMsg"))
                                .map(JsonElement::getAsString)
                                .get();
                        ToastUtil.showForActivity(getActivity(), msg);
                    }

                }

                @Override
                public void onFailure(int code, String message) {
                    super.onFailure(code, message);
                    PLog.e("BindAccountByTelDialog ", "  get checkVerificationCode error" + code);
                    // Falls back to a generic failure text so the toast is never blank.
                    if (TextUtils.isEmpty(message)) {
                        message = "请求失败";
                    }
                    ToastUtil.showShort(message);
                }
            });
        }
        if (bindType == 135) {
            LoginApi.postJson("/sixers/api/weChat/unbindWeChat", params, new JsonCallback<JsonObject>() {
                @Override
                public void onSuccess(int code, JsonObject data) {
                    super.onSuccess(code, data);
                    Boolean success = ConsumerUtil.Optional.of(data)
                            .map(json -> json.get("success"))
                            .map(JsonElement::getAsBoolean)
                            .get();
                    if (UnboxGuard.unbox(success)) {
                        PLog.e("BindAccountByTelDialog ", " get checkModifyMobileVerificationCode success");
                        ToastUtil.showShort("已解绑");
                        notifyAccountRefresh();
                        dismiss();
                    } else {
                        String msg = ConsumerUtil.Optional.of(data)
                                .map(json -> json.get("errorMsg"))
                                .map(JsonElement::getAsString)
                                .get();
                        ToastUtil.showForActivity(getActivity(), msg);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    super.onFailure(code, message);
                    PLog.e("BindAccountByTelDialog ", "  get checkModifyMobileVerificationCode error" + code);
                    if (TextUtils.isEmpty(message)) {
                        message = "请求失败";
                    }
                    ToastUtil.showShort(message);
                }
            });
        }

        if (bindType == 136) {
            // Only this branch adds the WeChat token, and the log records just whether it is
            // empty, not the token itself.
            NullSafeOps.safeMapPut(params, "weChatToken", weChatToken);
            PLog.e("BindAccountByTelDialog ", "weChatToken," + (TextUtils.isEmpty(weChatToken) ? "empty" : "present"));
            LoginApi.postJson("/sixers/api/weChat/bindWeChat", params, new JsonCallback<JsonObject>() {
                @Override
                public void onSuccess(int code, JsonObject data) {
                    Logger.d("BindAccountByTelDialog ", "bind onResponse");
                    Boolean success = ConsumerUtil.Optional.of(data)
                            .map(json -> json.get("success"))
                            .map(JsonElement::getAsBoolean)
                            .get();

                    if (UnboxGuard.unbox(success)) {
                        Logger.d("BindAccountByTelDialog ", "success = true 微信已注册");
                        ToastUtil.showShort("绑定成功");
                        notifyAccountRefresh();
                        dismiss();
                    } else {
                        String msg = ConsumerUtil.Optional.of(data)
                                .map(json -> json.get("errorMsg"))
                                .map(JsonElement::getAsString)
                                .get();
                        ToastUtil.showForActivity(getActivity(), msg);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    ToastUtil.showShort(message);
                    Logger.d("BindAccountByTelDialog ", "bind code: " + code + " errorMsg: " + message);
                }
            });
        }
        if (bindType == 140) {
            // Besides verificationCode, this endpoint receives the same code again under code,
            // plus the number captured at the last send tap. A code therefore has to be requested
            // before submitting, or mobile is still unset.
            NullSafeOps.safeMapPut(params, "mobile", mobile);
            NullSafeOps.safeMapPut(params, "code", verificationCode);
            Logger.e("BindAccountByTelDialog ", "mobileSub", mobile);
            Logger.e("BindAccountByTelDialog ", "codeSub", TextUtils.isEmpty(verificationCode) ? "empty" : "present");
            LoginApi.postJson("/api/orion/ac/station/other/complaint/mobile/add", params, new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onSuccess(int code, StationBaseHttpEntity httpEntity) {
                    // 根据 success 字段判断是否添加成功
                    if (httpEntity != null && httpEntity.success) {
                        Logger.d("BindAccountByTelDialog ", "success:true && error_code:0 备用手机号已添加", httpEntity.errorMsg);
                        ToastUtil.showShort("添加成功");
                        notifyAccountRefresh();
                        // Dismisses only while the host activity is still alive, since the reply
                        // can arrive after it has finished.
                        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            dismiss();
                        }
                    } else {
                        // Uses the server's errorMsg when it is present, otherwise a default
                        // failure text.
                        String errorMsg = "添加失败";
                        if (httpEntity != null && !TextUtils.isEmpty(httpEntity.errorMsg)) {
                            errorMsg = httpEntity.errorMsg;
                        }
                        ToastUtil.showForActivity(getActivity(), errorMsg);
                        Logger.e("BindAccountByTelDialog ", "Add mobile failed", "code=" + code + ", errorMsg=" + errorMsg);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    message = TextUtils.isEmpty(message) ? "请求失败" : message;
                    ToastUtil.showShort(message);
                    Logger.e("BindAccountByTelDialog ", "add error code: " + code + " errorMsg: " + message);
                }
            });
        }
    }

    /**
     * Broadcasts refresh_account_info with canRefresh set to true through MessageCenter2, for any
     * subscriber to that message name.
     */
    private void notifyAccountRefresh(){
        JsonMessage msg = new JsonMessage("refresh_account_info");
        msg.put("canRefresh", true);
        MessageCenter2.getInstance().sendMessage(msg);
    }

    /**
     * 发送验证码
     */
    private void sendVerificationCode() {
        // For bindType 140 the number is re-read from the input on every tap, even while a
        // countdown is running, so mobile holds whatever was typed at the most recent tap.
        if (bindType == 140) {
            mobile = NullSafeOps.safeStringTrim(newMobileInput.getText().toString());
        }
        // codeSent blocks repeat sends until the countdown's onReset clears it. A failed send
        // leaves it false, so the user can retry at once.
        if (!codeSent) {
            if (bindType == 140) {
                JsonCallback<StationBaseHttpEntity> sendCallback = new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity httpEntity) {
                        if (httpEntity != null && httpEntity.success) {
                            ToastUtil.showForActivity(getActivity(), "验证码已发送");
                            Logger.d("BindAccountByTelDialog ", "验证码已发送", httpEntity.errorMsg);
                            // A successful send switches the confirm button to its active color,
                            // replacing the pale one set in initViews.
                            confirmButton.setBackground(new ColorDrawable(SafeCalls.parseColorSafely("#E53B43")));
                            codeSent = true;
                            // The countdown ends 60000 ms after the current time and ticks every
                            // 1000 ms, giving about 60 one-second ticks before onReset.
                            sendCodeButton.startWithInterval(TimeStamp.getRealLocalTimeV2() + 60000L, 1000L);
                            sendCodeButton.setEnabled(false);
                            codeInput.requestFocus();
                        } else {
                            String errorMsg = "验证码发送失败";
                            if (httpEntity != null && !TextUtils.isEmpty(httpEntity.errorMsg)) {
                                errorMsg = httpEntity.errorMsg;
                            }
                            ToastUtil.showForActivity(getActivity(), errorMsg);
                            Logger.e("BindAccountByTelDialog ", "send mobile sms failed", "code=" + code + ", errorMsg=" + errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        message = TextUtils.isEmpty(message) ? "请求失败" : message;
                        ToastUtil.showForActivity(getActivity(), message);
                    }
                };
                // bindType 140 uses the complaint SMS call with the typed number; every other type
                // goes through sendVerifyCode with mobile and bindType.
                LoginApi.sendComplaintSms(mobile, sendCallback);
            } else {
                JsonCallback<JsonObject> sendCallback = new JsonCallback<JsonObject>() {
                    @Override
                    public void onSuccess(int code, JsonObject data) {
                        super.onSuccess(code, data);
                        Boolean success = ConsumerUtil.Optional.of(data)
                                .map(json -> json.get("success"))
                                .map(JsonElement::getAsBoolean)
                                .get();
                        // On a false or missing success flag, the server's errorMsg is shown and
                        // codeSent stays false.
                        if (!UnboxGuard.unbox(success)) {
                            String msg = ConsumerUtil.Optional.of(data)
                                    .map(json -> json.get("errorMsg"))
                                    .map(JsonElement::getAsString)
                                    .get();
                            Logger.e("BindAccountByTelDialog ", "getVerificationCode unSuc.");
                            ToastUtil.showForActivity(getActivity(), msg);
                        } else {
                            Logger.e("BindAccountByTelDialog ", "getVerificationCode suc!");
                            ToastUtil.showForActivity(getActivity(), "发送验证码成功");
                            codeSent = true;
                            sendCodeButton.startWithInterval(TimeStamp.getRealLocalTimeV2() + 60000L, 1000L);
                            sendCodeButton.setEnabled(false);
                            codeInput.requestFocus();
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        super.onFailure(code, message);
                        ToastUtil.showForActivity(getActivity(), message);
                    }
                };
                LoginApi.sendVerifyCode(mobile, bindType, sendCallback);
            }
        }
    }

    /**
     * Connects the send button to its countdown. Each tick shows a seconds figure, and reset
     * re-enables the button, restores its label and clears codeSent, so sendVerificationCode will
     * send again.
     */
    private void initCountDown() {
        sendCodeButton.setCountDownListener(new TimeRangeCallback() {

            @Override
            public void onReset() {
                super.onReset();
                sendCodeButton.setEnabled(true);
                if (bindType == 140) {
                    sendCodeButton.setTextColor(SafeCalls.parseColorSafely("#0076FF"));
                    sendCodeButton.setText("发送验证码");
                } else {
                    sendCodeButton.setText("重新发送");
                }
                codeSent = false;
            }

            @Override
            public void onRangeSelected(long total, long left) {
                if (bindType == 140) {
                    sendCodeButton.setTextColor(SafeCalls.parseColorSafely("#99C8FF"));
                    // Shows (total - left) / 1000 as whole seconds. For example, a total - left of
                    // 45500 ms displays 45s, because the long division drops the remainder.
                    sendCodeButton.setText(SafeCalls.formatSafely("%ds", (total - left) / 1000L));
                } else {
                    sendCodeButton.setText(SafeCalls.formatSafely("重新发送(%d)", (total - left) / 1000L));
                }
            }
        });
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onSubmitClicked(View view) {
        submit();
    }

    private void onSendCodeClicked(View view) {
        sendVerificationCode();
    }

    /**
     * Writes prefix, a space and a masked phoneNumber into the view. A value of 11 or more
     * characters keeps its first 3 characters and everything from index 7, so 12345678901 becomes
     * 123****8901. A shorter value shows only ****.
     */
    private void showMaskedPhone(String prefix, TextView phoneView) {
        String phoneNum = this.phoneNumber;

        StringBuilder phoneBuilder = new StringBuilder();
        phoneBuilder.append(prefix).append(" ");

        if (NullSafeOps.safeStringLength(phoneNum) >= 11) {
            String front = SafeOperations.safeSubstringRange(phoneNum, 0, 3);
            String back = SafeOperations.safeSubstring(phoneNum, 7);
            phoneNum = front + "****" + back;
        } else {
            phoneNum = "****";
        }
        phoneBuilder.append(phoneNum);
        NullSafeOps.safeSetText(phoneView, phoneBuilder.toString());
    }

    /**
     * Binds the views, then rearranges them by bindType. For 140 it shows the new-number input and
     * re-anchors the code input beside its label; for every other type it hides the input rows and
     * shows the masked current number. It must run after setup, because it reads bindType, title
     * and phoneNumber.
     */
    public void initViews(View view) {
        phoneView = view.findViewById(R.id.tv_current_phone);
        titleView = view.findViewById(R.id.tv_title);
        inputContainer = view.findViewById(R.id.cl_input);
        newMobileInput = view.findViewById(R.id.et_new_mobile);
        final String prefix;
        // The layout's own text in tv_current_phone is captured as the prefix before
        // showMaskedPhone overwrites that view.
        prefix = phoneView.getText().toString();

        tipView = view.findViewById(R.id.tv_tip);
        hintView = view.findViewById(R.id.tv_input_title);
        sendCodeButton = view.findViewById(R.id.sendVerificationCodeButton);
        codeInput = view.findViewById(R.id.verificationCodeInput);
        confirmButton = view.findViewById(R.id.tv_confirm);

        editText = view.findViewById(R.id.verificationCodeInput);
        if (titleView != null && title != null) {
            NullSafeOps.safeSetText(titleView, title);
            titleView.setTextColor(SafeCalls.parseColorSafely("#151516"));
        }
        if (bindType == 140) {
            // A width of 0 with start and end constraints makes the code input fill the space
            // between the label and the send button.
            ConstraintLayout.LayoutParams layoutParams_cl
                    = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            layoutParams_cl.width = ScreenUtil.dip2px(0f);
            layoutParams_cl.endToStart = R.id.sendVerificationCodeButton;
            layoutParams_cl.startToEnd = R.id.tv_input_title;
            // The layout's start-to-parent is dropped, else it wins over start-to-label (the input covers its label).
            layoutParams_cl.startToStart = ConstraintLayout.LayoutParams.UNSET;
            layoutParams_cl.topToBottom = R.id.cl_input;
            // Both casts refer to the same LayoutParams object, so the margin and the constraints
            // are applied together.
            ViewGroup.MarginLayoutParams layoutParams_et
                    = (ViewGroup.MarginLayoutParams) editText.getLayoutParams();
            layoutParams_et.setMarginStart(ScreenUtil.dip2px(16f));
            editText.setLayoutParams(layoutParams_et);
            editText.setLayoutParams(layoutParams_cl);

            // The new-number field gets focus first, because in this mode the code can only be
            // requested after a number is typed.
            newMobileInput.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams_input = newMobileInput.getLayoutParams();
            layoutParams_input.width = ScreenUtil.dip2px(200f);
            newMobileInput.setLayoutParams(layoutParams_input);

            newMobileInput.requestFocus();
            newMobileInput.setHint("请输入");
            newMobileInput.setTextColor(SafeCalls.parseColorSafely("#151516"));
            newMobileInput.setHintTextColor(SafeCalls.parseColorSafely("#9C9C9C"));

            sendCodeButton.setTextColor(SafeCalls.parseColorSafely("#99C8FF"));
            sendCodeButton.setText("发送验证码");
            sendCodeButton.setBackground(null);

            codeInput.setHint("请输入");
            codeInput.setHintTextColor(SafeCalls.parseColorSafely("#9C9C9C"));

            NullSafeOps.safeSetText(confirmButton, "确定");
            confirmButton.setTextColor(SafeCalls.parseColorSafely("#FFFFFF"));
            confirmButton.setBackground(new ColorDrawable(SafeCalls.parseColorSafely("#F7C4C6")));

            phoneView.setVisibility(View.GONE);

            newMobileInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(java.lang.CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(java.lang.CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The send button's text takes the active color once 11 or more characters are
                    // typed. The button's enabled state is not touched here, so this is only a
                    // visual cue.
                    boolean flag_text = (s != null && s.length() >= 11);
                    sendCodeButton.setTextColor(SafeCalls.parseColorSafely(flag_text ? "#0076FF" : "#99C8FF"));
                }
            });

        } else {
            // The non-140 layout hides every input row except the code field and shows the masked
            // current number instead.
            newMobileInput.setVisibility(View.GONE);
            NullSafeOps.safeSetVisibility(inputContainer, View.GONE);
            tipView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            phoneView.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(confirmButton, "确认");
        }
        // Masking runs only when a number was supplied; otherwise the view keeps its layout text.
        if (!TextUtils.isEmpty(phoneNumber)) {
            ConsumerUtil.acceptIfNonNull(phoneView, textView -> {
                showMaskedPhone(prefix, textView);
            });
        }
        // Listeners are attached last, after every view they touch has been bound and configured.
        initCountDown();
        sendCodeButton.setOnClickListener(this::onSendCodeClicked);
        confirmButton.setOnClickListener(this::onSubmitClicked);
        closeButton = view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    public void setWeChatToken(String weChatToken) {
        this.weChatToken = weChatToken;
    }

    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    /**
     * Stores the number and host activity, then shows the dialog on the activity's support
     * fragment manager with no tag. title and bindType must already be set through setup or the
     * setters.
     */
    public void showWithPhone(String phoneNumber, FragmentActivity activity) {
        this.phoneNumber = phoneNumber;
        this.activity = activity;
        show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Only stores values and does not show the dialog, so it must be called before the dialog is
     * shown.
     */
    public void setup(String phoneNumber, FragmentActivity activity, String title, int bindType) {
        this.phoneNumber = phoneNumber;
        this.activity = activity;
        this.title = title;
        this.bindType = bindType;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view;
        view = inflater.inflate(R.layout.station_dialog_bind_account_by_tel, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // When EfixPatchProxy reports the call as intercepted, the method returns without calling
        // super.onDestroy.
        if (EfixPatchProxy.invoke1(this, 914).intercepted) {
            return;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Same interception check as onDestroy; an intercepted call skips super.onViewCreated.
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 911).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
    }
}
