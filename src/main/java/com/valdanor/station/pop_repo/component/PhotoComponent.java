/*
 * Keeps a list of photos shown in a three-column grid and lets the user add them by camera or
 * gallery once storage and camera permissions are in place. Each photo is uploaded and dropped
 * again if its upload fails. The list is the state most methods share: adding, inserting, removing
 * and clearing change it and then hand it to the adapter so the grid follows. Activity results
 * come in through onActivityResult, which turns a camera path or gallery URI into an upload.
 * Submit helpers filter the list and copy its URLs into request maps, while the two pop-image
 * methods upload the image given to setPendingImage, save its URL on the server and, on failure,
 * queue it for re-upload.
 */
package com.valdanor.station.pop_repo.component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.Callback;
import com.valdanor.station.biztools.image.ImageFileManager;
import com.valdanor.station.biztools.image.ImageItem;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.biztools.image.PhotoAdapter;
import com.valdanor.station.biztools.image.UploadReporter;
import com.valdanor.station.biztools.image.UploadResultListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.reupload.ImageReUploadManager;
import com.valdanor.station.biztools.reupload.ReUploadItem;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.util.UriUtil;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍照组件
 */
public class PhotoComponent {

    /**
     * Static, so the cap is shared by every instance. requestAddPhoto, canAddPhoto and insertPhoto
     * compare the list size against it.
     */
    private static int maxPhotoCount = 3;
    /**
     * Order matters: insertPhoto puts new items at index 0 and uploadPhoto appends. The adapter is
     * handed this same list after each change.
     */
    private final List<ImageItem> photoList = new ArrayList<>();
    /**
     * One uploader is reused for every upload, so the setScene and setTag values set before a call
     * stay in force for later calls until they are set again.
     */
    private ImageUploader2 imageUploader = new ImageUploader2(true);
    /**
     * Stays null when no RecyclerView is given. Every use checks for null, and onActivityResult
     * then ignores photo results.
     */
    private PhotoAdapter photoAdapter;
    /**
     * Set by the chooser callback before the camera starts, read when the camera result arrives,
     * and cleared at the end of uploadPhoto.
     */
    private String cameraPhotoPath;
    private String galleryPhotoPath;
    private Context context;
    private ScanListener scanListener;
    // 无识别结果时为true，默认为true
    private boolean manualUpload = true;

    private RecyclerView recyclerView;

    /**
     * Set by setPendingImage and used by the two pop-image upload methods. uploadPopImage clears
     * it at the start, uploadPopImageByBitmap when its upload returns.
     */
    private ImageItem2 pendingImage;
    /**
     * Copied from a scan result by setBrightness and sent with the save request in uploadPopImage,
     * only on a PDA.
     */
    private double brightnessLevel;
    private int brightnessAdjust;
    /**
     * Turned on by startPhotoMode. From then on removePhoto matches photos without a local path by
     * URL instead of by equals.
     */
    private boolean reUploadSwitch;

    /**
     * Receives the "result" string extra of an OK result with request code 1 on a device that is
     * not a PDA.
     */
    public interface ScanListener {
        void afterScan(String scanCode);
    }

    /**
     * Wires the adapter's add button to requestAddPhoto and its delete button to removePhoto, and
     * lays photos out three per row. With a null RecyclerView no adapter is made, so the grid
     * shows nothing and adapter refreshes are skipped.
     */
    public PhotoComponent(Context context, RecyclerView recyclerView, ScanListener listener) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.scanListener = listener;

