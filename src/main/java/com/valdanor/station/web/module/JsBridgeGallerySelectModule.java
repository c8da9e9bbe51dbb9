/*
 * Lets the web page pick a video from the gallery and returns its path, a Base64 cover frame,
 * duration, size in KB and dimensions. gallerySelect parses the options and stores the callback,
 * checkPrimission requests storage permission if needed, and startSelect hands off to the
 * WebActivity picker. The picker result is checked, the video is measured on a worker thread, and
 * callbackOnMain posts the reply to the UI thread. Each failure replies with its own code from
 * 71001 to 71006 and a Response whose numbers are -1. A second request replaces the stored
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
import com.valdanor.station.web.WebActivity;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeGallerySelectModule implements JsApiModule {
    public static final String TAG = "Module_gallerySelect";
    /**
     * Read by callbackOnMain only when its posted task runs, and skipped there if null.
     */
    public JsApiCallback callback;
    private JsApiContext jsApiContext;

    @JsInterface
    public void gallerySelect(String content, JsApiCallback callback) {
        PLog.i(TAG, "params:" + content);
        Params params = JsonUtil.fromJson(content, Params.class);
        this.callback = callback;
        checkPrimission(params);
    }

    /**
     * 检查权限
     */
    public void checkPrimission(Params params) {
        // When permission is missing, selection starts only from the success callback and the
        // method returns here, so startSelect is not also called directly.
        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    startSelect(params);
                }

                @Override
                public void onFailedCallBack() {
                    // A denied request replies with 71001 and never opens the picker.
                    callbackOnMain(false, 71001, "permission fail", new Response("", "", -1, -1, -1, -1));
                }
            }, true, true);
            return;
        }
        startSelect(params);
    }


    private void startSelect(Params params) {
        // Only a WebActivity host can open the picker.
        if (jsApiContext.activity == null || !(jsApiContext.activity instanceof WebActivity)) {
            return;
        }
        ((WebActivity)jsApiContext.activity).selectVideoFromGallery(params, new ResultCallback() {
            @Override
            public void accept(Object o) {
                handleResult((String) o);
            }

            private void handleResult(String o) {
                // The host may have closed while the picker was open, so liveness is checked again
                // before the result is used; otherwise the reply is 71002.
                if (jsApiContext.activity == null || !ActivityUtil.isAlive(jsApiContext.activity)) {
                    callbackOnMain(false, 71002, "context invalid", new Response("", "", -1, -1, -1, -1));
                    return;
                }
                JSONObject json = null;
                String videoPath = null;
                int cancel = 0;
                try {
                    // A malformed result leaves json null and cancel 0, so it ends in the 71003
                    // empty-path reply below.
                    json = new JSONObject(o);
                    videoPath = json.optString("path");
                    cancel = json.optInt("cancel");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cancellation is checked before the path, so a cancelled pick reports 71006 even
                // when no path is present.
                if (cancel == 1) {
                    callbackOnMain(false, 71006, "cancel", new Response("", "", -1, -1, -1, -1));
                    return;
                }
                if (json == null || TextUtils.isEmpty(videoPath)) {
                    callbackOnMain(false, 71003, "path is empty", new Response("", "", -1, -1, -1, -1));
                    return;
                }
                // Copied into an effectively final local so the anonymous Runnable can capture it.
                String finalVideoPath = videoPath;
                // Frame extraction and compression run as a compute task on the thread pool; the
                // reply goes back through callbackOnMain.
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "JsBridgeGallerySelectModule#startSelect", new Runnable() {
                    @Override
                    public void run() {
                        Response response = new Response();
                        response.video_url = finalVideoPath;
                        response = getVideoInfo(response);
                        // getVideoInfo swallows its own errors, so an empty cover is the only
                        // failure signal here and any extraction failure ends as 71004.
                        if (TextUtils.isEmpty(response.cover_image)) {
                            callbackOnMain(false, 71004, "cover is empty", new Response("", "", -1, -1, -1, -1));
                            return;
                        }
                        callbackOnMain(true, 0, "", new Response(response.video_url, response.cover_image, response.duration, response.size, response.height, response.width));
                    }
                });
            }
        });
    }

    /**
     * Fills the given Response in place and returns it. It reads the frame closest to time 0,
     * compresses it with a 200 * 1024 = 204800 byte argument and stores the Base64 result as
     * cover_image. It then parses duration, width and height metadata and sets size from the file
     * length. An exception at any step leaves the later fields unset, and the retriever is
     * released in every case.
     */
    private Response getVideoInfo(Response response) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            StorageFileUtils.setRetrieverSource(retriever, response.video_url);
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
            byte[] coverBytes = BitmapUtils.compressToBytes(bitmap, 200L * 1024);
            // The frame is recycled once compressed, since only the encoded bytes are used
            // afterwards.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            response.cover_image = Base64Util.encode(coverBytes);
            response.duration = NumberUtils2.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            response.width = NumberUtils2.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            response.height = NumberUtils2.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Integer division to kilobytes truncates, e.g. 5,242,880 bytes gives 5120 and a
            // 1000-byte file gives 0.
            response.size = new File(response.video_url).length() / 1024;
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return response;
    }

    /**
     * Posts the reply to the UI thread so the page callback runs there, whichever thread found the
     * result.
     */
    private void callbackOnMain(boolean res, int errorCode, String errorMessage, Response response) {
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "callbackOnMain", new Runnable() {
            @Override
            public void run() {
                JsApiReponse<Response> reponse = new JsApiReponse<>(res, errorCode, errorMessage, response);
                Logger.i(TAG, "response:" + reponse);
                ConsumerUtil.acceptIfNonNull(callback, jsApiCallback -> jsApiCallback.onResult(reponse));
            }
        });
    }

    public static class Response{
        public String video_url;
        public String cover_image;
        /**
         * Milliseconds, from the retriever's duration metadata; -1 in failure replies.
         */
        public int duration;
        /**
         * Kilobytes, from file length divided by 1024.
         */
        public long size;
        public int height;
        public int width;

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
                    ", duration=" + duration +
                    ", size=" + size +
                    ", height=" + height +
                    ", width=" + width +
                    ", cover_image='" + cover_image + '\'' +
                    '}';
        }
    }

    /**
     * Picker options parsed from the page's content and passed on to the WebActivity picker
     * without change by this class.
     */
    public class Params{
        public int video_select_max_seconds ;
        public int video_select_max_size ;
        public int video_select_min_seconds;
        public int show_mode ;
        public boolean enable_preview ;


        @Override
        public String toString() {
            return "Params{" +
                    "video_select_max_seconds=" + video_select_max_seconds +
                    ", video_select_max_size=" + video_select_max_size +
                    ", video_select_min_seconds=" + video_select_min_seconds +
                    ", show_mode=" + show_mode +
                    ", enable_preview=" + enable_preview +
                    '}';
        }
    }

    @Override
    public void setContext(JsApiContext jsApiContext) {
        this.jsApiContext = jsApiContext;
    }
}
