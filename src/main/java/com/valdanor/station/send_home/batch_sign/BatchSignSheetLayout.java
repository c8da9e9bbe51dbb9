/*
 * Drives the bottom sheet of a batch-sign screen: it shows the current package, counts of waybill
 * and environment images, and a grid of signers, and it highlights submit only when a waybill
 * image, an environment image and a signer are all present. Scan and capture results come in
 * through showPackInfo, showOutlinePackInfo, onEnvImageCaptured and updateWaybillImage. These hand
 * images to a SignImageUploader, and its callbacks post thumbnail loads to the UI thread.
 * refreshView rebuilds every count and image from the shared BatchSignStore sign list, and
 * choosing a signer writes that choice back into the same list. The context must be an Activity,
 * because several paths cast it.
 */
package com.valdanor.station.send_home.batch_sign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.connectivity.util.NetworkStatus;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.app_toast.utils.ToastHelper;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.ItemSpacingDecoration;
import com.valdanor.station.scan_component.MultiSignerAdapter;
import com.valdanor.station.scan_component.entity.SignerItem;
import com.valdanor.station.scan_component.entity.SignerListResponse;
import com.valdanor.station.scan_component.entity.SignerListResponse.SignerListResult;
import com.valdanor.station.send_home.SendHomeData.PackageItem;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Besides the view references, it keeps the counters normalCount and envCount, which follow the
 * store's sign list, and selectedPlace, the chosen signer description that gates the submit
 * button.
 */
public class BatchSignSheetLayout {

    private ViewGroup packInfoLayout, packInfoContainer;
    // main views
    private ConstraintLayout topImageContainer, envImageContainer;
    private ImageView topImage, envImage;
    private TextView packNameText, packPhoneText, packAddressText, waybillText, packInfoButton, envCountText, captureButton;
    private TextView countText;
    // 展开 按钮
    private View expandButton;
    /**
     * Filled from the cached signer config or the latest server response; refreshSignerList
     * renders it and adds a custom entry when the grid is expanded or holds fewer than three
     * signers.
     */
    public List<SignerItem> signerList;
    private RecyclerView signerRecyclerView;
    private MultiSignerAdapter signerAdapter;
    // 展开
    private ImageView expandArrow;
    private TextView expandText;
    private Context context;
    private TextView submitButton;
    private BatchSignSheetListener listener;
    private SignImageUploader packUploader;
    /**
     * Waybill images in the current batch; each valid scan adds one, refreshView sets it to the
     * store's count and reset sets it to zero.
     */
    private int normalCount = 0;
    /**
     * Environment images in the current batch; onCaptureClick refuses further captures once this
     * reaches 3.
     */
    private int envCount = 0;
    private TextView emptyHintText;
    /**
     * Description of the chosen signer; it is stamped onto package items and is required before
     * submit can be highlighted.
     */
    private String selectedPlace;
    /**
     * Passed to the signer list page; while it is empty, tapping the custom entry reloads the
     * signer list instead of opening that page.
     */
    private String dataVersion;
    private View packDivider;
    /**
     * Read once in the constructor; when true the cached signer config is loaded up front,
     * otherwise refreshSignerList loads it only in offline mode.
     */
    private boolean abSignerCacheEnabled;

    /**
     * onDataRefreshed fires at the end of refreshView, onSelectionChanged after reset and after a
     * batch sign result, and onCaptureRequested once a capture tap passes its checks.
     */
    public interface BatchSignSheetListener {
        void onDataRefreshed();

        void onSelectionChanged(boolean hasSelection);

        void onCaptureRequested();
    }

