/*
 * Receives results that the WeChat SDK delivers to the app and, for sign-in results, runs the
 * server exchanges that turn them into a bind check or a login. onCreate reads the command type
 * from the intent and then hands the intent to the SDK, which calls onResp; mini-program and share
 * results simply close the activity. An authorization result from the app's own flows (bind,
 * normal login, account switch), or any result when the command is not an auth one or the user is
 * not inactive, trades the code for a token, then either asks whether that WeChat account is
 * already bound or logs in with the token. Remaining auth results go to the JS bridge. The flows
 * end by calling finish, mostly from inside the last server callback.
 */
package com.valdanor.station.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.efix.EfixPatchProxy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.router.Router;
import com.valdanor.station.LoginResponse2;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.WeChatLoginResponse;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.biztools.utils.state.SessionState;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.login.LoginUtils;
import com.valdanor.station.login.session.SwitchLoginDataManager;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.web.module.JsBridgeMcWechatLogin;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class WXEntryActivity extends FragmentActivity implements IWXAPIEventHandler {
    /**
     * Created in onCreate from the application context and the app id from AppConfig; used only to
     * dispatch the launching intent.
     */
    IWXAPI wxApi;
    /**
     * Command type copied from the launching intent's _wxapi_command_type extra, 0 when absent;
     * onResp compares it with COMMAND_SENDAUTH.
     */
    private int wxCommandType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.proxyOneArg(savedInstanceState, this, 3087).intercepted) {
            return;
        }
        super.onCreate(savedInstanceState);
        Logger.i("WXEntryActivityLog", "onCreate");
        PLog.i("WXEntryActivityLog", getIntent().getExtras().keySet().toString());
        // Read before handleIntent so the command type is set before the SDK dispatches the result
        // to onResp.
        readCommandType(getIntent());
        wxApi = WXAPIFactory.createWXAPI(this.getApplicationContext(), AppConfig.getAppId(), true);
        //使用微信SDK接口处理外界请求
        wxApi.handleIntent(getIntent(), this);
    }

    /**
     * Requests started from WeChat are ignored; only responses are handled here.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (EfixPatchProxy.proxyOneArg(baseResp, this, 3092).intercepted) {
            return;
        }
        Logger.i("WXEntryActivityLog", "onResp: " + baseResp.errStr);
        Logger.i("WXEntryActivityLog", "onResp: 错误码" + baseResp.errCode);

        PLog.i("WXEntryActivityLog", "onResp: " + baseResp.errStr);
        PLog.i("WXEntryActivityLog", "onResp: 错误码" + baseResp.errCode);

        // Mini-program launch and share responses need no follow-up, so the activity just closes.
        if (baseResp instanceof WXLaunchMiniProgram.Resp) {
            finish();
            return;
        }
        if (baseResp instanceof SendMessageToWX.Resp) {
            PLog.i("WXEntryActivityLog", "baseResp instanceof SendMessageToWX.Resp");
            finish();
            return;
        }
        // Any other response is treated as an authorization result, and its state string is
        // matched against the app's own sign-in flows.
        SendAuth.Resp state = (SendAuth.Resp) baseResp;
        String stateValue = state.state;
        // Only an auth command with an unknown state and an inactive user is handed to the JS bridge
        if (stateValue != null &&
                (NullSafeOps.safeStringEquals(stateValue, "bind_wechat") ||
                        NullSafeOps.safeStringEquals(stateValue, "wechat_sdk_normal_login") ||
                        NullSafeOps.safeStringEquals(stateValue, "wechat_sdk_switch_account"))
                || wxCommandType != ConstantsAPI.COMMAND_SENDAUTH
                || !AppSession.getInstance().getCurrentUser().isInactive()) {
            // A cancelled or failed authorization closes without sending any request.
            if (baseResp.errCode != BaseResp.ErrCode.ERR_OK) {
                finish();
                Logger.i("WXEntryActivityLog", "onResp default");
            } else { // 授权成功
                // The one-time code is exchanged for a WeChat token with appIndex "2"; the
                // activity stays open until one of the callbacks below finishes it.
                String code = state.code;
                HashMap<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "code", code);
                NullSafeOps.safeMapPut(params, "appIndex", "2");
                RequestUtil.postForm("/sixers/api/weChat/getWeChatToken", null, params, new JsonCallback<WeChatLoginResponse>() {
                    @Override
                    public void onSuccess(int code, WeChatLoginResponse t) {
                        Logger.i("WXEntryActivityLog", "getWeChatToken");
                        // A response without a result closes the activity and nothing further is
                        // requested.
                        if (t == null || t.getResult() == null) {
                            finish();
                            return;
                        }
                        WeChatLoginResponse.WeChatLoginResult result = t.getResult();
                        Logger.i("WXEntryActivityLog", "result: " + result);
                        String weChatToken = result.getWeChatToken();
                        Logger.i("WXEntryActivityLog", "token received: " + !TextUtils.isEmpty(weChatToken));
                        // Example: state "bind_wechat" goes to checkWeChatUsed; any other state
                        // goes to authLogin, which passes it on to handleLoginResponse.
                        if (NullSafeOps.safeStringEquals(stateValue, "bind_wechat")) { // 绑定微信
                            checkWeChatUsed(weChatToken);
                        } else { // 登录流程
                            authLogin(weChatToken, stateValue);
                        }
                    }

                    @Override
                    public void onFailure(int code, String errMsg) {
                        Logger.i("WXEntryActivityLog", "获取token code: " + code + " errorMsg: " + errMsg);
                        finish();
                    }
                });
                // Logs only whether a code arrived, never the code itself, and runs as soon as
                // postForm returns.
                Logger.i("WXEntryActivityLog", "code received: " + !TextUtils.isEmpty(code));
            }
            return;
        }
        // The raw response is passed on unchanged and no token request is made on this path.
        PLog.i("WXEntryActivityLog", "onResp state:" + stateValue);
        JsBridgeMcWechatLogin.onLoginResp(baseResp);
        finish();
    }

    private void readCommandType(Intent intent) {
        if (EfixPatchProxy.proxyOneArg(intent, this, 3108).intercepted) {
            return;
        }
        wxCommandType = intent.getIntExtra("_wxapi_command_type", 0);
    }

    /**
     * Logs in with the WeChat token. On success, handleLoginResponse starts the session switch and
     * the activity finishes right after it returns, while the user-info query started there
     * completes later; a server-side error or a failed request is toasted before closing.
     */
    public void authLogin(String weChatToken, final String stateValue) {
        if (EfixPatchProxy.proxyTwoArgs(weChatToken, stateValue, this, 3103).intercepted) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "weChatToken", weChatToken);
        NullSafeOps.safeMapPut(params, "appIndex", "2");
        RequestUtil.postForm("/sixers/api/weChat/authLogin", null, params, new JsonCallback<LoginResponse2>() {
            @Override
            public void onSuccess(int code, LoginResponse2 t) {
                Logger.i("WXEntryActivityLog", "authLogin onResponse");
                if (t == null) {
                    finish();
                    return;
                }
                if (t.isSuccess()) {
                    Logger.i("WXEntryActivityLog", "success = true 微信已注册");
                    handleLoginResponse(t, stateValue);
                    finish();
                    return;
                }
                Logger.i("WXEntryActivityLog", "code: " + code + " errorCode: " + t.getErrorCode() + " errorMsg: " + t.getErrorMsg());
                ToastUtil.showShort(t.getErrorMsg());
                finish();
            }

            @Override
            public void onFailure(int code, String errMsg) {
                ToastUtil.showShort(errMsg);
                Logger.i("WXEntryActivityLog", "authLogin onFailure 获取token code: " + code + " errorMsg: " + errMsg);
                finish();
            }
        });
    }

    /**
     * Asks the server whether this WeChat account is already bound and broadcasts the answer as a
     * wechat_bind_return message carrying weChatUsed and the token, so the screen that started
     * binding can continue; a null body or a failed request closes without broadcasting.
     */
    public void checkWeChatUsed(final String weChatToken) {
        if (EfixPatchProxy.proxyOneArg(weChatToken, this, 3106).intercepted) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "weChatToken", weChatToken);
        RequestUtil.postForm("/sixers/api/weChat/checkWeChatUsed", null, params, new JsonCallback<JsonObject>() {
            @Override
            public void onSuccess(int code, JsonObject jsonObject) {
                Logger.i("WXEntryActivityLog", "auth bind onResponse");
                if (jsonObject == null) {
                    finish();
                    return;
                }
                Logger.i("WXEntryActivityLog", "response bind");
                // Walks payload.result.weChatUsed through the Optional chain, and UnboxGuard turns
                // the resulting Boolean into the primitive sent below.
                boolean weChatUsed = UnboxGuard.unboxBoolean(ConsumerUtil.Optional.of(jsonObject)
                        .map(payloadJson -> payloadJson.get("result"))
                        .map(JsonElement::getAsJsonObject)
                        .map(resultJson -> resultJson.get("weChatUsed"))
                        .map(JsonElement::getAsBoolean)
                        .get());
                JsonMessage message = new JsonMessage("wechat_bind_return");
                message.put("weChatUsed", weChatUsed);
                message.put("weChatToken", weChatToken);
                MessageCenter2.getInstance().sendMessage(message);
                finish();
            }

            @Override
            public void onFailure(int code, String errMsg) {
                ToastUtil.showWithContext(WXEntryActivity.this, errMsg);
                Logger.i("WXEntryActivityLog", "authBind onFailure error code: " + code + " errorMsg: " + errMsg);
                finish();
            }
        });
    }

    /**
     * Applies a successful login: keeps the token and user id in SessionState while
     * LoginUtils.queryUserInfo checks the user, and only after that succeeds stores them as the
     * current user's credentials, clears SessionState, broadcasts the login change and restarts
     * the main screen on its home tab.
     */
    private void handleLoginResponse(LoginResponse2 response, String stateValue) {
        if (EfixPatchProxy.proxyTwoArgs(response, stateValue, this, 3097).intercepted) {
            return;
        }
        if (response == null) {
            PLog.e("WXEntryActivityLog", "login response is null");
            return;
        }
        if (!response.isSuccess()) {
            String errorCode = response.getErrorCode();
            String errorMessge = response.getErrorMsg();
            Logger.e("WXEntryActivityLog", "login request unSuc, errCode:" + errorCode + ", errMsg:" + errorMessge);
            ToastUtil.showWithContext(WXEntryActivity.this, errorMessge);
            return;
        }
        LoginResponse2.LoginResult result = response.getResult();
        if (result != null) {
            // Runs before setCredentials below, so it sees the session as it was before this
            // login; the new entry goes to index 0 of the saved list.
            if (NullSafeOps.safeStringEquals("wechat_sdk_switch_account", stateValue)) {
                //当前账号登录成功，添加日志到本地
                List accountLogs = SwitchLoginDataManager.getInstance().getAccountLogs(false);
                NullSafeOps.safeListAdd(accountLogs, 0, SwitchLoginDataManager.getInstance().createCurrentAccount());
                SwitchLoginDataManager.getInstance().saveAccountLogs(accountLogs, false);
            }
            String token = result.getToken();
            String userId = result.getUserId() + "";
            // Held in SessionState while the query, which gets the same token, runs; reset clears
            // them only on the success path.
            SessionState.INSTANCE.text = token;
            SessionState.INSTANCE.tag = userId;
            LoginUtils.queryUserInfo(new LoginUtils.LoginCallback() {
                @Override
                public void onLoginFinished(boolean success, LoginUtils.LoginResult loginResult) {
                    if (success) {
                        AppSession.getInstance().getCurrentUser().setCredentials(token, userId);
                        SessionState.INSTANCE.reset();
                        JsonMessage msg = new JsonMessage();
                        msg.name = "message_login_status_changed";
                        msg.put("login", true);
                        MessageCenter2.getInstance().sendMessageOptionally(msg, true);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("login_go_home_tab", true);
                        // NEW_TASK with CLEAR_TASK drops the existing back stack, so the main
                        // screen starts fresh with login_go_home_tab set.
                        Router.build(LogoutHelper.getMainActivityRoute())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .with(bundle)
                                .go(WXEntryActivity.this);
                    } else {
                        // A failed query with a registration URL opens that URL, unless the
                        // current user is inactive, who is told to log out of the existing account
                        // first; without a URL the query's message is shown.
                        if (!TextUtils.isEmpty(loginResult.registerUrl)) {
                            Logger.i("WXEntryActivityLog", "jump registerUrl" + " uid:" + AppSession.getInstance().getCurrentUser().getUid());
                            if (AppSession.getInstance().getCurrentUser().isInactive()) {
                                ToastUtil.showShort("该账号未激活，请先退出原账号再登录");
                                return;
                            }
                            RouteNavigator.getInstance().navigateByUrl(WXEntryActivity.this, loginResult.registerUrl);
                        } else {
                            ToastUtil.showWithContext(WXEntryActivity.this, loginResult.message);
                        }
                    }
                }
            }, true, token);
        } else {
            ToastUtil.showWithContext(this, "登录失败");
            Logger.e("WXEntryActivityLog", "login request suc: false, response.body null.");
        }
    }
}
