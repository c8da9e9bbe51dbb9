package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.util.PageStackItem;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge module that tells the page which pages lie below it: the open pages' url and id, from
 * the bottom of the stack to the top.
 */
public class JSBridgePageSourceStack implements JsApiModule {
    public static final String TAG = "Module_pageSourceStack";
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void pageSourceStack(String params, JsApiCallback callback) {
        PLog.i(TAG, params + "");
        List<PageStackItem.PageInfo> pages = new ArrayList<>();
        for (PageStackItem item : PageStackManager.getInstance().getPageStack()) {
            if (item != null && item.pageInfo != null) {
                pages.add(item.pageInfo);
            }
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("page_stack", pages);
        callback.onResult(new JsApiReponse<>(true, 0, "success", payload));
    }
}
