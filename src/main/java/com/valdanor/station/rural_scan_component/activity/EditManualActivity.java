/*
 * Manual-entry form for one package: courier, tracking number, recipient mobile with an optional
 * four-digit extension, and recipient name. Intent extras pick a scene, an action and a request
 * map to prefill from. initData prefills the views and wires up the temporary-mobile option. In
 * scene 1 it also looks up the courier whenever a valid tracking number is typed. On save, onClick
 * picks a path by scene and action: submitForm only validates and returns the fields, while
 * submitConfirm and submitManual run validateAndCollect to copy the fields into the shared request
 * map, then post it and return the server result. Results go back with setResult(RESULT_OK) before
 * the page closes through the overridden finish, which clears the dimmed background.
 */
package com.valdanor.station.rural_scan_component.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingResponse;
import com.valdanor.station.biztools.image.UploadReporter;
import com.valdanor.station.common.StationCallback;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.R;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.dialog.RuralWpListDialog;
import com.valdanor.station.rural_scan_component.entity.RuralForecastTrackNumberResponse;
import com.valdanor.station.rural_scan_component.entity.RuralScanManualResponse;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInOcrScanResponse;
import com.valdanor.station.rural_scan_component.utils.SerializableMap;
import com.valdanor.station.rural_scan_component.utils.WpListDialogHelper;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 手工录入
 */

public class EditManualActivity extends BaseStationActivity implements View.OnClickListener {
    private static final String TAG = "EditManualActivity";

    /**
     * Dimmed backdrop behind the form; a tap on it closes the page without setting a result, and
     * finish() makes it transparent first.
     */
    private View dialogContainer;
    private EditTextWithDelete shippingNameInput;
    private EditTextWithDelete trackingNumberInput;
    private EditTextWithDelete mobileInput;
    private EditTextWithDelete mobileLastFourInput;
    private EditTextWithDelete nameInput;
    private ImageView closeButton;
    private TextView saveButton;
    private RuralCameraPreView cameraPreView;
    private ViewGroup mobileLastLayout;
    private View wpClickArea;
    private ViewGroup scanBox;
    /**
     * scene comes from the intent (-1 when absent) and, with action, selects the save path in
     * onClick. mobileType is 0 for a plain number, 1 for a temporary number and 2 for a virtual
     * number, as labelled in mobileHint.
     */
    private int scene, mobileType;
    /**
     * Courier code and icon. The courier dialog sets both; the tracking-number lookup and the
     * request map set only the code. submitForm returns both.
     */
    private String shippingCode,shippingIcon;
    /**
     * Set only in scene 2 when saving a value that differs from the prefilled one; once true they
     * stay true for the life of the page.
     */
    private boolean modifiedName, modifiedMobile;
    /**
     * customerName and customerMobile keep the prefilled values so edits can be detected against
     * them; action is compared with "send" and "inCabinet" to choose requests and checks.
     */
    private String customerName, customerMobile, mobileLastFour, action;
    /**
     * Request map read from the intent. validateAndCollect and submitConfirm write the form values
     * into it, and it is posted as the request body. submitConfirm and submitManual do nothing
     * while it is null.
     */
    private Map<String, Object> requestParams;
    //是否需要识别收件人手机号
    private boolean recogniseMobile;
    //scene 3 下手机号是否含 *
    private boolean maskedMobile;
    /**
     * Label beside the mobile field naming the number type; shown only while mobileType is above
     * 0.
     */
    private TextView mobileHint;
    //编辑条目的位置
    private int editIndex;

    @Override
    public int getLayoutId() {
        return R.layout.rural_scan_edit_fragment;
    }

