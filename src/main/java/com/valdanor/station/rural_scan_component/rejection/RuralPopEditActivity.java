/*
 * Lets the user type a tracking number by hand and submits it to the codelivery pre-action
 * endpoint, together with request parameters supplied by the caller. beforeContentLoad reads the
 * parameter map and the list of already-scanned numbers from the intent extras. initViews wires
 * the confirm button, whose enabled state follows the input length, and onAttachedToWindow opens
 * the soft keyboard after a delay. On confirm, onClick rejects a number already in that list, then
 * stopPowerMonitor writes the trimmed number into the shared map and posts it. A response with a
 * result is handed back as the manualSaveResult extra with RESULT_OK, and the screen closes.
 */
package com.valdanor.station.rural_scan_component.rejection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.entity.RuralScanManualResponse;
import com.valdanor.station.rural_scan_component.utils.SerializableMap;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.toast.ToastUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuralPopEditActivity extends BaseStationActivity implements View.OnClickListener{

    /**
     * Numbers the caller has already scanned. It stays null when the intent carries no extras, and
     * then every number passes the duplicate check.
     */
    private List<String> waybillList;
    /**
     * The caller's map, changed in place by adding tracking_number before each post.
     */
    private Map<String, Object> requestParams;
    private TextView confirmButton;
    private EditTextWithDelete waybillInput;

    private Context getContext(){return this;}

    private boolean isDuplicateWaybill(String trackingNumber) {
        PatchResult patchResult = EfixPatchProxy.dispatchOneArg(trackingNumber, this, 2012);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        // Empty entries never match, so an empty input is not reported as a duplicate here. It
        // falls through to the empty-number check in startPowerMonitor.
        if(waybillList != null) {
            Iterator iterator = NullSafeOps.safeIterator(waybillList);
            while (iterator.hasNext()) {
                String orderItem = (String) iterator.next();
                if(!TextUtils.isEmpty(orderItem) && NullSafeOps.safeStringEquals(orderItem, trackingNumber)) {
                    Logger.i("RuralPopEditActivity", "input same waybill: " + trackingNumber);
                    // The toast is shown here, and the true result makes onClick stop before
                    // anything is stored or posted.
                    ToastUtil.showInActivity(this, "已扫描，请勿重复操作");
                    return true;
                }
            }
        }
        return false;
    }

    private void startPowerMonitor() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2013).intercepted) {
            return;
        }
        // This reads the trimmed value, the same one that onClick checked for duplicates. So a
        // number with surrounding spaces is stored trimmed.
        String trackingNumber = NullSafeOps.safeStringTrim(waybillInput.getCurrentText());
        // On empty input the map is left as it was, so a tracking_number written by an earlier
        // confirm stays in it.
        if(TextUtils.isEmpty(trackingNumber)) {
            ToastUtil.showInActivity(this, "运单号不能为空");
            return;
        }
        // Overwrites any earlier tracking_number, so each post carries only the latest number.
        NullSafeOps.safeMapPut(requestParams, "tracking_number", trackingNumber);
    }

    /**
     * Despite the name, this method sends the manual-entry request. The empty-number check in
     * startPowerMonitor shows a toast, and the post is then skipped here.
     */
    private void stopPowerMonitor() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2014).intercepted) {
            return;
        }
        // Must run before the post so that requestParams holds the current number.
        startPowerMonitor();
        if (TextUtils.isEmpty(NullSafeOps.safeStringTrim(waybillInput.getCurrentText()))) {
            return;
        }
        RequestUtil.postJsonMap("/logistics/codelivery/action/pre_action/data", null, requestParams, new JsonCallback<RuralScanManualResponse>() {
            @Override
            public void onSuccess(int code, RuralScanManualResponse ruralScanManualResponse) {
                super.onSuccess(code, ruralScanManualResponse);
                // A null body ends handling without a toast and leaves the screen open.
                if(ruralScanManualResponse == null) {
                    return;
                }
                // The response toast is shown before the result check, so its message appears even
                // when no result comes back and the screen stays open.
                RuralGlobalToastUtils.showToast(ruralScanManualResponse, RuralPopEditActivity.this);
                if(ruralScanManualResponse.result == null) {
                    return;
                }

                Intent intent = new Intent();
                // The caller reads the outcome from this extra on the RESULT_OK intent.
                intent.putExtra("manualSaveResult", ruralScanManualResponse.result);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // On failure only the base callback runs. The activity stays open with the typed
                // number still in the input, so the user can confirm again.
                super.onFailure(code, errorMsg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (EfixPatchProxy.dispatchOneArg(v, this, 2011).intercepted) {
            return;
        }
        // The close icon has its own lambda, so this branch handles only the confirm button
        // registered in initViews.
        if (v.getId() == R.id.btn_confirm) {
            // The number is trimmed before the duplicate check. For example, " SF1 " matches a
            // stored "SF1".
            String trackingNumber = NullSafeOps.safeStringTrim(waybillInput.getCurrentText());
            if(isDuplicateWaybill(trackingNumber)) {
                return;
            }
            // stopPowerMonitor reads and trims the input again, then stores and posts it.
            stopPowerMonitor();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_pop_edit_activity;
    }

    @Override
    public int getStatusBarColor() {
        // A black status bar pairs with setLightStatusBar(false) in initViews, which keeps the
        // status bar icons light.
        return Color.BLACK;
    }

    // 仅放行 actionId 为 6 的编辑动作，其余均消费掉
    private static boolean shouldIgnoreKey(TextView v, int keyCode, KeyEvent event) {
        if (keyCode == 6) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2001).intercepted) {
            return;
        }
        confirmButton = findViewById(R.id.btn_confirm);
        // The cast requires the layout view to be an EditTextWithDelete, which supplies
        // addTextWatcher, getCurrentText and getEditText used in this class.
        waybillInput = (EditTextWithDelete)findViewById(R.id.et_waybill_number);
        confirmButton.setOnClickListener(this);
        setLightStatusBar(false);
        waybillInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "1" enables confirm and clearing back to empty disables it.
                // Whitespace-only text still enables it; the trimmed empty check in
                // startPowerMonitor catches that case.
                confirmButton.setEnabled(s.length() > 0);
            }
        });
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2010).intercepted) {
            return;
        }
        Intent intent = getIntent();
        if(intent != null && intent.getExtras() != null) {
            // The casts require requestInfo to be a SerializableMap and waybillList a List of
            // String. If requestInfo is missing, the cast gives null and getMap throws
            // NullPointerException.
            requestParams = ((SerializableMap)intent.getExtras().get("requestInfo")).getMap();
            waybillList = (List<String>)intent.getExtras().getSerializable("waybillList");
        }

        // Closing finishes without setting a result, so the caller receives RESULT_CANCELED.
        findViewById(R.id.iv_close).setOnClickListener(v -> onCloseClick(v));

        // Uses waybillInput, so this relies on initViews having run first.
        KeyListenerBinder.bind(waybillInput.getEditText(), (v, keyCode, event) -> shouldIgnoreKey(v, keyCode, event));
    }

    private void onCloseClick(View v) {
        if (EfixPatchProxy.dispatchOneArg(v, this, 2019).intercepted) {
            return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.dispatchOneArg(savedInstanceState, this, 2005).intercepted) {
            return;
        }
        if (AppInfo.isPda()) {
            // Set before super.onCreate so the window resizes around the keyboard on PDA devices
            // from the first layout.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // The lifecycle overrides from here on only add the Efix guard before delegating to the
        // base activity.
        if (EfixPatchProxy.dispatchNoArgs(this, 2009).intercepted) {
            return;
        }
        super.onStart();
    }

    @Override
    public void onAttachedToWindow() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2007).intercepted) {
            return;
        }
        super.onAttachedToWindow();
        // The keyboard request is delayed by 300 on the UI task queue so that it runs after the
        // window is attached. getContext returns this activity.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                KeyboardUtil.showSoftInput(getContext(), waybillInput.getEditText());
            }
        }, 300);
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2003).intercepted) {
            return;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2016).intercepted) {
            return;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2017).intercepted) {
            return;
        }
        super.onDestroy();
    }
}
