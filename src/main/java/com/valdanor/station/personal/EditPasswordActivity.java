/*
 * A two-step password change screen. In step one, the logged-in user's phone number is prefilled,
 * an SMS code is requested, and the typed code is checked by the server. On success, verifyCode
 * keeps the code and refreshStepView turns the same two inputs into new-password and confirm
 * fields. Step two checks that the fields match and that the password has at least 8 characters,
 * then fetches an RSA public key. It posts the encrypted password together with the code, then
 * finishes and logs out. The optional settingPassword extra replaces the title and labels, and it
 * suppresses the logout. The verifyStep, codeSent and verifyCode fields are shared by the text
 * watchers, the click handler and the network callbacks.
 */
package com.valdanor.station.personal;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.login.RsaUtils;
import com.valdanor.station.login.network.LoginApi;
import com.valdanor.station.personal.a.EmptyPlaceholder;
import com.valdanor.station.personal.b.PasswordStrengthChecker;
import com.valdanor.station.uikit.widgets.CountDownTextView;
import com.valdanor.station.uikit.widgets.TimeRangeCallback;
import com.valdanor.station.util.StringResourceUtil;
import com.valdanor.toast.ToastUtil;

public class EditPasswordActivity extends BaseStationActivity implements View.OnClickListener {
    private EmptyPlaceholder presenter;
    /**
     * Optional text from the launching intent. When it is non-empty it replaces the title, the
     * description, the step-two button label and the success toast, and it prevents the logout
     * after success.
     */
    private String settingPassword;
    private View backBtn;
    private TextView titleView;
    private ImageView firstStepIcon;
    private ImageView secondStepIcon;
    private EditText firstInput;
    private EditText secondInput;
    private CountDownTextView sendCodeBtn;
    private ImageView toggleFirstEye;
    private ImageView toggleSecondEye;
    private TextView nextBtn;
    private ViewGroup strengthLayout;
    private ImageView strengthIconLow;
    private ImageView strengthIconMid;
    private ImageView strengthIconHigh;
    private TextView mismatchText;

    private boolean verifyStep;  // 阶段一：验证短信；阶段二：修改新密码
    private boolean codeSent;   // 从阶段一打开页面操作，验证码是否已发送
    private String verifyCode;   // 阶段一验证成功后修改密码的 key

    /**
     * Starts in step one with no code sent and no verified key. When the proxy handles
     * construction, these assignments are skipped and the fields keep their Java defaults.
     */
    public EditPasswordActivity() {
        if (EfixPatchProxy.invoke1(this, 741).handled) {
            return;
        }
        verifyStep = true;
        codeSent = false;
        verifyCode = null;
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.invoke1(this, 742).handled) {
            return;
        }
        super.beforeContentLoad();
        // Created only when absent, so a repeated beforeContentLoad keeps the same instance.
        if (presenter == null) {
            presenter = new EmptyPlaceholder();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_activity_modify_password;
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.invoke1(this, 746).handled) {
            return;
        }
        // Must run before the title branch below, which depends on settingPassword.
        loadIntentData();
        backBtn = findViewById(R.id.view_back);
        titleView = findViewById(R.id.tv_title);
        if (TextUtils.isEmpty(settingPassword)) {
            NullSafeOps.safeSetText(titleView, "修改密码");
        } else {
            NullSafeOps.safeSetText(titleView, settingPassword);
            NullSafeOps.safeSetText((TextView) findViewById(R.id.tv_des), settingPassword);
        }
        firstStepIcon = findViewById(R.id.image_step_first);
        secondStepIcon = findViewById(R.id.image_step_second);
        firstInput = findViewById(R.id.et_content);
        secondInput = findViewById(R.id.et_code);
        sendCodeBtn = findViewById(R.id.tv_get_verification_code);
        toggleFirstEye = findViewById(R.id.image_first_eye);
        toggleSecondEye = findViewById(R.id.image_second_eye);
        nextBtn = findViewById(R.id.btn);

        strengthLayout = findViewById(R.id.ll_password_strength);
        strengthIconLow = findViewById(R.id.image_low);
        strengthIconMid = findViewById(R.id.image_mid);
        strengthIconHigh = findViewById(R.id.image_high);

        mismatchText = findViewById(R.id.tv_mismatch);

        backBtn.setOnClickListener(this);
        sendCodeBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        toggleFirstEye.setOnClickListener(this);
        toggleSecondEye.setOnClickListener(this);

        firstInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The strength icons appear only in step two for non-empty text. In step one the
                // first field holds the phone number, so no strength is shown.
                if(verifyStep || TextUtils.isEmpty(s.toString())){
                    strengthLayout.setVisibility(View.GONE);
                }else {
                    PasswordStrengthChecker.updateStrengthIcons(s.toString(), strengthIconLow, strengthIconMid, strengthIconHigh);
                    strengthLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        secondInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enable rule: step one needs a non-empty code and a code already sent, and step
                // two needs both fields non-empty. Only edits to this second field re-evaluate the
                // rule.
                if(verifyStep
                        && !TextUtils.isEmpty(s.toString())
                        && codeSent){
                    nextBtn.setEnabled(true);
                }else if(!verifyStep
                        && !TextUtils.isEmpty(s.toString())
                        && !TextUtils.isEmpty(firstInput.getText().toString())){
                    nextBtn.setEnabled(true);
                }else{
                    nextBtn.setEnabled(false);
                }
            }
        });

        sendCodeBtn.setCountDownListener(new TimeRangeCallback() {
            @Override
            public void onReset() {
                super.onReset();
                // Runs when the countdown ends or reset() is called, and makes the button
                // clickable again with its original label.
                sendCodeBtn.setEnabled(true);
                sendCodeBtn.setText(R.string.station_get_verification_code);
            }

            @Override
            public void onRangeSelected(long endMillis, long startMillis) {
                super.onRangeSelected(endMillis, startMillis);
                // Shows the remaining whole seconds. For example, endMillis 45000 ms after
                // startMillis inserts 45 into the resend text.
                sendCodeBtn.setText(SafeCalls.formatSafely(
                    getResources().getString(R.string.station_resend_verification_code),
                    (endMillis - startMillis) / 1000
                ));
            }
        });


        // Clears any previous key before the first render, so step two can only submit a code
        // verified on this screen.
        verifyCode = null;
        refreshStepView();
    }

    private void loadIntentData() {
        if (EfixPatchProxy.invoke1(this, 745).handled) {
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            settingPassword = intent.getStringExtra("settingPassword");
        }
    }

    /**
     * Rebuilds both inputs for the current verifyStep. It first hides every step-specific widget
     * and blanks both fields, then shows the controls for step one or step two. It is called on
     * start and after a code is verified.
     */
    private void refreshStepView() {
        if (EfixPatchProxy.invoke1(this, 749).handled) {
            return;
        }
        // Disabled until the second field's watcher sees valid input.
        nextBtn.setEnabled(false);
        NullSafeOps.safeSetImageVisibility(toggleFirstEye, View.GONE);
        NullSafeOps.safeSetImageVisibility(toggleSecondEye, View.GONE);
        sendCodeBtn.setVisibility(View.GONE);
        strengthLayout.setVisibility(View.GONE);
        mismatchText.setVisibility(View.GONE);

        // Clearing the text fires both watchers, which hide the strength icons and keep the button
        // disabled.
        firstInput.setText(null);
        secondInput.setText(null);
        if (verifyStep) {
            sendCodeBtn.setVisibility(View.VISIBLE);
            firstInput.setHint(StringResourceUtil.getString(R.string.station_input_phone_number));
            firstInput.setInputType(InputType.TYPE_CLASS_TEXT);
            secondInput.setHint(StringResourceUtil.getString(R.string.station_input_safe_code));
            secondInput.setInputType(InputType.TYPE_CLASS_TEXT);
            NullSafeOps.safeSetText(nextBtn, StringResourceUtil.getString(R.string.station_next_step));
            firstStepIcon.setImageDrawable(getDrawable(R.drawable.icon_first_selected));
            secondStepIcon.setImageDrawable(getDrawable(R.drawable.icon_second_unselected));

            // Prefills the account's unmasked mobile number and makes the field unfocusable, so
            // the code is always requested for the logged-in number.
            firstInput.setText(AppSession.getInstance().getCurrentUser().getUnMosaicMobile());
            firstInput.setFocusable(false);
            firstInput.setFocusableInTouchMode(false);
        } else {
            NullSafeOps.safeSetImageVisibility(toggleFirstEye, View.VISIBLE);
            NullSafeOps.safeSetImageVisibility(toggleSecondEye, View.VISIBLE);
            firstInput.setHint(StringResourceUtil.getString(R.string.station_input_new_password));
            firstInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            secondInput.setHint(StringResourceUtil.getString(R.string.station_input_confirm_new_password));
            secondInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (TextUtils.isEmpty(settingPassword)) {
                NullSafeOps.safeSetText(nextBtn, StringResourceUtil.getString(R.string.station_edit_password));
            } else {
                NullSafeOps.safeSetText(nextBtn, settingPassword);
            }
            firstStepIcon.setImageDrawable(getDrawable(R.drawable.icon_first_finish));
            secondStepIcon.setImageDrawable(getDrawable(R.drawable.icon_second_selected));
            // These final input types override the ones set above, so both password fields use the
            // text class with the password variation.
            secondInput.setInputType(128 | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
            firstInput.setInputType(128 | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
            firstInput.setFocusable(true);
            firstInput.setFocusableInTouchMode(true);
            // Moves the cursor into the new-password field, which step one had left unfocusable.
            firstInput.requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        if (EfixPatchProxy.invoke2(view, this, 751).handled) {
            return;
        }
        // Throttles every button on the screen at once, before the id is dispatched.
        if(ClickThrottle.isThrottled()){
            return;
        }

        int id = view.getId();
        if (id == R.id.tv_get_verification_code) {
            sendVerificationCode();
        } else if(id == R.id.btn){
            // One button serves both steps. It verifies the SMS code first, and submits the
            // password after refreshStepView has switched the screen.
            if(verifyStep){
                verifyInputCode();
            }else{
                submitNewPassword();
            }
        } else if (id == R.id.view_back) {
            onBackPressed();
        } else if(id == R.id.image_first_eye){
            toggleVisibility(firstInput, toggleFirstEye);
        } else if(id == R.id.image_second_eye){
            toggleVisibility(secondInput, toggleSecondEye);
        }
    }

    private void sendVerificationCode(){
        if (EfixPatchProxy.invoke1(this, 752).handled) {
            return;
        }
        String mobile = firstInput.getText().toString();
        // Validates the number locally, so no request is sent for an invalid value.
        if(!MobileValidator.isValid(mobile)){
            ToastUtil.showForActivity(this, getResources().getString(R.string.station_illegal_phone));
            return;
        }
        LoginApi.sendVerifyCode(mobile,  127, new JsonCallback<JsonObject>() {
            @Override
            public void onSuccess(int httpCode, JsonObject object) {
                super.onSuccess(httpCode, object);
                UnboxGuard.unboxInt(ConsumerUtil.CollectionOptional.of(object).map(jsonObject -> jsonObject.get("errorCode"))
                        .map(JsonElement::getAsInt).get());
                // Only a true success flag starts the countdown. Otherwise the server's errorMsg
                // is shown and the send button stays available.
                boolean success = UnboxGuard.unboxBoolean(ConsumerUtil.CollectionOptional.of(object).map(jsonObject -> jsonObject.get("success"))
                        .map(JsonElement::getAsBoolean).get());

                if(!success){
                    Logger.e("EditPasswordActivity", "getVerificationCode unSuc.");
                    String errorMsg = ConsumerUtil.CollectionOptional.of(object).map(jsonObject -> jsonObject.get("errorMsg"))
                            .map(JsonElement::getAsString).get();
                    ToastUtil.showForActivity(EditPasswordActivity.this, errorMsg);
                    return;
                }
                Logger.e("EditPasswordActivity", "getVerificationCode suc!");
                ToastUtil.showForActivity(EditPasswordActivity.this, "发送验证码成功");
                startCountDown();
            }

            @Override
            public void onFailure(int code, String error) {
                super.onFailure(code, error);
                ToastUtil.showForActivity(EditPasswordActivity.this, error);
            }
        });
    }

    private void startCountDown(){
        if (EfixPatchProxy.invoke1(this, 753).handled) {
            return;
        }
        // Set only here and never reset. After the first successful send, step one needs just a
        // non-empty code to enable the button.
        codeSent = true;
        // Counts down to 60 seconds from now, ticking every 1000 ms. The button stays disabled
        // until onReset fires.
        sendCodeBtn.startWithInterval(TimeStamp.getRealLocalTimeV2() + 60 * 1000, 1000L);
        sendCodeBtn.setEnabled(false);
    }

    private void verifyInputCode(){
        String code = secondInput.getText().toString();
        // An empty code is rejected locally with a toast, without contacting the server.
        if(TextUtils.isEmpty(code)) {
            ToastUtil.showInActivity(this, "请输入验证码");
            return;
        }
        JsonObject params = new JsonObject();
        params.addProperty("mobileVerifyCode", code);
        LoginApi.postRaw("/sixers/api/user/checkVerificationCode4ModifyPassword", params.toString(), new JsonCallback<String>() {
            @Override
            public void onSuccess(int statusCode, String result) {
                String res = (String) result;
                verifyResult(statusCode, res);
            }

            public void verifyResult(int statusCode, String res) {
                super.onSuccess(statusCode, res);
                // The raw response string is parsed into a JsonObject here, and only its success
                // flag decides whether the screen moves to step two.
                boolean success = UnboxGuard.unboxBoolean(ConsumerUtil.Optional.of(JsonUtil.fromJson(res, JsonObject.class))
                        .map(jsonObject -> jsonObject.get("success")).map(JsonElement::getAsBoolean).get());
                if (success) {
                    onVerifyCodeSuccess(code);
                } else {
                    ToastUtil.showInActivity(EditPasswordActivity.this, "短信验证码错误，请重新输入");
                }
            }

            @Override
            public void onFailure(int code, String error) {
                super.onFailure(code, error);
                boolean emptyText = TextUtils.isEmpty(error);
                // Falls back to the generic wrong-code message when the failure carries no text.
                ToastUtil.showInActivity(EditPasswordActivity.this, emptyText ? "短信验证码错误，请重新输入" : error);
            }
        });
    }

    private void onVerifyCodeSuccess(String code) {
        if (EfixPatchProxy.invoke2(code, this, 754).handled) {
            return;
        }
        Logger.e("EditPasswordActivity", "verify code suc!");
        // verifyStep must be false before refreshStepView runs, or the step-one layout would be
        // rebuilt.
        verifyStep = false;
        // Stops the running countdown; the send button is then hidden by refreshStepView.
        sendCodeBtn.reset();
        refreshStepView();

        // Kept for modifyPassword, which sends it with the encrypted password as proof of the SMS
        // check.
        verifyCode = code;
    }

    private void submitNewPassword(){
        if (EfixPatchProxy.invoke1(this, 757).handled) {
            return;
        }
        // Hides any earlier mismatch notice before the inputs are checked again.
        mismatchText.setVisibility(View.GONE);

        String newPassword = secondInput.getText().toString();
        // Returns silently when the confirm field is empty or no verified code is held.
        if(TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(verifyCode)){
            return;
        }
        // The confirm field must equal the new-password field exactly. For example, "abcd1234"
        // against "abcd1235" shows the mismatch text and stops.
        if(!NullSafeOps.safeEquals(newPassword, firstInput.getText().toString())){
            mismatchText.setVisibility(View.VISIBLE);
            return;
        }
        // Rejects fewer than 8 characters; a 7-character entry shows the length toast and sends
        // nothing.
        if (NullSafeOps.safeStringLength(newPassword) < 8) {
            ToastUtil.showInActivity(this, "密码长度8~20位");
            return;
        }
        // The key arrives asynchronously, and modifyPassword runs in that callback with the
        // password captured here.
        RsaUtils.fetchPublicKey(publicKey -> modifyPassword(newPassword, publicKey));
    }

    /**
     * Switches one field between masked and visible text and swaps its eye icon to match.
     */
    private void toggleVisibility(EditText inputView,ImageView iconView){
        if (EfixPatchProxy.invoke3(inputView, iconView, this, 760).handled) {
            return;
        }
        // Exact comparison: any type other than the text visible-password value counts as hidden
        // and switches to visible.
        if(inputView.getInputType() != (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)){
            iconView.setImageResource(R.drawable.icon_hide);
            inputView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else{
            iconView.setImageResource(R.drawable.icon_show);
            inputView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    private void modifyPassword(String newPassword, String publicKey){
        if (EfixPatchProxy.invoke3(newPassword, publicKey, this, 762).handled) {
            return;
        }
        try {
            // Any exception from encryption or from building the request is caught below and only
            // printed, so the user sees no message.
            String finalPassword = RsaUtils.rsaEncrypt(newPassword, publicKey);
            JsonObject params = new JsonObject();
            params.addProperty("encryptedPassword", finalPassword);
            params.addProperty("mobileVerifyCode", verifyCode);
            LoginApi.postRaw("/sixers/api/user/modifyPassword", params.toString(), new JsonCallback<JsonObject>() {

                @Override
                public void onSuccess(int httpCode, JsonObject object) {
                    super.onSuccess(httpCode, object);
                    boolean ok = UnboxGuard.unboxBoolean(ConsumerUtil.CollectionOptional.of(object).map(jsonObject -> jsonObject.get("success"))
                            .map(JsonElement::getAsBoolean).get());
                    if (!ok) {
                        Logger.e("EditPasswordActivity", "getVerificationCode unSuc.");
                        String errorMsg = ConsumerUtil.CollectionOptional.of(object).map(jsonObject -> jsonObject.get("errorMsg"))
                                .map(JsonElement::getAsString).get();
                        ToastUtil.showForActivity(EditPasswordActivity.this, errorMsg);
                        return;
                    }
                    // The success toast uses settingPassword when it was provided, and a fixed
                    // text otherwise.
                    if(TextUtils.isEmpty(settingPassword)){
                        ToastUtil.showForActivity(EditPasswordActivity.this, "修改成功");
                    }else{
                        ToastUtil.showForActivity(EditPasswordActivity.this, settingPassword);
                    }
                    // Finishes first; the logout then applies only when no settingPassword extra
                    // was given.
                    finish();
                    if(TextUtils.isEmpty(settingPassword)){
                        LogoutHelper.logout(EditPasswordActivity.this, "EditPassword", "no_password");
                    }
                }

                @Override
                public void onFailure(int code, String error) {
                    // On failure the screen stays in step two with the verified key kept, so the
                    // user can retry.
                    ToastUtil.showForActivity(EditPasswordActivity.this, error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
