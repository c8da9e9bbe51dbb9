/*
 * Runs a WeChat login for a page. mcWechatLogin registers the app with the WeChat SDK, stores the
 * page's callback in a static field and sends an auth request, and the public static onLoginResp
 * turns the SDK response into the answer. Because there is a single static slot, only one login is
 * pending at a time. On a FragmentActivity, a lifecycle observer answers 1001 when the activity
 * resumes a second time with no result.
 */
package com.valdanor.station.web.module;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.toast.ToastUtil;

public class JsBridgeMcWechatLogin implements JsApiModule {
    public static final String TAG = "Module_mcWechatLogin";
    /**
     * Static so that onLoginResp, a static entry point, can reach the callback of the pending
     * request; set to null once answered.
     */
    private static JsApiCallback mLoginCallback;
    /**
     * Counts ON_RESUME events for the observer: false until the first resume after a request, then
     * true, so the next resume is treated as the user's return.
     */
    private static boolean startLifecycleObserve = false;

    @Override
    public void setContext(JsApiContext context) {
        this.mJsApiContext = context;
    }

    private JsApiContext mJsApiContext;

    public static void onLoginResp(BaseResp resp) {
        startLifecycleObserve = false;
        if (mLoginCallback != null) {
            JsApiReponse reponse;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // On ERR_OK the response must be a SendAuth.Resp, or this cast throws.
                    String code = ((SendAuth.Resp)resp).code;    // 取code
                    reponse = new JsApiReponse(true, 0, "", new LoginResult(code));
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    reponse = new JsApiReponse(false, 1001, "user cancel", null);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    reponse = new JsApiReponse(false, 1002, "denied", null);
                    break;
                default:
                    reponse = new JsApiReponse(false, 1003, "", null);
                    break;
            }
            PLog.i(TAG, "onLoginResp " + reponse.toString());
            mLoginCallback.onResult(reponse);
            // Cleared after answering so a later resume or login does not answer the same callback
            // twice.
            mLoginCallback = null;
        }
    }

    static class LoginResult{
        public LoginResult(String loginCode){
            code = loginCode;
        }
        public String code;
    }

    @JsInterface
    public void mcWechatLogin(String params, final JsApiCallback callback) {
        PLog.i(TAG, "" + params);
        // Reset first so an observer left from an earlier login restarts its count.
        startLifecycleObserve = false;
        if (mJsApiContext == null) {
            callback.onResult(new JsApiReponse(false, 1003, "context is null", null));
            return;
        }
        String WECHAT_APP_ID = AppConfig.getAppId();
        final IWXAPI api = WXAPIFactory.createWXAPI(mJsApiContext.activity.getApplicationContext(), WECHAT_APP_ID, true);

        // 将该app注册到微信
        api.registerApp(WECHAT_APP_ID);
        if (!api.isWXAppInstalled()) {
            callback.onResult(new JsApiReponse(false, 1003, "wechat not installed", null));
            ToastUtil.showInActivity(mJsApiContext.activity, "您还未安装微信客户端");
            return;
        }

        // An earlier login still pending is answered with failure 1003 before its callback is
        // replaced, so that page is not left unanswered.
        if (mLoginCallback != null) {
            mLoginCallback.onResult(new JsApiReponse(false, 1003, "", null));
        }
        mLoginCallback = callback;
        if (mJsApiContext.activity instanceof FragmentActivity) {
            ((FragmentActivity)mJsApiContext.activity).getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                void onActivityResume(LifecycleOwner owner) {
                    PLog.i(TAG, "activity onResume");
                    // Example: resume one only sets the flag. Resume two removes this observer
                    // and, if onLoginResp has not answered yet, reports 1001 as a cancel.
                    if (startLifecycleObserve == true) {
                        // 第二次回来
                        owner.getLifecycle().removeObserver(this);
                        startLifecycleObserve = false;
                        if (mLoginCallback != null) {
                            // 还没收到登录结果
                            PLog.i(TAG, "onResume, callback");
                            mLoginCallback.onResult(new JsApiReponse(false, 1001, "", null));
                            mLoginCallback = null;
                        }
                    } else {
                        // 第一次回来，不干掉callback
                        startLifecycleObserve = true;
                    }
                }
            });
        }
        // Asks for the snsapi_userinfo scope; the state string is sent with the request unchanged.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

}
