/*
 * Receives WeChat payment results and forwards them to the JS bridge: onCreate hands the launching
 * intent to the SDK, which calls onResp, and onResp wraps the error code and text in a PayResult,
 * passes it to the callback stored in JsBridgeWxPayModule, then closes.
 */
package com.valdanor.station.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.android.efix.EfixPatchProxy;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.core.log.Logger;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.web.module.JsApiReponse;
import com.valdanor.station.web.module.JsBridgeWxPayModule;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private String moduleTag;
	IWXAPI wxApi;

	public WXPayEntryActivity() {
		if (EfixPatchProxy.proxyNoArg(this, 3082).intercepted) {
			return;
		}
		moduleTag = "Module_wxPay";
	}

	/**
	 * Payload sent back to the bridge: type holds the SDK error code and payResultString its error
	 * text.
	 */
	public static class PayResult {
		public int type;
		public String payResultString;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (EfixPatchProxy.proxyOneArg(savedInstanceState, this, 3085).intercepted) {
			return;
		}
		super.onCreate(savedInstanceState);
		Logger.i("Module_wxPay", "onCreate");
		wxApi = WXAPIFactory.createWXAPI(this.getApplicationContext(), AppConfig.getAppId(), true);
		wxApi.handleIntent(this.getIntent(), this);
	}

	@Override
	public void onDestroy() {
		if (EfixPatchProxy.proxyNoArg(this, 3096).intercepted) {
			return;
		}
		super.onDestroy();
	}

	//微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		// Requests from WeChat are only logged.
		if (EfixPatchProxy.proxyOneArg(req, this, 3088).intercepted) {
			return;
		}
		Logger.i("Module_wxPay", "onReq:" + req);

	}

	@Override
	public void onResp(BaseResp resp) {
		if (EfixPatchProxy.proxyOneArg(resp, this, 3090).intercepted) {
			return;
		}
		try {
			Logger.i("Module_wxPay", "WXPayment onResp = " + resp.errCode);
			PayResult result = new PayResult();
			result.type = resp.errCode;
			result.payResultString = resp.errStr;
			JsApiReponse reponse;
			// The success flag follows the response type alone, so any pay response is sent as
			// success whatever its errCode, leaving the outcome to errCode.
			if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				Logger.i("Module_wxPay", "weixin pay success");
				reponse = new JsApiReponse<>(true, resp.errCode, "success", result);
			} else {
				Logger.i("Module_wxPay", "weixin pay fail");
				reponse = new JsApiReponse<>(false, resp.errCode, "fail", result);
			}
			if (JsBridgeWxPayModule.mWeixinPayCallback != null) {
				Logger.i("Module_wxPay", "callback invoke");
				JsBridgeWxPayModule.mWeixinPayCallback.onResult(reponse);
				// With the leak option on, the callback is dropped after one use so the static
				// field stops holding it; with it off, a later response reuses the same callback.
				if (AbUtils.isLeakOptEnabled()) {
					JsBridgeWxPayModule.mWeixinPayCallback = null;
				}
			}
		} catch (Exception e) {
			Logger.e("Module_wxPay", e);
		}
		// Runs after the try, so the activity closes even when building or delivering the result
		// throws.
		finish();
	}
}
