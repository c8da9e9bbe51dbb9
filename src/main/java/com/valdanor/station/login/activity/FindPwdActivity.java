/*
 * Runs a two-step password reset for a phone number. Step one sends an SMS code and has the server
 * check it. Step two takes a new password, encrypts it with a fetched RSA public key and posts it.
 * The shared entity gets the mobile and code in onNextClick and the encrypted password in
 * encryptAndModify, and modifyPassword serializes it whole, so the code check must pass before a
 * submit carries a checked pair. passwordStep and switchStep keep the visible panel, the tab
 * highlights and the back behaviour in step, and codeSent with the countdown button blocks repeat
 * code requests while the countdown runs.
 */
package com.valdanor.station.login.activity;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.face.FasUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.functional.util.Optionals;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.login.RsaUtils;
import com.valdanor.station.login.entity.FindPwdEntity;
import com.valdanor.station.login.network.LoginApi;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.widgets.CountDownTextView;
import com.valdanor.station.uikit.widgets.TimeRangeCallback;
import com.valdanor.toast.ToastUtil;

/**
 * 找回密码页面
 */
public class FindPwdActivity extends BaseStationActivity {

    /**
     * Filled in stages: mobile and mobileVerifyCode by onNextClick, encryptedPassword by
     * encryptAndModify; modifyPassword then sends all of it as one JSON body.
     */
    FindPwdEntity entity;// 存储已有信息
    private TextView firstTabLabel, secondTabLabel;
    private TextView firstTabIndicator, secondTabIndicator;
    private CountDownTextView sendCodeButton;
    private EditText mobileInput, verifyCodeInput;
    private EditText newPasswordInput, confirmPasswordInput;
    private TextView nextButton;
    private TextView resetMobileButton;
    private View mobileStepPanel;
    private View passwordStepPanel;
    private ImageView newPasswordToggle, confirmPasswordToggle;
    /**
     * Store named findPwd that keeps, under key currentTime, when the change-phone tip was last
     * shown; it is null until initViews runs, and onResetMobileClick stops early while it is null.
     */
    private KvStore preferences;
    /**
     * Set true only after a successful send and set back to false by the countdown's onReset, so
     * sendVerificationCode makes no request while the countdown runs.
     */
    private boolean codeSent;// 是否已经发送了验证码
    /**
     * True while the password panel is showing; onBackClick uses it to go back to step one instead
     * of closing the page.
     */
    private boolean passwordStep;// 是否处于密码阶段

    /**
     * Creates the empty entity up front so onNextClick can write into it. As in most methods here,
     * the body is skipped when EfixPatchProxy reports the call intercepted.
     */
    public FindPwdActivity() {
        if (EfixPatchProxy.proxy(this, 558).intercepted) {
            return;
        }
        entity = new FindPwdEntity();
    }

    /**
     * Binds the views, starts on step one with the first tab highlighted, and wires each button to
     * its handler.
     */
    @Override
    public void initViews() {
        if (EfixPatchProxy.proxy(this, 561).intercepted) {
            return;
        }
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        firstTabLabel = findViewById(R.id.tv_first_tab);
        secondTabLabel = findViewById(R.id.tv_second_tab);
        firstTabIndicator = findViewById(R.id.tv_first_tab_indicator);
        secondTabIndicator = findViewById(R.id.tv_second_tab_indicator);
        /** 初始化 */
        firstTabLabel.setSelected(true);
        firstTabIndicator.setSelected(true);

        mobileInput = findViewById(R.id.et_mobile_name);
        verifyCodeInput = findViewById(R.id.et_sms_code);
        nextButton = findViewById(R.id.tv_btn_next);
        mobileStepPanel = findViewById(R.id.ll_mobile_step);
        newPasswordToggle = findViewById(2131362611);
        confirmPasswordToggle = findViewById(2131362612);

        resetMobileButton = findViewById(R.id.tv_btn_reset_mobile);
        resetMobileButton.setVisibility(View.VISIBLE);

        newPasswordInput = findViewById(R.id.p_et_password);
        confirmPasswordInput = findViewById(R.id.et_confirm_password);
        passwordStepPanel = findViewById(R.id.ll_password_step);
        sendCodeButton = findViewById(R.id.btn_send_code);

        sendCodeButton.setOnClickListener(this::onSendCodeClick);
        newPasswordToggle.setOnClickListener(this::togglePassword);
        confirmPasswordToggle.setOnClickListener(this::toggleConfirmPassword);
        nextButton.setOnClickListener(this::onNextClick);
        resetMobileButton.setOnClickListener(this::onResetMobileClick);
        findViewById(R.id.tv_btn_submit_password).setOnClickListener(this::onSubmitPasswordClick);

        // Must run after sendCodeButton is looked up, because the countdown listener is attached
        // to that view.
        initCountDown();

        // Opened last; onResetMobileClick reads the time the tip was last shown from this store.
        preferences = KvStoreFactory.getStore("findPwd", false);
    }

