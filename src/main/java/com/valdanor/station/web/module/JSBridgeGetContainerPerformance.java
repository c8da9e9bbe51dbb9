package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

/**
 * Bridge module that hands the page the load timings its container recorded.
 */
public class JSBridgeGetContainerPerformance implements JsApiModule {
    public static final String TAG = "Module_getContainerPerformance";
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void getContainerPerformance(String params, JsApiCallback callback) {
        PLog.i(TAG, params + "");
        PerformanceData data = mJsApiContext == null || mJsApiContext.host == null ? null : mJsApiContext.host.getPerformanceData();
        if (data == null) {
            callback.onResult(new JsApiReponse<PerformanceData>(false, -1, "no performance data", null));
            return;
        }
        callback.onResult(new JsApiReponse<>(true, 0, "success", data));
    }

    /**
     * Times the container records while it opens a page: when the url was loaded, when the page
     * started, whether it was the first load and whether the device is a PDA.
     */
    public static class PerformanceData {
        public long load_url_time;
        public long page_start_time;
        public boolean is_first_load;
        public boolean is_pda;

        @Override
        public String toString() {
            return "PerformanceData{" +
                    "load_url_time=" + load_url_time +
                    ", page_start_time=" + page_start_time +
                    ", is_first_load=" + is_first_load +
                    ", is_pda=" + is_pda +
                    '}';
        }
    }
}
