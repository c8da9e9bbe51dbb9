/*
 * Lets a web page switch the floating global-search window mode, with one mode gated on two system
 * permissions. updateGlobalSearchWindowStatus reads the requested status from JSON. For status 2
 * it checks the overlay and background-start permissions before passing the status to
 * FloatingManager. If either permission is missing, it sends the page an error and opens a dialog
 * that links to system settings. The bridge must call setContext before anything else, because
 * both methods read the stored context's activity.
 */
package com.valdanor.station.web.module;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.widgets.floating.BgStartPermissionChecker;
import com.valdanor.station.uikit.widgets.floating.FloatingManager;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import org.json.JSONObject;

public class JsBridgeUpdateGlobalSearchWindowStatus implements JsApiModule {

    public static final String TAG = "Module_updateGlobalSearchWindowStatus";

    /**
     * Set by setContext. While it is null, every bridge call returns at once and the callback is
     * never called.
     */
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    /**
     * Reads "status", which is -1 when the key is absent. Only status 2 answers the callback. On
     * API 26 and above, both permissions are required: for example, overlay granted but background
     * start denied gives success=false with code 60001, plus a dialog naming only the background
     * permission. Below API 26 it always reports success. Any other status goes straight to
     * setSuperSearchType with no reply. Exceptions are only printed.
     */
    @JsInterface
    public void updateGlobalSearchWindowStatus(String paramsStr, JsApiCallback callback) {
        PLog.i(TAG, paramsStr);
        if (mJsApiContext == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(paramsStr);
            int type = jsonObject.optInt("status", -1);
            if (type == 2) {
                boolean enable = FloatingManager.getInstance().canDrawOverlay(mJsApiContext.activity);
                boolean bgStartEnable = BgStartPermissionChecker.isBgStartAllowed(mJsApiContext.activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && !(enable && bgStartEnable)) {
                    JsApiReponse<JSONObject> res = new JsApiReponse(false, 60001, "no permission", null);
                    callback.onResult(res);
                    // The callback has already been answered with the error, so the dialog only
                    // prompts the user and does not change the reply.
                    showRequestPermissionDialog(enable, bgStartEnable );
                } else {
                    JsApiReponse<JSONObject> res = new JsApiReponse(true, 0, "success", null);
                    callback.onResult(res);
                    FloatingManager.getInstance().setSuperSearchType(type, mJsApiContext.activity);
                }
            } else {
                FloatingManager.getInstance().setSuperSearchType(type, mJsApiContext.activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the host is a FragmentActivity, because the dialog is shown through its
     * support fragment manager; otherwise nothing is shown. If both permissions are missing, the
     * text names both. Otherwise it names the single missing one, and the overlay check runs last.
     */
    private void showRequestPermissionDialog(boolean isShowPermissionGranted, boolean isBgPermissionGranted) {
        if (mJsApiContext.activity instanceof FragmentActivity) {
            String permissionText = "“在其他应用上层显示”";
            if (!isShowPermissionGranted && !isBgPermissionGranted) {
                permissionText = "“在其他应用上层显示”及“后台弹出界面“";
            } else {
                if (!isBgPermissionGranted) {
                    permissionText = "“后台弹出界面“";
                }
                if (!isShowPermissionGranted) {
                    permissionText = "“在其他应用上层显示”";
                }
            }

            FragmentActivity activity = (FragmentActivity) mJsApiContext.activity;

            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent(null, "如果您想使用“超级+全局搜索模式”，请在系统设置中对多多买菜门店端APP开启"+ permissionText + "的授权", "开启授权", "取消");
            dialog.show(activity.getSupportFragmentManager(), "FloatPermissionDialog");
            dialog.setListener(() -> {
                if (activity != null) {
                    // Confirming opens the overlay permission screen when overlay is missing,
                    // otherwise this app's details page. Both are aimed at this package through a
                    // "package:" URI.
                    Intent intent = new Intent(!isShowPermissionGranted ?
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    IntentSender.startActivitySafe(activity, intent);
                }
                return true;
            });
        }
    }

}
