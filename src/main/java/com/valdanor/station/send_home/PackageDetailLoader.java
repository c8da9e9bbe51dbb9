/*
 * Fetches one package's delivery detail and passes the item to the page callback, counting each
 * fetch that returns an item. When the count reaches a configured limit, the next call sends no
 * request: it resets the count and asks the callback to refresh. The presenter also zeroes this
 * count whenever a list load starts over.
 */
package com.valdanor.station.send_home;

import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class PackageDetailLoader {
    /**
     * The limit is read from configuration as a string. A value that fails to parse falls back to
     * 10, which is also the default string.
     */
    private static final int REQUEST_OFFSET_LIMIT = NumberUtils2.parseIntOrDefault(Configuration.getInstance()
            .getConfiguration("station_base.package_request_offset_limit", "10"), 10);

    private int requestCount = 0;

    /**
     * Maps the caller's page name to the numeric code sent as page_type. Null and unknown names
     * give 0, and "home" gives 2.
     */
    private int pageTypeOf(String pageType) {
        if (null == pageType) {
            return 0;
        }
        switch (pageType) {
            case "packet_list_tab":
                return 1;
            case "home":
                return 2;
            case "multi_package":
                return 3;
            default:
                return 0;
        }
    }

    public void loadPackageDetail(String packageId, final SendHomePageCallback callback, String pageType) {
        if (TextUtils.isEmpty(packageId)) {
            ToastUtil.showTextCentered("参数错误");
            return;
        }
        // With a limit of 10, the call after ten successful fetches sends nothing. It zeroes the
        // counter and triggers a refresh instead.
        if (requestCount >= REQUEST_OFFSET_LIMIT) {
            setRequestCount(0);
            callback.onRefresh();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_id", packageId);
        // The code is sent as a string, for example "3" for "multi_package".
        NullSafeOps.safeMapPut(params, "page_type", "" + pageTypeOf(pageType));
        RequestUtil.postWithParams("/api/orion/op/package/delivery/detail", null, params, new JsonCallback<PackageDetailResponse>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showTextCentered(msg);
            }

            @Override
            public void onSuccess(int code, PackageDetailResponse response) {
                super.onSuccess(code, response);
                if (response != null) {
                    SendHomeData.PackageItem result = response.getResult();
                    if (result != null) {
                        // Only a non-null result counts toward the limit. Failures and empty
                        // responses leave the counter unchanged.
                        requestCount++;
                        callback.onItemClicked(result);
                    }
                }
            }
        });
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(int val) {
        this.requestCount = val;
    }
}
