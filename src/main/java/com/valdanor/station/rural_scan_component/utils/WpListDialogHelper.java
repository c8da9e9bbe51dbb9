package com.valdanor.station.rural_scan_component.utils;

import android.support.v4.app.FragmentActivity;

import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.dialog.RuralWpListDialog;
import com.valdanor.station.rural_scan_component.entity.RuralWpListEntity;
import com.valdanor.toast.ToastUtil;

/**
 * Fetches the carriers the station takes and lets the user pick one in a RuralWpListDialog, with
 * the carrier of the given name ticked.
 */
public class WpListDialogHelper {

    public static void show(final FragmentActivity activity, final String selectedName, final RuralWpListDialog.WpSelectListener listener) {
        RequestUtil.postForm("/logistics/codelivery/common/shipping/list", null, null, new JsonCallback<RuralWpListEntity>() {
            @Override
            public void onSuccess(int code, RuralWpListEntity response) {
                super.onSuccess(code, response);
                if (response == null || activity.isFinishing()) {
                    return;
                }
                RuralGlobalToastUtils.showToast(response, activity);
                if (!response.success || response.result == null) {
                    return;
                }
                RuralWpListDialog dialog = new RuralWpListDialog();
                dialog.setData(response.result.wpList, selectedName);
                dialog.setListener(listener);
                // A pick clears this listener before the dialog closes, so only a close without a
                // pick reports onCancel.
                dialog.setOnDismissListener(d -> listener.onCancel());
                dialog.show(activity.getSupportFragmentManager(), null);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(activity, errorMsg);
            }
        });
    }
}
