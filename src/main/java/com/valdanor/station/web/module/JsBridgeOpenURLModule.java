/*
 * Opens a URL from the page with an ACTION_VIEW intent sent through
 * IntentSender.startActivitySafe. It answers success with 0, unparsable JSON with 2 and any later
 * exception with 1. Each outcome also calls track with the same code and the request's scene.
 */
package com.valdanor.station.web.module;

import android.content.Intent;
import android.net.Uri;

import com.valdanor.core.log.Logger;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import org.json.JSONObject;

public class JsBridgeOpenURLModule implements JsApiModule {
    public static final String TAG = "Module_openURL"; 

    private JsApiContext mJsApiContext;
    /**
     * Reset to null on each call so an earlier request's scene is not reported for a request whose
     * JSON fails to parse.
     */
    private String mScene;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void openURL(String params, JsApiCallback callback) {
        Logger.i(TAG, "" + params);
        mScene = null;
        try {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(params);
                mScene = jsonObject.optString("scene");
            } catch (Exception e) {
                Logger.e(TAG, e);
                callback.onResult(new JsApiReponse(false, 2, null, null));
                track(mScene, "2");
                return;
            }

            // A missing url field becomes an empty string and is still turned into an intent.
            String url = jsonObject.optString("url");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            IntentSender.startActivitySafe(mJsApiContext.activity, intent);
            callback.onResult(new JsApiReponse(true, 0, "success", null));
            track(mScene, "0");
        } catch (Exception e) {
            Logger.e(TAG, e);
            callback.onResult(new JsApiReponse(false, 1, null, null));
            track(mScene, "1");
        }
    }

    private void track(String scene, String success) {
    }


}