    @Override
    public void initViews() {
        dialogContainer = findViewById(R.id.fl_dialog_container);
        closeButton = findViewById(R.id.img_close);
        wpClickArea = findViewById(R.id.wp_click_area);
        saveButton = findViewById(R.id.tv_save);
        shippingNameInput = findViewById(R.id.et_wp_name);
        // The courier name cannot be typed: it changes only through the courier dialog opened from
        // wpClickArea, the tracking-number lookup or the prefill.
        shippingNameInput.getEditText().setEnabled(false);
        mobileLastLayout = findViewById(R.id.layout_mobile_last);
        // The extension row and the type label start hidden; initData or refreshTempMobileState
        // show them once the number is a temporary or virtual one.
        mobileLastLayout.setVisibility(View.GONE);
        mobileInput = findViewById(R.id.et_mobile);
        mobileInput.getEditText().setSingleLine();
        mobileLastFourInput = findViewById(R.id.et_mobile_last_four);
        mobileLastFourInput.getEditText().setSingleLine();
        nameInput = findViewById(R.id.et_name);
        nameInput.getEditText().setSingleLine();
        trackingNumberInput = findViewById(R.id.et_waybill_code);
        trackingNumberInput.getEditText().setSingleLine();
        cameraPreView = findViewById(R.id.camera_view);
        scanBox = findViewById(R.id.scan_box);
        mobileHint = findViewById(R.id.tv_mobile_hint);
        mobileHint.setVisibility(View.GONE);
        // The camera preview and scan box are not made visible anywhere in this class.
        cameraPreView.setVisibility(View.GONE);
        scanBox.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        wpClickArea.setOnClickListener(this);
        dialogContainer.setOnClickListener(this::onDialogContainerClick);
    }

    private void onDialogContainerClick(View v) {
        finish(this, dialogContainer);
    }

    /**
     * Closes the page from a tap on its dimmed background, taking the keyboard of the view down
     * first.
     */
    private void finish(Activity activity, View view) {
        hideKeyboard(activity, view);
        activity.finish();
    }

    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();
        initData();
    }

    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getStringExtra("action");
            // With no scene extra the value is -1, which matches no branch in onClick, so saving
            // does nothing.
            scene = intent.getIntExtra("scene", -1);
            editIndex = intent.getIntExtra("editIndex", -1);
            // Defaults to true: unless the caller turns it off, an inCabinet save through
            // submitForm requires a valid mobile.
            recogniseMobile = intent.getBooleanExtra("isRecogniseMobile", true);
            if (intent.getExtras() != null) {
                // The request map is taken from the requestInfo extra as a SerializableMap
                // whenever the intent has extras.
                requestParams = (Map<String, Object>) (((SerializableMap) intent.getExtras().get("requestInfo")).getMap());
            }
            PLog.i(TAG, "init data, , scene = " + scene);
        }
        if(requestParams != null) {
            PLog.i(TAG, "init data, requestInfo = " + requestParams.toString());
            // Each prefill checks the value's type first, so a missing or non-String entry leaves
            // the field and its saved copy unset.
            if (SafeCalls.get(requestParams, "tracking_number") instanceof String) {
                trackingNumberInput.setText((String) SafeCalls.get(requestParams, "tracking_number"));
            }
            //请求数据回填
            if (SafeCalls.get(requestParams, "shipping_name") instanceof String) {
                shippingNameInput.setText((String) SafeCalls.get(requestParams, "shipping_name"));
            }
            if (SafeCalls.get(requestParams, "customer_mobile") instanceof String) {
                customerMobile = (String) SafeCalls.get(requestParams, "customer_mobile");
                // mobile_type is read only alongside a String customer_mobile. For example,
                // mobile_type 2 shows the virtual-number label and the extension row, while 0 or a
                // missing value keeps both hidden.
                if(SafeCalls.get(requestParams, "mobile_type") instanceof Integer) {
                    mobileType = UnboxGuard.toInt((Integer) SafeCalls.get(requestParams, "mobile_type"));
                }
                if (mobileType > 0) {
                    mobileHint.setVisibility(View.VISIBLE);
                    if (mobileType == 1) {
                        SafeCalls.setText(mobileHint, "临时号");
                    } else if (mobileType == 2) {
                        SafeCalls.setText(mobileHint, "虚拟号");
                    }
                    mobileLastLayout.setVisibility(View.VISIBLE);
                }
                mobileInput.setText(customerMobile);
                if (SafeCalls.get(requestParams, "mobile_last_four") instanceof String) {
                    mobileLastFour = (String) SafeCalls.get(requestParams, "mobile_last_four");
                }
                // The extension box is filled only for a non-empty mobile_last_four.
                if (!TextUtils.isEmpty(mobileLastFour)) {
                    mobileLastFourInput.setText(mobileLastFour);
                }
                // maskedMobile is set only when scene is 3 and the prefilled number contains an
                // asterisk.
                if (customerMobile != null && customerMobile.contains("*") && scene == 3) {
                    maskedMobile = true;
                }
            }
            if (SafeCalls.get(requestParams, "customer_name") instanceof String) {
                customerName = (String) SafeCalls.get(requestParams, "customer_name");
                nameInput.setText(customerName);
            }
            if (SafeCalls.get(requestParams, "shipping_code") instanceof String) {
                shippingCode = (String) SafeCalls.get(requestParams, "shipping_code");
            }
        }
        //scene > 1 或已有运单号时运单号不可修改
        if(scene > 1 || !TextUtils.isEmpty(trackingNumberInput.getCurrentText())) {
            trackingNumberInput.getEditText().setFocusable(false);
            trackingNumberInput.getEditText().setFocusableInTouchMode(false);
            trackingNumberInput.getEditText().setEnabled(false);  //不可编辑
        }
        // The temporary number is offered only when the cached setting exists, is marked used and
        // carries a non-empty temp_mobile; otherwise tempMobile stays empty.
        RuralBaseSettingResponse response = RuralBaseSettingManager.getInstance().getCachedSetting();
        boolean userTempMobile = false;
        String tempMobile = "";
        if(response != null && response.result != null && response.result.temp_mobile_setting != null
                && response.result.temp_mobile_setting.used && !TextUtils.isEmpty(response.result.temp_mobile_setting.temp_mobile)) {
            userTempMobile = true;
            tempMobile = response.result.temp_mobile_setting.temp_mobile;
        }
        // A final copy lets the lambda below capture it. The quick-select option is enabled (1)
        // only for inCabinet with a temporary number available.
        final String finalTempMobile = tempMobile;
