/*
 * Drives a two-mode screen: mode 1 binds a light bar to a package, and mode 2 looks up an existing
 * binding and removes it. Scan results come in through getResult. In bind mode a barcode first
 * goes to the light-scan endpoint to capture the light serial, then an OCR waybill queries the
 * package, and confirm posts the stored pageInfo with that serial to the bind endpoint. In unbind
 * mode a scanned or typed waybill or light serial loads the current binding into queryResult,
 * which confirm sends to the unbind endpoint, asking first when the package has no stay days.
 * Every request sets the requesting flag, which its callbacks clear and which blocks tab
 * switching; four of the five also pause OCR while in flight. onStart resets per-visit counters
 * and onDestroy reports page time, manual share and scan status.
 */
package com.valdanor.station.scan_component.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.entity.LightBarScanEntity;
import com.valdanor.station.scan_component.entity.OpResultResponse;
import com.valdanor.station.scan_component.entity.PackageStayResponse;
import com.valdanor.station.scan_component.lightbar.LightBarComponent;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.keyboard.KeyboardEditText;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LightBindActivity extends BaseStationActivity implements View.OnClickListener, OcrListener {

    /**
     * Shows the stay-day result of an unbind query. The unbind waybill text watcher and
     * switchBindMode hide it.
     */
    private TextView detainText;
    private StationKeyboardEditText unbindLightSnEdit;
    private ImageView clearLightSnButton;
    private StationKeyboardEditText unbindWaybillEdit;
    private ImageView clearWaybillButton;
    private LinearLayout bindPanel;
    private LinearLayout unbindPanel;
    private TextView bindTab;
    private TextView unbindTab;
    private LinearLayout backButton;
    private LinearLayout cameraContainer;
    private CameraPreView cameraPreView;
    private TextView hintText;
    private StationKeyboardEditText waybillEdit;
    private TextView strokeText;
    private LightBarComponent scanHelper;
    private TextView cameraHintText;
    private View confirmButton;
    private TextView submitButton;
    /**
     * Bind-mode step flag. While false, the next barcode goes to the light-scan endpoint; once
     * true, OCR waybills query the package instead. Cleared after a successful bind and on a mode
     * switch, but not by the clear action.
     */
    private boolean lightSnCaptured;
    /**
     * Package query result as JSON, later used as the bind request body after light_sn and force
     * are added to it. While null, the confirm action in bind mode sends nothing.
     */
    private JSONObject pageInfo;
    /**
     * Serial returned by the light-scan endpoint (pair.first), which is not necessarily the raw
     * scanned code.
     */
    private String lightSn;
    // 编辑框查询到的绑定信息
    private PackageStayResponse.PackageStayInfo queryResult;

    // 绑定or解绑
    private int bindMode = 1;

    /**
     * Set before each request is posted and cleared in its callbacks; switchBindMode is the only
     * reader.
     */
    private AtomicBoolean requesting = new AtomicBoolean(false);

    /**
     * Gives the toast and navigation helpers this activity typed as FragmentActivity, including
     * from inside the anonymous callbacks below.
     */
    private FragmentActivity asFragmentActivity() {
        return this;
    }

    /**
     * Keyboard dismissal is the manual-entry trigger: each edit queries only when the matching
     * mode is active, and it passes isScan false, so isManual becomes true for the following
     * operation.
     */
    private void initEditListeners() {
        waybillEdit.setEnableCustomKeyboard(true);
        unbindWaybillEdit.setEnableCustomKeyboard(true);
        unbindLightSnEdit.setEnableCustomKeyboard(true);

        waybillEdit.setOnKeyboardDismissListener(new KeyboardEditText.KeyboardDismissListener() {
            @Override
            public void onKeyboardDismiss() {
                // The listener stays attached in both modes, so this mode check is what keeps a
                // hidden field from sending a query.
                if (bindMode == 1) {
                    String waybill = String.valueOf(waybillEdit.getText());
                    if (!TextUtils.isEmpty(waybill)) {
                        // With isScan false, the typed text is not rewritten from the response;
                        // only the submit state and pageInfo change.
                        queryPackage(waybill, false);
                    }
                }
            }
        });

        unbindWaybillEdit.setOnKeyboardDismissListener(new KeyboardEditText.KeyboardDismissListener() {
            @Override
            public void onKeyboardDismiss() {
                PLog.i("LightBindActivity", "onKeyboardDismiss");
                if (bindMode == 2) {
                    // Sends the waybill alone with an empty light serial, so queryBind uses the
                    // waybill_code key. An empty field ends in the prompt toast and no request is
                    // made.
                    queryBind(unbindWaybillEdit.getText() == null ? "" : unbindWaybillEdit.getText().toString(), "", false);
                }
            }
        });

        unbindWaybillEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(unbindWaybillEdit.getText())) {
                    unbindWaybillEdit.setHint("扫描运单或输入运单号");
                } else {
                    unbindWaybillEdit.setHint("");
                }

                // Any change to the waybill, including setText from a query result, hides the
                // stay-day label. queryBind therefore shows it again only after filling the
                // fields.
                detainText.setVisibility(View.GONE);
                // The clear icon is visible only while the field has text.
                NullSafeOps.safeSetImageVisibility(clearWaybillButton, TextUtils.isEmpty(unbindWaybillEdit.getText() != null ? unbindWaybillEdit.getText().toString() : "") ? View.GONE : View.VISIBLE);
            }
        });

        unbindLightSnEdit.setOnKeyboardDismissListener(new KeyboardEditText.KeyboardDismissListener() {
            @Override
            public void onKeyboardDismiss() {
                PLog.i("LightBindActivity", "onKeyboardDismiss");
                if (bindMode == 2) {
                    // Mirrors the waybill listener but sends only the light serial, which leads
                    // queryBind to the light_sn key.
                    queryBind("", unbindLightSnEdit.getText() == null ? "" : unbindLightSnEdit.getText().toString(), false);
                }
            }
        });

        unbindLightSnEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the light-serial clear icon visible only while that field has text.
                NullSafeOps.safeSetImageVisibility(clearLightSnButton, TextUtils.isEmpty(unbindLightSnEdit.getText() == null ? null : unbindLightSnEdit.getText().toString()) ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * A null pair means the screen is waiting for a light bar. A non-null pair means a light was
     * captured, and pair.second (the content from the light-scan result) is shown while the user
     * is asked for the waybill. Camera devices update the preview overlay; PDA layouts use
     * hintText. Mode 2 ignores the pair.
     */
    private void showScanHint(@Nullable Pair<String, String> lightBodyInfo) {
        if (bindMode == 1) {
            if (lightBodyInfo != null) {
                if (cameraPreView != null) {
                    cameraPreView.setHintText(true, lightBodyInfo.second);
                    cameraPreView.setTitle("请扫描电子面单");
                    cameraPreView.getTitleView().setVisibility(View.VISIBLE);
                } else {
                    hintText.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetText(hintText, lightBodyInfo.second);
                    hintText.setTextColor(Color.WHITE);
                    hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    hintText.setBackgroundResource(R.drawable.camera_light_text);
                }
            } else {
                if (cameraPreView != null) {
                    // Hides the rescan control and clears the overlay hint so no earlier light
                    // content stays on screen.
                    cameraPreView.setRescanVisible(false);
                    cameraPreView.setHintText(false, "");
                    cameraPreView.setTitle("请扫描灯条码");
                    cameraPreView.getTitleView().setVisibility(View.VISIBLE);
                } else {
                    hintText.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetText(hintText, "请扫描灯条码");
                    // Resource 0 removes the highlighted background that the captured-light branch
                    // sets, returning the hint to its plain prompt style.
                    hintText.setBackgroundResource(0);
                    hintText.setTextColor(0xCC000000);
                    hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                }
            }
        } else if (bindMode == 2) {
            if (cameraPreView != null) {
                cameraPreView.setHintText(false, "");
                cameraPreView.setTitle("请扫描运单号或灯条码");
                cameraPreView.getTitleView().setVisibility(View.VISIBLE);
            } else {
                hintText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(hintText, "请扫描运单号或灯条码");
                hintText.setBackgroundResource(0);
                hintText.setTextColor(0xCC000000);
                hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        }
    }

    /**
     * Clearing the stopping flag lets the preview deliver OCR results again; without a camera
     * preview this does nothing.
     */
    private void setOcrStart() {
        PLog.i("LightBindActivity", "setOcrStart");
        if (cameraPreView != null) {
            cameraPreView.setOcrStopping(false);
        }
    }

    /**
     * Posts the restart on the UI thread after delay ms and checks cameraPreView only when it
     * runs. queryBind uses 1000 ms after each response.
     */
    private void setOcrStartDelay(long delay) {
        PLog.i("LightBindActivity", "setOcrStartDelay: " + delay);
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                if (cameraPreView != null) {
                    cameraPreView.setOcrStopping(false);
                }
            }
        }, delay);
    }

    /**
     * Pauses result delivery while a request is in flight; called by every request except
     * requestBind.
     */
    private void setOcrStop() {
        PLog.i("LightBindActivity", "setOcrStop");
        if (cameraPreView != null) {
            cameraPreView.setOcrStopping(true);
        }
    }

    /**
     * Only the visual selected state of submit changes here. The bind click handler checks
     * pageInfo, not this state.
     */
    private void markWaybillFound() {
        if (cameraPreView != null) {
            cameraPreView.getTitleView().setVisibility(View.GONE);
        }
        submitButton.setSelected(true);
    }

    /**
     * Posts the scanned code as light_sn plus any extra confirm parameters. callback receives
     * Pair(result.lightSn, result.content) on success with a result, and null on a null or
     * unsuccessful response. It is not called on transport failure. A toast retry button calls
     * this method again with the same callback.
     */
    private void requestLightScan(String lightSn, Map<String, Object> extParams,
                                  final ValueConsumer<Pair<String, String>> callback) {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "light_sn", lightSn);
        if (extParams != null) {
            // putAll runs after light_sn is set, so an extParams entry with that key replaces the
            // scanned value.
            params.putAll(extParams);
        }
        setOcrStop();
        requesting.set(true);
        RequestUtil.postJsonMap("/api/orion/light/scan/common", null, params, new JsonCallback<LightBarScanEntity>() {
            // Records whether a toast button was pressed, so that the second toast callback does
            // not restart OCR a second time.
            private boolean handled = false;

            @Override
            public void onSuccess(int statusCode, LightBarScanEntity response) {
                handleResult(statusCode, (LightBarScanEntity) response);
            }

            public void handleResult(int statusCode, LightBarScanEntity response) {
                super.onSuccess(statusCode, response);
                requesting.set(false);
                // A null response resumes OCR and passes null, so lightSnCaptured stays false and
                // the next barcode tries again.
                if (response == null) {
                    setOcrStart();
                    if (callback != null) callback.accept(null);
                    return;
                }
                GlobalToastUtils.showWithCallbacks(response, LightBindActivity.this.asFragmentActivity(), new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        // Button handling runs inside this consumer, so handled is true before the
                        // second consumer can read it.
                        handleButton(button);
                    }

                    public void handleButton(SuccessToast.Button button) {
                        handled = true;
                        setOcrStart();
                        if (button == null) {
                            return;
                        }
                        switch (button.event_type) {
                            // Event type 1 opens the button's schema as a route.
                            case 1:
                                RouteNavigator.getInstance().navigateByUrl(asFragmentActivity(), button.schema);
                                break;
                            // Types 1001 and 1011 resend the same code with the toast's confirm
                            // parameters. A successful retry reaches the same callback and
                            // captures the light exactly as the first scan would.
                            case 1001:
                            case 1011:
                                if (response.toast != null) {
                                    requestLightScan(lightSn, response.toast.parseExtConformParams(), callback);
                                }
                                break;
                        }
                    }
                }, new ValueConsumer<JsonResultEntity>() {
                    @Override
                    public void accept(JsonResultEntity jsonResultEntity) {
                        if (!handled) {
                            setOcrStart();
                        }
                    }
                });

                // Toast types "10" and "11" leave OCR paused until a toast button or the second
                // consumer resumes it. Any other case resumes it here immediately.
                if (cameraPreView != null && (response.toast == null || (!TextUtils.equals(response.toast.type, "11") && !TextUtils.equals(response.toast.type, "10")))) {
                    setOcrStart();
                }
                LightBarScanEntity.ResultDTO result = response.result;
                // Both success and a non-null result are required; otherwise the caller receives
                // null and stays in the light-bar step.
                if (response.success && result != null) {
                    if (callback != null) {
                        callback.accept(new Pair<>(result.lightSn, result.content));
                    }
                } else {
                    if (callback != null) {
                        callback.accept(null);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                requesting.set(false);
                ToastUtil.showInActivity(asFragmentActivity(), errorMsg);
                setOcrStart();
            }
        });
    }

    /**
     * isScan marks an OCR-driven query. Only then is waybillEdit overwritten with the server's
     * waybill code and the cursor moved to its end.
     */
    private void queryPackage(String waybillCode, final boolean isScan) {
        HashMap<String, String> formParams = new HashMap<>(1);
        NullSafeOps.safeMapPut(formParams, "waybill_code", waybillCode);

        setOcrStop();
        requesting.set(true);
        // isManual is read later by the bind and unbind statistics and counters, so the most
        // recent query decides whether an operation counts as manual.
        isManual = !isScan;
        RequestUtil.postForm("/api/orion/light/package/query", null, formParams, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onSuccess(int statusCode, JsonResultEntity response) {
                handleResponse(statusCode, (JsonResultEntity) response);
            }

            public void handleResponse(int statusCode, JsonResultEntity response) {
                requesting.set(false);
                GlobalToastUtils.show(response, LightBindActivity.this.asFragmentActivity());
                String waybillCode;
                // Success requires a non-empty waybill_code in the result. The assignment inside
                // the condition stores it for the branch below.
                if (response != null && response.success && !TextUtils.isEmpty(waybillCode = JsonHelper.getString(response.result, "waybill_code"))) {
                    if (isScan) {
                        waybillEdit.setText(waybillCode);
                        IntentSender.setSelectionSafe(waybillEdit, NullSafeOps.safeStringLength(waybillCode));
                    }
                    markWaybillFound();
                    // Converted result becomes the bind body; requestBind adds light_sn and force
                    // to this same object and posts all of it.
                    pageInfo = JSONFormatUtils.jsonElementToJSONObject(response.result);
                } else {
                    // Dropping pageInfo makes the next bind click return without a request.
                    pageInfo = null;
                    submitButton.setSelected(false);
                }
                // Runs after both outcomes of a received response, undoing setOcrStop above.
                setOcrStart();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requesting.set(false);
                pageInfo = null;
                ToastUtil.showTextCentered(errorMsg);
                setOcrStart();
                submitButton.setSelected(false);
            }
        });
    }

    /**
     * force is false on the user's click. Toast event 1001 calls this again with true. OCR is not
     * paused here, and it is resumed only after a successful bind.
     */
    private void requestBind(final boolean force) {
        if (pageInfo == null) {
            PLog.i("LightBindActivity", "requestBind found pageInfo is null");
            return;
        }
        try {
            // putOpt changes pageInfo itself, so a forced retry reuses the same object with force
            // overwritten. putOpt skips a null value, so with no captured serial the light_sn key
            // is left out.
            pageInfo.putOpt("light_sn", lightSn);
            pageInfo.putOpt("force", force);
        } catch (JSONException e) {
            Logger.e("LightBindActivity", e);
        }
        requesting.set(true);
        RequestUtil.postRaw("/api/orion/light/package/bind", null, pageInfo.toString(), new JsonCallback<StationBaseHttpEntity>() {
            // Per-request report maps. The initializer fills them when the callback is created, so
            // is_manual and the package ids reflect the state at send time.
            private final Map<String, String> statParams = new HashMap<>();
            private final Map<String, String> errorParams = new HashMap<>();

            {
                NullSafeOps.safeMapPut(statParams, "dimension", "interface");
                NullSafeOps.safeMapPut(statParams, "type", "bind");
                NullSafeOps.safeMapPut(statParams, "is_manual", isManual ? "1" : "0");
                NullSafeOps.safeMapPut(errorParams, "waybill_code", pageInfo.optString("waybill_code"));
                NullSafeOps.safeMapPut(errorParams, "package_id", pageInfo.optString("package_id"));
            }

            private void report() {
                // Bind, unbind and page statistics all report under this same id.
                PmmReportUtil.reportPmm(92285, statParams, errorParams);
            }

            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity response) {
                handleResponse(statusCode, (StationBaseHttpEntity) response);
            }

            public void handleResponse(int statusCode, StationBaseHttpEntity response) {
                // Response fields are read only when the response is not null.
                NullSafeOps.safeMapPut(statParams, "success", response != null && response.success ? "1" : "0");
                NullSafeOps.safeMapPut(statParams, "err_code", "" + (response != null ? response.errorCode : ""));
                NullSafeOps.safeMapPut(errorParams, "err_msg", response != null ? response.errorMsg : null);
                if (response != null && response.toast != null) {
                    NullSafeOps.safeMapPut(statParams, "toast_type", response.toast.type);
                    // need_confirm is "1" only when the toast type is "10", "11" or "20"; a
                    // missing toast also gives "0".
                    NullSafeOps.safeMapPut(statParams, "need_confirm", Arrays.asList(new String[]{"10", "11", "20"}).contains(response.toast.type) ? "1" : "0");
                } else {
                    NullSafeOps.safeMapPut(statParams, "need_confirm", "0");
                }
                // Distinguishes the forced retry from the first attempt in the report.
                NullSafeOps.safeMapPut(statParams, "confirm_flag", force ? "1" : "0");
                report();

                requesting.set(false);
                // Unlike the light-scan toast, only a button consumer is given here, so nothing
                // restarts OCR on the toast side.
                GlobalToastUtils.showWithCallback(response, LightBindActivity.this.asFragmentActivity(), new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        handleButton(button);
                    }

                    public void handleButton(SuccessToast.Button button) {
                        if (button == null) return;
                        switch (button.event_type) {
                            case 1:
                                RouteNavigator.getInstance().navigateByUrl(asFragmentActivity(), button.schema);
                                break;
                            case 1001:
                                // Resends the same pageInfo with force set to true; requesting is
                                // set again for the new request.
                                requestBind(true);
                                break;
                        }
                    }
                });

                // On success the screen goes back to the first step: the captured light is
                // forgotten, the waybill is cleared and the light-bar prompt is shown.
                if (response != null && response.success) {
                    setOcrStart();
                    lightSnCaptured = false;
                    lightSn = null;
                    waybillEdit.setText("");
                    pageInfo = null;
                    submitButton.setSelected(false);
                    showScanHint(null);
                    // operateCount is the denominator of manual_percent; manualCount counts only
                    // operations whose last query was typed.
                    operateCount++;
                    if (isManual) {
                        manualCount++;
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                NullSafeOps.safeMapPut(statParams, "success", "0");
                NullSafeOps.safeMapPut(statParams, "err_code", "" + errorCode);
                NullSafeOps.safeMapPut(errorParams, "err_msg", errorMsg);
                report();

                requesting.set(false);
                ToastUtil.showTextCentered((errorMsg));
            }
        });
    }

    /**
     * Scans send whichever value is present under the generic content key, waybill first. Typed
     * queries use the specific waybill_code or light_sn key. If both values are empty, only the
     * prompt toast is shown, and neither OCR nor requesting is touched.
     */
    private void queryBind(String waybillCode, String lightSn, final boolean isScan) {
        HashMap<String, String> formParams = new HashMap<>();
        if (isScan) {
            if (!TextUtils.isEmpty(waybillCode)) {
                NullSafeOps.safeHashMapPut(formParams, "content", waybillCode);
            } else if (!TextUtils.isEmpty(lightSn)) {
                NullSafeOps.safeHashMapPut(formParams, "content", lightSn);
            } else {
                ToastUtil.showWithContext(this, "请扫描灯条码或运单号");
                return;
            }
        } else {
            if (!TextUtils.isEmpty(waybillCode)) {
                NullSafeOps.safeHashMapPut(formParams, "waybill_code", waybillCode);
            } else if (!TextUtils.isEmpty(lightSn)) {
                NullSafeOps.safeHashMapPut(formParams, "light_sn", lightSn);
            } else {
                ToastUtil.showWithContext(this, "请扫描灯条码或运单号");
                return;
            }
        }

        // The parameters waybillCode and lightSn, not the field of the same name, are captured by
        // the callback below.
        setOcrStop();
        requesting.set(true);
        isManual = !isScan;
        RequestUtil.postForm("/api/orion/light/bind/query", "", formParams, new JsonCallback<PackageStayResponse>() {
            @Override
            public void onSuccess(int statusCode, PackageStayResponse response) {
                handleResponse(statusCode, (PackageStayResponse) response);
            }

            public void handleResponse(int statusCode, PackageStayResponse response) {
                requesting.set(false);
                // OCR resumes 1000 ms after a response, not immediately.
                setOcrStartDelay(1000);
                super.onSuccess(statusCode, response);
                // Clears the field opposite to the one queried, then drops any earlier result, so
                // a response without data leaves unbind disabled.
                clearInputByMode(waybillCode, lightSn);
                setQueryResult(null);
                if (response != null) {
                    if (response.success && response.result != null) {
                        setQueryResult(response.result);
                        // Both fields are filled from the server result, even the one the user
                        // queried by, so the pair shown always comes from one record.
                        unbindWaybillEdit.setText(response.result.waybillCode);
                        if (!TextUtils.isEmpty(response.result.waybillCode)) {
                            IntentSender.setSelectionSafe(unbindWaybillEdit, NullSafeOps.safeStringLength(response.result.waybillCode));
                        }

                        unbindLightSnEdit.setText(response.result.lightSn);
                        if (!TextUtils.isEmpty(response.result.lightSn)) {
                            IntentSender.setSelectionSafe(unbindLightSnEdit, NullSafeOps.safeStringLength(response.result.lightSn));
                        }

                        // This has to come after the setText calls above, because the waybill
                        // watcher hides detainText on every change.
                        detainText.setVisibility(View.VISIBLE);
                        // A positive stayDays shows the count in the label; for example, 3 gives
                        // "滞留3天". Zero or less shows the non-stay label.
                        if (response.result.stayDays > 0) {
                            NullSafeOps.safeSetText(detainText, "滞留" + response.result.stayDays + "天");
                        } else {
                            NullSafeOps.safeSetText(detainText, "非滞留包裹");
                        }
                    }

                    // errorMsg is shown even when the query succeeded.
                    if (!TextUtils.isEmpty(response.errorMsg)) {
                        ToastUtil.showWithContext(LightBindActivity.this, response.errorMsg);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requesting.set(false);
                setOcrStartDelay(1000);
                super.onFailure(errorCode, errorMsg);
                // The same clearing happens on transport failure, so the queried value stays and
                // the other field is emptied.
                clearInputByMode(waybillCode, lightSn);
                setQueryResult(null);
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.showWithContext(LightBindActivity.this, errorMsg);
                }
            }
        });
    }

    /**
     * Clears the field opposite to the non-empty value, checking the waybill first. queryBind
     * never gets this far with both values empty.
     */
    private void clearInputByMode(String waybillCode, String lightSNCode) {
        if (!TextUtils.isEmpty(waybillCode)) {
            if (unbindLightSnEdit.getText() != null) {
                unbindLightSnEdit.getText().clear();
            }
        } else if (!TextUtils.isEmpty(lightSNCode)) {
            if (unbindWaybillEdit.getText() != null) {
                unbindWaybillEdit.getText().clear();
            }
        }
    }

    /**
     * Empties both unbind fields through their Editables; the watchers then hide the clear icons
     * and the stay label.
     */
    private void clearEditTexts() {
        if (unbindWaybillEdit.getText() != null) {
            unbindWaybillEdit.getText().clear();
        }
        if (unbindLightSnEdit.getText() != null) {
            unbindLightSnEdit.getText().clear();
        }
    }

    /**
     * Keeps the submit selected state in step with whether a binding record is held.
     */
    private void setQueryResult(PackageStayResponse.PackageStayInfo result) {
        queryResult = result;
        submitButton.setSelected((queryResult != null));
    }

    /**
     * Sends the record's waybill, package id, wp code and light serial. A null record only logs,
     * so requesting and OCR stay unchanged.
     */
    private void requestUnbind(PackageStayResponse.PackageStayInfo item) {
        if (item == null) {
            PLog.e("LightBindActivity", "mBindQueryEntityResult npe");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "waybill_code", item.waybillCode);
        NullSafeOps.safeHashMapPut(params, "package_id", item.packageId);
        NullSafeOps.safeHashMapPut(params, "wp_code", item.wpCode);
        NullSafeOps.safeHashMapPut(params, "light_sn", item.lightSn);

        setOcrStop();
        requesting.set(true);
        RequestUtil.postForm("/api/orion/light/package/unbind", "requestUnbind", params, new JsonCallback<OpResultResponse>() {
            private final Map<String, String> statParams = new HashMap<>();
            private final Map<String, String> errorParams = new HashMap<>();

            {
                NullSafeOps.safeMapPut(statParams, "dimension", "interface");
                NullSafeOps.safeMapPut(statParams, "type", "unbind");
                NullSafeOps.safeMapPut(statParams, "is_manual", isManual ? "1" : "0");
                // Package identifiers for the report are read back from the request map built
                // above.
                NullSafeOps.safeMapPut(errorParams, "waybill_code", (String) NullSafeOps.safeHashMapGet(params, "waybill_code"));
                NullSafeOps.safeMapPut(errorParams, "package_id", (String) NullSafeOps.safeHashMapGet(params, "package_id"));
            }

            private void report() {
                PmmReportUtil.reportPmm(92285, statParams, errorParams);
            }

            @Override
            public void onSuccess(int statusCode, OpResultResponse response) {
                handleResponse(statusCode, (OpResultResponse) response);
            }

            // Success is judged by result.opResult here, not by response.success; only then are
            // the fields cleared and the operation counted.
            public void handleResponse(int statusCode, OpResultResponse response) {
                requesting.set(false);
                setOcrStart();
                super.onSuccess(statusCode, response);
                NullSafeOps.safeMapPut(statParams, "success", response != null && response.success ? "1" : "0");
                NullSafeOps.safeMapPut(statParams, "err_code", "" + (response != null ? response.errorCode : ""));
                NullSafeOps.safeMapPut(errorParams, "err_msg", response != null ? response.errorMsg : null);
                report();

                // The server toast and a non-empty errorMsg are shown independently, so both can
                // appear for one response.
                GlobalToastUtils.show(response, LightBindActivity.this.asFragmentActivity());
                if (response != null) {
                    if (response.result != null && response.result.opResult) {
                        clearEditTexts();
                        setQueryResult(null);
                        operateCount++;
                        if (isManual) {
                            manualCount++;
                        }
                    }
                    if (!TextUtils.isEmpty(response.errorMsg)) {
                        ToastUtil.showWithContext(LightBindActivity.this, response.errorMsg);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Transport failures are reported as success "0" with the HTTP-layer error code.
                NullSafeOps.safeMapPut(statParams, "success", "0");
                NullSafeOps.safeMapPut(statParams, "err_code", "" + errorCode);
                NullSafeOps.safeMapPut(errorParams, "err_msg", errorMsg);
                report();

                requesting.set(false);
                setOcrStart();
                super.onFailure(errorCode, errorMsg);
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.showWithContext(LightBindActivity.this, errorMsg);
                }
            }
        });
    }

    /**
     * Per-visit statistics, reset in onStart and reported in onDestroy.
     */
    private long startTime;
    private int manualCount;
    private int operateCount;
    /**
     * Set as soon as a scan triggers a request, whether or not the request later succeeds.
     */
    private boolean hasScanResult;
    /**
     * Set to !isScan by the two query methods and read when bind or unbind callbacks are created
     * and counted.
     */
    private boolean isManual;

    /**
     * Runs from onStart, so the figures reported on destroy cover only the time since the last
     * start.
     */
    private void resetStats() {
        startTime = System.currentTimeMillis();
        manualCount = 0;
        operateCount = 0;
        hasScanResult = false;
        isManual = false;
    }

    private void reportStats() {
        Map<String, String> statParams = new HashMap<>();
        Map<String, Float> perfParams = new HashMap<>();

        // Elapsed seconds since start, e.g. 4500 ms gives 4.5.
        float pageCost = (System.currentTimeMillis() - startTime) / 1000.0f;
        // Share of operations that were typed, e.g. 3 manual of 10 gives 0.3. With no operations
        // it stays 0, which avoids dividing by zero.
        float manualPercent = operateCount > 0 ? manualCount * 1.0f / operateCount : 0f;
        String thresholdStr = AbTest.getStringValue("ab_station_light_edit_threshold_51200", "");
        // Threshold comes from an experiment string, with 0.15 passed as the fallback.
        float threshold = NumberUtils2.parseFloat(thresholdStr, 0.15f);
        NullSafeOps.safeMapPut(statParams, "dimension", "page");
        String scanStatus;
        // Without a scan result the status depends on whether the page stayed open more than 3 s.
        // With one it compares manual share to the threshold; for example, 0.3 against 0.15 gives
        // manualOutRate.
        if (!hasScanResult) {
            scanStatus = pageCost > 3 ? "noResultOutTime" : "noResultInTime";
        } else {
            scanStatus = manualPercent > threshold ? "manualOutRate" : "manualInRate";
        }
        NullSafeOps.safeMapPut(statParams, "scan_status", scanStatus);
        NullSafeOps.safeMapPut(perfParams, "page_cost", pageCost);
        NullSafeOps.safeMapPut(perfParams, "manual_percent", manualPercent);
        NullSafeOps.safeMapPut(perfParams, "manual_count", Float.valueOf(manualCount));
        NullSafeOps.safeMapPut(perfParams, "operate_count", Float.valueOf(operateCount));

        // Sends the scan status as a tag and the four figures as float metrics under the shared
        // report id.
        PmmReportUtil.reportPmmAll(92285, statParams, null, null, perfParams);
    }

    /**
     * Binds views and click handling, then picks the input path: PDA builds hide the camera and
     * use light_hint_text as the prompt, while others inflate the camera preview into its
     * container and register this activity for OCR results. confirmButton holds tv_cancel, which
     * acts as the reset action in onClick.
     */
    @Override
    public void initViews() {
        backButton = (LinearLayout) findViewById(R.id.ll_back);
        bindTab = (TextView) findViewById(R.id.tv_bind);
        unbindTab = (TextView) findViewById(R.id.tv_unbind);
        bindPanel = (LinearLayout) findViewById(R.id.ll_bind_panel);
        unbindPanel = (LinearLayout) findViewById(R.id.ll_unbind_panel);
        cameraContainer = (LinearLayout) findViewById(R.id.ll_camera_container);
        confirmButton = findViewById(R.id.tv_cancel);
        submitButton = findViewById(R.id.tv_confirm);
        strokeText = (TextView) findViewById(R.id.text_deposit);
        waybillEdit = (StationKeyboardEditText) findViewById(R.id.et_waybill);
        unbindWaybillEdit = (StationKeyboardEditText) findViewById(R.id.et_unbind_waybill);
        unbindLightSnEdit = (StationKeyboardEditText) findViewById(R.id.et_unbind_light_sn);
        detainText = findViewById(R.id.tv_unbind_detain);
        clearWaybillButton = findViewById(R.id.iv_clear_waybill);
        clearLightSnButton = findViewById(R.id.iv_clear_light_sn);

        clearWaybillButton.setOnClickListener(this);
        clearLightSnButton.setOnClickListener(this);

        // Filling and stroking the glyphs at 0.8 px makes this label look heavier than its font
        // style.
        strokeText.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        strokeText.getPaint().setStrokeWidth(0.8f);
        submitButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        if (AppInfo.isPda()) {
            cameraContainer.setVisibility(View.GONE);
            hintText = (TextView) findViewById(R.id.light_hint_text);
        } else {
            cameraContainer.setVisibility(View.VISIBLE);
            View cameraView = LayoutInflater.from(this)
                    .inflate(R.layout.camera_preview, null);
            cameraContainer.addView(cameraView);

            // Looked up after addView, so the preview inside the inflated layout can be found from
            // the activity.
            cameraPreView = (CameraPreView) findViewById(R.id.cp_preview);
            cameraHintText = (TextView) findViewById(R.id.tv_hint_text);
            if (cameraPreView != null) {
                cameraPreView.setVisibility(View.VISIBLE);
                cameraPreView.setGetOcrResultListener(this);
            }
        }
        scanHelper = new LightBarComponent(asFragmentActivity(), null, null, null,
                cameraHintText, null, hintText, cameraPreView, null, false);
        initEditListeners();
        // Must follow initEditListeners and the view lookups, since its setText calls fire the
        // watchers that touch detainText and the clear icons.
        switchBindMode(1); // 初始化default状态
    }

    /**
     * 切换绑定和解绑时的ui变化
     *
     * @param bindMode 1-绑定，2-解绑
     */
    public void switchBindMode(int bindMode) {
        // While any request is in flight the tab click is ignored, so no response lands on the
        // other mode's fields.
        PLog.i("LightBindActivity", "switchBindMode: " + bindMode);
        if (requesting.get()) {
            PLog.w("LightBindActivity", "warning, is requesting, return");
            return;
        }
        this.bindMode = bindMode;

        NullSafeOps.safeSetText(bindTab, "灯条绑定");
        NullSafeOps.safeSetText(unbindTab, "灯条解绑");
        // Tab listeners are set again on every switch; each one simply re-enters this method with
        // its mode.
        bindTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBindMode(1);
            }
        });
        unbindTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBindMode(2);
            }
        });

        // Both modes' state is reset whichever mode is chosen: pageInfo, the captured light, the
        // held record and all three fields.
        pageInfo = null;
        lightSn = null;
        setQueryResult(null);
        waybillEdit.setText("");
        unbindWaybillEdit.setText("");
        unbindLightSnEdit.setText("");
        showScanHint(null);
        submitButton.setSelected(false);
        lightSnCaptured = false;
        detainText.setVisibility(View.GONE);
        confirmButton.setEnabled(true);

        // Tabs, panels and the submit label follow the mode; any value other than 1 or 2 changes
        // only the shared state above.
        if (bindMode == 1) {
            bindTab.setSelected(true);
            unbindTab.setSelected(false);
            bindTab.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            unbindTab.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            bindPanel.setVisibility(View.VISIBLE);
            unbindPanel.setVisibility(View.GONE);
            NullSafeOps.safeSetText(submitButton, "确认绑定");
        } else if (bindMode == 2) {
            bindTab.setSelected(false);
            unbindTab.setSelected(true);
            bindTab.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            unbindTab.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            bindPanel.setVisibility(View.GONE);
            unbindPanel.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(submitButton, "确认解绑");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_station_light_bind;
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    /**
     * Entry for camera results. A result with neither OCR data nor a code, or one arriving while
     * finishing, is logged and dropped. Bind mode acts only on a barcode before a light is
     * captured, or an OCR waybill after. Unbind mode posts its work to the UI thread and prefers
     * an OCR waybill over a barcode.
     */
    @Override
    public void getResult(@NonNull ScanResult2 result) {
        if ((result.ocrResult != null || result.codeString != null) && !isFinishing()) {
        } else {
            Logger.i("LightBindActivity", "scan failed");
            return;
        }
        if (bindMode == 1) {
            // While the light-scan request is pending, lightSnCaptured is still false; further
            // codes are held back only by the OCR pause set in requestLightScan.
            if (!lightSnCaptured && result.codeString != null) {
                // 扫码 发起灯条识别
                requestLightScan(result.codeString, null,
                        new ValueConsumer<Pair<String, String>>() {
                            @Override
                            public void accept(Pair<String, String> pair) {
                                handlePair(pair);
                            }

                            public void handlePair(Pair<String, String> pair) {
                                if (pair != null) {
                                    lightSnCaptured = true;
                                    lightSn = pair.first;
                                    showScanHint(pair);
                                }
                            }
                        });
                // Marked as soon as the request is sent, so the page reports a scan result even if
                // the light is not captured.
                hasScanResult = true;
            } else if (lightSnCaptured && result.ocrResult != null && !TextUtils.isEmpty(result.ocrResult.waybillCode)) {
                // 扫描面单OCR
                queryPackage(result.ocrResult.waybillCode, true);
                hasScanResult = true;
            }
        } else if (bindMode == 2) {
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "", new Runnable() {
                @Override
                public void run() {
                    // 解绑 查询
                    if (result.ocrResult != null && !TextUtils.isEmpty(result.ocrResult.waybillCode)) {
                        // The scanned value is written into its field before the query; queryBind
                        // then clears the other field and fills both from the result.
                        unbindWaybillEdit.setText(result.ocrResult.waybillCode);
                        IntentSender.setSelectionSafe(unbindWaybillEdit, NullSafeOps.safeStringLength(result.ocrResult.waybillCode));
                        queryBind(result.ocrResult.waybillCode, "", true);
                        hasScanResult = true;
                    } else if (result.codeString != null) {
                        unbindLightSnEdit.setText(result.codeString);
                        IntentSender.setSelectionSafe(unbindLightSnEdit, NullSafeOps.safeStringLength(result.codeString));
                        queryBind("", result.codeString, true);
                        hasScanResult = true;
                    }
                }
            });
        }
    }

    /**
     * The view id is read before the throttle check; a throttled click returns without any action.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (ClickThrottle.isThrottled()) return;
        if (id == R.id.ll_back) {
            onBackPressed();
        } else if (id == R.id.tv_cancel) {
            // Resumes OCR and clears only the current mode's input. In bind mode the captured
            // light and lightSnCaptured are kept, so the next waybill still binds to that light.
            setOcrStart();
            if (bindMode == 1) {
                waybillEdit.setText("");
                pageInfo = null;
                submitButton.setSelected(false);
            } else if (bindMode == 2) {
                unbindWaybillEdit.setText("");
                unbindLightSnEdit.setText("");
                setQueryResult(null);
            }
        } else if (id == R.id.tv_confirm) {
            if (bindMode == 1) {
                // requestBind does nothing unless a package query has filled pageInfo.
                requestBind(false);
            } else if (bindMode == 2) {
                if (queryResult != null) {
                    // A package with stay days is unbound at once; otherwise a dialog asks first,
                    // and its confirm handler reads queryResult at the moment it is pressed.
                    if (queryResult.stayDays > 0) {
                        requestUnbind(queryResult);
                    } else {
                        StandardNormalDialog dlg = new StandardNormalDialog();
                        dlg.setContentWithSplit("", "此包裹为非滞留包裹，是否继续解绑灯条", "解绑", "取消", true);
                        dlg.setListener(new StandardNormalDialog.NormalDialogListener() {
                            @Override
                            public boolean onConfirm() {
                                requestUnbind(queryResult);
                                return true;
                            }
                        });
                        dlg.show(getSupportFragmentManager(), "stay_unbind");
                    }
                } else {
                    PLog.w("LightBindActivity", "mBindQueryEntityResult is null");
                    //检查灯条
                    ToastUtil.showWithContext(LightBindActivity.this, "请扫描灯条码或运单号");
                }
            }
        } else if (id == R.id.iv_clear_waybill) {
            if (unbindWaybillEdit.getText() != null) {
                unbindWaybillEdit.getText().clear();
            }
            // Clearing either field drops the held record, because the text watchers do not touch
            // queryResult.
            setQueryResult(null);
        } else if (id == R.id.iv_clear_light_sn) {
            if (unbindLightSnEdit.getText() != null) {
                unbindLightSnEdit.getText().clear();
            }
            setQueryResult(null);
        }
    }

    @Override
    public void onDestroy() {
        // Statistics are sent after the base class has handled destruction.
        super.onDestroy();
        reportStats();
    }

    @Override
    public void onPause() {
        // Only delegates; pausing does not touch OCR or statistics here.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start, including a return to this screen, restarts the timer and the counters.
        resetStats();
    }
}
