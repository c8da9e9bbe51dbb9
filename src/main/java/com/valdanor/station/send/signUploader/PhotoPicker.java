/*
 * Lets the user choose camera or album in UnpickChoosePhotoDialog, then launches the matching
 * system activity for a result. For the camera, it first builds a timestamped JPEG path under the
 * app's files/photos directory, gives that path to the caller's ResultCallback, and then points
 * the capture intent at it. The album branch reports nothing through the callback. Results arrive
 * in the activity's onActivityResult under request codes 10002 (camera) and 10003 (album).
 */
package com.valdanor.station.send.signUploader;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.biztools.image.FileUris;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.toast.ToastUtil;

import java.io.File;
import java.io.IOException;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * 拍照/相册选图封装，此方式已弃用
 */
@Deprecated
public class PhotoPicker {

    public static void showChooser(FragmentActivity activity, ResultCallback<String> callback) {
        UnpickChoosePhotoDialog unpickChoosePhotoDialog = new UnpickChoosePhotoDialog();
        // Both handlers get the dialog so they can dismiss it after launching their intent; the
        // string passed in by the dialog is not used.
        unpickChoosePhotoDialog.setCallbacks(imagePath -> {
            PhotoPicker.onCameraSelected(activity, callback, unpickChoosePhotoDialog, imagePath);
        },imagePath -> {
            PhotoPicker.onAlbumSelected(activity,unpickChoosePhotoDialog,imagePath);
        });
        unpickChoosePhotoDialog.show(activity.getSupportFragmentManager(), "UnpickChoosePhotoDialog");
    }

    private static void openGallery(FragmentActivity activity) {
        Intent advIntent = new Intent();
        // Below KitKat the generic GET_CONTENT picker with an image type is used; from KitKat on,
        // it is ACTION_PICK on external image storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            advIntent.setAction(Intent.ACTION_GET_CONTENT);
            advIntent.setType("image/*");
        } else {
            advIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            advIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        // The activity must check 10003 in onActivityResult to tell album results from camera
        // ones.
        activity.startActivityForResult(advIntent, 10003);
    }

    private static void openCamera(FragmentActivity activity, String photoPath) {
        File file;
        file = new File(photoPath);
        try {
            // Any old file at the path is deleted and an empty one created, so the camera writes
            // into a fresh file. An IOException is only printed, and the intent is still sent.
            if (NullSafeOps.safeFileExists(file)) {
                SensitiveApiGuard.deleteFile(file);
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This Uri goes in as EXTRA_OUTPUT, so the photo is written to photoPath instead of coming
        // back in the result intent.
        Uri uri = FileUris.getImageUri(activity,file);
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        openCameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        FileUris.addUriPermissionFlags(openCameraIntent, true, false);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // resolveActivity covers devices with no camera app. In that case only a toast is shown,
        // although the caller already holds the path.
        if (openCameraIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(openCameraIntent, 10002);
        } else {
            ToastUtil.showToast("没有系统相机");
        }
    }


    private static void onAlbumSelected(FragmentActivity activity,UnpickChoosePhotoDialog dialog, String imagePath) {
        openGallery(activity);
        dialog.dismiss();
    }

    private static void onCameraSelected(FragmentActivity activity,ResultCallback callback,UnpickChoosePhotoDialog dialog, String imagePath) {
        // Example: the picture path becomes
        // getFilesDir()/photos/<TimeStamp.getRealLocalTimeV2()>.jpg, and mkdirs creates the photos
        // directory on first use.
        String photoDirPath = activity.getFilesDir() + File.separator + "photos";
        File photoDirFile = new File(photoDirPath);
        if (!NullSafeOps.safeFileExists(photoDirFile)) {
            photoDirFile.mkdirs();
        }
        String picName = photoDirPath + File.separator + TimeStamp.getRealLocalTimeV2() + ".jpg";

        // The caller gets the path before the camera opens and must keep it, because that file is
        // where the photo will be read from once the result comes back.
        callback.accept(picName);

        openCamera(activity, picName);
        dialog.dismiss();
    }
}
