/*
 * Uploads a local image in two steps and reports once through UploadCallback.end. On an IO pool
 * thread it first posts the file type to the getBucketTag endpoint. When that returns a non-empty
 * bucket tag, it compresses the file, falling back to a JPEG re-encode, and hands either the bytes
 * or the path to GalerieService with the tag as the upload URL. A SignatureProvider supplies the
 * signing URL and request headers. end receives false with a null item when the bucket request
 * fails, when it returns no tag, or when the upload response has no URL.
 */
package com.valdanor.station.send.signUploader;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.biztools.image.ImageItem;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ImageUploader {

    /**
     * Shortcut for goods inspection photos: it fixes the file type to inspectGoodsPhoto and
     * returns at once, and the result arrives later through callback.
     */
    public static void uploadGoodsPhoto(String path, UploadCallback callback) {
        uploadWithFileType(path,"inspectGoodsPhoto",callback);
    }

    /**
     * 先获取bucket，再调用上传接口
     * @param fileType 文件类型
     */
    public static void uploadWithFileType(String path,final String fileType,final UploadCallback callback) {
        // The work is queued on the IO pool under ThreadBiz.Tool, so this method returns before
        // the bucket request is even sent.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "SignAndUploadImage#upload", new Runnable() {
            @Override
            public void run() {

                HashMap<String,String> params = new HashMap<>();
                // fileType is the only parameter of the bucket request.
                NullSafeOps.safeHashMapPut(params,"fileType",fileType);

                RequestUtil.postWithParams("/api/logistics_roubaix/common/upload/file/getBucketTag",null, params, new JsonCallback<UploadBucketResponse>() {
                    @Override
                    public UploadBucketResponse parse(String responseStr) throws JSONException {
                        return parseBucketResponse(responseStr);
                    }

                    public UploadBucketResponse parseBucketResponse(String responseStr) throws JSONException {
                        Logger.i("SignAndUploadImage","getBucketTag responseStr:" + responseStr );
                        // Logs the raw body, then lets the JsonCallback superclass parse it; the
                        // cast relies on that parse yielding an UploadBucketResponse for this
                        // generic type.
                        return (UploadBucketResponse)super.parse(responseStr);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        // A request failure ends the flow here with false and no item, and no
                        // upload is attempted.
                        callback.end(false,null );
                        Logger.i("SignAndUploadImage","get bucket fail code:" + errorCode + ", errorMsg:" + errorMsg);
                    }

                    @Override
                    public void onSuccess(int statusCode, UploadBucketResponse o) {
                        UploadBucketResponse response = (UploadBucketResponse) o;
                        handleBucketResponse(statusCode,response);
                    }

                    public void handleBucketResponse(int statusCode,UploadBucketResponse response) {
                        // Three guards: the base success flag, a present data object and a
                        // non-empty bucketTag. If any one fails, the result is false, because the
                        // tag is needed below as the upload URL.
                        if (!response.success || response.data == null || TextUtils.isEmpty(response.data.bucketTag)) {
                            Logger.i("SignAndUploadImage","get bucket tag failed");
                            callback.end(false,null );
                            return;
                        }

                        // Compressed bytes come first. If compression gives null or zero length,
                        // the file is decoded and re-encoded as JPEG. If that also yields nothing,
                        // uploadToBucket falls back to uploading by path.
                        byte[] byteArray = FileUtils.compressPath(path);
                        if (byteArray == null || byteArray.length == 0) {
                            byteArray = ImageUtils.toJpegBytes(BitmapFactory.decodeFile(path));
                        }
                        PLog.i("SignAndUploadImage", "upload v2 path after compress:" + path +
                                ", length:" + (byteArray == null ? 0 : byteArray.length));
                        uploadToBucket(response.data.bucketTag,path,byteArray,callback);
                    }
                });
            }
        });
    }

    /**
     * Builds and starts an asynchronous upload to the bucket tag. scene_id is the only parameter
     * of the signature URL, and the app's access token is passed as the app id. The payload is
     * byteArray when it has data, and otherwise the file at path.
     */
    private static void uploadToBucket(final String bucketTag,final String path,final byte[] byteArray,final UploadCallback callback) {

        Map<String,String> params = new HashMap<>();
        // The SignatureProvider below captures this map, so scene_id must be in it before the
        // uploader asks for the signature URL.
        NullSafeOps.safeMapPut(params, "scene_id", "mdkd");

        UploadTask.UploadTaskBuilder builder = UploadTask.UploadTaskBuilder.create()
                .setListener(new SignatureProvider() {
                    @Override
                    public String getSignatureUrl() {
                        // The URL is built when the uploader calls this method, not when the task
                        // is built.
                        return RequestUtil.buildUrl("/general_auth/get_signature",params);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestUtil.defaultHeaders();
                    }
                })
                .setAppId(AppSession.getInstance().getAppConfig().getAccessToken())
                .setUploadUrl(bucketTag)
                .setThreadCount(0)
                .setSource(new FileUploadListener() {
                    @Override
                    public void onFileStart(UploadTask uploadTask) {
                        PLog.i("SignAndUploadImage", "uploadStart url=%s,uploadImageReq=%s", path,
                                uploadTask.toString());
                    }
                    // Progress is ignored; callers only learn the final result through end.
                    @Override
                    public void onFileProgress(long progress, long total, UploadTask uploadTask) {
                    }

                    @Override
                    public void onFileFailure(int errorCode, String errorMsg, UploadTask uploadTask,
                                              ImageUploadResponse response) {
                        // The result is posted to the UI thread, so end runs there on this path.
                        // notifyUploadResult still reports true if the response carries a URL.
                        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "IUploadImageCallback#onFinish",
                                () -> notifyUploadResult(path, response,callback));

                    }
                });

        PLog.i("SignAndUploadImage","path:" + path
                + ", byte len:" + (byteArray == null ? 0 : byteArray.length)
                + ", by bytes:" + (byteArray != null && byteArray.length != 0));
        // Example: if both compression steps give a 0-length array, setFileName(path) is used and
        // the uploader reads the original file; a 120000-byte array goes through setData instead.
        UploadTask uploadTask = (byteArray == null || byteArray.length == 0)
                ? builder.setFileName(path).build() : builder.setData(byteArray).build();
        // Returns immediately; the outcome only arrives through the FileUploadListener above.
        GalerieService.getInstance().asyncUpload(uploadTask);

    }

    /**
     * Success needs a non-null response with a non-empty URL. The ImageItem built from the local
     * path then gets the remote URL and is passed with true. Any other case gives false and null,
     * so this method never hands out an item without a remote URL.
     */
    private static void notifyUploadResult(String url, ImageUploadResponse imageUploadResponse,UploadCallback callback) {
        PLog.i("SignAndUploadImage","onProgressChange url=%s,imageUploadResponse=%s", url,
                imageUploadResponse == null ? "null" : imageUploadResponse.toString());
        ImageItem imageItem = new ImageItem(url);
        if (imageUploadResponse != null && !TextUtils.isEmpty(imageUploadResponse.getUrl())) {
            imageItem.setUrl(imageUploadResponse.getUrl());
            callback.end(true,imageItem);
        } else {
            callback.end(false,null);
        }
    }

    /**
     * Declared generic, but the methods here take it without a type argument and pass either an
     * ImageItem or null as bean.
     */
    public interface UploadCallback<T> {
        void end(boolean result,T bean );
    }
}
