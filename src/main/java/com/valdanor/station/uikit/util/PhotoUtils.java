/*
 * Launches the camera, a video recorder, the image album or a video picker for an activity. Most
 * launches go through a ChoosePhotoDialog, whose numeric choice is routed by
 * handleChoosePhotoResult or handleCustomCameraResult. Launch methods return nothing. Each one
 * starts an activity or route with a fixed request code (10002 photo, 10003 album, 20001 video
 * pick, 20002 recording, 20004 custom camera). For captures, the target file path is handed to a
 * callback before the camera opens, so the caller must keep that path until its activity receives
 * the result. A missing storage or camera permission triggers a request whose success callback
 * calls the same method again; a denial is only logged. A static listener list lets any code
 * broadcast photo results through notifyResult and notifyResults.
 */
package com.valdanor.station.uikit.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.router.Router;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.biztools.image.FileUris;
import com.valdanor.station.biztools.image.StationFileProvider;
import com.valdanor.station.config.FeatureGate;
import com.valdanor.station.uikit.dialog.ChoosePhotoDialog;
import com.valdanor.station.util.storage.ExternalStorage;
import com.valdanor.station.util.storage.ImageSource;
import com.valdanor.toast.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * 拍照工具类
 *
 */
public class PhotoUtils {

    /**
     * Static, so every caller shares one list. Copy-on-write lets notifyResult iterate a snapshot,
     * so a listener may add or remove listeners while it is being called.
     */
    private static final CopyOnWriteArrayList<PhotoResultListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The first three wrappers pass no event keys and no numMap, so choices are never tracked.
     * They also fix back press on and dismiss-on-cancel off; only the selection mode and type
     * differ between them.
     */
    public static void showChooser(FragmentActivity activity, ResultCallback<String> onSelected, int type) {
        showPhotoDialog(activity, onSelected, null, null, null, null, false, true, false, type);
    }

    public static void showChooserSingle(FragmentActivity activity, ResultCallback<String> onSelected, boolean isSingleSelect) {
        showPhotoDialog(activity, onSelected, null, null, null, null, isSingleSelect, true, false, 0);
    }

    public static void showChooserSimple(FragmentActivity activity, ResultCallback<String> onSelected) {
        showPhotoDialog(activity, onSelected, null, null, null, null, false, true, false, 0);
    }

    /**
     * The only wrapper that lets the caller choose back-press and dismiss-on-cancel behaviour and
     * supply onSecondSelected, which choice 3 calls with null.
     */
    public static void showChooserWithSecondCallback(FragmentActivity activity, ResultCallback<String> onSelected,
                                                     ResultCallback<String> onSecondSelected, boolean onBackPressable,
                                                     boolean dismissOnCancel) {
        showPhotoDialog(activity, onSelected, onSecondSelected, null, null, null, false, onBackPressable, dismissOnCancel, 0);
    }

    /**
     * A single-select dialog whose choices go to handleCustomCameraResult; count is passed on as
     * the custom camera's limit_cnt.
     */
    public static void showCustomCameraChooser(FragmentActivity activity, final int count) {
        final ChoosePhotoDialog choosePhotoDialog = new ChoosePhotoDialog();
        choosePhotoDialog.configure(integer -> {
            handleCustomCameraResult(activity, count, choosePhotoDialog, integer);
        }, false, 0);
        choosePhotoDialog.setSingleSelect(true);
        choosePhotoDialog.show(activity.getSupportFragmentManager(), "ChoosePhotoDialog");
    }

    public static void showPhotoDialog(FragmentActivity activity, ResultCallback<String> onSelected,
                                       ResultCallback<String> onSecondSelected, String eventKey,
                                       String eventKey2, Map<String, String> numMap,
                                       boolean isSingleSelect, boolean canBack,
                                       boolean dismissOnCancel, final int type) {
        final ChoosePhotoDialog choosePhotoDialog = new ChoosePhotoDialog();
        // The lambda captures the dialog so the handler can dismiss it once it has acted on the
        // choice.
        choosePhotoDialog.configure(integer -> {
            handleChoosePhotoResult(activity, eventKey, numMap, type, onSelected, eventKey2, onSecondSelected, choosePhotoDialog, integer);
        }, isSingleSelect, type);
        choosePhotoDialog.setBackPressable(canBack);
        choosePhotoDialog.setDismissOnCancel(dismissOnCancel);
        choosePhotoDialog.show(activity.getSupportFragmentManager(), "ChoosePhotoDialog");
    }