//是否允许展示临时号选项
        mobileInput.getEditText().setFastSelect(userTempMobile && TextUtils.equals(action, "inCabinet") ? 1 : 0, finalTempMobile);
//键盘收起时刷新临时号状态
        if(mobileInput.getEditText() != null) {
            // Every keyboard dismissal re-checks the typed number against the original and the
            // temporary number.
            mobileInput.getEditText().setOnKeyboardDismissListener(()->refreshTempMobileState(finalTempMobile));

        }
//scene 1 下输入运单号后查询快递公司
        trackingNumberInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher is added after the prefill above, so setting the prefilled number
                // does not start a lookup; only numbers that pass isValidWaybillCode are sent.
                if (scene == 1) {
                    String trackingNumber = editable.toString();
                    if (trackingNumber == null) {
                        return;
                    }
                    if (MobileValidator.isValidWaybillCode(trackingNumber)) {
                        queryForecastTrackingNumber(trackingNumber);
                    }
                }
            }
        });
    }

    /**
     * Recomputes mobileType from the typed number in two steps. First, any change from the
     * original number drops a temporary or virtual type to 0 and hides its row and label. Then an
     * exact match with the temporary number sets type 1 and shows them. Example: an original
     * virtual number (2) replaced by the temporary number gives 0, then 1; typing the original
     * back afterwards leaves 0, since the type was already cleared.
     */
    private void refreshTempMobileState(String finalTempMobile) {
        if (!TextUtils.equals(mobileInput.getCurrentText(), customerMobile)) {
            if (mobileType > 0) {
                mobileLastLayout.setVisibility(View.GONE);
                mobileHint.setVisibility(View.GONE);
                mobileType = 0;
            }
        }
        if (TextUtils.equals(mobileInput.getCurrentText(), finalTempMobile)) {
            mobileLastLayout.setVisibility(View.VISIBLE);
            mobileHint.setVisibility(View.VISIBLE);
            SafeCalls.setText(mobileHint, "临时号");
            mobileType = 1;
        }
    }

    /**
     * Ignores the requested color and instead makes the status bar translucent.
     */
    @Override
    public void applyStatusBarColor(int color) {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onClick(View v) {
        // Closing returns RESULT_OK with an empty intent, so the caller gets no manualSaveResult
        // or form extras from it.
        if (v.getId() == R.id.img_close) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else if (v.getId() == R.id.tv_save) {
            // Scene 1 posts the entry (send via submitManual, inCabinet via submitConfirm); scene
            // 2 only validates and returns the form; scene 3 posts for send and returns the form
            // for inCabinet. Any other action in these scenes does nothing.
            if (scene == 1) {
                if (TextUtils.equals(action, "send")) {
                    submitManual();
                }
                if (TextUtils.equals(action, "inCabinet")) {
                    submitConfirm(false);
                }
            } else if (scene == 2) {
                // The modified flags are computed only here, in scene 2, against the prefilled
                // values.
                if (!TextUtils.equals(customerMobile, mobileInput.getCurrentText())) {
                    modifiedMobile = true;
                }
                if (!TextUtils.equals(customerName, nameInput.getCurrentText())) {
                    modifiedName = true;
                }
                submitForm();
            } else if (scene == 3) {
                if (TextUtils.equals(action, "send")) {
                    submitManual();
                }
                if (TextUtils.equals(action, "inCabinet")) {
                    submitForm();
                }
            }
        } else if (v.getId() == R.id.wp_click_area) {
            showWpListDialog(shippingNameInput.getCurrentText());
        }
    }

    /**
     * 校验表单并返回结果
     */
    private void submitForm() {
        // Checks run in order and stop at the first failure with a toast; none of them touch
        // requestParams or the network.
        if (TextUtils.isEmpty(shippingNameInput.getCurrentText())) {
            ToastUtil.show(this, "请选择快递公司");
            return;
        }
        if (TextUtils.isEmpty(trackingNumberInput.getCurrentText())) {
            ToastUtil.show(this, "请输入运单号");
            return;
        }
        String mobile = mobileInput.getCurrentText();
        // For inCabinet with recognition on, the mobile goes through isMobile even when empty. For
        // send, or with recognition off, the later check applies only to a non-empty number.
        if (TextUtils.equals(action, "inCabinet") && !MobileValidator.isMobile(mobile) && recogniseMobile) {
            ToastUtil.show(this, "手机号必须为11位");
            return;
        }
        String name = nameInput.getCurrentText();
        // The limit uses SafeCalls.length, so 17 characters fail and 16 pass.
        if (!TextUtils.isEmpty(name) && SafeCalls.length(nameInput.getCurrentText()) > 16) {
            ToastUtil.show(this, "收件人姓名不可超过16个字");
            return;
        }
        if ((TextUtils.equals(action, "send") || !recogniseMobile) && !TextUtils.isEmpty(mobile) && !MobileValidator.isMobile(mobile)) {
            ToastUtil.show(this, "手机号必须为11位");
            return;
        }
        String lastFour = mobileLastFourInput.getCurrentText();
        // The extension is checked only while its row is shown: empty passes, 4 characters pass, 3
        // or 5 fail.
        if (mobileLastLayout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(lastFour) && SafeCalls.length(lastFour) != 4) {
            ToastUtil.show(this, "分机号必须为4位");
            return;
        }
        //组装数据
        Intent intent = new Intent();
        // The form goes back as separate extras; shipping_code and shipping_icon stay null when
        // nothing set them.
        intent.putExtra("scene", scene);
        intent.putExtra("isModifyMobile", modifiedMobile);
        intent.putExtra("isModifyName", modifiedName);
        intent.putExtra("customer_mobile", mobile);
        intent.putExtra("customer_name", name);
        intent.putExtra("tracking_number", trackingNumberInput.getCurrentText());
        intent.putExtra("shipping_name", shippingNameInput.getCurrentText());
        intent.putExtra("shipping_code", shippingCode);
        intent.putExtra("shipping_icon", shippingIcon);
        intent.putExtra("mobile_type", mobileType);
        intent.putExtra("mobile_last_four", lastFour);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 显示快递公司弹窗
     */
    private void showWpListDialog(String expressName) {
        // Picking a courier updates the shown name, code and icon together; cancelling leaves all
        // three unchanged.
        WpListDialogHelper.show(this, expressName, new RuralWpListDialog.WpSelectListener() {
            @Override
            public void onWpSelected(String name, String code, String icon) {
                PLog.i(TAG, "wpSelected = " + name + " " + code);
                shippingNameInput.setText(name);
                shippingCode = code;
                shippingIcon = icon;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 提交数据流程前的校验
     */
    private boolean validateAndCollect() {
        // Unlike submitForm, the tracking number is checked before the courier, and a non-empty
        // mobile must be valid whatever the action or recognition setting.
        if (TextUtils.isEmpty(trackingNumberInput.getCurrentText())) {
            ToastUtil.show(this, "请输入运单号");
            return false;
        }
        if (TextUtils.isEmpty(shippingNameInput.getCurrentText())) {
            ToastUtil.show(this, "请选择快递公司");
            return false;
        }
        String mobile = mobileInput.getCurrentText();
        if (!TextUtils.isEmpty(mobile) && !MobileValidator.isMobile(mobile)) {
            ToastUtil.show(this, "手机号必须为11位");
            return false;
        }
        String name = nameInput.getCurrentText();
        if (!TextUtils.isEmpty(name) && SafeCalls.length(nameInput.getCurrentText()) > 16) {
            ToastUtil.show(this, "收件人姓名不可超过16个字");
            return false;
        }
        String lastFour = mobileLastFourInput.getCurrentText();
        if (mobileLastLayout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(lastFour) && SafeCalls.length(lastFour) != 4) {
            ToastUtil.show(this, "分机号必须为4位");
            return false;
        }

        // The form values are copied into requestParams only after every check passes; both
        // callers return earlier when the map is null.
        SafeCalls.put(requestParams, "tracking_number", trackingNumberInput.getCurrentText());
        SafeCalls.put(requestParams, "shipping_name", shippingNameInput.getCurrentText());
        SafeCalls.put(requestParams, "action", action);
        // An empty code is not written, so a shipping_code already in the map from the intent is
        // kept.
        if(!TextUtils.isEmpty(shippingCode)) {
            SafeCalls.put(requestParams, "shipping_code", shippingCode);
        }
        SafeCalls.put(requestParams, "customer_mobile", mobile);
        SafeCalls.put(requestParams, "customer_name", name);
        return true;
    }

    /**
     * 提交入柜数据，isConfirm 表示是否为二次确认
     */
    private void submitConfirm(boolean isConfirm) {
        // isConfirm is false for the post from the save button and true for the repost after a
        // dialog button with event_type 1001.
        if (requestParams == null) {
            return;
        }
        if (!validateAndCollect()) {
            return;
        }
        // confirm and mobile_type are always written; mobile_last_four only while the extension
        // row is shown.
        SafeCalls.put(requestParams, "confirm", isConfirm);
        SafeCalls.put(requestParams, "mobile_type", mobileType);
        if (mobileLastLayout.getVisibility() == View.VISIBLE) {
            SafeCalls.put(requestParams, "mobile_last_four", mobileLastFourInput.getCurrentText());
        }
        RequestUtil.postJsonMap("/logistics/codelivery/action/pre_action/data", null, requestParams,
            new StationCallback<ScanInOcrScanResponse>() {

                @Override
                public void onSuccess(int i, ScanInOcrScanResponse manualResponse) {
                    super.onSuccess(i, manualResponse);
                    if (manualResponse == null) {
                        return;
                    }
                    //二次确认弹窗
                    RuralGlobalToastUtils.showToastCallback(manualResponse, EditManualActivity.this, new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {

                        @Override
                        public void accept(SuccessToast.Button button) {
                            if (button == null) {
                                return;
                            }
                            if (button.event_type == 1001) {
                                submitConfirm(true);
                            }
                        }
                    });
                    ScanInOcrScanResponse.PrepareResult result = manualResponse.result;
                    // The page closes only on success with a non-null result and no blocking
                    // toast; otherwise it stays open with the form as entered.
                    if (manualResponse.success) {
                        if (result == null) {
                            return;
                        }
                        //need_block 时不继续
                        if (manualResponse.toast != null && manualResponse.toast.need_block) {
                            return;
                        }
                        // The report uses the tracking number just written into requestParams by
                        // validateAndCollect.
                        UploadReporter.reportUploadResult("2", (String) SafeCalls.get(requestParams, "tracking_number"), "1", "");
                        Intent intent = new Intent();
                        // manualSaveResult carries the server's PrepareResult, alongside the
                        // scene.
                        intent.putExtra("manualSaveResult", manualResponse.result);
                        intent.putExtra("scene", scene);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }

                @Override
                public void onFailure(int i, String failReason) {
                    super.onFailure(i, failReason);
                    ToastUtil.show(EditManualActivity.this, failReason);
                }
            });
    }

    /**
     * 提交寄件数据
     */
    private void submitManual() {
        // Posts to the same endpoint as submitConfirm, but adds no confirm, mobile_type or
        // mobile_last_four keys.
        if (requestParams == null) {
            return;
        }
        if (!validateAndCollect()) {
            return;
        }
        RequestUtil.postJsonMap("/logistics/codelivery/action/pre_action/data", null, requestParams,
                new StationCallback<RuralScanManualResponse>() {
                    @Override
                    public void onSuccess(int i, RuralScanManualResponse manualResponse) {
                        super.onSuccess(i, manualResponse);
                        if (manualResponse == null) {
                            return;
                        }
                        //二次确认弹窗
                        RuralGlobalToastUtils.showToastCallback(manualResponse, EditManualActivity.this, new RuralGlobalToastUtils.ToastCallback<SuccessToast.Button>() {
                            @Override
                            public void accept(SuccessToast.Button button) {
                                if (button == null) {
                                    return;
                                }
                                if (button.event_type == 1001) {
                                    ScanResultItemEntity result = manualResponse != null ? manualResponse.result : null;
                                    Intent intent = new Intent();
                                    intent.putExtra("manualSaveResult", result);
                                    intent.putExtra("editIndex", editIndex);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            }
                        });
                        ScanResultItemEntity result = manualResponse.result;
                        // On success the page closes with the result and editIndex unless the
                        // result is null or the toast blocks.
                        if (manualResponse.success) {
                            if (result == null) {
                                return;
                            }
                            if (manualResponse.toast != null && manualResponse.toast.need_block) {
                                return;
                            }
                            UploadReporter.reportUploadResult("2", (String) SafeCalls.get(requestParams, "tracking_number"), "1", "");
                            Intent intent = new Intent();
                            intent.putExtra("manualSaveResult", result);
                            intent.putExtra("editIndex",editIndex);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                    @Override
                    public void onFailure(int i, String failReason) {
                        super.onFailure(i, failReason);
                        ToastUtil.show(EditManualActivity.this, failReason);
                    }
                });
    }

//根据运单号查询快递公司
    private void queryForecastTrackingNumber(String trackingNumber) {
        // Form post carrying only action and tracking number. On success the returned courier code
        // and name replace the current ones, while shippingIcon is left as it was.
        HashMap<String, String> requestInfo = new HashMap<>();
        SafeCalls.put(requestInfo, "action", action);
        SafeCalls.put(requestInfo, "tracking_number", trackingNumber);
        RequestUtil.postForm("/logistics/codelivery/action/forecast/tracking_number", null, requestInfo,
                new StationCallback<RuralForecastTrackNumberResponse>() {
                    @Override
                    public void onSuccess(int i, RuralForecastTrackNumberResponse manualResponse) {
                        super.onSuccess(i, manualResponse);
                        if (manualResponse == null) {
                            return;
                        }
                        // The toast helper runs before the success check, so it also receives
                        // unsuccessful responses.
                        RuralGlobalToastUtils.showToast(manualResponse, EditManualActivity.this);
                        if (manualResponse.success && manualResponse.result != null) {
                            shippingCode = manualResponse.result.shippingCode;
                            shippingNameInput.setText(manualResponse.result.shippingName);
                        }
                    }

                    @Override
                    public void onFailure(int i, String failReason) {
                        super.onFailure(i, failReason);
                        ToastUtil.show(EditManualActivity.this, failReason);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera preview (hidden on this page) releases its camera itself as the page is
        // destroyed: it watches the page's lifecycle.
    }

    @Override
    public void finish() {
        // Every close passes through here, including the background tap and the request callbacks,
        // so the dim backdrop is cleared before the activity finishes.
        if (dialogContainer != null) {
            dialogContainer.setBackgroundColor(Color.TRANSPARENT);
        }
        super.finish();
    }
}
