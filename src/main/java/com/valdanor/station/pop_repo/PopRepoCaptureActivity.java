/*
 * Runs the photo outbound screen. At content load it reads a cached OCR result and camera frame
 * and then takes one of two paths. In pop mode the recognised waybill is submitted for outbound at
 * once; otherwise its package details are queried first and shown for confirmation. A package id
 * passed in the intent switches the screen to a photo-confirm path that posts by package id
 * instead. Server answers drive the screen: a multi-package dialog, an error line, or a toast
 * whose buttons can resubmit with extra parameters; otherwise, after a two-second delay, the
 * screen either reopens scan capture or just finishes. A signer list is loaded on create and fills
 * a three-column grid used by the photo outbound request.
 */
package com.valdanor.station.pop_repo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.pop_repo.component.FoundationComponent;
import com.valdanor.station.pop_repo.component.PhotoComponent;
import com.valdanor.station.pop_repo.dialog.MultiPackageDialog;
import com.valdanor.station.pop_repo.entity.PopItemInfoEntity;
import com.valdanor.station.pop_repo.entity.PopReturnStatus;
import com.valdanor.station.report.ReportTypes;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.ItemSpacingDecoration;
import com.valdanor.station.scan_component.MultiSignerAdapter;
import com.valdanor.station.scan_component.PopRepoEntity;
import com.valdanor.station.scan_component.entity.SignerItem;
import com.valdanor.station.scan_component.entity.SignerListResponse;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.toast.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own TextWatcher for the waybill input and its own click listener for the confirm
 * and close views. Every other button is bound to a method reference or an inline listener in
 * initViews and showPhotoConfirm.
 */
public class PopRepoCaptureActivity extends BaseStationActivity implements TextWatcher, View.OnClickListener {

    private EditTextWithDelete waybillInput;
    private TextView errorText;
    private LinearLayout photoLayout;
    private ImageView photoView;
    private TextView captureHintText;
    private TextView rescanButton;
    private TextView confirmReceiveButton;
    private TextView hintText;
    private TextView confirmButton;
    private RelativeLayout pickupInfoLayout;
    private TextView mobileText;
    private TextView receiverNameText;
    private TextView waybillCodeText;
    private TextView pickupCodeText;
    private TextView wpNameText;
    private ViewGroup closeView;
    /**
     * True when the intent extra "pop_mode" equals 1. An OCR waybill is then submitted directly
     * instead of being queried first. It is switched off when the outbound result type is 2, so
     * the screen falls back to manual confirmation.
     */
    private boolean popMode;
    /**
     * Starts true, and beforeContentLoad sets it false when a valid frame or usable OCR text
     * exists. Each submit snapshots it before sending, because both response and failure callbacks
     * reset it to true. The snapshot is what gets passed to photo reporting and upload.
     */
    private boolean canOutPhoto = true;
    private View confirmBar;

    /**
     * The next four fields are filled from an outbound result. openScanCapture forwards all four
     * to the next scan page only when both contentPackage and displayPackage are non-empty.
     */
    private String contentPackage;
    private String displayPackage;
    private int packageCount;
    private ArrayList<String> pickupList;

    /**
     * A single dialog instance shown for multi-package answers. Its confirm listener, set in
     * initViews, resubmits the waybill with the chosen package id.
     */
    private MultiPackageDialog multiPackageDialog = new MultiPackageDialog();

    private PhotoComponent photoOutHelper;
    private FoundationComponent monitorHelper;

    /**
     * Built from the intent extras "historyClick" and "isMultiPickUp" and passed to ordinary
     * waybill submits. submitWaybillOut maps reason, message and returned to package_id,
     * history_click and pickup_multi_pkg_out_confirm. A toast button can overwrite its message,
     * and later submits then carry the new value.
     */
    private PopReturnStatus historyEntity = new PopReturnStatus();
    /**
     * A value of 1 shows the confirm bar with the sign label. It also makes photo outbound send
     * extend_type "6" instead of "5" and keeps the screen open after an unsuccessful photo
     * outbound.
     */
    private int pageFrom;

    private View signerToggleView;
    private RecyclerView signerRecycler;
    private ImageView signerArrow;
    private TextView signerExpandLabel;
    private MultiSignerAdapter signerAdapter;
    /**
     * Description of the selected signer. It is sent as "signer" with every photo outbound
     * request, including resubmits, whenever it is non-empty.
     */
    private String signerName;
    /**
     * Replaced by each successful signer list load and null before the first one, in which case
     * showSignerPopup logs and returns without touching the grid.
     */
    public List<SignerItem> signerList;
    private String dataVersion;

    /**
     * Cleared at the start of every waybill submit and set only by result types 4 and 5. When it
     * is non-null, openScanCapture adds the editTemporary flag and the waybill code to the next
     * scan page.
     */
    private PopRepoEntity.PackageInfoForEdit editPackageInfo;

