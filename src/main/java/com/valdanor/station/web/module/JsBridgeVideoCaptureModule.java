/*
 * Records a video through the hosting WebActivity for a web page. It replies with the file path, a
 * base64 cover frame, the duration, the size and the dimensions. videoCapture parses Params and
 * stores the callback, and checkPrimission requests the camera permission if needed. startCapture
 * then validates the input and hands off to the activity. The activity's JSON result is turned
 * into metadata on a ThreadPool background task. Every reply goes through callbackOnMain, which
 * posts to the UI thread and reads the shared callback field only when the task runs. So if
 * another call has stored its callback in the meantime, a pending reply goes to that newer
 * callback.
 */
package com.valdanor.station.web.module;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.Base64Util;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.BitmapUtils;
import com.valdanor.pinduoduo.device.StorageFileUtils;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.WebActivity;
import com.valdanor.station.web.annotation.JsInterface;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeVideoCaptureModule implements JsApiModule {

    public static final String TAG = "Module_videoCapture";
    private JsApiContext jsApiContext;
    /**
     * Overwritten by each videoCapture call and read by callbackOnMain when its posted task runs,
     * not when the task is posted.
     */
    public JsApiCallback callback;


    /**
     * Reply payload. Error replies fill the strings with "" and the numbers with -1.
     */
    public static class Response {
        public String video_url;
        public String cover_image;
        public int duration;
        /**
         * Kilobytes, because getVideoInfo divides the file length by 1024.
         */
        public long size;
        public int height, width;

        public Response() {
        }


        public Response(String video_url, String cover_image, int duration, long size, int height, int width) {
            this.video_url = video_url;
            this.cover_image = cover_image;
            this.duration = duration;
            this.size = size;
            this.height = height;
            this.width = width;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "video_url='" + video_url + '\'' +
                    ", cover_image='" + cover_image + '\'' +
                    ", duration=" + duration +
                    ", size=" + size +
                    ", height=" + height +
                    ", width=" + width +
                    '}';
        }
    }

    /**
     * Filled from the page's JSON by JsonUtil. startCapture rejects a max_duration of 0 or an
     * empty camera.
     */
    public class Params{
        public int max_duration;
        public int copy_to_gallery;
        public String camera;

        @Override
        public String toString() {
            return "Params{" +
                    "max_duration=" + max_duration +
                    ", copy_to_gallery=" + copy_to_gallery +
                    ", camera=" + camera +
                    '}';
        }
    }

    /**
     * 视频录制
     *
     * @param jsParams 请求参数
     * @param callback callback 回调
     */
    @JsInterface
    public void videoCapture(String jsParams, JsApiCallback callback) {
        PLog.i(TAG, "params:" + jsParams);
        // A null params is not rejected here. startCapture reports it as 61004 once the permission
        // step has passed.
        Params params = JsonUtil.fromJson(jsParams, Params.class);
        this.callback = callback;
        checkPrimission(params);
    }

    /**
     * 检查权限
     * @param params 参数
     */
    public void checkPrimission(Params params){
        if(!PermissionUtils.hasCameraPermission()){
            PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    callbackOnMain(true, 61000, "permission fail", new Response("", "", -1, -1, -1, -1));
                    return;
                }

                @Override
                public void onSuccessCallBack() {
                    startCapture(params);
                }
            }, true, android.Manifest.permission.CAMERA);
        } else{
            startCapture(params);
        }
    }

    /**
     * 录制视频
     *
     * @param params 请求参数
     */
    private void startCapture(Params params){
        // Input is checked before the host, so invalid params get a 61004 reply even when no
        // WebActivity is present.
        if(params == null || params.max_duration == 0 || TextUtils.isEmpty(params.camera)){
            callbackOnMain(false, 61004, "jsParams is invalid", new Response("", "", -1, -1, -1, -1));
            return;
        }
        // Without a WebActivity host, the call ends here and no reply is sent.
        if(jsApiContext.activity == null || !(jsApiContext.activity instanceof WebActivity)){
            return;
        }
        ((WebActivity) jsApiContext.activity).startVideoCapture(params, new ResultCallback() {
            @Override
            public void accept(Object result) {
                handleResult((String) result);
            }

            // Checks first that the activity is still valid (61002). It then reads "path" and
            // "cancel", where cancel 1 gives 61005. A JSONException leaves jsonObject null and
            // code at 0, so a malformed result ends as 61001 "path is empty".
            public void handleResult(String json) {
                if(jsApiContext.activity == null || !ActivityUtil.isActivityValid(jsApiContext.activity)){
                    callbackOnMain(false, 61002, "context invalid", new Response("", "", -1, -1, -1, -1));
                    return;
                }
                String videoPath = null;
                JSONObject jsonObject = null;
                int code = 0;
                try {
                    jsonObject = new JSONObject(json);
                    videoPath = jsonObject.optString("path");
                    code = jsonObject.optInt("cancel");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(code == 1){
                    callbackOnMain(false, 61005, "cancel", new Response("", "", -1, -1, -1, -1));
                    return;
                }

                if (jsonObject == null || TextUtils.isEmpty(videoPath)) {
                    callbackOnMain(false, 61001, "path is empty", new Response("", "", -1, -1, -1, -1));
                    return;
                }

                // An effectively final copy, so the anonymous Runnable below can capture the path.
                String finalVideoPath = videoPath;
                // Frame decoding and metadata reads run on a pool thread instead of the UI thread.
                // The reply is posted back through callbackOnMain.
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "JsBridgeGallerySelectModule#startSelect", new Runnable() {
                    @Override
                    public void run() {
                        Response result = new Response();
                        result.video_url = finalVideoPath;
                        // getVideoInfo fills in and returns the same object it receives. That is
                        // why result and videoInfoRes are one instance, and why height and width
                        // can be read from result.
                        Response videoInfoRes = getVideoInfo(result);
                        // The cover is still empty when getVideoInfo failed before encoding the
                        // frame, because its catch returns the partly filled object.
                        if (TextUtils.isEmpty(videoInfoRes.cover_image)) {
                            callbackOnMain(false, 61003, "cover is empty", new Response(json, "", -1, -1, -1, -1));
                            return;
                        }
                        // 请求成功返回
                        callbackOnMain(true, 0, "",
                                new Response(videoInfoRes.video_url, videoInfoRes.cover_image, videoInfoRes.duration, videoInfoRes.size, result.height, result.width));
                    }
                });
            }
        });

    }


    /**
     * 回调
     *
     * @param success 是否成功
     * @param code    错误码
     * @param message 错误信息
     * @param result  回调参数
     */
    private void callbackOnMain(boolean success, int code, String message, Response result) {
        // The response is built and delivered on the UI thread. If no callback was ever stored,
        // acceptIfNonNull skips the delivery.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "callbackOnMain", new Runnable() {
            @Override
            public void run() {
                JsApiReponse<Response> response = new JsApiReponse<>(success, code, message, result);
                Logger.i(TAG, "response:" + response);
                ConsumerUtil.acceptIfNonNull(callback, jsApiCallback -> jsApiCallback.onResult(response));
            }
        });

    }

    /**
     * 获取视频相关信息
     *
     * @param videoInfoRes 视频信息
     */
    private Response getVideoInfo(Response videoInfoRes) {
        // Takes the frame nearest time 0 and compresses it with a limit of 204800, then
        // base64-encodes it. Duration, width and height are parsed from the metadata strings. Size
        // is the file length divided by 1024, so 3,145,728 bytes gives 3072. Any exception returns
        // whatever was filled so far. The retriever is always released in finally, and any
        // exception from the release is ignored.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            StorageFileUtils.setRetrieverSource(mediaMetadataRetriever, videoInfoRes.video_url);
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
            byte[] compressedImageBytes = BitmapUtils.compressToBytes(bitmap, 204800L);
            // The bitmap is recycled once the compressed bytes exist, because only those bytes are
            // used after this point.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            videoInfoRes.cover_image = Base64Util.encode(compressedImageBytes);
            videoInfoRes.duration = NumberUtils2.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoInfoRes.width = NumberUtils2.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoInfoRes.height = NumberUtils2.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            videoInfoRes.size = new File(videoInfoRes.video_url).length() / 1024;
            return videoInfoRes;
        } catch (Exception e){
            return videoInfoRes;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void setContext(JsApiContext context) {
        jsApiContext = context;
    }
}
