/*
 * Sends chat video messages in two phases. sendVideo checks the path and a configurable size cap.
 * It then runs an IO task that collects duration, file size and a first-frame cover saved to a
 * local file, and hands a message holding those local paths to the SDK's sync service. Later,
 * prepare uploads the cover if it is not yet an http URL, then the video if it has no download
 * URL. It writes the updated VideoInfoEntity back as the message info and reports the message.
 * Each error reported along the chain reaches prepare's error path, which shows a toast.
 */
package com.valdanor.station.personal.chat.Message;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.common.upload.interfaces.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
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
import com.valdanor.station.personal.chat.util.ChatMediaUtils;
import com.valdanor.station.personal.chat.util.ChatTags;
import com.valdanor.station.report.FileUploadReporter;
import com.valdanor.station.report.MediaType;
import com.valdanor.station.report.UploadStatus;
import com.valdanor.toast.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideoMessage extends DefaultMessage {

    /**
     * Same checks as the image path. An empty path returns silently with no log, and a file over
     * the cap shows a toast and stops before any IO task is queued.
     */
    public static void sendVideo(String cachePath, String accessToken, String senderId, String receiverId) {
        if (TextUtils.isEmpty(cachePath)) {
            return;
        }
        File file = new File(cachePath);
        final int maxUploadSize = getMaxUploadSize();
        // The default of 50 MB is 50 * 1024 * 1024 = 52428800 bytes, computed in long.
        if (file.length() > maxUploadSize * 1024L * 1024L) {
            ToastUtil.showShort(SafeCalls.formatSafely("视频不能超过%sM", maxUploadSize));
            Logger.e("ImageMessage", file.length() + " size over " + maxUploadSize + "M");
            return;
        }

        ThreadPool.getInstance().ioTask(ThreadBiz.Chat, "VideoMessage#sendVideoMessage", () -> {
            sendVideoMessageInternal(cachePath, accessToken, senderId, receiverId);
        });
    }

    /**
     * Second step of the prepare chain, reached only from ensureCoverUploaded. A non-empty
     * download URL means the video was already uploaded, so it succeeds at once.
     * getVideoDownloadUrl never returns null, so the isEmpty call never meets null, even on fresh
     * info.
     */
    private void uploadVideo(String accessToken, VideoInfoEntity info, RequestCallback<Boolean> callback) {
        if (!info.getVideoDownloadUrl().isEmpty()) {
            callback.onSuccess(true);
            return;
        }

        // localPath is stored in the message info at send time; without it there is no file to
        // upload.
        String videoPath = info.getLocalPath();
        if (TextUtils.isEmpty(videoPath)) {
            callback.onError("videoPath empty", null);
            return;
        }

        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params,"scene_id", "mdkd");
        // Request to the upload service with the video bucket tag, a MIME type derived from the
        // file path and the same signature endpoint and headers used for image uploads.
        ImageUploadRequest req = ImageUploadRequest.ImageUploadRequestBuilder.create()
                .withImageOperations(new SignatureProvider() {
                    @Override
                    public String getSignatureUrl() {
                        return RequestUtil.buildUrl("/general_auth/get_signature", params);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestUtil.defaultHeaders();
                    }
                })
                .withFilePath(videoPath)
                .withAccessToken(AppSession.getInstance().getUserInfo().getAccessToken())
                .withBucketTag(ChatTags.getVidTag())
                .withMediaType(MediaTypeHelper.getMimeType(videoPath))
                .withMaxRetryCount(0)
                .withCacheResult(new PartUploadListener() {

                    // progressStep is the next 20% bucket to log. lastTotal keeps the latest total
                    // length for the upload reports and stays 0 until a progress callback sets it.
                    private int progressStep = 0;
                    private long lastTotal = 0L;

                    @Override
                    public void onPartStart(ImageUploadRequest imageUploadRequest) {
                        Logger.i("ImageMessage", "ImageReq start");
                        // The start report sends whatever lastTotal holds, which is 0 before any
                        // progress callback.
                        FileUploadReporter.reportFileUpload(
                                MediaType.CHAT.value,
                                UploadStatus.START.value,
                                0,
                                null,
                                lastTotal
                        );
                    }

                    @Override
                    public void onPartProgress(long uploadLength, long totalLength, ImageUploadRequest imageUploadRequest) {
                        if (totalLength == 0) {
                            return;
                        }

                        // Zero totals return above, so lastTotal only takes non-zero values.
                        lastTotal = totalLength;

                        // Example: 650 of 1000 gives 65%, which is bucket 3; it logs only when
                        // progressStep is exactly 3.
                        int percent = (int) (uploadLength * 100 / totalLength);
                        if (percent / 20 == progressStep) {
                            Logger.i("ImageMessage", "onProgressChange uploadLength=" + uploadLength + ", totalLength=" + totalLength);
                            progressStep++;
                        }
                    }

                    @Override
                    public void onPartFailure(int errorCode, String errorMsg, ImageUploadRequest imageUploadRequest, String imageUploadResponse) {
                        Logger.i("ImageMessage", "errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", imageUploadResponse=" + imageUploadResponse);

                        // Handles both outcomes. A non-null request with a non-empty response
                        // string counts as success, and that string itself becomes the download
                        // URL written into info, which prepare later serializes into the message.
                        if (imageUploadRequest != null && !TextUtils.isEmpty(imageUploadResponse)) {
                            info.setVideoDownloadUrl(imageUploadResponse);
                            callback.onSuccess(true);
                            FileUploadReporter.reportFileUpload(
                                    MediaType.CHAT.value,
                                    UploadStatus.SUCCESS.value,
                                    errorCode,
                                    errorMsg,
                                    lastTotal
                            );
                        } else {
                            // On failure, the upload's error text goes to the callback and a FAIL
                            // report is sent with the last known total.
                            callback.onError(errorMsg, null);
                            FileUploadReporter.reportFileUpload(
                                    MediaType.CHAT.value,
                                    UploadStatus.FAIL.value,
                                    errorCode,
                                    errorMsg,
                                    lastTotal
                            );
                        }
                    }
                })
                .build();

        GalerieService.getInstance().asyncUpload(req);
    }

    /**
     * Cap in megabytes from config key chat.max_upload_video; 50 serves both as the missing-key
     * default and as the parse fallback.
     */
    private static int getMaxUploadSize() {
        return NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("chat.max_upload_video", "50"), 50);
    }

    /**
     * Runs on the IO thread queued by sendVideo. The duration value is divided by 1000 with
     * integer division, so 12500 becomes 12.
     */
    private static void sendVideoMessageInternal(String cachePath, String accessToken, String senderId, String receiverId) {
        VideoInfoEntity entity = new VideoInfoEntity();
        long videoDuration = ChatMediaUtils.getVideoDuration(cachePath) / 1000;
        entity.setDuration((int) videoDuration);

        // Size is stored as a float in the megabyte value returned by getFileSizeMb.
        double fileSizeMb = ChatMediaUtils.getFileSizeMb(cachePath);
        entity.setSize((float) fileSizeMb);

        entity.setLocalPath(cachePath);

        // The extracted frame is written to a file whose path becomes the cover. If no path comes
        // back, no message is sent.
        Bitmap videoBitmap = ChatMediaUtils.getVideoFrame(cachePath);
        String previewPath = ChatMediaUtils.saveBitmap(videoBitmap);
        if (TextUtils.isEmpty(previewPath)) {
            Logger.i("ImageMessage", "getVideoInfo, path:%s, saveCoverBitmapToFile file is invalid", previewPath);
            return;
        }
        // Cover dimensions come from the bitmap itself; for example, a 720 x 1280 frame gives
        // ImageSize(720, 1280).
        ImageSize size = new ImageSize(videoBitmap.getWidth(), videoBitmap.getHeight());
        VideoInfoEntity.Preview preview = new VideoInfoEntity.Preview(previewPath, size);
        entity.setPreview(preview);

        // Round-trips through Gson so createMessage gets a JsonObject. Fields without
        // SerializedName keep their Java names, such as localPath and preview.
        String entityJson = new Gson().toJson(entity);
        Message message = createMessage(accessToken, 14, null, senderId, receiverId, JsonUtil.fromJson(entityJson, JsonObject.class));

        // msgVideoLocalPath holds the video file, and msgImgLocalPath holds the local cover path
        // taken from the preview just set.
        message.getMessageExt().msgVideoLocalPath = cachePath;
        message.getMessageExt().msgImgLocalPath = entity.getPreview().getUrl();

        SdkInstance.getInstance(accessToken).getMessageSyncService().sendMessage(message);
    }

    /**
     * Uploads the cover when its URL is empty or not http, then chains into uploadVideo. If the
     * cover is already remote, this goes straight to uploadVideo.
     */
    public void ensureCoverUploaded(String accessToken, VideoInfoEntity info, RequestCallback<Boolean> callback) {
        // getPreview never returns null. The preview object is captured so the upload handler can
        // write the remote URL into the same info that prepare serializes.
        VideoInfoEntity.Preview preview = info.getPreview();
        final String coverUrl = preview.url;
        if (TextUtils.isEmpty(coverUrl) || !coverUrl.startsWith("http")) {
            Map<String, String> params = new HashMap<>();
            NullSafeOps.safeMapPut(params,"scene_id", "mdkd");
            // In this branch coverUrl is the local cover file path; it serves as both the upload
            // file name and the source of the MIME type.
            UploadTask uploadImageReq = UploadTask.UploadTaskBuilder.create()
                    .setListener(new SignatureProvider() {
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
                    .setUploadUrl(ChatTags.getPicTag())
                    .setToken(MediaTypeHelper.getMimeType(coverUrl))
                    .setThreadCount(0)
                    .setSource(new FileUploadListener() {
                        private int progressStep = 0;

                        @Override
                        public void onFileStart(UploadTask uploadTask) {
                            Logger.i("ImageMessage", "uploadStart url=" + coverUrl + ", uploadImageReq=" + uploadTask.toString());
                        }

                        @Override
                        public void onFileProgress(long uploadLength, long totalLength, UploadTask uploadTask) {
                            if (totalLength == 0) {
                                return;
                            }

                            int percent = (int) (uploadLength * 100 / totalLength);
                            if (percent / 20 == progressStep) {
                                Logger.d("ImageMessage", "onProgressChange uploadLength=" + uploadLength + ", totalLength=" + totalLength);
                                progressStep++;
                            }
                        }

                        // Unlike ImageMessage, this handler makes no switch to the UI thread
                        // before calling back or chaining on.
                        @Override
                        public void onFileFailure(int errorCode, String errorMsg, UploadTask uploadTask, ImageUploadResponse imageUploadResponse) {
                            if (imageUploadResponse == null || TextUtils.isEmpty(imageUploadResponse.getUrl())) {
                                callback.onError(errorMsg, null);
                                return;
                            }
                            // Replaces the local cover path with the remote URL in the shared info
                            // before the video step, so the later setInfo serializes the remote
                            // URL.
                            preview.setUrl(imageUploadResponse.getUrl());
                            uploadVideo(accessToken, info, callback);
                        }
                    })
                    .setFileName(coverUrl)
                    .build();

            GalerieService.getInstance().asyncUpload(uploadImageReq);
        } else {
            uploadVideo(accessToken, info, callback);
        }
    }

    @Override
    public String parseSummary() {
        return "[Video]";
    }

    @Override
    public void prepare(String accessToken, RequestCallback<Message> callback) {
        // videoInfo is the single object changed by both upload steps. On success it is serialized
        // back as the message info, so the remote cover URL and the download URL replace the
        // earlier values.
        VideoInfoEntity videoInfo = getInfo(VideoInfoEntity.class);
        ensureCoverUploaded(accessToken, videoInfo, new RequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                setInfo(JsonUtil.fromJson(JsonUtil.toJson(videoInfo), JsonObject.class));
                callback.onSuccess(VideoMessage.this);
            }

            @Override
            public void onError(String reason, Object info) {
                // Errors from either upload step arrive here; the toast is shown after the
                // callback runs.
                callback.onError(reason, info);
                ToastUtil.showShort("视频发送失败");
            }
        });
    }

    /**
     * Gson payload for video messages. Only videoDownloadUrl and thumbData have explicit JSON
     * names; the other fields serialize under their field names.
     */
    public static class VideoInfoEntity implements BaseInfo {

        private int duration;

        @SerializedName("download_url")
        private String videoDownloadUrl;

        @SerializedName("thumb_data")
        private String thumbData;

        private int status;

        private String localPath; //本地路径

        private Preview preview;

        private float size; //大小

        public int getDuration() {
            return duration;
        }

        public String getLocalPath() {
            return localPath;
        }

        /**
         * Lazily creates an empty Preview and stores it, so callers can read or set the cover
         * without null checks, and that instance is serialized from then on.
         */
        public Preview getPreview() {
            if (preview == null) {
                preview = new Preview();
            }
            return preview;
        }

        public float getSize() {
            return size;
        }

        public int getStatus() {
            return status;
        }

        public String getThumbData() {
            return thumbData;
        }

        /**
         * Normalizes null to an empty string and stores it, so uploadVideo can treat an empty
         * value as not yet uploaded.
         */
        public String getVideoDownloadUrl() {
            if (videoDownloadUrl == null) {
                videoDownloadUrl = "";
            }
            return videoDownloadUrl;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public void setPreview(Preview preview) {
            this.preview = preview;
        }

        public void setSize(float size) {
            this.size = size;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setThumbData(String thumbData) {
            this.thumbData = thumbData;
        }

        public void setVideoDownloadUrl(String videoDownloadUrl) {
            this.videoDownloadUrl = videoDownloadUrl;
        }

        /**
         * Cover image: url holds a local file path until the cover upload swaps in the remote URL.
         */
        public static class Preview {
            private String url;
            private ImageSize size;

            public Preview() {
            }

            public Preview(String url, ImageSize size) {
                this.url = url;
                this.size = size;
            }

            /**
             * A missing size becomes a stored 0 x 0 ImageSize instead of null.
             */
            public ImageSize getSize() {
                if (size == null) {
                    size = new ImageSize(0, 0);
                }
                return size;
            }

            public String getUrl() {
                return url;
            }

            public void setSize(ImageSize size) {
                this.size = size;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }
    }
}
