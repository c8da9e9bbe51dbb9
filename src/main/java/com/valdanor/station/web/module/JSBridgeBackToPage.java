package com.valdanor.station.web.module;

import android.app.Activity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import org.json.JSONObject;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Bridge module that goes back to an earlier page of the stack: every page above the one with the
 * given page_id is closed.
 */
public class JSBridgeBackToPage implements JsApiModule {
    public static final String TAG = "Module_backToPage";
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void backToPage(String params, JsApiCallback callback) {
        PLog.i(TAG, params + "");
        String pageId = null;
        try {
            pageId = new JSONObject(params).optString("page_id");
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
        if (TextUtils.isEmpty(pageId)) {
            callback.onResult(new JsApiReponse<String>(false, 60003, "page_id empty", null));
            return;
        }
        List<SoftReference<Activity>> above = PageStackManager.getInstance().getActivitiesAbovePage(pageId);
        if (above == null) {
            callback.onResult(new JsApiReponse<String>(false, 60003, "page not found", null));
            return;
        }
        callback.onResult(new JsApiReponse<String>(true, 0, "success", null));
        for (SoftReference<Activity> ref : above) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
