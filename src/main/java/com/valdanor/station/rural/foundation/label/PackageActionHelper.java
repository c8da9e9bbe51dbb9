/*
 * Static actions on a package. searchMultiPackage routes to the rural search page with the
 * tracking id. reInCabinet shows a confirmation dialog, and on confirm requestReInCabinet posts
 * the re-in-cabinet request and reports success through ResultCallback.onResult.
 */
package com.valdanor.station.rural.foundation.label;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.support.SafeValue;
import com.valdanor.router.Router;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class PackageActionHelper {
    /**
     * 包裹搜索
     */
    public static void searchMultiPackage(String trackingId, Context context) {
        // A null or empty id shows a toast and opens nothing.
        if (TextUtils.isEmpty(trackingId)) {
            ToastUtil.showShort("包裹无实操单号");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("search_key", trackingId);
        bundle.putString("scene", "multi_package");
        bundle.putBoolean("multi_user", true);
        // The search page receives the id as search_key, with the multi_package scene and
        // multi_user set, and request code 1 is passed to the router.
        Router.build("rural_search_page")
                .with(bundle)
                .requestCode(1)
                .go(context);
    }

    /**
     * 重新入库
     */
    public static void reInCabinet(String trackingId, ResultCallback cb, Context context) {
        // context must be a FragmentActivity, because its support fragment manager shows the
        // dialog; any other Context fails the cast.
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent("确认将该包裹重新入库？", null,
                "确认", "取消");
        dialog.setListener(() -> requestReInCabinet(trackingId, cb));
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "ReInCabinetDialog");
    }

    /**
     * Always returns true to the dialog listener; the request outcome arrives later, in the
     * JsonCallback.
     */
    private static boolean requestReInCabinet(String trackingId, ResultCallback cb) {
        HashMap<String, Object> paramMap = new HashMap<>();
        NullSafeOps.safeMapPut(paramMap, "site_order_sn", trackingId);
        RequestUtil.postJsonMap("/logistics/codelivery/package_manage/re_in_cabinet", "", paramMap, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int code, String errMsg) {
                super.onFailure(code, errMsg);
                ToastUtil.showTextCentered(errMsg);
            }

            @Override
            public void onSuccess(int code, StationBaseHttpEntity httpData) {
                super.onSuccess(code, httpData);
                // Nothing happens without a response body, or without a top activity to show the
                // toast on.
                if (httpData == null || PageStackManager.getInstance().getTopActivity() == null) {
                    return;
                }
                GlobalToastUtils.show(httpData,
                        (FragmentActivity) PageStackManager.getInstance().getTopActivity());
                // If the response toast sets need_block, the callback is skipped; a missing toast
                // or flag counts as false. Otherwise cb receives code 0 with no tracking ids, and
                // only when success is true.
                if (!UnboxGuard.safeUnbox(SafeValue.of(httpData).map(data -> data.toast).map(toast -> toast.need_block)
                        .orElse(false))) {
                    if (httpData.success && cb != null) {
                        cb.onResult(0);
                    }
                }
            }
        });
        return true;
    }
}
