/*
 * Sends chat image messages in two phases. sendImage checks the path and a configurable size cap,
 * then on an IO thread reads only the image bounds, builds an ImageInfo2 payload and hands a
 * message carrying the local file path to the SDK's sync service. Later, prepare calls
 * uploadImageIfNeeded. That method uploads the stored local file when the info has no http URL.
 * When the upload result carries a URL, it replaces the message info with the remote URL,
 * dimensions and size, then reports the message through the callback.
 */
package com.valdanor.station.personal.chat.Message;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.entity.chat.BaseInfo;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.defaultImpl.message.DefaultMessage;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.utils.MediaTypeHelper;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.chat.Message.bean.ImageSize;
import com.valdanor.station.personal.chat.util.ChatTags;
import com.valdanor.toast.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageMessage extends DefaultMessage {

    /**
     * Runs on the caller's thread. It rejects an empty path and an oversize file, with the toast
     * shown before any IO task is queued, and defers decoding and sending to an IO task.
     */
    public static void sendImage(String cachePath, boolean original, String accessToken, String senderId, String receiverId) {
        if (TextUtils.isEmpty(cachePath)) {
            Logger.e("ImageMessage", "send media internalPath is null! " + cachePath);
            return;
        }

        File file = new File(cachePath);

        final int maxUploadSize = getMaxUploadSize();
        // The limit is in megabytes and is converted to bytes in long arithmetic; with the default
        // 10 that is 10 * 1024 * 1024 = 10485760 bytes. A path that does not exist has length 0
        // and passes this check.
        if (file.length() > maxUploadSize * 1024L * 1024L) {
            ToastUtil.showShort(SafeCalls.formatSafely("图片不能超过%sM", maxUploadSize));
            Logger.e("ImageMessage", file.length() + " size over " + maxUploadSize + "M");
            return;
        }

        ThreadPool.getInstance().ioTask(ThreadBiz.Chat, "ImageMessage#sendImageMessage", () -> {
            doSendImage(cachePath, original, accessToken, senderId, receiverId);
        });
    }

    /**
     * Builds and sends the message without uploading anything. inJustDecodeBounds makes decodeFile
     * fill only outWidth and outHeight, with no pixel buffer allocated.
     */
    public static void sendImageInternal(String cachePath, boolean original, String accessToken, String senderId, String receiverId) {
        ImageInfo2 entity = new ImageInfo2();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(cachePath, options);
        int width = options.outWidth;
        int height = options.outHeight;

        entity.setHeight(height);
        entity.setWidth(width);

        entity.original = original;
        // image_size is the pixel count divided by 1024 and truncated: 1000 x 800 gives 800000 /
        // 1024 = 781.25, stored as 781. The width * height product is formed in int before the
        // float multiply.
        entity.setImageSize((long) (width * height * 1f / 1024));

        // Round-trips through JSON so the payload reaches createMessage as a JsonObject keyed by
        // the serialized names, such as original.
        String entityJson = JsonUtil.toJson(entity);
        Message message = createMessage(accessToken, 1, null, senderId, receiverId, JsonUtil.fromJson(entityJson, JsonObject.class));

        // uploadImageIfNeeded reads this path back to find the file to upload, so it is set before
        // the message goes to sendMessage.
        message.getMessageExt().msgImgLocalPath = cachePath;

        SdkInstance.getInstance(accessToken).getMessageSyncService().sendMessage(message);
    }

    /**
     * Uploads the file at path under the given bucket tag. The callback hears the outcome only
     * from the onFileFailure handler below, which decides success by whether the response carries
     * a URL.
     */
    private void uploadImage(String path, String bucket, RequestCallback<Message> callback) {
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params,"scene_id", "mdkd");
        UploadTask uploadImageReq = UploadTask.UploadTaskBuilder.create().setListener(new SignatureProvider() {
            @Override
            public String getSignatureUrl() {
                return RequestUtil.buildUrl("/general_auth/get_signature", params);
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestUtil.defaultHeaders();
            }
        })
                .setAppId(AppSession.getInstance().getUserInfo().getAccessToken())
                .setUploadUrl(bucket)
                .setToken(MediaTypeHelper.getMimeType(path))
                .setThreadCount(0)
                .setSource(new FileUploadListener() {
                    // The next 20% bucket to log, so progress is logged at most once per bucket.
                    private int progressStep = 0;

                    @Override
                    public void onFileStart(UploadTask uploadTask) {
                        Logger.i("ImageMessage", "uploadStart url=" + path + ", uploadImageReq=" + uploadTask.toString());
                    }

                    @Override
                    public void onFileProgress(long uploadLength, long totalLength, UploadTask uploadTask) {
                        if (totalLength == 0) {
                            return;
                        }

                        // Example: 300 of 1000 bytes is 30%, which is bucket 1; it logs only if
                        // progressStep is exactly 1, then advances it to 2.
                        int percent = (int) (uploadLength * 100 / totalLength);
                        if (percent / 20 == progressStep) {
                            Logger.i("ImageMessage", "onProgressChange uploadLength=" + uploadLength + ", totalLength=" + totalLength);
                            progressStep++;
                        }
                    }

                    @Override
                    public void onFileFailure(int errorCode, String errorMsg, UploadTask uploadTask, ImageUploadResponse imageUploadResponse) {
                        // Result handling is posted to the UI thread, so the callback, the toast
                        // and setInfo all run there. A response with a non-empty URL counts as
                        // success regardless of the method name.
                        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "uploadImage#onFinish", () -> {
                            if (imageUploadResponse == null || TextUtils.isEmpty(imageUploadResponse.getUrl())) {
                                callback.onError(errorMsg, null);
                                ToastUtil.showShort("图片发送失败");
                                return;
                            }
                            // image_size is carried over from the info built at send time. The new
                            // info holds only these four keys, so original and the other
                            // ImageInfo2 fields are not included.
                            ImageInfo2 imageInfo2 = getInfo(ImageInfo2.class);
                            JsonObject rst = new JsonObject();
                            rst.addProperty("height", (int) imageUploadResponse.getHeight());
                            rst.addProperty("width", (int) imageUploadResponse.getWidth());
                            rst.addProperty("image_url", imageUploadResponse.getUrl());
                            rst.addProperty("image_size", imageInfo2.getImageSize());

                            setInfo(rst);
                            callback.onSuccess(ImageMessage.this);
                        });
                    }
                })
                .setFileName(path)
                .build();

        GalerieService.getInstance().asyncUpload(uploadImageReq);

    }

    /**
     * Cap in megabytes from config key chat.max_upload_image; 10 serves both as the missing-key
     * default and as the parse fallback.
     */
    private static int getMaxUploadSize() {
        return NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("chat.max_upload_image", "10"), 10);
    }

    private static void doSendImage(String path, boolean original, String accessToken, String senderId, String receiverId) {
        sendImageInternal(path, original, accessToken, senderId, receiverId);
    }

    /**
     * Skips the upload when imageUrl already starts with http, for example an https URL, and
     * reports msg unchanged. Otherwise it needs the local path saved at send time and a positive
     * message id; if either is missing, the callback fails and a toast is shown.
     */
    public void uploadImageIfNeeded(String accessToken, Message msg, RequestCallback<Message> callback) {
        ImageInfo2 imageInfo2 = msg.getInfo(ImageInfo2.class);
        String msgImgLocalPath = msg.getMessageExt().msgImgLocalPath;
        boolean original = imageInfo2.original;
        long msgId = UnboxGuard.toLong(msg.getId());

        String url = imageInfo2.imageUrl;

        if (url == null || !url.startsWith("http")) {
            if (TextUtils.isEmpty(msgImgLocalPath) || msgId <= 0) {
                callback.onError("path is empty or id <=0", null);
                ToastUtil.showShort("图片发送失败");
            } else {
                uploadImage(msgImgLocalPath, ChatTags.getPicTag(), callback);
            }
            // Logged on both the error branch and the upload branch.
            Logger.i("ImageMessage", "start upload image, path: %s, id: %s, id: %s ", msgImgLocalPath, msgId, msg.getId());
        } else {
            callback.onSuccess(msg);
        }
    }

    @Override
    public String parseSummary() {
        return "[Picture]";
    }

    /**
     * Override of DefaultMessage's preparation hook; this message is both the target and the
     * source of the info that is read.
     */
    @Override
    public void prepare(String accessToken, RequestCallback<Message> callback) {
        uploadImageIfNeeded(accessToken, this, callback);
    }

    /**
     * Gson payload for image messages. The SerializedName values here are the JSON keys, and the
     * dimensions and image_size come from ImageSize.
     */
    public static class ImageInfo2 extends ImageSize implements BaseInfo {
        @SerializedName("image_url")
        public String imageUrl;

        @SerializedName("thumb_data")
        public String thumbData;

        @SerializedName("status")
        public int status;

        @SerializedName("original")
        public boolean original;

        @SerializedName("expire_time")
        public long expireTime;
    }
}
