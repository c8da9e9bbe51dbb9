/*
 * Activity without a title bar that carries out a permission request described by intent extras
 * and hands the outcome to PermissionRequestHelper. onCreate reads the extras, may show an
 * explanatory popup, then either requests runtime permissions (API 23+) or opens settings through
 * the helper. The static activeCount tracks live instances: onCreate increments it, and it is
 * decremented at most once per instance, by whichever of the result callback or onDestroy comes
 * first. While that count is positive on newer releases, a fresh instance finishes at once.
 * onDestroy always removes the helper callbacks and dismisses any stored popup.
 */
package com.valdanor.pinduoduo.permission.request;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.permission.popup.PermissionPopup;
import com.valdanor.station.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 权限请求activity
 */
public class PermissionRequestActivity extends Activity {

    private static final String TAG = "PermissionRequestActivity";

    /**
     * Shared by every instance of this class and its subclass; shouldLimitReentry reads it.
     */
    public static final AtomicInteger activeCount = new AtomicInteger(0);

    /**
     * Guards the single decrement of activeCount per instance.
     */
    private boolean finished = false;
    private boolean useDefault;
    private int callbackCode;
    private int settingCallbackCode;
    private String htmlString;
    private String confirmText;
    private String cancelText;
    private Map<String, String> pageContext;
    private PermissionPopup popupHelper;

    public static boolean shouldLimitReentry() {
        // Reentry is limited only when the flag (default true) is on, the device is on API 32 or
        // higher, and another instance is still counted.
        return StartupAbHelper.getAb("ab_permission_limit_reentry_6250", true)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
                && activeCount.get() > 0;
    }

    private void reportCallback() {
        // Removes the helper callbacks registered under both codes; called from onDestroy.
        PermissionRequestHelper.removeCallbacks(callbackCode, settingCallbackCode);
    }

    public Map<String, String> getPageContext() {
        // Without a page_context extra, a new empty map is returned each call and is not stored.
        return pageContext == null ? new HashMap<>() : pageContext;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations suppress the exit transition; finishAndRemoveTask does the same.
        overridePendingTransition(0, 0);
    }

    @Override
    public void finishAndRemoveTask() {
        super.finishAndRemoveTask();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, since window features cannot be requested after content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.permission_empty, null);
        setContentView(view);
        if(shouldLimitReentry()) {
            Logger.i(TAG, "reentry count " + activeCount.get());
            // The count is incremented even for an instance that finishes immediately, because its
            // onDestroy will still decrement once; this keeps the count balanced.
            activeCount.incrementAndGet();
            finish();
            return;
        }
        activeCount.incrementAndGet();
        Intent intent = getIntent();
        Logger.i(TAG, "PermissionRequestActivity onCreate");
        if (intent != null) {
            try {
                // Defaults: the full handler is used, and both callback codes are 0.
                useDefault = intent.getBooleanExtra("default", true);
                callbackCode = intent.getIntExtra("callbackCode", 0);
                settingCallbackCode = intent.getIntExtra("settingCallbackCode", 0);

                Object contextInfo = intent.getSerializableExtra("page_context");
                // Only a Map extra is kept; otherwise pageContext stays null.
                if(contextInfo instanceof Map){
                    pageContext =  (Map<String, String>) contextInfo ;
                }

                String []permissions = intent.getStringArrayExtra("permissions");
                htmlString = intent.getStringExtra("htmlString");

                if (intent.getBooleanExtra("show_popup", false)) {
                    // 已经show过则不再新增
                    if (popupHelper == null) {
                        String scene = intent.getStringExtra("scene");
                        // In the new-popup branch the popup is drawn inside the inflated view and
                        // popupHelper stays null, so onDestroy has nothing to dismiss.
                        if (AbTest.instance().isFlowControl("ab_permission_new_popup_6470", true)) {
                            PermissionPopup.showPopupInLayout(this, view, scene, permissions);
                        } else {
                            popupHelper = PermissionPopup.showPopup(this, scene, permissions);
                        }
                    }
                }

                confirmText = intent.getStringExtra("confirmText");
                cancelText = intent.getStringExtra("cancelText");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // This request code, default 0, comes back as requestCode in
                    // onRequestPermissionsResult.
                    int permissionCode = intent.getIntExtra("permissionCode", 0);
                    ActivityCompat.requestPermissions(this, permissions, permissionCode);
                }else {
                    // Below API 23 there is no runtime prompt, so the helper opens settings and
                    // reports under settingCallbackCode.
                    PermissionRequestHelper.openSettingPermission(this, permissions, settingCallbackCode);
                }
                Logger.i(TAG, "onCreate.getIntent.useDefault:%s, callbackCode:%d, settingCallbackCode:%d, specificHtmlString:%s, specificConfirmText:%s, specificCancelText:%s", useDefault, callbackCode, settingCallbackCode, htmlString, confirmText, cancelText);
            } catch (Exception e) {
                // A failure is logged and the activity stays open with no request issued.
                Logger.e(TAG, e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Skips the decrement if the result callback already did it.
        if (!finished) {
            finished = true;
            activeCount.decrementAndGet();
        }

        reportCallback();

        if (popupHelper != null) {
            popupHelper.dismissSafely();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!finished) {
            finished = true;
            activeCount.decrementAndGet();
        }

        // Only the full handler receives the html, confirm and cancel texts; the simple one gets
        // just callbackCode.
        if (useDefault) {
            PermissionRequestHelper.onPermissionRequestResult(this, requestCode, permissions, grantResults, callbackCode, settingCallbackCode, htmlString, confirmText, cancelText);
        } else {
            PermissionRequestHelper.onSimpleRequestResult(this, requestCode, permissions, grantResults, callbackCode);
        }
        StringBuilder builder = new StringBuilder();
        // Pairs are logged only when the arrays line up, e.g. two permissions with two results.
        if (permissions.length == grantResults.length) {
            for (int i = 0; i < permissions.length; i++) {
                builder.append(permissions[i]).append(" grant result:").append(grantResults[i]).append("\n");
            }
            Logger.i(TAG, "onRequestPermissionsResult.useDefault:" + useDefault + "\n" + builder.toString());
        } else {
            Logger.e(TAG, "onRequestPermissionsResult.permission & grantResults length not equal");
        }
    }
}
