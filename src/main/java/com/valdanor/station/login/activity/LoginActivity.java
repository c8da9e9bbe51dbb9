package com.valdanor.station.login.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.login.LoginUtils;
import com.valdanor.station.login.RsaUtils;
import com.valdanor.station.login.entity.AccountLogData;
import com.valdanor.station.login.entity.LoginResponse;
import com.valdanor.station.login.network.LoginApi;
import com.valdanor.station.login.session.SwitchLoginDataManager;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录页: mobile and password; the password goes out RSA-encrypted with the key the server hands
 * out (as on the password pages). The token the server answers is checked by loading the account
 * info ({@link LoginUtils#login}); only then is it written to the session and the home opened.
 * Opened from "switch_account" with "show_close" and "current_account" (the account signed in so
 * far, kept in the switch list once the new one is in).
 */
public class LoginActivity extends BaseStationActivity {
    private static final String TAG = "LoginActivity";
    private EditText mobileInput;
    private EditText passwordInput;
    private boolean loggingIn;

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initViews() {
        mobileInput = findViewById(R.id.et_login_mobile);
        passwordInput = findViewById(R.id.et_login_password);
        View close = findViewById(R.id.iv_close);
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        close.setVisibility(extras != null && extras.getBoolean("show_close", false) ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> finish());
        findViewById(R.id.tv_forget_pwd).setOnClickListener(
                v -> RouteNavigator.getInstance().navigateByPath(this, "find_password", new Bundle()));
        findViewById(R.id.tv_btn_login).setOnClickListener(v -> onLoginClick());
    }

    @Override
    public void onReceive(JsonMessage message) {
        // a sign-in answered with a risk check gets no callback (HttpRequestBuilder): once the
        // check is done, the user signs in again
        if (NullSafeOps.safeStringEquals(message.name, "RISK_CHALLENGE_MESSAGE")) {
            loggingIn = false;
        }
        super.onReceive(message);
    }

    private void onLoginClick() {
        final String mobile = mobileInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showWithContext(this, "请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showWithContext(this, "请输入密码");
            return;
        }
        if (loggingIn) {
            return;
        }
        loggingIn = true;
        RsaUtils.fetchPublicKey(key -> login(mobile, RsaUtils.rsaEncrypt(password, key)));
    }

    private void login(String mobile, String encryptedPassword) {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "mobile", mobile);
        NullSafeOps.safeMapPut(params, "password", encryptedPassword);
        LoginApi.postJson("/sixers/api/user/login", params, new JsonCallback<LoginResponse>() {
            @Override
            public void onSuccess(int code, LoginResponse response) {
                if (response == null || !response.success || response.result == null) {
                    loggingIn = false;
                    ToastUtil.showWithContext(LoginActivity.this, response == null || TextUtils.isEmpty(response.errorMsg) ? "登录失败" : response.errorMsg);
                    return;
                }
                onTokenReceived(response.result.token, response.result.uid);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                loggingIn = false;
                ToastUtil.showWithContext(LoginActivity.this, TextUtils.isEmpty(errorMsg) ? "登录失败" : errorMsg);
            }
        });
    }

    private void onTokenReceived(final String token, final String uid) {
        LoginUtils.login(this, token, (success, loginResult) -> {
            loggingIn = false;
            if (!success) {
                if (loginResult != null && !TextUtils.isEmpty(loginResult.registerUrl)) {
                    RouteNavigator.getInstance().navigateByUrl(this, loginResult.registerUrl);
                } else {
                    ToastUtil.showWithContext(this, loginResult == null || TextUtils.isEmpty(loginResult.message) ? "登录失败" : loginResult.message);
                }
                return;
            }
            keepPreviousAccount();
            AppSession.getInstance().getCurrentUser().setCredentials(token, uid);
            PLog.i(TAG, "login success uid:" + uid);
            LoginUtils.goHome(this);
            finish();
        });
    }

    /**
     * On an account switch, the account signed in so far goes to the head of the saved list.
     */
    private void keepPreviousAccount() {
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        String current = extras == null ? null : extras.getString("current_account");
        AccountLogData previous = TextUtils.isEmpty(current) ? null : JSONFormatUtils.fromJson(current, AccountLogData.class);
        if (previous == null || TextUtils.isEmpty(previous.uid)) {
            return;
        }
        List<AccountLogData> accountLogs = SwitchLoginDataManager.getInstance().getAccountLogs(false);
        NullSafeOps.safeListAdd(accountLogs, 0, previous);
        SwitchLoginDataManager.getInstance().saveAccountLogs(accountLogs, false);
    }
}
