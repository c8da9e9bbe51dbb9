package com.valdanor.station.station_package_common;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reloads one parcel of a parcel list (after an action on its row) from the delivery detail API,
 * as send_home's PackageDetailLoader does for the send-home list, but answering the list's
 * SearchItemEntity. After the configured number of single reloads the screen reloads its whole
 * list instead (the offset of its paging would drift otherwise).
 */
public class PackageDetailLoader {
    /**
     * Read once when the class loads; a missing or non-numeric value falls back to 10.
     */
    private static final int REQUEST_OFFSET_LIMIT = NumberUtils2.parseIntOrDefault(Configuration.getInstance()
            .getConfiguration("station_base.package_request_offset_limit", "10"), 10);

    private int requestCount = 0;

    /** The detail API's answer for a list row. */
    static class DetailResponse extends StationBaseHttpEntity {
        @SerializedName("result")
        SearchItemEntity result;
    }

    /**
     * Maps the page name to the code the detail API expects; null or unknown names give 0.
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

    public void loadPackageDetail(String packageId, final PackageSearchCallback callback, String pageType) {
        if (TextUtils.isEmpty(packageId)) {
            ToastUtil.showTextCentered("参数错误");
            return;
        }
        if (requestCount >= REQUEST_OFFSET_LIMIT) {
            setRequestCount(0);
            callback.onLimitReached();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        Map<String, String> extra = callback.getExtraParams();
        if (extra != null) {
            params.putAll(extra);
        }
        NullSafeOps.safeMapPut(params, "package_id", packageId);
        NullSafeOps.safeMapPut(params, "page_type", "" + pageTypeOf(pageType));
        RequestUtil.postWithParams("/api/orion/op/package/delivery/detail", null, params, new JsonCallback<DetailResponse>() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                ToastUtil.showTextCentered(msg);
            }

            @Override
            public void onSuccess(int code, DetailResponse response) {
                super.onSuccess(code, response);
                if (response != null && response.result != null) {
                    requestCount++;
                    callback.onPackageChanged(response.result);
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
