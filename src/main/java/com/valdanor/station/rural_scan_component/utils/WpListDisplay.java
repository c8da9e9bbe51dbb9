/*
 * Fetches a shipping list from the station server and shows it in a WpListDialog, passing
 * currentWpCode along. The caller's listener receives the dialog's selection, and a cancel on any
 * dismissal.
 */
package com.valdanor.station.rural_scan_component.utils;

import android.support.v4.app.FragmentActivity;

import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural_scan_component.entity.RuralWpListEntity;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.toast.ToastUtil;

/**
 * wp 列表显示工具
 */
public class WpListDisplay {
    /**
     * 展示wp列表
     *
     * @param activity 上下文
     * @param currentWpCode 当前使用的wp的code
     * @param listener 操作监听器
     */
    public static void showWpList(final FragmentActivity activity, final String currentWpCode, final WpListDialog.WpSelectListener listener) {
        // A form post with no parameters.
        RequestUtil.postForm("/logistics/codelivery/common/shipping/list", null, null, new JsonCallback<RuralWpListEntity>() {
            @Override
            public void onSuccess(int code, RuralWpListEntity response) {
                handleResult(code, response);
            }

            public void handleResult(int code, RuralWpListEntity response) {
                super.onSuccess(code, response);
                // A null response shows nothing and never calls the listener.
                if (response == null) {
                    return;
                }
                // The toast runs before the result check, so a server message still shows when
                // there is no list.
                GlobalToastUtils.show(response, activity);
                if (response.result == null) {
                    return;
                }
                WpListDialog dialog = new WpListDialog();
                dialog.setData(response.result.wpList, currentWpCode, true);
                dialog.setOnWpSelectListener(listener);
                // Every dismissal calls onCancelled, so listener must be non-null.
                dialog.setOnDismissListener(dialog2 -> listener.onCancelled());
                dialog.show(activity.getSupportFragmentManager(), null);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                // A failure shows the error text and does not call the listener.
                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }
}