        if (this.recyclerView != null) {
            this.photoAdapter = new PhotoAdapter(s -> PhotoComponent.this.onAddClicked(s), new Callback<ImageItem>() {
                @Override
                public void onCallback(ImageItem imageItem) {
                    Logger.i("PhotoComponent", "click delete pic");
                    removePhoto(imageItem);
                }
            });
            this.recyclerView.setAdapter(photoAdapter);
            // No item animation runs when setPhotos swaps in the changed list.
            this.recyclerView.setItemAnimator(null);
            this.recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        }
    }

    /**
     * Removes at most one entry. With the switch off, or for an item that has a local path, it
     * uses List.remove, which matches by equals. With the switch on and no local path, it drops
     * the first entry whose URL equals the item's. An item that is not in the list changes
     * nothing.
     */
    private void removePhoto(ImageItem item) {
        // 没有本地路径的图片按url匹配删除
        if (reUploadSwitch && item != null && TextUtils.isEmpty(item.getLocalPath())) {
            Iterator<ImageItem> iterator = NullSafeOps.safeListIterator(photoList);
            while (iterator.hasNext()) {
                ImageItem imageItem = iterator.next();
                if (imageItem == null || !TextUtils.equals(imageItem.getUrl(), item.getUrl())) {
                    continue;
                }
                Logger.i("PhotoComponent","delete " + imageItem.getUrl());
                iterator.remove();
                if (photoAdapter != null) {
                    photoAdapter.setPhotos(photoList);
                }
                break;
            }
        } else if (photoList.contains(item)) {
            photoList.remove(item);
            if (photoAdapter != null) {
                photoAdapter.setPhotos(photoList);
            }
        }
    }

    /**
     * Checks run in order: size cap, storage permission, camera permission, then the chooser. Each
     * permission success callback calls this method again, so every check is repeated before the
     * chooser opens, and a failed request just stops. Example: with 3 photos and the default cap
     * of 3, a toast is shown and nothing opens.
     */
    private void requestAddPhoto() {
        if (NullSafeOps.safeListSize(photoList) >= maxPhotoCount) {
            ToastUtil.showShort("最多上传三张照片");
            Logger.i("PhotoComponent","photoList.size() == " + NullSafeOps.safeListSize(photoList));
            return;
        }
        // 1.先检查存储权限
        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i("PhotoComponent", "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i("PhotoComponent", "request permission success");
                    requestAddPhoto();
                }
            }, true, true);
            return;
        }
        // 2.再检查相机权限
        if (!PermissionUtils.hasCameraPermission()) {
            if(PhotoUtils.checkPermissionGranted(context)) {
                PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                    @Override
                    public void onFailedCallBack() {
                        PLog.i("PhotoComponent", "request permission fail");
                        ToastUtil.showShort("开启相机权限才能正确使用扫码功能");
                    }

                    @Override
                    public void onSuccessCallBack() {
                        PLog.i("PhotoComponent", "request permission success");
                        requestAddPhoto();
                    }
                }, true, Manifest.permission.CAMERA);
                return;
            }
        }

        openPhotoChooser();
    }

    private void openPhotoChooser() {
        // The context must be a FragmentActivity or the cast throws. The callback stores the
        // camera output path so the camera result can find the photo.
        PhotoUtils.showChooserSimple((FragmentActivity) context, s -> setCameraPhotoPath(s));
    }

    /**
     * Adds the item to the list before uploading so the grid shows it at once. A failed upload, or
     * one that returns an empty URL, removes it again. Items without a local path are added but
     * not uploaded. The callbacks cast the context to BaseStationActivity and call hideMask
     * whether or not a mask was shown, so the context must be that type whenever a local path is
     * given.
     */
    private void uploadPhoto(ImageItem imageItem, boolean showMask) {
        photoList.add(imageItem);
        if (photoAdapter != null) {
            photoAdapter.setPhotos(photoList);
        }
        if (!TextUtils.isEmpty(imageItem.getLocalPath())) {
            if (showMask) {
                ((BaseStationActivity) this.context).showMessageWithFlag("图片上传中，请耐心等待", true, ProgressStyle.MESSAGE.label);
            }
            imageUploader.setScene(10);
            imageUploader.uploadPath(imageItem.getLocalPath(), new UploadResultListener() {
                @Override
                public void onSuccess(Object o) {
                    postSuccess((String) o);
                }

                // Runs on the UI thread because it changes the list and the adapter. An empty URL
                // from the uploader is handled the same way as a failure.
                public void postSuccess(final String url) {
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PopRepoActivity#uploadPackageReturnImage", () -> {
                        ((BaseStationActivity) context).hideMask();
                        imageItem.setUrl(url);
                        if (!TextUtils.isEmpty(imageItem.getUrl())) {
                            Logger.i("PhotoComponent", "上传成功");
                            updatePhotoPath(imageItem);
                        } else {
                            Logger.i("PhotoComponent", "上传失败");
                            if (showMask) {
                                ToastUtil.showShort("图片上传失败，请重新上传");
                            }
                            // The toast appears only with showMask. addPhoto passes false, so its
                            // failures show only in the log and as the removal.
                            removePhoto(imageItem);
                        }
                    });
                }

                @Override
                public void onError(final int errorCode, final String errorMsg) {
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PopRepoActivity#onFail", () -> {
                        ((BaseStationActivity) context).hideMask();
                        imageItem.setUrl("");
                        Logger.i("PhotoComponent", "上传失败 %s, %s", errorCode, errorMsg);
                        if (showMask) {
                            ToastUtil.showShort(TextUtils.isEmpty(errorMsg) ? "图片上传失败，请重新上传" : errorMsg);
                        }
                        removePhoto(imageItem);
                    });
                }
            });
        }
        // Runs right after the upload starts, not when it ends. A later camera result that arrives
        // without a new chooser call therefore finds no path and is ignored.
        cameraPhotoPath = null;
    }

    /**
     * Finds the item by identity. Because item and imageItem are the same object, the URL is left
     * as it is, and the loop's effect is to refresh the adapter, only if the item is still in the
     * list.
     */
    private void updatePhotoPath(ImageItem imageItem) {
        Iterator<ImageItem> iterator = NullSafeOps.safeListIterator(photoList);
        while (iterator.hasNext()) {
            ImageItem item = iterator.next();
            if (item == imageItem) {
                item.setUrl(imageItem.getUrl());
                if (photoAdapter != null) {
                    photoAdapter.setPhotos(photoList);
                }
                break;
            }
        }
    }

    private void setCameraPhotoPath(String path) {
        cameraPhotoPath = path;
    }

    private void onAddClicked(String s) {
        requestAddPhoto();
    }

    public void updateManualFlag(ScanResult2 result) {
        // True when no OCR text and no waybill code came back. Example: an ocrResult whose
        // waybillCode and ocrTexts are both empty gives true, and a non-empty waybillCode gives
        // false.
        manualUpload = result == null || (result.ocrResult == null)
                || (TextUtils.isEmpty(result.ocrResult.waybillCode) && TextUtils.isEmpty(result.ocrResult.ocrTexts));
    }

    public void setManualUpload(boolean manual) {
        this.manualUpload = manual;
    }

    public boolean isManualUpload() {
        return manualUpload;
    }

    /**
     * Only asks the adapter to redraw; the list and the adapter are left as they are.
     */
    public void releaseAdapter() {
        if (photoAdapter != null) {
            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the count label and the add text, and turns on URL matching in removePhoto; no shown
     * code turns it off again.
     */
    public void startPhotoMode() {
        if (photoAdapter != null) {
            photoAdapter.showCountLabel();
            photoAdapter.setAddText("拍照上传");
            photoAdapter.notifyDataSetChanged();
        }
        this.reUploadSwitch = true;
    }

    /**
     * An OK result with data on a device that is not a PDA takes the first branch: request code 1
     * goes to the scan listener and 10003 to the gallery handler. The camera branch and the second
     * gallery branch are reached only when that first test fails, that is, when data is null or
     * the device is a PDA. Every photo case needs a non-null adapter.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && !AppInfo.isPda()) {
            Logger.i("PhotoComponent", "scan callback");
            String content = data.getStringExtra("result");
            if (requestCode == 1 && scanListener != null) {
                // 扫码结果
                scanListener.afterScan(content);
            } else if (requestCode == 10003 && photoAdapter != null) {
                handleGalleryResult(data);
            }
        } else if (requestCode == 10002 && resultCode == Activity.RESULT_OK && photoAdapter != null) {
            // 相机拍照
            if (!TextUtils.isEmpty(cameraPhotoPath)) {
                uploadPhoto(new ImageItem(cameraPhotoPath), true);
            }
        } else if (requestCode == 10003 && resultCode == Activity.RESULT_OK && photoAdapter != null) {
            // 相册返回
            if (data != null) {
                handleGalleryResult(data);
            }
        }
    }

    public void setPendingImage(ImageItem2 imageItem2) {
        pendingImage = imageItem2;
    }

    /**
     * Takes score and count from the scan result, and a null result throws. The values are kept
     * until the next call.
     */
    public void setBrightness(ScanResult2 result) {
        brightnessLevel = result.score;
        brightnessAdjust = result.count;
    }

    /**
     * Empties the list and refreshes the grid.
     */
    public void clearPhotos() {
        photoList.clear();
        if (photoAdapter != null) {
            photoAdapter.setPhotos(photoList);
        }
    }

    /**
     * Empties the list but, unlike clearPhotos, does not hand it to the adapter. On a device that
     * is not a PDA it hides the bottom bar; the preview is only checked for null.
     */
    public void resetCameraView(CameraPreView cameraPreView, LinearLayout flBottom) {
        photoList.clear();
        if (!AppInfo.isPda() && cameraPreView != null && flBottom != null) {
            flBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Drops every photo whose URL is still empty, whether it failed or is still uploading, so only
     * uploaded photos are sent. Returns true when the submit must stop.
     */
    public boolean submitReturn(Map<String, Object> params, int position, int status) {
        // 过滤掉未上传成功的照片
        Iterator<ImageItem> iterator = NullSafeOps.safeListIterator(photoList);
        while (iterator.hasNext()) {
            if (TextUtils.isEmpty(iterator.next().getUrl())) {
                iterator.remove();
            }
        }
        return fillReturnParams(params, position, status);
    }

    /**
     * Returns true to cancel. The reason is checked first and the status only once the reason is
     * given, so at most one toast appears. Example: position -1 writes nothing and returns true,
     * while position 2, status 0 and two photos write returned_reason 2, returned_status 0 and a
     * two-URL array, and return false.
     */
    public boolean fillReturnParams(Map<String, Object> params, int position, int status) {
        boolean cancel = false;
        // 退回原因必填
        if (position < 0) {
            ToastUtil.showToast(context, "请填写退回原因");
            cancel = true;
        } else {
            NullSafeOps.safeMapPut(params, "returned_reason", position);
            // 退回状态必填
            if (status < 0) {
                ToastUtil.showToast(context, "请填写退回状态");
                cancel = true;
            } else {
                NullSafeOps.safeMapPut(params, "returned_status", status);
                // 拍照选填
                if (NullSafeOps.safeListSize(photoList) > 0) {
                    String[] images = new String[NullSafeOps.safeListSize(photoList)];
                    for (int i = 0; i < NullSafeOps.safeListSize(photoList); i++) {
                        images[i] = NullSafeOps.safeListGet(photoList, i).getUrl();
                    }
                    NullSafeOps.safeMapPut(params, "returned_images", images);
                }
            }
        }
        return cancel;
    }

    /**
     * Holds one entry per photo in list order, including the empty or null URLs of photos still
     * uploading.
     */
    public String[] getPhotoPaths() {
        String[] paths = new String[NullSafeOps.safeListSize(photoList)];
        for (int i = 0; i < NullSafeOps.safeListSize(photoList); i++) {
            paths[i] = NullSafeOps.safeListGet(photoList, i).getUrl();
        }
        return paths;
    }

    /**
     * Keeps only photos that have both a local path and a URL. Finished local uploads count, but
     * items with only a URL, or still uploading, do not.
     */
    public String[] getUploadedPhotoPaths() {
        List<String> pathList = new ArrayList<>(NullSafeOps.safeListSize(photoList));
        Iterator<ImageItem> iterator = NullSafeOps.safeListIterator(photoList);
        while (iterator.hasNext()) {
            ImageItem item = iterator.next();
            if (item != null && !TextUtils.isEmpty(item.getLocalPath()) && !TextUtils.isEmpty(item.getUrl())) {
                pathList.add(item.getUrl());
            }
        }
        return pathList.toArray(new String[0]);
    }

    /**
     * Reports only successes; a false flag sends nothing.
     */
    public void reportImageEvent(boolean success, String number, String businessId) {
        if (success) {
            UploadReporter.reportUploadResult("2", number, "4", businessId);
        }
    }

    /**
     * Uses the same test that requestAddPhoto applies before opening the chooser.
     */
    public boolean canAddPhoto() {
        return NullSafeOps.safeListSize(photoList) < maxPhotoCount;
    }

    /**
     * Puts the item first and, if that goes over the cap, drops the last one; nothing is uploaded.
     * Example with a cap of 3: [a, b, c] plus d becomes [d, a, b, c], then index 3 is removed,
     * leaving [d, a, b].
     */
    public void insertPhoto(ImageItem imageItem) {
        NullSafeOps.safeListAdd(photoList, 0, imageItem);
        if (NullSafeOps.safeListSize(photoList) > maxPhotoCount) {
            Logger.i("PhotoComponent","remove photo");
            photoList.remove(maxPhotoCount);
        }
        if (photoAdapter != null) {
            photoAdapter.setPhotos(photoList);
        }
    }

    /**
     * Appends and uploads without the progress mask or the failure toast. The cap is not checked
     * here.
     */
    public void addPhoto(ImageItem imageItem) {
        uploadPhoto(imageItem, false);
    }

    /**
     * data must be non-null. A URI that yields no path is ignored, and the path is also kept in
     * galleryPhotoPath.
     */
    public void handleGalleryResult(Intent data) {
        galleryPhotoPath = UriUtil.getPathFromUri(context, data.getData());
        if (!TextUtils.isEmpty(galleryPhotoPath)) {
            uploadPhoto(new ImageItem(galleryPhotoPath), true);
        }
    }

    /**
     * Takes the pending image and clears the field at once, so each pending image serves one call,
     * and resets manualUpload to true. Without a valid image it reports 6, and with an empty name
     * it reports 4 and stops, in both cases only for calls that are not user-made. A user-made
     * call goes ahead with an empty name.
     */
    public void uploadPopImage(final String imageName, final String code, final boolean isFromUserCustom) {
        final ImageItem2 imageItem = pendingImage;
        pendingImage = null;
        manualUpload = true;
        if (imageItem == null || !imageItem.isValid()) {
            PLog.i("PhotoComponent", "uploadPopImage mBitmap is empty imageName=%s", imageName);
            if (!isFromUserCustom) {
                UploadReporter.reportUploadResult("6", code, "2", "");
            }
            return;
        }

        if (TextUtils.isEmpty(imageName) && !isFromUserCustom) {
            UploadReporter.reportUploadResult("4", code, "2", "");
            return;
        }

        PLog.i("PhotoComponent", "uploadPopImage");
        // Tag and scene are set on the shared uploader just before the call, because other uploads
        // on it set their own.
        imageUploader.setTag(code);
        imageUploader.setScene(3);
        imageUploader.uploadFile(imageItem, new Callback<String>() {
            @Override
            public void onCallback(String path) {
                onUploaded(path);
            }

            private void onUploaded(String path) {
                // A non-empty path counts as success. The bitmap is then recycled and nulled,
                // since only the retry branch below would read it.
                if (!TextUtils.isEmpty(path)) {
                    if (imageItem != null) {
                        imageItem.path = path;
                        if (imageItem.isValid()) {
                            imageItem.bitmap.recycle();
                            imageItem.bitmap = null;
                        }
                    }
                    HashMap<String, Object> params = new HashMap<>();
                    NullSafeOps.safeHashMapPut(params, "image_name", imageName);
                    NullSafeOps.safeHashMapPut(params, "image_url", path);
                    // Brightness values from setBrightness are sent only on a PDA.
                    if (AppInfo.isPda()) {
                        NullSafeOps.safeHashMapPut(params, "pic_brightness_level", brightnessLevel);
                        NullSafeOps.safeHashMapPut(params, "brightness_adjust", brightnessAdjust);
                    }
                    Logger.i("PhotoComponent", "上传成功 path=%s", path);
                    RequestUtil.postJsonMap("/api/orion/op/image/save/aio", null, params, new JsonCallback<StationBaseHttpEntity>() {
                        @Override
                        public void onSuccess(int status, StationBaseHttpEntity response) {
                            handleSaveResponse(status, (StationBaseHttpEntity) response);
                        }

                        private void handleSaveResponse(int status, StationBaseHttpEntity response) {
                            super.onSuccess(status, response);
                            Logger.i("PhotoComponent", "save/aio code:" + status + ", response:" + (response != null ? response.success : ""));
                            // User-made calls are not reported. A save is reported as 1 only when
                            // a response is present and says success, otherwise as 5.
                            if (!isFromUserCustom) {
                                UploadReporter.reportUploadResult(response != null && response.success ? "1" : "5", code, "2", "");
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            super.onFailure(errorCode, errorMsg);
                            Logger.i("PhotoComponent", "save/aio errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                            if (!isFromUserCustom) {
                                UploadReporter.reportUploadResult("5", code, "2", "");
                            }
                        }
                    });
                } else {
                    Logger.i("PhotoComponent", "上传失败");
                    if (!isFromUserCustom) {
                        UploadReporter.reportUploadResult("3", code, "2", "");
                    }

                    // 上传失败，加入重传
                    ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PopRepoActivity#uploadV2", new Runnable() {
                        @Override
                        public void run() {
                            // 组装参数
                            JSONObject jsonObject = new JSONObject();
                            try {
                                String imagePath = imageItem != null && imageItem.isValid() ? ImageFileManager.saveToRetryDir(imageItem.bitmap) : "";
                                jsonObject.put("path", imagePath);
                                jsonObject.put("name", imageName);
                                jsonObject.put("code", code);
                                jsonObject.put("id", "");
                                jsonObject.put("scene", "2");
                                jsonObject.put("manual", isFromUserCustom);
                                jsonObject.put("no_permission", false);
                            } catch (JSONException e) {
                                Logger.e("PhotoComponent", e.getMessage());
                            }
                            // Each entry carries the current user's uid and the JSON built above.
                            ReUploadItem item = new ReUploadItem(AppSession.getInstance().getUserInfo().getUid(), 1, jsonObject.toString());
                            ImageReUploadManager.getInstance().addImage(item);
                        }
                    });
                }
            }
        });
    }

    /**
     * Follows the flow of uploadPopImage with scene 4, a form post and no brightness values. The
     * code fills the first report slot when noType is 1 and the last when it is 2, and any other
     * type leaves both empty. notWaitCallback stops reports for a missing image and for upload
     * results. An empty waybill number on a call that is not user-made is still reported. The
     * pending image is not cleared at the start.
     */
    public void uploadPopImageByBitmap(final String waybillNo, final int noType, final String noCode,
                                       final boolean isFromUserCustom, final boolean notWaitCallback) {
        final ImageItem2 imageItem = pendingImage;

        if (imageItem == null || !imageItem.isValid()) {
            if (!isFromUserCustom && !notWaitCallback) {
                UploadReporter.reportUploadResult("6", noType == 1 ? noCode : "",
                    "4", noType == 2 ? noCode: "");
            }
            return;
        }

        if (TextUtils.isEmpty(waybillNo) && !isFromUserCustom) {
            UploadReporter.reportUploadResult("4", noType == 1 ? noCode : "",
                "4", noType == 2 ? noCode : "");
            return;
        }

        PLog.i("PhotoComponent", "uploadPopImageByBitmap");
        imageUploader.setTag(noCode);
        imageUploader.setScene(4);
        // The field passed here is the same object as imageItem, since nothing between the read
        // above and this call changes it.
        imageUploader.uploadFile(pendingImage, new Callback<String>() {
            @Override
            public void onCallback(String path) {
                onUploaded(path);
            }

            private void onUploaded(String path) {
                // Unlike uploadPopImage, the field is cleared here, when the upload returns, not
                // when the call starts, and only if it still holds the image of this upload. Both
                // the save request and the retry entry use the image taken when the call started.
                final ImageItem2 im = imageItem;
                if (pendingImage == imageItem) {
                    pendingImage = null;
                }
                // On success the bitmap is kept rather than recycled, and the URL is saved through
                // a form post.
                if (!TextUtils.isEmpty(path)) {
                    if (im != null) {
                        im.path = path;
                    }
                    HashMap<String, String> params = new HashMap<String, String>();
                    NullSafeOps.safeHashMapPut(params, "image_name", waybillNo);
                    NullSafeOps.safeHashMapPut(params, "image_url", path);
                    Logger.i("PhotoComponent", "上传成功 path=%s", path);
                    RequestUtil.postForm("/api/orion/op/image/save/aio", null, params, new JsonCallback<StationBaseHttpEntity>() {
                        @Override
                        public void onSuccess(int status, StationBaseHttpEntity response) {
                            handleSaveResponse(status, (StationBaseHttpEntity) response);
                        }

                        private void handleSaveResponse(int status, StationBaseHttpEntity response) {
                            super.onSuccess(status, response);
                            if (!isFromUserCustom && !notWaitCallback) {
                                UploadReporter.reportUploadResult(response != null && response.success ? "1" : "5", noType == 1 ? noCode : "",
                                    "4", noType == 2 ? noCode : "");
                            }
                        }

                        @Override
                        public void onFailure(int code, String rawData) {
                            super.onFailure(code, rawData);
                            Logger.i("PhotoComponent", "save/aio errorCode:" + code + ", errorMsg:" + rawData);
                            if (!isFromUserCustom && !notWaitCallback) {
                                UploadReporter.reportUploadResult("5", noType == 1 ? noCode : "",
                                    "4", noType == 2 ? noCode: "");
                            }
                        }
                    });
                } else {
                    Logger.i("PhotoComponent", "上传失败");
                    if (!isFromUserCustom && !notWaitCallback) {
                        UploadReporter.reportUploadResult("3", noType == 1 ? noCode : "",
                            "4", noType == 2 ? noCode : "");
                    }

                    // 上传失败，加入重传
                    ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PopRepoActivity#uploadV2", new Runnable() {
                        @Override
                        public void run() {
                            // Building and queuing the entry share one catch, so any exception is
                            // logged and no entry is queued. im.bitmap is saved here without the
                            // validity check used in uploadPopImage.
                            try {
                                // 组装参数
                                JSONObject jsonObject = new JSONObject();
                                String path = im != null ? ImageFileManager.saveToRetryDir(im.bitmap) : "";
                                jsonObject.put("path", path);
                                jsonObject.put("name", waybillNo);
                                // Code when the type is 1 and id when it is 2, matching the report
                                // slots.
                                jsonObject.put("code", noType == 1 ? noCode : "");
                                jsonObject.put("id", noType == 2 ? noCode : "");
                                jsonObject.put("scene", "4");
                                jsonObject.put("manual", isFromUserCustom);
                                jsonObject.put("no_permission", false);
                                ReUploadItem item = new ReUploadItem(AppSession.getInstance().getUserInfo().getUid(), 1, jsonObject.toString());
                                ImageReUploadManager.getInstance().addImage(item);
                            } catch (Exception e) {
                                Logger.e("PhotoComponent", NullSafeOps.safeExceptionMessage(e));
                            }
                        }
                    });
                }
            }
        });
    }
}