    public static void openVideoPicker(Activity activity) {
        // On EMUI with the video switch on, the picture_select page is used directly; elsewhere
        // the system picker is tried first. Every branch uses request code 20001, so the result
        // handler sees the same code whichever picker answered.
        if (AbUtils.isSelectVideoEnabled() && RomOsUtil.isEmui()) {
            RouteNavigator.getInstance().navigateForResult(activity, "picture_select", null, 20001);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                activity.startActivityForResult(intent, 20001);
            } catch (ActivityNotFoundException ex) {
                if (AbUtils.isSelectVideoEnabled()) {
                    Logger.e("PhotoUtils", "ActivityNotFoundException, use picture_select: " + ex.getMessage());
                    RouteNavigator.getInstance().navigateForResult(activity, "picture_select", null, 20001);
                } else {
                    Logger.e("PhotoUtils", "ActivityNotFoundException, use ACTION_OPEN_DOCUMENT: " + ex.getMessage());
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});
                    activity.startActivityForResult(intent, 20001);
                }
            }
        }
    }

    public static void openAlbum(Activity activity) {
        // Storage permission is required. If it is missing, it is requested, and on success this
        // method runs again, checking once more before launching.
        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    Logger.i("PhotoUtils", "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    Logger.i("PhotoUtils", "request permission success");
                    openAlbum(activity);
                }
            }, true, true);
        } else {
            Intent openAlbumIntent = new Intent();
            // Before KitKat a GET_CONTENT intent is used; from KitKat on, ACTION_PICK on the media
            // store images table.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                openAlbumIntent.setAction(Intent.ACTION_GET_CONTENT);
                openAlbumIntent.setType("image/*");
            } else {
                openAlbumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            }
            try {
                activity.startActivityForResult(openAlbumIntent, 10003);
            } catch (Exception e) {
                // Launch failures, such as no app handling the intent, are reported as handled
                // crashes and logged instead of thrown.
                CrashPlugin.getInstance().reportHandled(e);
                Logger.i("PhotoUtils", "openAlbum fail: " + NullSafeOps.safeExceptionMessage(e));
            }
        }
    }


    public static boolean checkPermissionGranted(Context context) {
        // Returns false only when the legacy-compat switch is on, the device is below API 23 and
        // the context is a FeatureGate whose isEnabled3 is false; in every other case it returns
        // true. takePhoto uses it to decide whether a missing camera permission is requested.
        if (AbUtils.isLegacyCompatEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (context instanceof FeatureGate) {
                return ((FeatureGate) context).isEnabled3();
            }
        }
        return true;
    }

    /**
     * Takes a photo into a new file under the app's "photos" folder; its path goes to pathCallback
     * before the camera opens (the result comes back to the activity, request code 10002).
     */
    public static void takePhoto(Activity activity, ResultCallback<String> pathCallback) {
        // Same folder as the non-chat camera path in handleChoosePhotoResult, but without its
        // pre-Nougat external-storage switch.
        File dir = new File(activity.getFilesDir(), "photos");
        if (!NullSafeOps.safeFileExists(dir)) {
            dir.mkdirs();
        }
        String path = dir.getPath() + File.separator + TimeStamp.getRealLocalTimeV2() + ".jpg";
        pathCallback.accept(path);
        takePhoto(activity, path);
    }

    /**
     * Records a video (request code 20002) when video is set, else takes a photo (10002); the
     * file's path goes to pathCallback before the camera opens.
     */
    public static void takeMedia(Activity activity, ResultCallback<String> pathCallback, boolean video) {
        if (video) {
            startRecord(activity, pathCallback);
        } else {
            takePhoto(activity, pathCallback);
        }
    }

    /**
     * 调起系统相机拍照，照片写入 filePath
     *
     * @param activity activity
     * @param filePath filePath
     */
    public static void takePhoto(Activity activity, String filePath) {
        // A permission request is made only when camera permission is missing and
        // checkPermissionGranted returns true; when that returns false, the camera intent is sent
        // without asking. On a grant, the method runs again with the same path.
        if (!PermissionUtils.hasCameraPermission() && checkPermissionGranted(activity)) {
            PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    Logger.i("PhotoUtils", "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    Logger.i("PhotoUtils", "request permission success");
                    takePhoto(activity, filePath);
                }
            }, true, Manifest.permission.CAMERA);
        } else {
            File f = new File(filePath);
            try {
                // Any old file at the path is deleted and an empty one created, so the camera
                // writes into a fresh file. An IOException is logged and the launch still goes
                // ahead.
                if (NullSafeOps.safeFileExists(f)) {
                    SensitiveApiGuard.deleteFile(f);
                }
                f.createNewFile();
            } catch (IOException e) {
                Logger.e("PhotoUtils", e);
            }

            // The output URI and the intent's permission flags both come from FileUris, and the
            // camera writes the image to that URI.
            Uri uri = FileUris.getImageUri(activity, f);
            Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            takePhotoIntent.addCategory("android.intent.category.DEFAULT");
            FileUris.addUriPermissionFlags(takePhotoIntent, true, false);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Checking resolveActivity first avoids ActivityNotFoundException. With no camera app,
            // a centered toast is shown instead and no result will arrive.
            if (takePhotoIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(takePhotoIntent, 10002);
            } else {
                ToastUtil.showTextCentered("没有系统相机");
            }
        }
    }

    /**
     * 获取圖片
     *
     * @param activity         activity
     * @param onSelected       onSelected
     * @param onSecondSelected onSecondSelected
     * @param eventKey         eventKey
     * @param eventKey2        eventKey2
     * @param numMap           numMap
     */
    public static void launchChoose(FragmentActivity activity, ResultCallback<String> onSelected,
                                    ResultCallback<String> onSecondSelected,
                                    String eventKey,
                                    String eventKey2,
                                    Map<String, String> numMap) {
        // 检查sdcard权限
        if (!PermissionUtils.hasStationPermissions(true)) {
            // Storage is checked first and the method returns. After a grant it restarts from the
            // top, so camera permission is checked next, and the dialog opens only once both are
            // held.
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i("PhotoUtils", "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i("PhotoUtils", "request permission success");
                    launchChoose(activity, onSelected, onSecondSelected, eventKey, eventKey2, numMap);
                }
            }, true, true);
            return;
        }

        // 检查相机权限
        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i("PhotoUtils", "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i("PhotoUtils", "request permission success");
                    launchChoose(activity, onSelected, onSecondSelected, eventKey, eventKey2, numMap);
                }
            }, true, Manifest.permission.CAMERA);
        } else {
            // Unlike the plain wrappers, this passes event keys and numMap, so album and camera
            // choices can be tracked.
            showPhotoDialog(activity, onSelected, onSecondSelected, eventKey, eventKey2, numMap, false, true, false, 0);
        }
    }

    /**
     * Receives broadcasts from notifyResult and notifyResults; state is whatever success flag the
     * caller passed.
     */
    public interface PhotoResultListener {
        void onResult(boolean state, String path);

        /**
         * 多个结果的回调，默认不处理
         *
         * @param state 状态
         * @param paths 路径
         */
        default void onResults(boolean state, String[] paths) {

        }
    }

    public static void addListener(PhotoResultListener listener) {
        // Each add appends even when the listener is already present, so a listener added twice is
        // called twice; removeListener drops one occurrence.
        listeners.add(listener);
    }

    public static void removeListener(PhotoResultListener listener) {
        listeners.remove(listener);
    }

    public static void notifyResult(boolean success, String result) {
        // Calls the registered listeners on the caller's thread in registration order; with none
        // registered, nothing happens.
        for (PhotoResultListener listener : listeners) {
            listener.onResult(success, result);
        }
    }

    public static void notifyResults(boolean success, String[] result) {
        // Only listeners that override onResults react, because the default does nothing.
        for (PhotoResultListener listener : listeners) {
            listener.onResults(success, result);
        }
    }

    /**
     * 将原矩形等比缩放到 intentSize 中并居中，
     * 再按同一比例缩放目标矩形及其相对原矩形的偏移，
     * 得到目标矩形在 intentSize 中的位置
     *
     * @param original   原矩形
     * @param target     目标矩形
     * @param intentSize 显示区域
     * @return 目标矩形的位置
     */
    public static Rect computeFitRect(Rect original, Rect target, Rect intentSize) {
        // 显示区域的宽高比大于原矩形时按高度缩放，否则按宽度缩放
        if (aspectRatio(intentSize) > aspectRatio(original)) {
            // Fit by height: rate maps the original's height onto intentSize's height, and the
            // scaled original is then centred horizontally.
            double rate = intentSize.height() * 1.0 / original.height();

            Rect tempOrigin = new Rect(original);
            tempOrigin.offsetTo(0, 0);
            // Compound assignment casts the scaled double back to int, so scaled sizes are
            // truncated toward zero.
            tempOrigin.right *= rate;
            tempOrigin.bottom *= rate;

            tempOrigin.offsetTo((intentSize.width() - tempOrigin.width()) / 2, 0);

            Rect tempTarget = new Rect(target);
            tempTarget.offsetTo(0, 0);
            tempTarget.right *= rate;
            tempTarget.bottom *= rate;

            // Offsets are the absolute distances between the two rects' left and top edges, scaled
            // by the same rate and truncated.
            int vOffset = (int) (verticalOffset(original, target) * rate);
            int hOffset = (int) (horizontalOffset(original, target) * rate);
            tempTarget.offsetTo(tempOrigin.left + hOffset, tempOrigin.top + vOffset);

            return tempTarget;
        } else {
            // Fit by width. Example: original (0,0,200,100), intentSize (0,0,100,100), target
            // (50,20,150,60). The rate is 0.5 and the scaled original is 100x50, moved down to top
            // 25. The target becomes 50x20 with offsets 25 and 10, giving (25,35,75,55).
            double rate = intentSize.width() * 1.0 / original.width();

            Rect tempOrigin = new Rect(original);
            tempOrigin.offsetTo(0, 0);
            tempOrigin.right *= rate;
            tempOrigin.bottom *= rate;

            tempOrigin.offsetTo(0, (intentSize.height() - tempOrigin.height()) / 2);

            Rect tempTarget = new Rect(target);
            tempTarget.offsetTo(0, 0);
            tempTarget.right *= rate;
            tempTarget.bottom *= rate;

            int vOffset = (int) (verticalOffset(original, target) * rate);
            int hOffset = (int) (horizontalOffset(original, target) * rate);
            tempTarget.offsetTo(tempOrigin.left + hOffset, tempOrigin.top + vOffset);

            return tempTarget;
        }

    }


    private static double aspectRatio(Rect rect) {
        return (rect.width() * 1.0 / rect.height());
    }

    private static int horizontalOffset(Rect rect1, Rect rect2) {
        return Math.abs(rect2.left - rect1.left);
    }

    private static int verticalOffset(Rect rect1, Rect rect2) {
        return Math.abs(rect2.top - rect1.top);
    }

    /**
     * Returns <filesDir>/photos/record_video.mp4 after deleting any file there, so each recording
     * replaces the previous one. Returns null only when the folder is missing and cannot be
     * created.
     */
    private static File createVideoFile(Activity activity) {
        String name = activity.getFilesDir() + File.separator + "photos";
        File file = new File(name);

        if (!NullSafeOps.safeFileExists(file)) {
            if (!file.mkdirs()) {
                PLog.e("TAG", "文件夹创建失败");
                return null;
            }
        }
        File videoFile = new File(file + File.separator + "record_video.mp4");
        SensitiveApiGuard.deleteFile(videoFile);

        PLog.i("PhotoUtils", "" + NullSafeOps.safeGetFilePath(videoFile));
        return videoFile;
    }

    /**
     * 录制视频
     *
     * @param activity activity
     */
    private static void startRecord(Activity activity, ResultCallback<String> videoCallback) {
        // The path, or an empty string when createVideoFile returned null, reaches the callback
        // before the recorder opens. Any exception while building the URI or launching is logged
        // and not rethrown, after the callback has already run.
        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            File videoFile = createVideoFile(activity);
            // 录制视频的返回文件路径
            videoCallback.accept(videoFile != null ? videoFile.getAbsolutePath() : "");
            Uri uri = StationFileProvider.getUriForFile(activity, activity.getPackageName() + ".pdd_station.fileProvider", videoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // 指定使用前置摄像头
            intent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 1);
            // 录制的视频质量为0到1
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // 限制录制时间为15秒
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
            // The recording result comes back to the activity under request code 20002.
            activity.startActivityForResult(intent, 20002);
        } catch (Exception e) {
            Logger.e("PhotoUtils", "startRecord", e);
        }
    }

    /**
     * 处理选择图片结果
     *
     * @param activity          activity
     * @param eventKey          eventKey
     * @param numMap            numMap
     * @param type              type
     * @param onSelected        onSelected
     * @param eventKey2         eventKey2
     * @param onSecondSelected  onSecondSelected
     * @param choosePhotoDialog choosePhotoDialog
     * @param integer           integer
     */
    private static void handleChoosePhotoResult(FragmentActivity activity,
                                                String eventKey,
                                                Map numMap,
                                                int type,
                                                ResultCallback onSelected,
                                                String eventKey2,
                                                ResultCallback onSecondSelected,
                                                ChoosePhotoDialog choosePhotoDialog,
                                                Integer integer) {
        // The dialog's choice is unboxed by UnboxGuard. 2 opens the album without calling
        // onSelected, 1 captures a photo, 3 calls onSecondSelected with null, 4 records video into
        // onSelected's path, and 5 opens the video picker.
        if (UnboxGuard.unboxInteger(integer) == 2) { // 相册
            openAlbum(activity);
            if (!TextUtils.isEmpty(eventKey) && numMap != null) {
                EventTracker.track(eventKey, numMap, null, true);
            }
        } else if (UnboxGuard.unboxInteger(integer) == 1) { // 拍照
            // Chat photos (type 1) get their own folder, while other types share photos. Before
            // Android N with the legacy-compat switch on, the external capture directory replaces
            // both.
            String name = activity.getFilesDir() + File.separator + (type == 1 ? "internal_chat_image" : "photos");
            if (AbUtils.isLegacyCompatEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                name = ExternalStorage.getSourceDir(ImageSource.CAPTURE).getAbsolutePath();
            }
            File file = new File(name);
            if (!NullSafeOps.safeFileExists(file)) {
                file.mkdirs();
            }
            String filePath = name + File.separator + TimeStamp.getRealLocalTimeV2() + ".jpg";
            // onSelected receives the path before the camera launches, so it gets a path even if
            // no photo is later taken.
            onSelected.accept(filePath);
            takePhoto(activity, filePath);
            // Tracking happens after the launch attempt, and only with a non-empty key and a
            // non-null numMap.
            if (!TextUtils.isEmpty(eventKey2) && numMap != null) {
                EventTracker.track(eventKey2, numMap, null, true);
            }
        } else if (UnboxGuard.unboxInteger(integer) == 3) {
            if (onSecondSelected != null) {
                onSecondSelected.accept(null);
            }
        } else if (UnboxGuard.unboxInteger(integer) == 4) {
            startRecord(activity, onSelected);
        } else if (UnboxGuard.unboxInteger(integer) == 5) {
            openVideoPicker(activity);
        }
        // Reached for every choice, including unknown values, so the dialog always closes.
        choosePhotoDialog.dismiss();
    }

    /**
     * 处理自定义相机结果
     *
     * @param activity          activity
     * @param count             count
     * @param choosePhotoDialog choosePhotoDialog
     * @param integer           integer
     */
    private static void handleCustomCameraResult(FragmentActivity activity, int count, ChoosePhotoDialog choosePhotoDialog, Integer integer) {
        // Only 2 (album) and 6 (custom camera, request code 20004, limit_cnt = count) act; any
        // other value is logged. The dialog is dismissed either way.
        if (UnboxGuard.unboxInteger(integer) == 2) { // 相册
            openAlbum(activity);
        } else if (UnboxGuard.unboxInteger(integer) == 6) {
            Bundle args = new Bundle();
            args.putInt("limit_cnt", count);
            Router.build("custom_camera").with(args).requestCode(20004).go(activity);
        } else {
            PLog.i("PhotoUtils", "error type: " + integer);
        }

        choosePhotoDialog.dismiss();
    }
}
