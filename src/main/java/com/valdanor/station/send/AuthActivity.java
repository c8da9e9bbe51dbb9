/*
 * Runs a real-name check screen where the user types a name and an ID number. onClick validates
 * them, authenticate posts them as a form, and a successful reply with a URL opens the station_web
 * route and closes this screen. initViews must find the views before beforeContentLoad can wire
 * the submit button. Each overridden step returns early when the patch proxy reports the call
 * intercepted.
 */
package com.valdanor.station.send;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.optional.OptionalValue;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.entity.AuthResponse;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class AuthActivity extends BaseStationActivity implements View.OnClickListener {

    private EditText nameInput;
    private EditText idNoInput;
    private TextView submitButton;


    /**
     * Sends both values under the form keys user_name and id_no, and the outcome is handled in the
     * callback below.
     */
    private void authenticate(String name, String idCard) {
        if (EfixPatchProxy.proxyTwoArgs(name, idCard, this, 2411).intercepted) {
            return;
        }
        HashMap<String, String> params = new HashMap<>(2);
        NullSafeOps.safeMapPut(params, "user_name", name);
        NullSafeOps.safeMapPut(params, "id_no", idCard);
        RequestUtil.postForm("/api/logistics_roubaix/user/authenticate", null, params, new JsonCallback<AuthResponse>() {
            // On a success flag the URL is read from response.data, which gives an empty string
            // when data is null. An empty URL leaves the screen open with no message. A failure
            // flag shows the server's errorMsg instead.
            public void handleResponse(int statusCode, AuthResponse response) {
                super.onSuccess(statusCode, response);
                if (response.success) {
                    String result = OptionalValue.of(response.data).map(this::getAuthenticateUrl).orElse("");
                    if (!TextUtils.isEmpty(result)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", result);
                        // The URL travels in a Bundle under the key url. Finishing afterward
                        // removes this screen, so going back from the web page does not return to
                        // the form.
                        Router.build("station_web").with(bundle).go(AuthActivity.this);
                        AuthActivity.this.finish();
                    }
                } else {
                    ToastUtil.showInActivity(AuthActivity.this, response.errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                super.onFailure(statusCode, error);
            }

            // Routes the success callback through handleResponse, which calls the superclass
            // onSuccess before it reads the response.
            @Override
            public void onSuccess(int statusCode, AuthResponse response) {
                handleResponse(statusCode, response);
            }


            private String getAuthenticateUrl(AuthResponse.AuthData authData) {
                return authData.authenticateUrl;
            }
        });
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxyNoArg(this, 2408).intercepted) {
            return;
        }
        nameInput = findViewById(R.id.et_input_name);
        idNoInput = findViewById(R.id.et_input_id_num);

        submitButton = findViewById(R.id.btn_submit);

        TextView title = findViewById(R.id.tv_page_title);
        NullSafeOps.safeSetText(title, "实名认证");

        View backBtn = findViewById(R.id.btn_back_store);
        backBtn.setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 2412).intercepted) {
            return;
        }
        finish();
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.proxyNoArg(this, 2409).intercepted) {
            return;
        }
        super.beforeContentLoad();
        // The listener is attached only if initViews has already found the button; otherwise the
        // submit button stays without a click handler.
        if (submitButton != null) {
            submitButton.setOnClickListener(this);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_auth;
    }

    @Override
    public void onClick(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 2410).intercepted) {
            return;
        }
        // Taps that the throttle rejects are dropped before any validation or request.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (v.getId() == R.id.btn_submit) {
            // Only the ID number is trimmed. The name is checked as typed, so a name made only of
            // spaces passes the empty check.
            String name = nameInput.getText().toString();
            String idCard = NullSafeOps.safeStringTrim(idNoInput.getText().toString());
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showInActivity(this, "请输入姓名");
                return;
            }
            if (TextUtils.isEmpty(idCard)) {
                ToastUtil.showInActivity(this, "请输入身份证号码");
                return;
            }
            authenticate(name, idCard);
        }
    }
}
