/*
 * Lets a web page obtain photos as base64 data URLs, either picked from the album or taken with
 * the camera. getPhoto parses the request and dispatches to choosePhoto or takePhoto. Each checks
 * a permission first; if it is missing, it starts a permission request and answers failure 1001 at
 * once, so the page must call again. Otherwise a PhotoUtils listener is registered and the picker
 * or camera is launched, and the returned file is decoded, compressed and encoded on an IO task
 * before the callback is answered.
 */
package com.valdanor.station.web.module;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.BitmapUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import java.io.File;

import org.json.JSONObject;

public class JsBridgeGetPhotoModule implements JsApiModule {
    public static final String TAG = "Module_getPhoto";
    /**
     * Values of the request's source field; any other value falls through the switch in getPhoto
     * without answering the callback.
     */
    public static final int CHOOSE_PHOTO = 0;
    public static final int TAKE_PHOTO = 1;

    @Override
    public void setContext(JsApiContext context) {
        this.activity = context.activity;
    }

    private Activity activity;

    /**
     * maxSize is the limit handed to BitmapUtils.compressToBytes, and maxCount both caps how many
     * returned paths are encoded and picks which picker opens.
     */
    private void choosePhoto(final JsApiCallback callback, final int maxSize, final int maxCount) {
        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                }
            }, true, true);
            // Answers right away instead of waiting for the permission result; the permission
            // callbacks above only log.
            callback.onResult(new JsApiReponse<>(false, 1001, "", null));
            return;
        }

        // Registered before the album opens so the result can reach it; each of its result methods
        // removes it after handling one result.
        PhotoUtils.addListener(new PhotoUtils.PhotoResultListener() {
            // A null from getBase64String means decoding or compression threw, and it becomes
            // failure 1000. An empty string, from a missing or undecodable file, still gives
            // success with an empty object, because getResponseData skips the image_data property.
            private void encodeAndRespondImage(String photoPath, int maxSize, JsApiCallback callback) {
                String base64 = getBase64String(photoPath, maxSize);
                if (base64 == null) {
                    callback.onResult(new JsApiReponse<>(false, 1000, "", null));
                    return;
                }
                callback.onResult(new JsApiReponse<>(true, 0, "", getResponseData(base64)));
            }

            private void encodeAndRespondImages(String[] photoPaths, int maxCount, int maxSize, JsApiCallback callback) {
                // Paths beyond maxCount are dropped: with 5 paths and maxCount 3, only the first
                // three are encoded. The first path that fails aborts the whole answer with
                // failure 1000, discarding images already encoded.
                int realCount = Math.min(photoPaths.length, maxCount);
                String[] list = new String[realCount];
                Logger.i(TAG, "image count: " + realCount);
                for (int i = 0; i < realCount; i++) {
                    String base64 = getBase64String(photoPaths[i], maxSize);
                    if (base64 == null) {
                        callback.onResult(new JsApiReponse<>(false, 1000, "", null));
                        return;
                    }
                    list[i] = "data:image/jpg;base64," + base64;
                }
                callback.onResult(new JsApiReponse<>(true, 0, "", getResponseData(list)));
            }

            @Override
            public void onResult(boolean success, String photoPath) {
                // Failure or an empty path answers 1000 at once; otherwise the file work runs as a
                // ThreadPool IO task, which answers the callback itself.
                if (!success || TextUtils.isEmpty(photoPath)) {
                    JsApiReponse response = new JsApiReponse<>(false, 1000, "", null);
                    callback.onResult(response); // 调用返回结果
                } else {
                    // 读取文件并转换成base64
                    ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "JsBridgeGetPhotoModule#onPhotoGot", () -> encodeAndRespondImage(photoPath, maxSize, callback));
                }
                // Removal happens as soon as the task is scheduled, so the listener is gone before
                // encoding finishes.
                PhotoUtils.removeListener(this);
            }

            @Override
            public void onResults(boolean success, String[] photoPaths) {
                if (!success || photoPaths == null || photoPaths.length == 0) {
                    JsApiReponse response = new JsApiReponse<>(false, 1000, "", null);
                    callback.onResult(response); // 调用返回结果
                } else {
                    // 读取文件并转换成base64
                    ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "JsBridgeGetPhotoModule#onPhotoGot", () -> encodeAndRespondImages(photoPaths, maxCount, maxSize, callback));
                }
                PhotoUtils.removeListener(this);
            }
        });

        // 弹出相册选择
        if (maxCount == 1) {
            // With maxCount 1 the album is opened directly. Larger counts route to the
            // photo_choose_activity screen, with the limit in a Bundle under max_count and request
            // code 10004.
            PhotoUtils.openAlbum(activity);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("max_count", maxCount);
            Router.build("photo_choose_activity").with(bundle).requestCode(10004).go(activity);
        }
    }

    /**
     * Returns null when compression or encoding throws, and an empty string when no bitmap could
     * be read. Otherwise it returns Base64 text in Base64.DEFAULT form, which inserts a line break
     * every 76 characters.
     */
    private String getBase64String(String photoPath, int maxSize) {
        try {
            Bitmap bitmap = getDiskBitmap(photoPath);
            if (bitmap == null) {
                return "";
            }
            byte[] bytes = BitmapUtils.compressToBytes(bitmap, maxSize);
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap getDiskBitmap(String file) {
        Bitmap bitmap = null;
        try {
            if (new File(file).exists()) {
                bitmap = BitmapFactory.decodeFile(file);
            }
        } catch (Exception e) {
            //do nothing
        }
        return bitmap;
    }

    /**
     * Builds the camera's target path under a photos folder in the app's internal files directory,
     * creating the folder first; the file name is TimeStamp.getRealLocalTimeV2() followed by .jpg.
     */
    private String getPhotoPath() {
        String dirPath = activity.getFilesDir() + File.separator + "photos";

        File dir = new File(dirPath);
        if (!NullSafeOps.safeFileExists(dir)) {
            dir.mkdirs();
        }
        return dirPath + File.separator + TimeStamp.getRealLocalTimeV2() + ".jpg";
    }

    /**
     * Wraps one image as a JsonObject with an image_data data URL; an empty base64 yields an empty
     * object rather than a failure.
     */
    private Object getResponseData(String base64) {
        JsonObject response = new JsonObject();
        try {
            if (!TextUtils.isEmpty(base64)) {
                response.addProperty("image_data", "data:image/jpg;base64," + base64);
            }
        } catch (Exception e) {
            // ignore
            return null;
        }
        return response;
    }

    class ImageData{
        @SerializedName("image_list")
        public String[] imageList;
    }

    private Object getResponseData(String[] list) {
        ImageData data = new ImageData();
        data.imageList = list;
        return data;
    }

    private void takePhoto(final JsApiCallback callback, final int maxSize) {
        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                }
            }, true, Manifest.permission.CAMERA);
            callback.onResult(new JsApiReponse<>(false, 1001, "", null));
            return;
        }

        // The path is fixed here and captured by the listener, because the path the camera result
        // reports is never used.
        final String photoPath = getPhotoPath();
        PhotoUtils.addListener(new PhotoUtils.PhotoResultListener() {
            private void encodeAndRespond(String photoPath, int maxSize, JsApiCallback callback) {
                String base64 = getBase64String(photoPath, maxSize);
                if (base64 == null) {
                    callback.onResult(new JsApiReponse<>(false, 1000, "", null));
                    return;
                }
                callback.onResult(new JsApiReponse<>(true, 0, "", getResponseData(base64)));
            }

            @Override
            public void onResult(boolean success, String path) {
                // The check uses the captured photoPath rather than the reported path, so an empty
                // reported path still leads to encoding the pre-chosen file.
                if (!success || TextUtils.isEmpty(photoPath)) {
                    JsApiReponse response = new JsApiReponse<>(false, 1000, "", null);
                    callback.onResult(response); // 调用返回结果
                } else {
                    // 读取文件并转换成base64
                    ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "JsBridgeGetPhotoModule#onPhotoGot", () -> encodeAndRespond(photoPath, maxSize, callback));
                }
                PhotoUtils.removeListener(this);
            }
        });
        PhotoUtils.takePhoto(activity, photoPath);
    }

    @JsInterface
    public void getPhoto(String params, JsApiCallback callback) {
        try {
            JSONObject json = new JSONObject(params);
            // source is required: a missing value makes parseInt throw, and the catch turns that
            // into failure -1.
            int source = Integer.parseInt(json.optString("source"));
            String s = json.optString("max_image_size");
            // max_image_size defaults to 300 * 1024 = 307200, noted as 300kb, when absent or
            // empty; a non-numeric value throws and fails with -1.
            int maxSize = TextUtils.isEmpty(s) ? 300 * 1024 : Integer.parseInt(s);  // 默认值是300kb
            String s2 = json.optString("max_images_count");
            // The image count defaults to 1, which selects the single-photo album path in
            // choosePhoto.
            int maxImagesCount = TextUtils.isEmpty(s2) ? 1 : Integer.parseInt(s2);
            Logger.i(TAG, "source: " + source + ", maxSize: " + maxSize + ", max count: " + maxImagesCount);
            switch(source) {
                case CHOOSE_PHOTO:
                    choosePhoto(callback, maxSize, maxImagesCount);
                    break;
                case TAKE_PHOTO:
                    takePhoto(callback, maxSize);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(new JsApiReponse<>(false, -1, NullSafeOps.safeExceptionMessage(e), ""));
        }
    }

}