    /**
     * 提交新密码
     */
    private void submitNewPassword() {
        if (EfixPatchProxy.proxy(this, 629).intercepted) {
            return;
        }
        if (TextUtils.isEmpty(newPasswordInput.getText())) {
            ToastUtil.showForActivity(this, "请输入新密码");
            return;
        }
        if (!TextUtils.equals(newPasswordInput.getText(), confirmPasswordInput.getText())) {
            ToastUtil.showForActivity(this, "两次密码输入不一致，请重新输入");
            return;
        }
        if (newPasswordInput.getText().length() < 8) {
            ToastUtil.showInActivity(this, "密码长度8~20位");
            return;
        }

        // The key arrives in this callback and goes to encryptAndModify, which sends the request.
        RsaUtils.fetchPublicKey(key -> encryptAndModify(key));

    }

    /**
     * 修改密码
     */
    private void modifyPassword() {
        if (EfixPatchProxy.proxy(this, 663).intercepted) {
            return;
        }
        LoginApi.postRaw("/sixers/api/user/modifyPasswordWithoutLogin", JsonUtil.toJson(entity),
                new JsonCallback<JsonObject>() {

                    @Override
                    public void onSuccess(int code, JsonObject jsonObject) {
                        super.onSuccess(code, jsonObject);
                        boolean success = UnboxGuard.unboxBoolean((Boolean) Optionals.CollectionOptional.of(jsonObject)
                                .map(e -> e.get("success"))
                                .map(JsonElement::getAsBoolean)
                                .get());
                        if (success) {
                            finish();
                            ToastUtil.showForActivity(FindPwdActivity.this, "修改成功");
                        } else {
                            String errorMsg = (String) Optionals.CollectionOptional.of(jsonObject).map(e -> e.get("errorMsg")).map(JsonElement::getAsString).get();
                            ToastUtil.showForActivity(FindPwdActivity.this, errorMsg);
                        }


                    }

                    @Override
                    public void onFailure(int code, String errorMessage) {
                        super.onFailure(code, errorMessage);
                        ToastUtil.showForActivity(FindPwdActivity.this, errorMessage);
                    }
                });
    }

    /**
     * switch step
     */
    private void switchStep(int step) {
        if (EfixPatchProxy.proxyWithArg(step, this, 668).intercepted) {
            return;
        }
        if (step == 1) {
            passwordStep = false;
            NullSafeOps.safeSetVisibility(mobileStepPanel, View.VISIBLE);
            NullSafeOps.safeSetVisibility(passwordStepPanel, View.GONE);
            firstTabLabel.setSelected(true);
            secondTabLabel.setSelected(false);
            firstTabIndicator.setSelected(true);
            secondTabIndicator.setSelected(false);

        } else {
            passwordStep = true;
            NullSafeOps.safeSetVisibility(mobileStepPanel, View.GONE);
            NullSafeOps.safeSetVisibility(passwordStepPanel, View.VISIBLE);
            firstTabLabel.setSelected(false);
            secondTabLabel.setSelected(true);
            secondTabIndicator.setSelected(true);
            firstTabIndicator.setSelected(false);
        }
    }

