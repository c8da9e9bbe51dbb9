/*
 * Edits a package's recipient phone, recipient name, site, remark and big-zone flag, then submits
 * the changes. initViews runs readIntent before bindViews, because bindViews uses the extras to
 * preload fields, decide which sections show and decide whether the waybill code must be fetched.
 * The activity itself watches the remark box to cap it at 16 characters, while a separate watcher
 * on the phone field opens a customer match popup. The site list is fetched once and its dialog is
 * cached. submitEdit sends the current field values and, on success, returns the site and waybill
 * codes with RESULT_OK.
 */
package com.valdanor.station.station_package_common.detail;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.ResourceStrings;
import com.valdanor.station.R;
import com.valdanor.station.WpListResponse;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.network.packageapi.PackageApi;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.PhoneCardAdapter;
import com.valdanor.station.scan_component.PhoneMatchPopup;
import com.valdanor.station.scan_component.entity.CustomerInfoResponse;
import com.valdanor.station.station_package_common.dialog.TemporaryMobileEditDialog;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.toast.ToastUtil;

public class PacketEditActivity extends BaseStationActivity implements WpListDialog.WpSelectListener , TextWatcher {
    private String packageId;// 包裹CODE
    private String wpName;// 网点名称
    private String wpCode;// 网点CODE
    private String userMobile;// 收件人手机号
    private String userName; // 收件人姓名
    private boolean showRemark;
    private boolean onlyModifyRemark;
    private EditTextWithDelete mobileInput;
    private EditTextWithDelete nameInput;

    private TextView wpNameText;
    private TextView waybillCodeText;
    private TextView remarkCountText;
    private EditText remarkEdit;
    /**
     * Set by beforeTextChanged and added together in getEditedLength to find where the latest
     * remark insertion ends.
     */
    private int textStart;//输入文字时起点
    private int textCount;//输入文字的数量
    /**
     * Created only after a successful site list request and reused after that; it stays null after
     * a failed request, so the next click requests again.
     */
    private WpListDialog wpListDialog;
    private String remark;
    private String waybillCode;
    private String siteOrderSn; // 订单号
    private View remarkContainer;

    private LinearLayout bigZoneLayout;
    private ImageView bigZoneIcon;
    /**
     * Read from the intent with a default of 1; only the value 2 starts the big-zone toggle
     * checked.
     */
    private int newPackageType;
    private boolean isBigZone;
    /**
     * Sent with the edit request. It starts true only when newPackageType is 2 and is flipped only
     * by onBigZoneClick, which is wired only when isBigZone is true, so a hidden section keeps its
     * initial value.
     */
    private boolean isBigZoneChecked;

    /**
     * 读取参数
     */
    private void readIntent() {
        // Without an intent every field keeps its Java default: null strings, false flags, and
        // newPackageType 0 rather than the extra's default of 1.
        Intent intent = getIntent();
        if (intent != null) {
            packageId = intent.getStringExtra("package_id");
            wpName = intent.getStringExtra("wp_name");
            wpCode = intent.getStringExtra("wp_code");
            userMobile = intent.getStringExtra("user_mobile");
            userName = intent.getStringExtra("user_name");
            // The waybill code comes from the "wall_code" extra; when it is absent, bindViews
            // fetches it through loadWaybillCode.
            waybillCode = intent.getStringExtra("wall_code");
            siteOrderSn = intent.getStringExtra("site_order_sn");
            remark = intent.getStringExtra("remark");
            showRemark = intent.getBooleanExtra("show_remark", false);
            onlyModifyRemark = intent.getBooleanExtra("onlyModifyRemark", false);
            newPackageType = intent.getIntExtra("new_package_type", 1);
            isBigZone = intent.getBooleanExtra("is_big_zone", false);
        }
    }