    /**
     * Taken from each successful outbound result and forced true for result type 1. It is
     * forwarded to scan capture together with the package display fields.
     */
    private boolean multiUser = false;

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.capture_pop_repo;
    }

    @Override
    public void initViews() {
        confirmButton = findViewById(R.id.tv_confirm);
        errorText = findViewById(R.id.error_text);
        pickupInfoLayout = findViewById(R.id.pickup_info);
        mobileText = findViewById(R.id.mobile_text);
        receiverNameText = findViewById(R.id.receiver_name_text);
        waybillCodeText = findViewById(R.id.waybill_code);
        pickupCodeText = findViewById(R.id.pickup_code);
        wpNameText = findViewById(R.id.wp_name_text);
        NullSafeOps.setText((TextView) findViewById(R.id.pickup_code_text), "取件码");
        // Assigns captureHintText inline from the title layout's own title label. The label is
        // later switched to the confirm-package text by handleWaybillFromOcr and by result type 2.
        NullSafeOps.setText(captureHintText = ((ConstraintLayout) findViewById(R.id.pop_repo_title_layout)).findViewById(R.id.title_label), "拍照出库");
        closeView = findViewById(R.id.close_view);
        waybillInput = findViewById(R.id.waybill_input);
        photoView = findViewById(R.id.iv_photo);
        // Clears any image on the photo view. The real bitmap is set later by the OCR,
        // photo-confirm or rescan paths.
        NullSafeOps.setImageResource(photoView, 0);
        confirmButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
        photoLayout = findViewById(R.id.photo_confirm_layout);
        // The photo confirm area starts hidden. The hint click or showPhotoConfirm reveals it, and
        // onConfirmReceiveClick hides it again.
        photoLayout.setVisibility(View.INVISIBLE);
        rescanButton = findViewById(R.id.rescan_btn);
        confirmReceiveButton = findViewById(R.id.confirm_receive_btn);
        hintText = findViewById(R.id.tv_hint);
        confirmBar = findViewById(R.id.confirm_bar);

        signerToggleView = findViewById(R.id.signer_toggle);
        signerRecycler = findViewById(R.id.signer_recycler);
        signerAdapter = new MultiSignerAdapter();
        signerRecycler.setAdapter(signerAdapter);
        signerRecycler.addItemDecoration(new ItemSpacingDecoration());
        // Three signer cells per row. In the collapsed state showSignerPopup caps the list at nine
        // items, which is three rows.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        signerRecycler.setLayoutManager(layoutManager);
        signerArrow = findViewById(R.id.signer_arrow);
        signerExpandLabel = findViewById(R.id.signer_expand_label);
        signerToggleView.setOnClickListener(this::onToggleSignerClick);

        // Swaps the scan container for the photo confirm area. onConfirmReceiveClick performs the
        // reverse swap.
        hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NullSafeOps.setVisibility(findViewById(R.id.scan_container), View.INVISIBLE);
                photoLayout.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.INVISIBLE);
            }
        });

        // This listener is replaced by showPhotoConfirm when the intent carries a package id, so
        // in that mode the button submits photo outbound instead.
        confirmReceiveButton.setOnClickListener(this::onConfirmReceiveClick);

        rescanButton.setOnClickListener(this::onRescanClick);

        // The chosen package id becomes the reason of a fresh status object. The resubmit
        // therefore sends package_id and a false multi-pickup flag, but none of the intent's
        // history click text.
        multiPackageDialog.setConfirmListener(new MultiPackageDialog.OnPackageConfirmListener() {
            @Override
            public void onPackageConfirmed(String modeId) {
                PopReturnStatus historyEntity = new PopReturnStatus();
                historyEntity.reason = modeId;
                submitWaybillOut(waybillInput.getCurrentText(), null, historyEntity);
            }
        });
    }

    @Override
    public void beforeContentLoad() {
        // Both helpers must exist before the setPendingImage call below, and the submit callbacks
        // later report through them.
        photoOutHelper = new PhotoComponent(this, null, null);
        monitorHelper = new FoundationComponent(this);

        waybillInput.addTextWatcher(this);
        Intent intent = getIntent();
        popMode = intent.getIntExtra("pop_mode", 0) == 1;
        pageFrom = intent.getIntExtra("pageFrom", 0);

        historyEntity.message = getIntent().getStringExtra("historyClick");
        historyEntity.returned = getIntent().getBooleanExtra("isMultiPickUp", false);

        String ocrResult = null;
        Bitmap bitmap = null;
        // The result and frame come from a shared OCR cache. The result is cleared further down so
        // a later visit does not reuse it, while the frame's bitmap stays until onDestroy clears
        // it.
        ScanResult2 result = OcrCache.getResult();
        ImageItem2 frame = OcrCache.getFrame();
        if (frame != null) {
            bitmap = frame.bitmap;
        }
        photoOutHelper.setPendingImage(frame);

        // 初始化拍照标志位
        canOutPhoto = (frame == null || !frame.isValid()) &&
                (result == null || result.ocrResult == null
                || (TextUtils.isEmpty(result.ocrResult.waybillCode) && TextUtils.isEmpty(result.ocrResult.ocrTexts)));

        // A recognised code is used only when the frame's bitmap is usable. A code arriving with a
        // missing or unusable bitmap is ignored, and the user must type the code instead.
        if (result != null && result.ocrResult != null && result.ocrResult.waybillCode != null && ImageUtils.isBitmapUsable(bitmap)) {
            ocrResult = result.ocrResult.waybillCode;
        }
        if (ocrResult != null) {
            if (popMode) {
                handlePopFromOcr(ocrResult, bitmap);
            } else {
                handleWaybillFromOcr(ocrResult, bitmap);
            }
        }
        OcrCache.clearResult();

        waybillInput.hideScanIcon();

        // Binds the keyboard action of the inner edit text, so pressing done triggers a package
        // info query.
        KeyListenerBinder.bindEditorAction(waybillInput.getEditText(), this::onEditorAction);

        waybillInput.requestFocus();
        // A non-empty "packageId" extra switches to photo confirm. The bitmap here may be null if
        // the cache held no frame.
        String packageId = intent.getStringExtra("packageId");
        if (!TextUtils.isEmpty(packageId)) {
            showPhotoConfirm(packageId, bitmap);
        }
        // 拍照签收
        if (pageFrom == 1) {
            NullSafeOps.setVisibility(confirmBar, View.VISIBLE);
            NullSafeOps.setText(confirmReceiveButton, "确认签收");
        } else {
            NullSafeOps.setVisibility(confirmBar, View.GONE);
        }
    }

    /**
     * Hides the input, error and pickup views and shows only the photo. It then rebinds the
     * confirm-receive button so that a tap posts photo outbound for this package id.
     */
    private void showPhotoConfirm(final String packageId, Bitmap bitmap) {
        NullSafeOps.setVisibility(findViewById(R.id.scan_container), View.INVISIBLE);
        photoLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.INVISIBLE);
        waybillInput.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.GONE);
        pickupInfoLayout.setVisibility(View.GONE);
        photoView.setImageBitmap(bitmap);

        NullSafeOps.setText(confirmReceiveButton, "确认出库");
        confirmReceiveButton.setOnClickListener(v -> onConfirmPhotoOut(packageId, v));
    }

    /**
     * Runs only while the experiment flag is on, which it is by default. It marks the first
     * non-null signer with a non-empty description as selected and records its name, leaving all
     * others unchanged. Example: for entries null, "" and "A", the entry "A" is chosen. The flag
     * is set on the list items themselves, so the grid shows the selection once it is given that
     * list.
     */
    private void selectDefaultSigner(List<SignerItem> signers) {
        if (!AbTest.isTrue("ab_station_default_select_50800", true)) return;
        if (signers == null || signers.isEmpty()) return;
        Iterator iterator = NullSafeOps.iterator(signers);
        while (iterator.hasNext()) {
            SignerItem item = (SignerItem) iterator.next();
            if (item == null || TextUtils.isEmpty(item.description)) continue;
            item.selected = true;
            signerName = item.description;
            break;
        }
    }

    /**
     * finished true means the expanded state. Collapsed with nine or more signers, the first nine
     * non-null ones are shown and no custom entry appears. In every other case the full list is
     * shown plus a trailing custom entry flagged checked. Example: twelve signers collapsed shows
     * nine cells; five signers collapsed shows five plus the custom entry.
     */
    private void showSignerPopup(boolean finished) {
        if (signerList == null) {
            Logger.i("PopRepoCaptureActivity", "no signerList");
            return;
        }
        List<SignerItem> data = new ArrayList<>();
        if (!finished && NullSafeOps.size(signerList) >= 9) {
            Iterator iterator = NullSafeOps.iterator(signerList);
            while (iterator.hasNext()) {
                SignerItem item = (SignerItem) iterator.next();
                if (item != null) {
                    if (NullSafeOps.size(data) < 9) {
                        data.add(item);
                    }
                }
            }
        } else {
            data.addAll(signerList);
            SignerItem item = new SignerItem("自定义", false);
            item.checked = true;
            data.add(item);
        }
        // Picking an item whose checked flag is set opens the signer list page with request code
        // 1500, passing the data version and the full list. onActivityResult then reloads the list
        // expanded. Any other pick just records its description as the signer.
        signerAdapter.setData(data, new MultiSignerAdapter.OnSignerSelectListener() {
            @Override
            public void onSignerSelected(SignerItem item) {
                if (item.checked) {
                    Bundle bundle = new Bundle();
                    bundle.putString("data_version", dataVersion);
                    bundle.putSerializable("signer_list", (Serializable) signerList);
                    Router.build("signer_list_page")
                            .with(bundle)
                            .requestCode(1500)
                            .go(PopRepoCaptureActivity.this);
                } else {
                    signerName = item.description;
                }
            }
        });
        signerAdapter.notifyDataSetChanged();
    }

    /**
     * Posts with empty parameters; a failure gets only the base handling. On success it stores the
     * list and version and preselects a default. With showPopup false it resets the label and
     * arrow to collapsed. With showPopup true it expands only if currently collapsed, which keeps
     * the label in step with the grid rebuilt below.
     */
    public void loadSignerList(boolean showPopup) {
        HashMap params = new HashMap();
        RequestUtil.postWithParams("/api/orion/basic/signer_list/query", null, params, new JsonCallback<SignerListResponse>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                super.onFailure(errCode, errMsg);
            }

            @Override
            public void onSuccess(int statusCode, SignerListResponse response) {
                handleResponse(statusCode, (SignerListResponse) response);
            }

            public void handleResponse(int statusCode, SignerListResponse response) {
                super.onSuccess(statusCode, response);
                if (response == null) return;
                GlobalToastUtils.show(response, PopRepoCaptureActivity.this);
                SignerListResponse.SignerListResult result = response.result;
                if (result == null) return;
                PopRepoCaptureActivity.this.signerList = result.signerList;
                selectDefaultSigner(PopRepoCaptureActivity.this.signerList);
                dataVersion = result.dataVersion;
                if (!showPopup) {
                    NullSafeOps.setText(signerExpandLabel, "展开");
                    signerArrow.setRotation(180.0f);
                } else {
                    if (TextUtils.equals(signerExpandLabel.getText(), "展开")) {
                        NullSafeOps.setText(signerExpandLabel, "收起");
                        signerArrow.setRotation(0.0f);
                    }
                }
                showSignerPopup(showPopup);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Any edit hides the previous error and pickup details. Confirm stays enabled only while the
     * input is non-empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        errorText.setVisibility(View.GONE);
        pickupInfoLayout.setVisibility(View.GONE);
        confirmButton.setEnabled(!TextUtils.isEmpty(s));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Request 700 comes from the rescan page: the new frame is read back from the OCR cache and
     * becomes both the pending upload image and the displayed photo. Request 1500 comes from the
     * signer page and reloads the list expanded. Both require RESULT_OK, non-null data and a live
     * activity.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 700 && data != null && !isDestroyed()) {
                // 获取图片
                ImageItem2 imageItem = OcrCache.getFrame();
                photoOutHelper.setPendingImage(imageItem);
                if (imageItem != null && imageItem.bitmap != null) {
                    photoView.setImageBitmap(imageItem.bitmap);
                }
            } else if (requestCode == 1500 && data != null && !isDestroyed()) {
                loadSignerList(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps arriving inside the throttle window are dropped, so a quick double tap cannot post
        // two outbound requests.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_confirm) {
            // 点击确认按钮
            submitWaybillOut(waybillInput.getCurrentText(), null, historyEntity);
        } else if (id == R.id.close_view) {
            // 关闭
            finish();
        }
    }

    /**
     * Only the done action starts a package query. That action returns false and every other
     * action returns true.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String waybillCode = waybillInput.getCurrentText();
            queryPackageInfo(waybillCode);
            return false;
        }
        return true;
    }

    private void onConfirmPhotoOut(String packageId, View v) {
        submitPhotoOut(packageId, null);
    }

    /**
     * Opens scan capture in rescan mode with scanMode 2. The result returns under request code 700
     * and replaces the pending image.
     */
    private void onRescanClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("scanMode", 2);
        bundle.putBoolean("rescan", true);
        Router.build("scan_capture")
                .with(bundle)
                .requestCode(700)
                .go(this);
    }

    /**
     * Reverses the hint click: it shows the scan container again and hides the photo area.
     */
    private void onConfirmReceiveClick(View v) {
        // 确认签收按钮
        NullSafeOps.setVisibility(findViewById(R.id.scan_container), View.VISIBLE);
        photoLayout.setVisibility(View.INVISIBLE);
        hintText.setVisibility(View.VISIBLE);
    }

    /**
     * Flips the label and arrow. finished becomes true only on the move from collapsed to
     * expanded, so the grid then shows the full list with the custom entry.
     */
    private void onToggleSignerClick(View v) {
        boolean finished = false;
        if (TextUtils.equals(signerExpandLabel.getText(), "展开")) {
            NullSafeOps.setText(signerExpandLabel, "收起");
            finished = true;
            signerArrow.setRotation(0.0f);
        } else {
            NullSafeOps.setText(signerExpandLabel, "展开");
            signerArrow.setRotation(180.0f);
        }
        showSignerPopup(finished);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the signer list collapsed; the first default selection happens on this load.
        loadSignerList(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the cached bitmap that was read in beforeContentLoad and onActivityResult.
        OcrCache.clearBitmap();
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Shows the photo_out setting reminder only when the intent was built with the "setting"
        // extra, which openScanCapture puts on the scan page it opens.
        if (intent != null && intent.getBooleanExtra("setting", false)) {
            BasicSettingManager.bindSettingReminder((ViewGroup) findViewById(R.id.main_container), "photo_out");
        }
    }

    /**
     * Hides the scan input and submits straight away using the intent's history status.
     */
    public void handlePopFromOcr(String number, Bitmap bitmap) {
        NullSafeOps.setVisibility(findViewById(R.id.scan_container), View.INVISIBLE);
        hintText.setVisibility(View.INVISIBLE);
        photoView.setImageBitmap(bitmap);
        submitWaybillOut(number, null, historyEntity);
    }

    /**
     * Opens a new scan capture page and finishes this one, so each completed or failed outbound
     * cycle replaces this screen. Multi-user package extras go along only when both package
     * strings are set; edit info adds its own flag.
     */
    private void openScanCapture(String number) {
        Bundle bundle = new Bundle();
        bundle.putInt("scanMode", 2);
        bundle.putBoolean("setting", true);
        PLog.i("PopRepoCaptureActivity", "content: %s, display: %s, multiUser: %s", contentPackage, displayPackage,
                multiUser);
        if (!TextUtils.isEmpty(contentPackage) && !TextUtils.isEmpty(displayPackage)) {
            bundle.putBoolean("multiUser", multiUser);
            bundle.putString("displayPackage", displayPackage);
            bundle.putString("contentPackage", contentPackage);
            bundle.putString("waybillCodePop", number);
            bundle.putInt("packageCount", packageCount);
            bundle.putStringArrayList("pickupList", pickupList);
        }
        if (editPackageInfo != null) {
            bundle.putBoolean("editTemporary", true);
            bundle.putString("waybillCodePop", number);
        }
        Router.build("scan_capture").with(bundle).go(this);
        finish();
    }

    /**
     * Fills the input with the recognised code and queries its details. The user then confirms
     * through the confirm button.
     */
    public void handleWaybillFromOcr(String number, Bitmap bitmap) {
        hintText.setVisibility(View.VISIBLE);
        NullSafeOps.setVisibility(findViewById(R.id.scan_container), View.VISIBLE);
        photoView.setImageBitmap(bitmap);
        waybillInput.setText(number);
        queryPackageInfo(number);
        NullSafeOps.setText(captureHintText, "确认包裹信息");
    }

    /**
     * An empty code is logged and dropped before any request is made. extend_type is sent as the
     * number 4 here, while submitWaybillOut sends the string "4".
     */
    private void queryPackageInfo(final String waybillCode) {
        Map<String, Object> params = new HashMap();
        if (TextUtils.isEmpty(waybillCode)) {
            PLog.i("PopRepoCaptureActivity", "waybillCode is null");
            return;
        }
        NullSafeOps.put(params, "waybill_code", waybillCode);
        NullSafeOps.put(params, "extend_type", 4);
        RequestUtil.postJsonMap("/api/orion/op/package/pre/out", null, params, new JsonCallback<PopItemInfoEntity>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                super.onFailure(errCode, errMsg);
                // Failures only show the server message. The input stays as it is, so the user can
                // retry.
                ToastUtil.showTextCentered(errMsg);
            }

            @Override
            public void onSuccess(int statusCode, PopItemInfoEntity response) {
                handleResponse(statusCode, (PopItemInfoEntity) response);
            }

            public void handleResponse(int statusCode, PopItemInfoEntity response) {
                super.onSuccess(statusCode, response);
                // A missing or empty result list does not block the flow: the waybill is submitted
                // directly instead.
                if (response == null || response.result == null || NullSafeOps.size(response.result) == 0) {
                    Logger.i("PopRepoCaptureActivity", "response is null, just return");
                    submitWaybillOut(waybillCode, null, historyEntity);
                    return;
                }

                // Prefers the first item that can go out and otherwise falls back to the first
                // item. Example: for items [false, true, true], the second item is chosen.
                PopRepoEntity.PopItemInfo popItemInfo = null;
                Iterator iterator = NullSafeOps.iterator(response.result);
                while (iterator.hasNext()) {
                    PopRepoEntity.PopItemInfo info = (PopRepoEntity.PopItemInfo) iterator.next();
                    if (info.canOut) {
                        popItemInfo = info;
                        break;
                    }
                }
                if (popItemInfo == null) {
                    popItemInfo = NullSafeOps.get(response.result, 0);
                }

                // The success flag is unwrapped through an optional. With success, more than one
                // item opens the package picker. A single item shows either its marked words as an
                // error or its receiver and pickup details. Without success the code submits
                // directly, leaving the server to report the reason.
                if (UnboxGuard.unboxBoolean((Boolean) ConsumerUtil.Optional.of((PopItemInfoEntity) response).map((f) -> {
                    return f.success;
                }).map(Boolean::valueOf).get()) && popItemInfo != null) {
                    if (NullSafeOps.size(response.result) > 1) {
                        multiPackageDialog.setPackages(response.result);
                        multiPackageDialog.show(getSupportFragmentManager(), null);
                    } else {
                        if (!popItemInfo.canOut) {
                            NullSafeOps.setText(errorText, popItemInfo.markedWords);
                            errorText.setVisibility(View.VISIBLE);
                            pickupInfoLayout.setVisibility(View.GONE);
                        } else {
                            errorText.setVisibility(View.GONE);
                            pickupInfoLayout.setVisibility(View.VISIBLE);
                            NullSafeOps.setText(mobileText, popItemInfo.mobile);
                            NullSafeOps.setText(receiverNameText, popItemInfo.name);
                            NullSafeOps.setText(waybillCodeText, popItemInfo.waybillCode);
                            NullSafeOps.setText(pickupCodeText, popItemInfo.pickupCode);
                            NullSafeOps.setText(wpNameText, popItemInfo.wpName);
                        }
                    }
                } else {
                    submitWaybillOut(waybillCode, null, historyEntity);
                }
            }
        });
    }

    /**
     * params null builds the default body from the waybill code; a non-null map, used on resubmit,
     * is copied as-is. The location then adds package_id and history_click only when they are
     * non-empty, and the multi-pickup flag whenever location is non-null. An empty code with no
     * params returns before any request, after the confirm button has been set pressed.
     */
    private void submitWaybillOut(final String waybillCode, Map<String, Object> params, PopReturnStatus location) {
        confirmButton.setPressed(true);
        Map<String, Object> paramsMap = new HashMap();
        if (params == null) {
            if (TextUtils.isEmpty(waybillCode)) {
                PLog.i("PopRepoCaptureActivity", "curNumber is null");
                return;
            }
            NullSafeOps.put(paramsMap, "waybill_code", waybillCode);
            NullSafeOps.put(paramsMap, "device", DeviceUtil2.getDevice());
            NullSafeOps.put(paramsMap, "extend_type", "4");
            NullSafeOps.put(paramsMap, "out_flag", "0");
        } else {
            paramsMap.putAll(params);
        }
        if (location != null) {
            if (!TextUtils.isEmpty(location.reason)) {
                NullSafeOps.put(paramsMap, "package_id", location.reason);
            }
            NullSafeOps.put(paramsMap, "pickup_multi_pkg_out_confirm", location.returned);
            if (!TextUtils.isEmpty(location.message)) {
                NullSafeOps.put(paramsMap, "history_click", location.message);
            }

        }

        // Captured now because both callbacks set canOutPhoto back to true before the photo helper
        // uses the value.
        final boolean tempCanOutPhoto = canOutPhoto;

        // Cleared before sending so that only this response's type 4 or 5 can set edit info for
        // the next scan page.
        editPackageInfo = null;

        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/wb", null, paramsMap, new JsonCallback<PopRepoEntity>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                super.onFailure(errCode, errMsg);
                canOutPhoto = true;
                ToastUtil.showTextCentered(errMsg);
            }

            @Override
            public void onSuccess(int statusCode, PopRepoEntity response) {
                handleResponse(statusCode, (PopRepoEntity) response);
            }

            // Every answer first hides the old error and pickup views and re-arms canOutPhoto. A
            // null response shows a failure toast and reopens scan after two seconds.
            public void handleResponse(int statusCode, PopRepoEntity response) {
                super.onSuccess(statusCode, response);
                try {
                    errorText.setVisibility(View.GONE);
                    pickupInfoLayout.setVisibility(View.GONE);
                    canOutPhoto = true;
                    if (response == null) {
                        ToastUtil.showTextCentered("出库失败");
                        restartScanDelayed(waybillCode);
                        return;
                    }
                    PopRepoEntity.Result result = response.getResult();
                    boolean needRestart = true;
                    // On success, behaviour branches on the result type. Type 2 with display info
                    // opens the package picker, leaves pop mode and returns without scheduling a
                    // restart; the finally block still shows any toast. Type 3 suppresses the
                    // restart. Types 4 and 5 keep edit info. Any other type keeps the result's
                    // content and display strings when both are set, and otherwise clears them and
                    // the input.
                    if ((Boolean) ConsumerUtil.Optional.of((PopRepoEntity) response).map((f) -> {
                        return f.success;
                    }).map(Boolean::valueOf).get() && result != null) {
                        photoOutHelper.reportImageEvent(tempCanOutPhoto, waybillCode, "");
                        multiUser = result.multiUser;
                        errorText.setVisibility(View.GONE);
                        if (result.outBoundResultType == 1) {
                            multiUser = true;
                            if (result.displayInfo != null) {
                                contentPackage = result.displayInfo.queryContent;
                                displayPackage = result.displayInfo.pkgCountDisplay;
                                pickupList = (ArrayList) result.displayInfo.pickupCodeList;
                                packageCount = result.displayInfo.pkgCount;
                            }
                        } else if (result.outBoundResultType == 2) {
                            if (result.displayInfo != null) {
                                multiPackageDialog.setPackages(result.displayInfo.waybillMultiPkgList);
                                multiPackageDialog.show(getSupportFragmentManager(), null);
                                if (popMode) {
                                    popMode = false;
                                    hintText.setVisibility(View.VISIBLE);
                                    findViewById(R.id.scan_container).setVisibility(View.VISIBLE);
                                    waybillInput.setText(waybillCode);
                                }
                                captureHintText.setText("确认包裹信息");
                                return;
                            }
                        } else if (result.outBoundResultType == 3) {
                            needRestart = false;
                        } else if (result.outBoundResultType == 4) {
                            editPackageInfo = result.packageInfoForEdit;
                        } else if (result.outBoundResultType == 5) {
                            editPackageInfo = result.packageInfoForEdit;
                        } else if (!TextUtils.isEmpty(result.content) && !TextUtils.isEmpty(result.display)) {
                            contentPackage = result.content;
                            displayPackage = result.display;
                        } else {
                            contentPackage = null;
                            displayPackage = null;
                            waybillInput.setText("");
                        }

                        if (result.scanOutSuccess) {
                            // Uploads the pending photo as kind 1, keyed by the waybill code, only
                            // when the server reports a scan outbound success.
                            photoOutHelper.uploadPopImageByBitmap(result.getImageName(), 1, waybillCode, tempCanOutPhoto, false);
                        }

                        // These three toast types suppress the automatic restart; the toast's own
                        // callbacks decide what follows.
                        if (response.toast != null && Arrays.asList("11", "10", "20").contains(response.toast.type)) {
                            needRestart = false;
                        }

                        if (needRestart) {
                            restartScanDelayed(waybillCode);
                        }
                        return;
                    }

                    // An unsuccessful answer without a toast shows its error message both inline
                    // and as a toast, then restarts scanning. With a toast present, the finally
                    // block handles it instead.
                    if (response.toast == null) {
                        String errorMsg = response.errorMsg;
                        if (!TextUtils.isEmpty(errorMsg)) {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(errorMsg);
                        }
                        ToastUtil.showTextCentered(response.errorMsg);
                        restartScanDelayed(waybillCode);
                    }
                } catch (Exception e) {
                    PLog.e("PopRepoCaptureActivity", "scanPop error:" + NullSafeOps.getMessage(e));
                } finally {
                    // Runs after every non-null response, including the success and early-return
                    // paths. Button taps go to accept, and the third callback reopens scan after
                    // the delay.
                    if (response != null) {
                        GlobalToastUtils.showWithAllCallbacks(response, PopRepoCaptureActivity.this, data -> accept((SuccessToast.Button) data, response), null, data -> restartScanDelayed(waybillCode));
                    }
                }
            }

            // Button 1001 with ext merges ext into the same map that was just sent and resubmits
            // it with the button's history click. Button 1006 resubmits default parameters with
            // the multi-pickup flag set. Button 1 opens scan capture and then navigates to the
            // button's schema. Any other button restarts scanning. When location is non-null it is
            // changed in place, so the shared history entity keeps the new message.
            public void accept(SuccessToast.Button button, PopRepoEntity response) {
                if (button == null) {
                    return;
                }
                if (button.event_type == 1001 && response.toast != null && response.toast.ext != null) {
                    try {
                        Map<String, Object> ext = JsonUtil.toStringObjectMap(response.toast.ext);
                        paramsMap.putAll(ext);
                    } catch (Exception e) {
                        PLog.e("PopRepoCaptureActivity", e);
                    }
                    PopReturnStatus history = location;
                    if (location == null) {
                        history = new PopReturnStatus();
                    }
                    history.message = JSONFormatUtils.toJson(button.history_click);
                    submitWaybillOut(waybillCode, paramsMap, history);
                } else if (button.event_type == 1006) {
                    PopReturnStatus history = location;
                    if (location == null) {
                        history = new PopReturnStatus();
                    }
                    history.message = JSONFormatUtils.toJson(button.history_click);
                    history.returned = true;
                    submitWaybillOut(waybillCode, null, history);
                } else if (button.event_type == 1) {
                    openScanCapture(waybillCode);
                    RouteNavigator.getInstance().navigateByUrl(PopRepoCaptureActivity.this, button.schema);
                } else {
                    restartScanDelayed(waybillCode);
                }
            }
        });
    }

    /**
     * Mirrors submitWaybillOut but keys the request on the package id. extend_type is "6" when
     * pageFrom is 1 and "5" otherwise. The signer is added on both first sends and resubmits, and
     * success or failure ends in a delayed finish instead of a scan restart.
     */
    private void submitPhotoOut(final String packageId, Map<String, Object> params) {
        Map<String, Object> paramsMap = new HashMap();
        if (params == null) {
            if (TextUtils.isEmpty(packageId)) {
                PLog.i("PopRepoCaptureActivity", "packageID is null");
                return;
            }
            NullSafeOps.put(paramsMap, "package_id", packageId);
            if (pageFrom == 1) {
                NullSafeOps.put(paramsMap, "extend_type", "6");
            } else {
                NullSafeOps.put(paramsMap, "extend_type", "5");
            }
            NullSafeOps.put(paramsMap, "out_flag", "0");
        } else {
            paramsMap.putAll(params);
        }
        if (!TextUtils.isEmpty(signerName)) {
            NullSafeOps.put(paramsMap, "signer", signerName);
        }
        final boolean tempCanOutPhoto = canOutPhoto;

        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/photo", null, paramsMap, new JsonCallback<PopRepoEntity>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                super.onFailure(errCode, errMsg);
                ToastUtil.showTextCentered(errMsg);
                canOutPhoto = true;
            }

            @Override
            public void onSuccess(int statusCode, PopRepoEntity response) {
                handleResponse(statusCode, (PopRepoEntity) response);
            }

            public void handleResponse(int statusCode, PopRepoEntity response) {
                super.onSuccess(statusCode, response);
                // The monitoring report runs only while its flag is on, which it is by default.
                // params being non-null tells it this request is a toast-driven resubmit.
                if (AbTest.isTrue("ab_monitor_add_5080", true)) {
                    monitorHelper.reportOutboundApi(ReportTypes.OutboundScene.CAPTURE.value, signerName, null, (params != null), tempCanOutPhoto, response);
                }
                try {
                    canOutPhoto = true;

                    if (response == null) {
                        ToastUtil.showTextCentered("出库失败");
                        finishDelayed();
                        return;
                    }
                    // The toast is shown before the result is checked, unlike the waybill path.
                    // Its third callback finishes the screen after the delay.
                    GlobalToastUtils.showWithAllCallbacks(response, PopRepoCaptureActivity.this, data -> accept((SuccessToast.Button) data, response), null, data -> finishDelayed());
                    PopRepoEntity.Result result = response.getResult();
                    // An unsuccessful answer finishes the screen only when there is no toast and
                    // the screen is not in sign mode (pageFrom 1). In sign mode the user stays to
                    // retry.
                    if (!((Boolean) ConsumerUtil.Optional.of((PopRepoEntity) response).map((f) -> {
                        return f.success;
                    }).map(Boolean::valueOf).get()) || result == null) {
                        if (response.toast == null && pageFrom != 1) {
                            finishDelayed();
                        }
                        return;
                    }
                    // Reports the photo event keyed by package id and uploads the image as kind 2
                    // on scan outbound success.
                    photoOutHelper.reportImageEvent(tempCanOutPhoto, "", packageId);
                    if (result.scanOutSuccess) {
                        photoOutHelper.uploadPopImageByBitmap(result.getImageName(), 2, packageId, tempCanOutPhoto, false);
                    }

                    // The same three toast types that suppress the waybill restart also keep this
                    // screen open. Any other toast, or none, finishes it after the delay.
                    if (response.toast == null || response.toast.type == null
                            || !Arrays.asList("11", "10", "20").contains(response.toast.type)) {
                        finishDelayed();
                    }
                } catch (Exception e) {
                    Logger.e("PopRepoCaptureActivity", e);
                }
            }

            // Button 1001 with ext resubmits with ext merged into the sent map, so the signer and
            // package id carry over. Any other button finishes after the delay, first navigating
            // to the schema when the type is 1.
            public void accept(SuccessToast.Button button, PopRepoEntity response) {
                if (button == null) {
                    return;
                }
                if (button.event_type == 1001 && response.toast != null && response.toast.ext != null) {
                    try {
                        Map<String, Object> ext = JsonUtil.toStringObjectMap(response.toast.ext);
                        paramsMap.putAll(ext);
                    } catch (Exception e) {
                        PLog.e("PopRepoCaptureActivity", NullSafeOps.getMessage(e));
                    }
                    submitPhotoOut(packageId, paramsMap);
                } else {
                    if (button.event_type == 1) {
                        RouteNavigator.getInstance().navigateByUrl(PopRepoCaptureActivity.this, button.schema);
                    }
                    finishDelayed();
                }
            }
        });
    }

    /**
     * Posts finish to the UI thread after 2000 ms, which leaves the result toast visible before
     * the screen closes.
     */
    private void finishDelayed() {
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PopRepoCaptureActivity#delayFinish", new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * After the same 2000 ms delay this calls openScanCapture, which opens a new scan page and
     * finishes this one.
     */
    private void restartScanDelayed(final String waybillCode) {
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PopRepoCaptureActivity#restartScanDelay", new Runnable() {
            @Override
            public void run() {
                openScanCapture(waybillCode);
            }
        }, 2000);
    }
}