    /**
     * init countDown listener
     */
    private void initCountDown() {
        if (EfixPatchProxy.proxy(this, 676).intercepted) {
            return;
        }
        sendCodeButton.setCountDownListener(new TimeRangeCallback() {

            @Override
            public void onReset() {
                super.onReset();
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.station_get_verification_code);
                codeSent = false;
            }

            @Override
            public void onRangeSelected(long totalRangeMillis, long elapsedRangeMillis) {
                sendCodeButton.setText(
                        SafeCalls.formatSafely(
                                getResources().getString(R.string.station_resend_verification_code),
                                (totalRangeMillis - elapsedRangeMillis) / 1000
                        )
                );
            }
        });
    }

    /**
     * encrypt and modify
     */
    private void encryptAndModify(String key) {
        if (EfixPatchProxy.proxyWithArg(key, this, 680).intercepted) {
            return;
        }
        try {
            entity.encryptedPassword = RsaUtils.rsaEncrypt(newPasswordInput.getText().toString(), key);
            modifyPassword();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 确认修改手机号
     */
    private boolean confirmResetMobile() {
        PatchResult patchResult = EfixPatchProxy.proxy(this, 683);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        openResetMobilePage();
        return true;
    }

    /**
     * 打开修改手机号页面
     */
    private void openResetMobilePage() {
        if (EfixPatchProxy.proxy(this, 569).intercepted) {
            return;
        }
        if (ServiceEnv.getEnv() < 2) {
            RouteNavigator.getInstance().navigateByUrl(FindPwdActivity.this, "https://station.example/mobile/resetMobile?is_hide_bar=true");
        } else {
            ToastUtil.showInActivity(this, "测试环境不可用");
        }
    }

    /**
     * 展示修改手机号的提示
     */
    private void showChangePhoneTip() {
        if (EfixPatchProxy.proxy(this, 626).intercepted) {
            return;
        }
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent("温馨提示", "该流程仅适用于主账号更换手机号，子账号修改手机号请联系主账号进行修改", "继续修改", "取消");
        dialog.setListener(() -> confirmResetMobile());
        dialog.show(getSupportFragmentManager(), "AccountAlertDialog");
    }

    /**
     * send verification code
     */
    private void sendVerificationCode() {
        if (EfixPatchProxy.proxy(this, 628).intercepted) {
            return;
        }
        String mobileNo = mobileInput.getText().toString();
        if (!MobileValidator.isValid(mobileNo)) {
            ToastUtil.showForActivity(this, getResources().getString(R.string.station_illegal_phone));
            return;
        }
        if (!codeSent) {
            // On success, marks the code as sent and starts the countdown to a point 60000 ms
            // after now, ticking every 1000 ms. It also disables the button and moves focus to the
            // code field. On failure, the server's errorMsg is shown.
            LoginApi.sendVerifyCode(mobileNo, 123, new JsonCallback<JsonObject>() {
                @Override
                public void onSuccess(int s, JsonObject jsonObject) {
                    super.onSuccess(s, jsonObject);
                    boolean isSuccess = UnboxGuard.unboxBoolean((Boolean) Optionals.CollectionOptional.of(jsonObject)
                            .map(j -> j.get("success"))
                            .map(JsonElement::getAsBoolean)
                            .get());
                    int errorCode = UnboxGuard.unboxInt((Integer) Optionals.CollectionOptional.of(jsonObject)
                            .map(j -> j.get("errorCode"))
                            .map(JsonElement::getAsInt)
                            .get());
                    if (isSuccess) {
                        Logger.e("Station.FindPwdActivity", "getVerificationCode suc!");
                        ToastUtil.showForActivity(FindPwdActivity.this, "发送验证码成功");
                        codeSent = true;
                        sendCodeButton.startWithInterval(TimeStamp.getRealLocalTimeV2() + 60000, 1000);
                        sendCodeButton.setEnabled(false);
                        verifyCodeInput.requestFocus();
                    } else {
                        Logger.e("Station.FindPwdActivity", "getVerificationCode unSuc.");
                        String errorMsg = (String) Optionals.CollectionOptional.of(jsonObject).map(j -> j.get("errorMsg")).map(JsonElement::getAsString).get();
                        ToastUtil.showForActivity(FindPwdActivity.this, errorMsg);
                    }
                }

                @Override
                public void onFailure(int i, String s) {
                    super.onFailure(i, s);
                    ToastUtil.showForActivity(FindPwdActivity.this, s);
                }
            });
        }
    }

    private void onSendCodeClick(View view) {
        if (EfixPatchProxy.proxyWithArg(view, this, 693).intercepted) {
            return;
        }
        sendVerificationCode();
    }

    private void onSubmitPasswordClick(View view) {
        if (EfixPatchProxy.proxyWithArg(view, this, 700).intercepted) {
            return;
        }
        submitNewPassword();
    }

    /**
     * Calls FasUtils.registerFaceAntiJni first; any Throwable it throws is only logged, so the
     * flow continues either way.
     */
    private void onResetMobileClick(View view) {
        if (EfixPatchProxy.proxyWithArg(view, this, 717).intercepted) {
            return;
        }
        try {
            FasUtils.registerFaceAntiJni();
            PLog.i("Station.FindPwdActivity", "initFas done");
        } catch (Throwable t) {
            Logger.e("Station.FindPwdActivity", NullSafeOps.getMessage(t));
        }
        if (preferences == null) {
            return;
        }
        // The stored time defaults to 0 when absent. When it is not within DateTimeUtil's interval
        // of now, the current time is saved and the tip dialog shown; otherwise the page opens
        // directly, so the tip appears at most once per interval.
        long leastMobileChangeGapMillis = preferences.getLong("currentTime", 0);
        boolean shouldUnlockChangePhone = !DateTimeUtil.isWithinInterval(leastMobileChangeGapMillis, TimeStamp.getRealLocalTimeV2());
        if (shouldUnlockChangePhone) {
            preferences.putLong("currentTime", TimeStamp.getRealLocalTimeV2());
            showChangePhoneTip();
        } else {
            openResetMobilePage();
        }
    }

    /**
     * Requires both fields to be non-empty, copies each into entity as it passes its check, then
     * asks the server to verify the code for that number.
     */
    private void onNextClick(View view) {
        if (EfixPatchProxy.proxyWithArg(view, this, 721).intercepted) {
            return;
        }
        if (TextUtils.isEmpty(mobileInput.getText())) {
            ToastUtil.showForActivity(this, "请输入手机号码");
            return;
        } else {
            entity.mobile = mobileInput.getText().toString();
        }
        if (TextUtils.isEmpty(verifyCodeInput.getText())) {
            ToastUtil.showForActivity(this, "请输入验证码");
            return;
        } else {
            entity.mobileVerifyCode = verifyCodeInput.getText().toString();
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mobileVerifyCode", entity.mobileVerifyCode);
        jsonObject.addProperty("mobile", entity.mobile);

        // This callback receives the raw string and parses it with JsonUtil itself. A true success
        // flag moves to the password step. A false flag, or a failure with an empty message, shows
        // the fixed wrong-code text; a failure with a message shows that message.
        LoginApi.postRaw("/sixers/api/user/checkVerificationCode4ModifyPasswordWithoutLogin", jsonObject.toString(), new JsonCallback<String>() {
            @Override
            public void onSuccess(int s, String s1) {
                super.onSuccess(s, s1);
                JsonObject jsonObject = (JsonObject) JsonUtil.fromJson(s1, JsonObject.class);
                boolean success = UnboxGuard.unboxBoolean((Boolean) Optionals.Optional.of(jsonObject)
                        .map(jsonObject1 -> jsonObject1.get("success"))
                        .map(JsonElement::getAsBoolean)
                        .get());
                if (success) {
                    switchStep(2);
                } else {
                    ToastUtil.showInActivity(FindPwdActivity.this, "短信验证码错误，请重新输入");
                }
            }

            @Override
            public void onFailure(int i, String s) {
                super.onFailure(i, s);
                ToastUtil.showInActivity(FindPwdActivity.this, TextUtils.isEmpty(s) ? "短信验证码错误，请重新输入" : s);
            }
        });
    }

    /**
     * 切换密码展示状态
     */
    private void toggleConfirmPassword(View view) {
        if (EfixPatchProxy.proxyWithArg(view, this, 727).intercepted) {
            return;
        }
        if (confirmPasswordInput.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            confirmPasswordToggle.setImageResource(R.drawable.icon_hide);
            confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            confirmPasswordToggle.setImageResource(R.drawable.icon_show);
            confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * 切换密码展示状态
     */
    private void togglePassword(View view) {
        if (EfixPatchProxy.proxyWithArg(view, this, 731).intercepted) {
            return;
        }
        if (newPasswordInput.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            newPasswordToggle.setImageResource(R.drawable.icon_hide);
            newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            newPasswordToggle.setImageResource(R.drawable.icon_show);
            newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * onBackClick
     */
    private void onBackClick(View view) {
        if (EfixPatchProxy.proxyWithArg(view, this, 734).intercepted) {
            return;
        }
        if (passwordStep) {
            switchStep(1);
        } else {
            finish();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_find_pwd;
    }


}