    private void bindViews() {
        NullSafeOps.safeSetText(findViewById(R.id.tv_title), "编辑包裹信息");
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            onBackClick(v);
        });
        waybillCodeText = findViewById(R.id.tv_waybill_code);
        mobileInput = findViewById(R.id.moblie_input);
        nameInput = findViewById(R.id.name_input);
        wpNameText = findViewById(R.id.tv_wp_name);
        findViewById(R.id.tv_save).setOnClickListener(v -> {
            onSaveClick(v);
        });
        findViewById(R.id.rl_site).setOnClickListener(v -> {
            onWpClick(v);
        });
        remarkContainer = findViewById(R.id.remark_container);
        NullSafeOps.safeSetVisibility(remarkContainer, showRemark ? View.VISIBLE : View.GONE);
        remarkCountText = findViewById(R.id.remark_count);
        remarkEdit = findViewById(R.id.remark_content);
        // The watcher is added before the preloaded remark is set, so this setText runs it once
        // and the counter reflects the initial remark length.
        remarkEdit.addTextChangedListener(this);
        if (!TextUtils.isEmpty(remark)) {
            remarkEdit.setText(remark);
        }

        bigZoneLayout = findViewById(R.id.big_zone_container);
        bigZoneIcon = findViewById(R.id.big_zone_img);

        if (newPackageType == 2) {
            isBigZoneChecked = true;
        }

        if (isBigZone) {
            bigZoneLayout.setVisibility(View.VISIBLE);
            bigZoneIcon.setSelected(isBigZoneChecked);
            bigZoneLayout.setOnClickListener(v -> {
                onBigZoneClick(v);
            });
        } else {
            bigZoneLayout.setVisibility(View.GONE);
        }

        // With no waybill code in the intent, the field is filled asynchronously by
        // loadWaybillCode; an empty packageId leaves it unfilled.
        if (TextUtils.isEmpty(waybillCode)) {
            loadWaybillCode();
        } else {
            NullSafeOps.safeSetText(waybillCodeText, waybillCode);
        }
        mobileInput.setText(userMobile);
        nameInput.setText(userName);
        NullSafeOps.safeSetText(wpNameText, wpName);
        // Remark-only mode locks the site row, dims the site name and hides the arrow, while the
        // phone and name inputs below stay editable.
        if (onlyModifyRemark) {
            wpNameText.setTextColor(ColorParser.parseColor("#66000000"));
            findViewById(R.id.rl_site).setEnabled(false);
            NullSafeOps.safeSetVisibility(findViewById(R.id.iv_arrow_right), View.INVISIBLE);
        }

        // 收件人姓名可以直接编辑
        nameInput.setFocusable(true);
        nameInput.setEnabled(true);
        mobileInput.setFocusable(true);
        mobileInput.requestFocus();
        mobileInput.setEnabled(true);

        mobileInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String textString = s.toString();
                // The query runs every time the text becomes exactly four characters, so typing a
                // fifth character and deleting it queries again.
                if (s.length() == 4) { // 号码只有四位才查询
                    if (isCustomerSearchEnabled()) {
                        // Users with role 1 query by packageId; all other roles query by
                        // siteOrderSn.
                        String customerInfoQueryCode = AppSession.getInstance().getUser().getRole() == 1 ? packageId : siteOrderSn;
                        PhoneMatchPopup.show(customerInfoQueryCode, textString, PacketEditActivity.this, new PhoneCardAdapter.OnCardClickListener() {
                            @Override
                            public void onCardClick(CustomerInfoResponse.CustomerInfoResult.CustomerDetail detail) {
                                // A null card leaves both inputs untouched; otherwise the card's
                                // phone and name overwrite them, and the phone setText passes
                                // through this watcher again.
                                if (detail == null) {
                                    return;
                                }
                                mobileInput.setText(detail.mobile);
                                nameInput.setText(detail.customerName);
                            }
                        }, mobileInput.getEditText());
                    }
                }
            }
        });
        // The hint advertises four-digit search only when isCustomerSearchEnabled is true at bind
        // time, while the watcher re-checks the setting on each query.
        if (isCustomerSearchEnabled()) {
            mobileInput.setHint("手机号（可使用后四位搜索）");
        } else {
            mobileInput.setHint("手机号");
        }

        // The keyboard is shown on the focused mobile field 500 ms later, after the initial setText
        // calls in this method have run.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PacketEditActivity#onResume", () -> {
            attachMobileWatcher();
        }, 500);
    }

    @Override
    public void initViews() {
        // readIntent must run first, because bindViews reads showRemark, isBigZone, waybillCode
        // and the other extras while building the screen.
        readIntent();
        bindViews();
    }

    @Override
    public String getPageSn() {
        return "115580";
    }

    public void submitEdit() {
        // Returns without tracking or sending anything when ClickThrottle reports the click as
        // throttled.
        if (ClickThrottle.isThrottled()) return;
        EventTracker.track("6862631", getPageParams(), null, true);
        String useName = nameInput.getCurrentText();
        Logger.i("PacketEditFragment", "useName:" + useName);
        // An empty name becomes null only when customer search is off; with search on, the empty
        // string is sent as it is.
        if (TextUtils.isEmpty(useName) && !isCustomerSearchEnabled()) {
            useName = null;
        }

        Editable editable = remarkEdit.getText();
        // When showRemark is false the remark ends up null rather than empty. When it is true the
        // remark is trimmed and stripped of newlines, so " a\nb " becomes "a\nb" and then "ab".
        String remark = showRemark && editable != null ? NullSafeOps.safeStringTrim(editable.toString()) : "";
        remark = removeNewlines(remark);
        remark = showRemark ? remark : null;
        String customerInfoQueryCode = AppSession.getInstance().getUser().getRole() == 1 ? packageId : siteOrderSn;
        // The site name is read from the text view, so it matches the last onWpSelected choice or
        // the intent's wp_name; the phone is read from the input at submit time.
        PackageApi.editPackage(wpNameText.getText().toString(), wpCode, useName, customerInfoQueryCode, DeviceUtil2.getDeviceId(), mobileInput.getCurrentText(), remark, isBigZoneChecked,
                new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onSuccess(int status, StationBaseHttpEntity response) {
                        handleEditResult(status, (StationBaseHttpEntity) response);
                    }

                    /*
                      处理编辑包裹信息的结果
                     */
                    public void handleEditResult(int status, StationBaseHttpEntity body) {
                        super.onSuccess(status, body);
                        // A null body and an activity that is already finishing both stop here
                        // with the failure toast and no further handling.
                        if (body == null || isFinishing()) {
                            ToastUtil.showTextCentered("编辑包裹信息失败");
                            return;
                        }
                        // These two error codes are checked before the success flag, so either one
                        // opens the temporary mobile dialog whatever the flag says.
                        boolean isTemporaryEdit = (body.errorCode == 130133);
                        boolean isMobileSwitch = (body.errorCode == 2453);
                        if (isTemporaryEdit || isMobileSwitch) {
                            // The dialog is prefilled only when the intent's userMobile, not the
                            // edited input, splits on "-" into at least two parts, e.g. "A-B"
                            // gives "A" and "B"; otherwise it opens without data.
                            String[] mobile = new String[0];
                            if (!TextUtils.isEmpty(PacketEditActivity.this.userMobile)) {
                                mobile = NullSafeOps.safeStringSplit(PacketEditActivity.this.userMobile, "-");
                            }
                            TemporaryMobileEditDialog temporaryMobileEditDialog = new TemporaryMobileEditDialog();
                            if (mobile != null && mobile.length > 1) {
                                temporaryMobileEditDialog
                                        .setData(mobile[0], mobile[1], body.errorMsg);
                            }
                            temporaryMobileEditDialog.show(getSupportFragmentManager(), null);
                        } else if (body.success) {
                            ToastUtil.showTextCentered("编辑包裹信息成功");
                            // The caller receives the current wpCode, which differs from the
                            // intent's after a site pick, plus the waybillCode field, and the
                            // screen then closes through onBackPressed.
                            Intent intent = new Intent();
                            intent.putExtra("wp_code", wpCode);
                            intent.putExtra("waybill_code", waybillCode);
                            setResult(RESULT_OK, intent);
                            PacketEditActivity.this.onBackPressed();
                        } else {
                            ToastUtil.showTextCentered(body.errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        super.onFailure(errorCode, errorMsg);
                        // Request failures run the base handler first and then show the message
                        // inside this activity.
                        ToastUtil.showInActivity(PacketEditActivity.this, errorMsg);
                    }
                });
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_packet_edit_dialog;
    }

    /**
     * Gives the index just past the text most recently inserted into the remark:
     * beforeTextChanged's start plus the inserted count.
     */
    private int getEditedLength() {
        return textStart + textCount;
    }

    /**
     * Removes every "\n" and nothing else; other whitespace such as "\r" is kept.
     */
    private String removeNewlines(String str) {
        if (str.contains("\n")) {
            String sr = str.replace("\n", "");
            return sr;
        } else {
            return str;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // after is the number of characters that replace the old span, so start plus after marks
        // where the new text ends once the change is applied.
        this.textStart = start;
        this.textCount = after;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable == null) {
            return;
        }
        String remarkContent = editable.toString();
        if (remarkContent == null) {
            return;
        }
        Editable contentText = remarkEdit.getEditableText();
        if (contentText == null) {
            return;
        }
        if (NullSafeOps.safeStringLength(remarkContent) == 0) {
            NullSafeOps.safeSetText(remarkCountText, "0/16");
        }
        // Above 16 characters, only the overflowing tail of the latest insertion is cut. With 15
        // characters and 3 pasted at the end, start is 15, after is 3, the edited length is 18,
        // the text length is 18 and subStart is 16, so 16 to 18 is deleted and 16 characters
        // remain. Pasting the same 3 at position 5 gives subStart 6 and deletes 6 to 8, keeping
        // one pasted character.
        if (NullSafeOps.safeStringLength(remarkContent) >= 16) {
            NullSafeOps.safeSetText(remarkCountText, "16/16");
            if (NullSafeOps.safeStringLength(remarkContent) > 16) {
                int subStart = getEditedLength() - contentText.length() + 16;
                // The bounds check skips the cut when the recorded edit range does not fit the
                // current text.
                if (getEditedLength() > subStart && getEditedLength() <= NullSafeOps.safeStringLength(remarkContent)) {
                    // The delete re-enters this watcher with 16 characters, which only sets the
                    // counter to 16/16 and cuts nothing more.
                    contentText.delete(subStart, getEditedLength());
                }
                ToastUtil.showInActivity(this, "最大仅支持输入16个字符");
            }
        } else {
            // Below 16 characters, the counter shows a formatted resource string with the current
            // length.
            NullSafeOps.safeSetText(remarkCountText, ResourceStrings.getFormattedString(R.string.package_common_content_tip_count,
                    NullSafeOps.safeStringLength(remarkContent)));
        }
    }

    private void showWpListDialog() {
        if (ClickThrottle.isThrottled()) return;

        if (wpListDialog == null) {
            // Users with role 2 load the site list from a different endpoint than all other roles.
            String wpListUrl = (AppSession.getInstance().getUser().getRole() == 2)
                    ? "/logistics/codelivery/setting/shipping/list"
                    : "/api/orion/basic/ship";
            RequestUtil.post(wpListUrl, null, new JsonCallback<WpListResponse>() {
                @Override
                public void onSuccess(int status, WpListResponse response) {
                    handleWpList(status, (WpListResponse) response);
                }

                public void handleWpList(int status, WpListResponse body) {
                    super.onSuccess(status, body);
                    if (body == null) {
                        Logger.e("PacketEditFragment", "getWpList body null.");
                        return;
                    }
                    if (body.success) {
                        Logger.i("PacketEditFragment", "getWpList suc." + body.toString());
                        // The dialog is built only here, from the first successful response; a
                        // null body or a failed request leaves wpListDialog null.
                        wpListDialog = new WpListDialog();
                        wpListDialog.setData(body.getResult(), wpCode, true);
                        wpListDialog.setOnWpSelectListener(PacketEditActivity.this);
                        wpListDialog.show(getSupportFragmentManager(), null);
                    } else {
                        Logger.e("PacketEditFragment", "getWpList unSuc, errCode:" + body.errorCode + ", errMsg:" + body.errorMsg);
                        ToastUtil.showForActivity(PacketEditActivity.this, body.errorMsg);
                    }
                }

                @Override
                public void onFailure(int errCode, String errMsg) {
                    super.onFailure(errCode, errMsg);
                    ToastUtil.showInActivity(PacketEditActivity.this, errMsg);
                }
            });
        } else {
            // Later opens reuse the cached list without refreshing it and only move the selection
            // to the current wpCode.
            wpListDialog.setSelectedWpCode(wpCode);
            wpListDialog.show(getSupportFragmentManager(), null);
        }
    }

    private void loadWaybillCode() {
        // Without a package id, no request is made and the waybill field is not filled.
        if (TextUtils.isEmpty(packageId)) {
            return;
        }
        PackageApi.reverseSensitiveData(packageId, 3, new JsonCallback<SensitiveDataResponse>() {
            @Override
            public void onSuccess(int status, SensitiveDataResponse response) {
                handleSensitiveData(status, (SensitiveDataResponse) response);
            }

            public void handleSensitiveData(int status, SensitiveDataResponse body) {
                super.onSuccess(status, body);
                if (body == null) {
                    return;
                }
                // The waybill field is filled only when the response has both a non-null result
                // and the success flag; otherwise the server message is shown and logged.
                if (body.result != null && body.success) {
                    NullSafeOps.safeSetText(waybillCodeText, body.result.waybillCode);
                } else {
                    ToastUtil.showInActivity(PacketEditActivity.this, body.errorMsg);
                    PLog.e("PacketEditFragment", body.errorMsg + "");
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showInActivity(PacketEditActivity.this, errorMsg);
            }
        });
    }

    private void attachMobileWatcher() {
        // Only opens the soft keyboard on the phone field's inner edit text; it is called from the
        // delayed task in bindViews.
        mobileInput.getEditText().showKeyboard(this);
    }

    public boolean isCustomerSearchEnabled() {
        // For role 1 the result comes from the gray config and is false when that config is null;
        // any other role asks RuralBaseSettingManager.
        int userRole = AppSession.getInstance().getUser().getRole();
        if (userRole == 1) {
            BasicSettingEntity.GrayConfigDTO grayConfigDTO = BasicSettingManager.getGrayConfig();
            return grayConfigDTO != null && grayConfigDTO.supportCustomerSearchInEdit;
        } else {
            return RuralBaseSettingManager.getInstance().isSupportCustomerSearchInEdit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 切换大件选中状态
     */
    private void onBigZoneClick(View view) {
        // Reachable only when isBigZone is true, since the click listener is set only in that
        // branch; the icon's selected state mirrors the flag.
        isBigZoneChecked = !isBigZoneChecked;
        bigZoneIcon.setSelected(isBigZoneChecked);
    }

    @Override
    public void onWpSelected(WpEntity wp) {
        // The site name and code are replaced together, so submitEdit sends a matching pair.
        NullSafeOps.safeSetText(wpNameText, wp.wpName);
        wpCode = wp.wpCode;
    }

    private void onWpClick(View view) {
        showWpListDialog();
    }

    private void onSaveClick(View view) {
        submitEdit();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }
}
