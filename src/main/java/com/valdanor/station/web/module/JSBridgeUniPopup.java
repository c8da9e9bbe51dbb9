/*
 * Shows a Lego dialog requested by a web page and routes the dialog's events back to that page.
 * showLegoPopup parses a dialog model from the params and opens it only when its legoUrl is a v8
 * Lego url and the page's activity is a BaseStationActivity. It answers the callback with whether
 * the dialog was shown. Each dialog event is sent to the page as a JS event, and its identifier
 * comes from the params entry named after the event.
 */
package com.valdanor.station.web.module;

import android.net.Uri;
import android.text.TextUtils;

import com.melvetor.android.common.interfaces.RequestInfoProvider;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.dialog.StationLegoDialog;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.utils.BizDialogUtils;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.annotation.JsInterface;

import java.util.Map;

import org.json.JSONObject;

public class JSBridgeUniPopup implements JsApiModule {
    public static final String TAG = "JSUniPopup";
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    /**
     * Returns true only when legoUrl has a lego_type query parameter equal to "v8". A null model,
     * an empty url or any other type gives false.
     */
    private boolean isLegoUrl(DialogContentEntity model) {
        if (null == model || TextUtils.isEmpty(model.legoUrl)) {
            return false;
        }
        return NullSafeOps.safeStringEquals("v8",
                UriParamGuard.getQueryParameterSafe(Uri.parse(model.legoUrl), "lego_type"));
    }

    @JsInterface
    public void showLegoPopup(String params, JsApiCallback callback) {
        PLog.i(TAG, "showLegoPopup: " + params);
        try {
            // Empty params produce no callback at all.
            if (!TextUtils.isEmpty(params)) {
                JSONObject json = new JSONObject(params);
                String modelStr = json.optString("model");
                DialogContentEntity model = JSONFormatUtils.fromJson(modelStr, DialogContentEntity.class);
                boolean result = false;
                if (isLegoUrl(model) && null != mJsApiContext) {
                    if (mJsApiContext.activity instanceof BaseStationActivity) {
                        Map<String, String> extraHeader = null;
                        // Extra request headers come from the fragment only when it implements
                        // RequestInfoProvider; otherwise null is passed.
                        if (mJsApiContext.fragment instanceof RequestInfoProvider) {
                            RequestInfoProvider provider = (RequestInfoProvider) mJsApiContext.fragment;
                            extraHeader = provider.getHeaders();
                        }

                        BizDialogUtils.showEntityDialog(model, (BaseStationActivity) mJsApiContext.activity, new StationLegoDialog.EventListener() {
                            @Override
                            public void onEvent(String name, JSONObject arg) {
                                PLog.i(TAG, "invokeFunction name: %s, arg: %s", name, arg);
                                if (TextUtils.isEmpty(name)) {
                                    return;
                                }
                                try {
                                    // The event name is looked up as a key in the original params.
                                    // For example, event "onClose" with
                                    // {"onClose":"__aimi_function_cb3"} sends identifier "cb3". An
                                    // absent key gives "" and so an empty identifier.
                                    String functionName = json.optString(name);
                                    String identifier = functionName.replace("__aimi_function_", "");
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("identifier", identifier);
                                    jsonObject.put("name", name);
                                    jsonObject.put("response", arg);
                                    mJsApiContext.host.sendJsEvent(jsonObject);
                                } catch (Exception e) {
                                    PLog.e(TAG, e);
                                }
                            }
                        }, extraHeader);
                        result = true;
                    }
                }
                // errorCode is 0 whether or not the dialog was shown. The first argument carries
                // the outcome.
                callback.onResult(new JsApiReponse<>(result, 0, "", ""));
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            // An exception reports false with the exception's message.
            callback.onResult(new JsApiReponse<>(false, 0, NullSafeOps.safeExceptionMessage(e), ""));
        }
    }
}