    /**
     * Binds every view from the given root and wires the click handlers; the package area, both
     * count labels and the submit highlight start hidden or off.
     */
    public BatchSignSheetLayout(Context context, View view, BatchSignSheetListener listener) {
        this.packUploader = new SignImageUploader();
        this.context = context;
        this.listener = listener;

        packInfoLayout = view.findViewById(R.id.fl_container_pack_info);
        // Stays hidden until the first package is shown, and that same moment triggers the first
        // signer list load.
        packInfoLayout.setVisibility(View.GONE);
        // pack list expand button
        expandButton = view.findViewById(R.id.expand_button);
        // signer recyclerview
        signerRecyclerView = view.findViewById(R.id.signer_recyclerview);
        signerAdapter = new MultiSignerAdapter();
        signerRecyclerView.setAdapter(signerAdapter);
        signerRecyclerView.addItemDecoration(new ItemSpacingDecoration());
        // Three-column grid; the collapsed list built in refreshSignerList also holds at most
        // three entries.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        signerRecyclerView.setLayoutManager(layoutManager);
        // expand icons
        expandArrow = view.findViewById(R.id.expand_arrow);
        expandText = view.findViewById(R.id.expand_text);
        // expand button click
        expandButton.setOnClickListener(this::togglePackList);

        // pack info container of 4 texts
        packInfoContainer = view.findViewById(R.id.ll_pack_info);
        packInfoContainer.setVisibility(View.GONE);
        packNameText = view.findViewById(R.id.tv_user_name);
        packPhoneText = view.findViewById(R.id.tv_user_phone);
        packAddressText = view.findViewById(R.id.tv_user_address);
        waybillText = view.findViewById(R.id.tv_wayno);
        packInfoButton = view.findViewById(R.id.btn_pack_info);
        packInfoButton.setOnClickListener(v -> onPackInfoClick(context, v));
        // hint text
        emptyHintText = view.findViewById(R.id.tv_empty_hint);
        packDivider = view.findViewById(R.id.divider_pack_summary_top);
        topImageContainer = view.findViewById(R.id.cl_top_img);
        // One provider shared by both thumbnail containers; it rounds the corners by 4 dp
        // converted to pixels, and setClipToOutline makes the image follow that rounded shape.
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ScreenUtil.dip2px(4f));
            }
        };
        topImageContainer.setOutlineProvider(viewOutlineProvider);
        topImageContainer.setClipToOutline(true);
        // Both thumbnails open the batch_sign_images route: this one passes is_env false, the
        // environment one passes true.
        topImageContainer.setOnClickListener(v -> openOutlineImages(context, v));
        topImage = view.findViewById(R.id.iv_top_img);
        countText = view.findViewById(R.id.tv_top_count);
        countText.setVisibility(View.GONE);
        envImageContainer = view.findViewById(R.id.cl_signin_env_image);
        envImageContainer.setOutlineProvider(viewOutlineProvider);
        envImageContainer.setClipToOutline(true);
        envImageContainer.setOnClickListener(v -> openSignImages(context, v));
        envImage = view.findViewById(R.id.iv_signin_env_image);
        envCountText = view.findViewById(R.id.tv_env_image_count);
        envCountText.setVisibility(View.GONE);

        // capture button
        captureButton = view.findViewById(R.id.tv_capture_btn);
        captureButton.setOnClickListener(v -> onCaptureClick(context, v));
        // submit button
        submitButton = view.findViewById(R.id.tv_sign_submit);
        // An unselected submit button means not ready; onSubmitClick then names the missing
        // requirement instead of submitting.
        submitButton.setSelected(false);
        submitButton.setOnClickListener(v -> onSubmitClick(context, v));

        // ab for signer cache
        // true default
        abSignerCacheEnabled = AbTest.isTrue("ab_set_default_select_50800", true);
        if (abSignerCacheEnabled) {
            SignerListResult signerListResult = BatchSignStore.getInstance().loadSignerConfig();
            if (signerListResult != null) {
                dataVersion = signerListResult.dataVersion;
                signerList = signerListResult.signerList;
                PLog.i(TAG, "load signer cache success");
            }
        }
    }

    /**
     * Offline variant: it shows only the waybill number and hides name, phone, address and the
     * detail button. A null item is logged and ignored.
     */
    public void showOutlinePackInfo(PackageItem item, ScanResult2 scanResult) {
        if (item == null) {
            PLog.e(TAG, "showPackageInfoWhileOutline info is null");
            return;
        }
        emptyHintText.setVisibility(View.GONE);
        NullSafeOps.safeSetVisibility(packDivider, View.VISIBLE);
        packInfoContainer.setVisibility(View.VISIBLE);
        // 运单号
        NullSafeOps.safeSetText(waybillText, "运单号：" + item.waybillCode);
        // The waybill code is kept as the view tag so that updateBottomImage can tell whether a
        // re-shot image belongs to the package on screen.
        waybillText.setTag(item.waybillCode);
        // btn set invisible
        packInfoButton.setVisibility(View.GONE);
        packAddressText.setVisibility(View.GONE);
        packNameText.setVisibility(View.GONE);
        packPhoneText.setVisibility(View.GONE);
        // 更新 包裹之上的拍照图片
        if (scanResult != null && scanResult.image != null && scanResult.image.isValid()) {
            countText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(countText, "" + (++normalCount));
            if (!TextUtils.isEmpty(selectedPlace)) {
                // The current signer choice and the time are stamped on the item before the
                // uploader gets it; with no choice yet, the item keeps whatever signer it had.
                item.signer = selectedPlace;
            }
            // set time
            item.time = TimeStamp.getRealLocalTimeV2();
            packUploader.processSignImage(item, scanResult.image, (savePath) -> updateOutlineImageAsync(savePath));
            // The waybill side is met by the image just added, so submit needs only a place and a
            // visible environment count. For example, a place is chosen and one environment image
            // exists → selected; no place → unselected.
            if (!TextUtils.isEmpty(selectedPlace) && envCountText.getVisibility() == View.VISIBLE) {
                submitButton.setSelected(true);
            } else {
                submitButton.setSelected(false);
            }
        }
        PLog.i(TAG, "showPackInfo, " + item.packageId + ", waybillCode: " + item.waybillCode);
        // When the layout was hidden, this is the first package: show the layout and load signers
        // collapsed.
        if (packInfoLayout.getVisibility() == View.GONE) {
            packInfoLayout.setVisibility(View.VISIBLE);
            loadSignerList(false);
        }
    }

    /**
     * Online variant: it shows customer name, phone and address, hiding each one that is empty.
     * The item is read without a null check.
     */
    public void showPackInfo(PackageItem item, ScanResult2 scanResult) {
        emptyHintText.setVisibility(View.GONE);
        NullSafeOps.safeSetVisibility(packDivider, View.VISIBLE);
        packInfoContainer.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(item.customerName)) {
            packNameText.setVisibility(View.GONE);
        } else {
            NullSafeOps.safeSetText(packNameText, item.customerName);
            packNameText.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(item.mobile)) {
            packPhoneText.setVisibility(View.GONE);
        } else {
            NullSafeOps.safeSetText(packPhoneText, item.mobile);
            packPhoneText.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(item.address)) {
            packAddressText.setVisibility(View.GONE);
        } else {
            packAddressText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(packAddressText, item.address);
        }
        NullSafeOps.safeSetText(waybillText, "运单号：" + item.waybillCode);
        waybillText.setTag(item.waybillCode);
        // The item is stored on the detail button so that onPackInfoClick can pass it to
        // SendBatchSignUtils.showPackageIdentity.
        packInfoButton.setTag(item);
        packInfoButton.setVisibility(View.VISIBLE);
        // 更新main packageInfo 之上的拍照图片
        if (scanResult != null && scanResult.image != null && scanResult.image.isValid()) {
            countText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(countText, "" + (++normalCount));
            if (!TextUtils.isEmpty(selectedPlace)) {
                item.signer = selectedPlace;
            }
            // set time
            item.time = TimeStamp.getRealLocalTimeV2();
            packUploader.processSignImage(item, scanResult.image, (savePath) -> updatePackImageAsync(savePath));
            if (!TextUtils.isEmpty(selectedPlace) && envCountText.getVisibility() == View.VISIBLE) {
                submitButton.setSelected(true);
            } else {
                submitButton.setSelected(false);
            }
        }
        PLog.i(TAG, "showPackInfo, " + item.packageId);
        if (packInfoLayout.getVisibility() == View.GONE) {
            packInfoLayout.setVisibility(View.VISIBLE);
            loadSignerList(false);
        }
    }

    /**
     * Decides by the label text: "展开" becomes "收起" with the arrow at 0°, anything else becomes
     * "展开" with the arrow at 180°. It then redraws the grid expanded or collapsed to match.
     */
    private void togglePackList(View v) {
        boolean isExpanded = true;
        if (TextUtils.equals(expandText.getText(), "展开")) {
            NullSafeOps.safeSetText(expandText, "收起");
            isExpanded = true;
            expandArrow.setRotation(0);
        } else {
            NullSafeOps.safeSetText(expandText, "展开");
            isExpanded = false;
            expandArrow.setRotation(180);
        }
        refreshSignerList(isExpanded);
    }

    /**
     * Posts the thumbnail load to the UI thread, whichever thread the uploader calls back on; this
     * cast is why the context must be an Activity.
     */
    private void updateEnvImageAsync(String savePath) {
        ((Activity) context).runOnUiThread(() -> loadEnvImage(savePath));
    }

    private void updatePackImageAsync(String savePath) {
        ((Activity) context).runOnUiThread(() -> loadPackImage(savePath));
    }

    private void updateOutlineImageAsync(String savePath) {
        ((Activity) context).runOnUiThread(() -> loadTopImage(savePath));
    }

    /**
     * loadPackImage and loadTopImage both draw into topImage; the online and offline paths differ
     * only in which callback they pass to the uploader.
     */
    private void loadPackImage(String uploadUrl) {
        // load main signer image
        GlideUtils.with(context).load(uploadUrl).into(topImage);
    }

    private void loadEnvImage(String uploadUrl) {
        GlideUtils.with(context).load(uploadUrl).into(envImage);
    }

    private void loadTopImage(String uploadUrl) {
        // load outline image to mainpage
        GlideUtils.with(context).load(uploadUrl).into(topImage);
    }

    private void updateImageAsync(String waybillCode, String url) {
        ((Activity) context).runOnUiThread(() -> updateBottomImage(waybillCode, url));
    }

    // update by waybillCode if package is already scanned
    private void updateBottomImage(String waybillCode, String url) {
        PLog.i(TAG, "updateImage, " + waybillCode);
        ToastHelper.showToast((Activity) context, "已扫描过的面单，更新底图成功");
        String bottomTag = (String) waybillText.getTag();
        if (TextUtils.equals(waybillCode, bottomTag)) {
            // update
            GlideUtils.with(context).load(url).into(topImage);
        }
    }

    /**
     * Guards capture taps with the click throttle and the limit of three environment images, then
     * plays the capture sound and asks the listener to capture.
     */
    private void onCaptureClick(Context context, View view) {
        // 快速点击
        if (ClickThrottle.isThrottled()) {
            return;
        }
        // 环境图限制数量
        if (envCount >= 3) {
            ToastUtil.showInActivity((Activity) context, "拍摄失败，最多拍三张环境图");
            return;
        }
        // The sound plays only when a listener exists, because the listener performs the capture
        // itself.
        if (listener != null) {
            if (AbUtils.isAudioPlayOpt()) {
                AudioManager2.getInstance().playByName(context, "capture_pic");
            } else {
                StationAudioPlayer.getInstance().playByName(context, "capture_pic");
            }
            listener.onCaptureRequested();
        }
    }

    /**
     * When ready, it waits for uploads, resets the sheet and, if the store's batch-sign switch is
     * on, submits through openPackImages. When not ready, it toasts the first missing item in this
     * order: waybill scan, environment image, signer.
     */
    private void onSubmitClick(Context context, View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (submitButton.isSelected()) {
            if (!isUploadFinished()) {
                ToastUtil.showInActivity((Activity) context, "有图片正在上传，请稍等");
                return;
            }
            // reset runs first; openPackImages then reads the store's package map, not the views
            // that were just cleared.
            reset(false, selectedPlace);
            if (BatchSignStore.getInstance().getSafeBatchSignEnabled()) {
                openPackImages();
            }
        } else {
            if (countText.getVisibility() == View.GONE) {
                ToastUtil.showInActivity((Activity) context, "请先扫面单后，再继续");
            } else if (envCountText.getVisibility() == View.GONE) {
                ToastUtil.showInActivity((Activity) context, "请先拍环境图后，再继续");
            } else if (TextUtils.isEmpty(selectedPlace)) {
                ToastUtil.showInActivity((Activity) context, "请选择签收方式");
            }
        }
    }

    private static void openSignImages(Context context, View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_env", true);
        Router.build("batch_sign_images").with(bundle).go(context);
    }

    private static void openOutlineImages(Context context, View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_env", false);
        Router.build("batch_sign_images").with(bundle).go(context);
    }

    private void onPackInfoClick(Context context, View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        // Reads the item that showPackInfo stored on this button.
        PackageItem item = (PackageItem) packInfoButton.getTag();
        SendBatchSignUtils.showPackageIdentity(context, item);
    }

    // check if ab for signer cache enabled
    public boolean isAbEnabled() {
        return abSignerCacheEnabled;
    }

    /**
     * Rebuilds the sheet from the store's sign list. It counts environment and non-environment
     * items, keeps the last of each for the thumbnails, and uploads again any item whose uploadUrl
     * is empty or "fail".
     */
    public void refreshView() {
        List<PackageItem> signList = BatchSignStore.getInstance().getSignList();
        PackageItem normalPackage = null;
        PackageItem envPackage = null;
        int imageCount = 0;
        int envCount = 0;

        if (signList != null && NullSafeOps.safeListSize(signList) > 0) {
            Iterator iterator = NullSafeOps.safeListIterator(signList);
            while (iterator.hasNext()) {
                PackageItem item = (PackageItem) iterator.next();
                if (item != null) {
                    // For example, the list [package A, env E1, package B] gives imageCount 2,
                    // envCount 1, normalPackage B and envPackage E1.
                    if (item.env) {
                        envCount++;
                        envPackage = item;
                    } else {
                        imageCount++;
                        normalPackage = item;
                    }
                    // upload again if not uploaded or failed
                    if (TextUtils.isEmpty(item.uploadUrl) || TextUtils.equals(item.uploadUrl, "fail")) {
                        packUploader.uploadImage(item, null, true, "restore");
                    }
                }
            }
        }
        // update pack by normalPackage
        if (normalPackage != null) {
            // Shows the package through the offline or online variant with a null scan result, so
            // no counter is raised, then loads the saved local file straight into the thumbnail.
            if (normalPackage.offline) {
                showOutlinePackInfo(normalPackage, null);
            } else {
                showPackInfo(normalPackage, null);
            }
            GlideUtils.with(context).load(normalPackage.savePath).into(topImage);
            // The signer on the last waybill item becomes the current selection.
            selectedPlace = normalPackage.signer;
        } else {
            // Nothing is stored, so clear the selection, the thumbnail and the package area;
            // submit ends up off because imageCount is 0.
            selectedPlace = null;
            topImage.setBackgroundColor(0x1F000000);
            topImage.setImageDrawable(null);
            packInfoLayout.setVisibility(View.GONE);
            packInfoContainer.setVisibility(View.GONE);
            emptyHintText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetVisibility(packDivider, View.GONE);
        }
        if (listener != null) {
            listener.onDataRefreshed();
        }
        // 面单张数
        if (imageCount > 0) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }
        // The counter fields are set to the store totals, so later scans and captures count on
        // from the restored numbers.
        NullSafeOps.safeSetText(countText, "" + imageCount);
        normalCount = imageCount;
        if (envPackage != null) {
            GlideUtils.with(context).load(envPackage.savePath).into(envImage);
        } else {
            envImage.setBackgroundColor(0x1F000000);
            envImage.setImageDrawable(null);
        }
        // 环境图张数
        if (envCount > 0) {
            envCountText.setVisibility(View.VISIBLE);
        } else {
            envCountText.setVisibility(View.GONE);
        }
        NullSafeOps.safeSetText(envCountText, "" + envCount);
        this.envCount = envCount;
        // 提交按钮状态：环境图 + 面单 + 地点
        if (!TextUtils.isEmpty(selectedPlace) && envCount > 0 && imageCount > 0) {
            submitButton.setSelected(true);
        } else {
            submitButton.setSelected(false);
        }
    }

    private static final String TAG = "BatchSignSheetLayout";

    /**
     * Returns true at once when the upload-limit flag is on, or when the offline flag (default
     * true) is on and the store is offline. Otherwise a null or empty list counts as finished.
     */
    public boolean isUploadFinished() {
        if (AbTest.isTrue("ab_batch_sign_upload_3210", false)) {
            // close limit
            return true;
        }

        if (AbTest.isTrue("ab_fix_offline_interrupt_50300", true) && BatchSignStore.getInstance().getSafeOfflineMode()) {
            return true;
        }

        List<PackageItem> signList = BatchSignStore.getInstance().getSignList();
        if (signList != null && NullSafeOps.safeListSize(signList) > 0) {
            boolean uploaded = false;
            boolean envUploaded = false;
            Iterator iterator = NullSafeOps.safeListIterator(signList);
            while (iterator.hasNext()) {
                PackageItem item = (PackageItem) iterator.next();
                if (item != null) {
                    if (item.env) {
                        if (!TextUtils.isEmpty(item.uploadUrl)) {
                            envUploaded = true;
                        }
                    } else {
                        if (!TextUtils.isEmpty(item.uploadUrl)) {
                            uploaded = true;
                        }
                    }
                }
            }
            // A non-empty list needs at least one environment item and one waybill item with a
            // non-empty uploadUrl. For example, two uploaded waybills with an environment image
            // whose URL is still empty → false.
            return envUploaded && uploaded;
        }
        return true;
    }

    // check before click submit
    public boolean checkBeforeSubmit() {
        if (countText.getVisibility() == View.GONE) {
            ToastUtil.showInActivity((Activity) context, "请先扫面单后，再继续");
            return false;
        } else if (envCountText.getVisibility() == View.GONE) {
            ToastUtil.showInActivity((Activity) context, "请先拍环境图后，再继续");
            return false;
        } else if (TextUtils.isEmpty(selectedPlace)) {
            ToastUtil.showInActivity((Activity) context, "请选择签收方式");
            return false;
        }
        if (!isUploadFinished()) {
            ToastUtil.showInActivity((Activity) context, "有图片正在上传，请稍等");
            return false;
        }
        reset(false, selectedPlace);
        return true;
    }

    // reset
    public void reset(boolean showToast, String places) {
        // reset packinfo layout
        packInfoLayout.setVisibility(View.GONE);
        // reset packinfo texts
        packInfoContainer.setVisibility(View.GONE);
        emptyHintText.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetVisibility(packDivider, View.GONE);
        // reset
        submitButton.setSelected(false);
        topImage.setBackgroundColor(0x1F000000);
        topImage.setImageDrawable(null);
        envImage.setImageDrawable(null);
        envImage.setBackgroundColor(0x1F000000);
        normalCount = 0;
        envCount = 0;
        countText.setVisibility(View.GONE);
        envCountText.setVisibility(View.GONE);
        packUploader.notifyUploadState(showToast, places);

        if (listener != null) {
            listener.onSelectionChanged(!showToast);
        }
        // clear selected place
        selectedPlace = null;
    }

    // env image captured -> env image count
    public void onEnvImageCaptured(ImageItem2 imageItem) {
        if (imageItem.isValid()) {
            envCountText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(envCountText, "" + (++envCount));
            // save package item
            PackageItem envPackageItem = new PackageItem();
            envPackageItem.env = true;
            envPackageItem.time = TimeStamp.getRealLocalTimeV2();
            envPackageItem.offline = BatchSignStore.getInstance().getSafeOfflineMode();
            packUploader.processSignImage(envPackageItem, imageItem, (savePath) -> updateEnvImageAsync(savePath));
            // 环境图+单号+选择地点 button enabled
            if (!TextUtils.isEmpty(selectedPlace) && countText.getVisibility() == View.VISIBLE) {
                submitButton.setSelected(true);
            } else {
                submitButton.setSelected(false);
            }
        }
    }

    /**
     * Acts only when signers exist and no place is chosen: it marks the first non-null signer with
     * a description as selected and makes it the current place.
     */
    public void handleDefaultSelect() {
        // 计算缺省签收人
        if (signerList != null && !signerList.isEmpty() && TextUtils.isEmpty(selectedPlace)) {
            Iterator iterator = NullSafeOps.safeListIterator(signerList);
            while (iterator.hasNext()) {
                SignerItem signerItem = (SignerItem) iterator.next();
                if (signerItem != null && !TextUtils.isEmpty(signerItem.description)) {
                    signerItem.selected = true;
                    selectedPlace = signerItem.description;
                    PLog.i(TAG, "handleDefaultSelect: " + selectedPlace);
                    break;
                }
            }
        }
    }

    // 拍面单 面单变动了
    public void updateWaybillImage(ScanResult2 scanResult, String waybillCode) {
        if (scanResult != null && scanResult.image != null && scanResult.image.isValid()) {
            // fetch same packageItem in store
            PackageItem packageItem = null;
            Iterator iterator = NullSafeOps.safeListIterator(BatchSignStore.getInstance().getSignList());
            while (iterator.hasNext()) {
                PackageItem item = (PackageItem) iterator.next();
                if (item != null && TextUtils.equals(waybillCode, item.waybillCode)) {
                    packageItem = item;
                    break;
                }
            }
            if (packageItem != null) {
                packageItem.time = TimeStamp.getRealLocalTimeV2();
                packUploader.processSignImage(packageItem, scanResult.image, (url) -> updateImageAsync(waybillCode, url));
            }
        }
    }

    // 请求签收人列表
    public void loadSignerList(boolean expand) {
        if (BatchSignStore.getInstance().getSafeOfflineMode()) {
            refreshSignerList(expand);
        }
        RequestUtil.postWithParams("/api/orion/basic/signer_list/query", null, new HashMap<>(), new JsonCallback<SignerListResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, SignerListResponse response) {
                SignerListResponse signerListResponse = (SignerListResponse) response;
                onSignerResponse(statusCode, signerListResponse);
            }

            public void onSignerResponse(int statusCode, SignerListResponse response) {
                super.onSuccess(statusCode, response);
                if (response == null) return;
                GlobalToastUtils.show(response, (FragmentActivity) context);
                SignerListResult result = response.result;
                if (result == null) {
                    return;
                }
                // On success the server list replaces signerList, and the result is saved as JSON
                // for later offline use.
                signerList = result.signerList;

                BatchSignStore.getInstance().saveSignerList(JSONFormatUtils.toJson(response.result));

                boolean selectedPlaceFound = false;
                // The selection is kept only if the new list still offers it. For example,
                // selectedPlace "A" with "A" missing from the reply → the selection is cleared and
                // submit is turned off.
                if (!TextUtils.isEmpty(selectedPlace)) {
                    Iterator iterator = NullSafeOps.safeListIterator(signerList);
                    while (iterator.hasNext()) {
                        SignerItem signerItem = (SignerItem) iterator.next();
                        if (signerItem != null && TextUtils.equals(signerItem.description, selectedPlace)) {
                            selectedPlaceFound = true;
                            break;
                        }
                    }
                    if (!selectedPlaceFound) {
                        selectedPlace = null;
                        submitButton.setSelected(false);
                    }
                }
                dataVersion = result.dataVersion;
                // render default
                if (!expand) {
                    NullSafeOps.safeSetText(expandText, "展开");
                    expandArrow.setRotation(180);
                } else {
                    if (TextUtils.equals(expandText.getText(), "展开")) {
                        NullSafeOps.safeSetText(expandText, "收起");
                        expandArrow.setRotation(0);
                    }
                }
                refreshSignerList(expand);
            }
        });
    }

    // 刷新列表
    private void refreshSignerList(boolean expand) {
        // open by offline_mode changing
        if (!abSignerCacheEnabled && BatchSignStore.getInstance().getSafeOfflineMode()) {
            SignerListResult signerListResult = BatchSignStore.getInstance().loadSignerConfig();
            if (signerListResult != null) {
                dataVersion = signerListResult.dataVersion;
                signerList = signerListResult.signerList;
                PLog.i(TAG, "load signer cache success in extendSignerLayout");
            }
        }
        if (signerList == null) {
            PLog.i(TAG, "no signerList");
            return;
        }
        List<SignerItem> defaultSignerItems = new ArrayList<>();
        // Collapsed with three or more signers: only the first three non-null entries, and no
        // custom entry. For example, 5 signers → 3 shown; 2 signers or the expanded view → all of
        // them plus "自定义".
        if (!expand && NullSafeOps.safeListSize(signerList) >= 3) {
            // default list view has limit
            Iterator iterator = NullSafeOps.safeListIterator(signerList);
            while (iterator.hasNext()) {
                SignerItem item = (SignerItem) iterator.next();
                if (item != null && NullSafeOps.safeListSize(defaultSignerItems) < 3) {
                    defaultSignerItems.add(item);
                }
            }
        } else {
            defaultSignerItems.addAll(signerList);
            SignerItem signerItem = new SignerItem("自定义", false);
            // add 'diy' for signerList
            signerItem.checked = true;
            defaultSignerItems.add(signerItem);
        }
        // 标记已选择的地点
        Iterator iterator = NullSafeOps.safeListIterator(defaultSignerItems);
        while (iterator.hasNext()) {
            SignerItem item = (SignerItem) iterator.next();
            if (item != null && TextUtils.equals(item.description, selectedPlace)) {
                item.selected = true;
                break;
            }
        }
        signerAdapter.setData(defaultSignerItems, new MultiSignerAdapter.OnSignerSelectListener() {
            @Override
            public void onSignerSelected(SignerItem signerItem) {
                if (signerItem.checked) {
                    // The custom entry needs network, subject to a flag that defaults to true. It
                    // opens signer_list_page for a result, passing dataVersion and the full
                    // signerList; with no dataVersion it reloads the list instead, keeping the
                    // current expand state.
                    if (AbTest.isTrue("ab_network_check_50200", true) && !NetworkStatus.isNetworkAvailable(context)) {
                        ToastUtil.showWithContext(context, "当前网络信号差，请检查网络再试");
                        return;
                    }
                    if (TextUtils.isEmpty(dataVersion)) {
                        PLog.e(TAG, "dataVersion is null");
                        loadSignerList(!TextUtils.equals(expandText.getText(), "展开"));
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("data_version", dataVersion);
                        bundle.putSerializable("signer_list", (Serializable) signerList);
                        Router.build("signer_list_page").with(bundle).requestCode(1500).go(context);
                    }
                } else {
                    // A regular signer becomes the place, is written onto every item in the
                    // store's sign list and saved, and submit turns on when both count labels are
                    // visible.
                    selectedPlace = signerItem.description;
                    PLog.i(TAG, "selectedPlace: " + selectedPlace);
                    List<PackageItem> signList = BatchSignStore.getInstance().getSignList();
                    Iterator signIterator = NullSafeOps.safeListIterator(signList);
                    while (signIterator.hasNext()) {
                        PackageItem item = (PackageItem) signIterator.next();
                        if (item != null) {
                            item.signer = selectedPlace;
                        }
                    }
                    // batch save
                    BatchSignStore.getInstance().saveCurrentInfo();
                    if (countText.getVisibility() == View.VISIBLE && envCountText.getVisibility() == View.VISIBLE) {
                        submitButton.setSelected(true);
                    } else {
                        submitButton.setSelected(false);
                    }
                }
            }
        });
        signerAdapter.notifyDataSetChanged();
    }

    /**
     * Groups the store's package map into one list per key for
     * SendBatchSignUtils.checkUploadUrlAndQueryBatchSign.
     */
    public void openPackImages() {
        Map<String, List<PackageItem>> packageMap = BatchSignStore.getInstance().getPackageMap();
        List<List<PackageItem>> packageItemList = new ArrayList<>();
        for (Map.Entry<String, List<PackageItem>> packageItemEntry : packageMap.entrySet()) {
            if (packageItemEntry != null && packageItemEntry.getValue() != null) {
                String orderId = packageItemEntry.getKey();
                if (!TextUtils.isEmpty(orderId)) {
                    String[] split = NullSafeOps.safeStringSplit(orderId, "_");
                    // Only keys that split on "_" into exactly two parts, where the second part is
                    // not parsed as true, are sent. For example, "abc_false" is included, while
                    // "abc_true" and "abc" are skipped.
                    if (split != null && split.length == 2 && !SafeCalls.parseBooleanSafely(split[1])) {
                        List<PackageItem> bitmapList = new ArrayList<>();
                        Iterator iterator = NullSafeOps.safeListIterator(packageItemEntry.getValue());
                        // Within each group, waybill items come first and environment items
                        // follow, in two passes over the same list.
                        while (iterator.hasNext()) {
                            PackageItem packageItem = (PackageItem) iterator.next();
                            if (packageItem != null && !packageItem.env) {
                                bitmapList.add(packageItem);
                            }
                        }
                        Iterator envIterator = NullSafeOps.safeListIterator(packageItemEntry.getValue());
                        while (envIterator.hasNext()) {
                            PackageItem packageItem = (PackageItem) envIterator.next();
                            if (packageItem != null && packageItem.env) {
                                bitmapList.add(packageItem);
                            }
                        }
                        packageItemList.add(bitmapList);
                    }
                }
            }
        }
        SendBatchSignUtils.checkUploadUrlAndQueryBatchSign(true, 0, packageItemList, 0, new SendBatchSignUtils.BatchSignListener() {
            @Override
            public void onSignResult(int successCount, int failCount) {
                // After the result, the listener learns whether any packages are still left in the
                // store's map.
                if (listener != null) {
                    listener.onSelectionChanged(
                            NullSafeOps.safeMapSize(BatchSignStore.getInstance().getPackageMap()) != 0);
                }
            }
        }, (Activity) context);
    }
}
