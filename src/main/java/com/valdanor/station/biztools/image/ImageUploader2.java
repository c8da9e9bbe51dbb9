/*
 * Uploads an image and reports back the stored URL. The input can be an ImageItem2 bitmap, a file
 * path or raw bytes. Public entry points hand the work to the shared I/O thread pool or to a
 * single-thread executor, where the image may be compressed or watermarked into bytes. Every route
 * then goes through uploadBytes, which picks an upload tag and passes it to uploadToOss; that
 * method builds an UploadTask and gives it to GalerieService. Results come back as a JSONObject
 * with success, result, error_code and error_msg keys, and each entry point maps that object onto
 * a Callback or UploadResultListener. The static badNetFlag is shared by all instances and is set
 * to TRUE the first time a slow upload is seen.
 */
package com.valdanor.station.biztools.image;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadParams;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadStatListener;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.biztools.entity.UploadConfigEntity;
import com.valdanor.station.biztools.entity.VideoTagResponse;
import com.valdanor.station.biztools.upload.ConfigProvider;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.FileUtils;
import com.valdanor.station.util.PmmReportUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader2 {
    /**
     * Scene code set through setScene and 0 until then. getSceneName maps 0 to the default scene,
     * and isValidScene rejects 0.
     */
    private int bizScene;

    /**
     * Used only by uploadBytesAsync. Because uploadBytes returns once its request or task has been
     * dispatched, this executor orders only the start of each byte upload, not its completion.
     */
    private static final ExecutorService executor;

    /**
     * Read once, when the class loads. It gates the slow-network check in onUploadSuccess, so
     * changing the experiment value later in the same process has no effect.
     */
    public static boolean abBadNet;

    /**
     * Null until a qualifying slow upload sets it to TRUE. Nothing in this class resets it, so the
     * check in onUploadSuccess fires at most once per process.
     */
    public static Boolean badNetFlag;

    static {
        abBadNet = AbTest.isTrue("ab_station_bad_net_22200", false);
        executor = Executors.newSingleThreadExecutor();
    }

    //默认是不压缩的
    private boolean compress = false;

    public ImageUploader2() {
        logInfo("compress:" + this.compress + ", abBadNet:" + abBadNet);
    }

    /**
     * The compress flag changes three things. It selects compression and watermarking in
     * compressOrUploadFile. It decides whether path uploads are re-encoded into bytes. It makes
     * uploadFile return an item's existing path instead of uploading.
     */
    public ImageUploader2(boolean compress) {
        this.compress = compress;
        logInfo("compress:" + this.compress + ", abBadNet:" + abBadNet);
    }

    //如果当前图片还没有压缩，在上传前压缩图片
    private void compressAndUpload(final ImageItem2 item, final Callback<String> callback,
                                   final SaveCompressCallback saveCallback) {
        // Unlike compressOrUploadFile, this route always compresses, whatever the compress field
        // says. An invalid or null item yields an empty string without any upload.
        if (item == null || !item.isValid()) {
            callback.onCallback("");
            return;
        }
        // compressBitmap applies the item's rotation. If it produces nothing, the fallback encodes
        // the bitmap as plain JPEG without applying the rotation.
        byte[] compressedBytes = FileUtils.compressBitmap(item.bitmap, item.rotation);
        if (compressedBytes == null || compressedBytes.length == 0) {
            compressedBytes = ImageUtils.toJpegBytes(item.bitmap);
        }
        logInfo("uploadCompress data after compress:" + item + ", length:" + (compressedBytes != null ? compressedBytes.length : 0));
        // The bitmap is released only after both encoding attempts, so the item's bitmap must not
        // be read after this point.
        item.recycle();
        // The caller gets the compressed bytes before the upload starts, and even when they are
        // null or empty.
        if (saveCallback != null) {
            saveCallback.onSaveCompress(compressedBytes);
        }
        // The path is empty, so this upload depends on the bytes. If both encodings produced
        // nothing, uploadBytes fails at once with error_code -1.
        uploadBytes("", compressedBytes, new ResultCallback<JSONObject>() {
            @Override
            public void accept(JSONObject result) {
                // Every kind of failure collapses to an empty string, so callers of this route
                // cannot tell a missing file from a server error.
                if (result != null && NullSafeOps.safeStringEquals("noFile", result.optString("result"))) {
                    callback.onCallback("");
                    return;
                }
                if (result == null || !result.optBoolean("success")) {
                    callback.onCallback("");
                    return;
                }
                final String path = result.optString("result");
                callback.onCallback(path);
            }
        });
    }

    /**
     * Without compression the bitmap is sent as plain JPEG, and item.rotation is not applied.
     */
    private void compressOrUploadFile(final ImageItem2 item, final Callback<String> callback) {
        if (item == null || !item.isValid()) {
            callback.onCallback("");
            return;
        }
        byte[] uploadBytes = null;
        if (compress) {
            // The watermark is tried only when raw data and a file name are both present and the
            // experiment is on. The watermark routine receives height before width.
            if (item.data != null && !TextUtils.isEmpty(item.fileName) && AbTest.isTrue("ab_ocr_add_water_mark_3250", false)) {
                uploadBytes = ImageUtils.addWaterMark(item.data, item.height, item.width, item.rotation, item.fileName);
                // The raw data has been consumed by the watermark, and the rotation is reset only
                // when the watermarked bytes already carry it.
                item.data = null;
                if (uploadBytes != null && uploadBytes.length != 0) {
                    item.rotation = 0;
                }
            }
            // The fallback chain runs watermark, then compressBitmap, then toJpegBytes. For
            // example, if the watermark returns an empty array, rotation stays unchanged and
            // compressBitmap applies it instead.
            if (uploadBytes == null || uploadBytes.length == 0) {
                uploadBytes = FileUtils.compressBitmap(item.bitmap, item.rotation);
            }
            if (uploadBytes == null || uploadBytes.length == 0) {
                uploadBytes = ImageUtils.toJpegBytes(item.bitmap);
            }
            logInfo("upload data after compress:" + item + ", length:" + (uploadBytes != null ? uploadBytes.length : 0));
        } else {
            uploadBytes = ImageUtils.toJpegBytes(item.bitmap);
        }
        uploadBytes("", uploadBytes, new ResultCallback<JSONObject>() {
            @Override
            public void accept(JSONObject result) {
                if (result != null && NullSafeOps.safeStringEquals("noFile", result.optString("result"))) {
                    callback.onCallback("");
                    return;
                }
                if (result == null || !result.optBoolean("success")) {
                    callback.onCallback("");
                    return;
                }
                final String path = result.optString("result");
                callback.onCallback(path);
            }
        });
    }

    /**
     * Only paths[0] is used. With compress off, uploadBytes stays empty, and uploadToOss then
     * sends the file by name instead of by bytes.
     */
    private void uploadCompressedPath(final String[] paths, final Callback<String> callback) {
        byte[] uploadBytes = new byte[0];
        if (compress) {
            uploadBytes = FileUtils.compressPath(paths[0]);
            if (uploadBytes == null || uploadBytes.length == 0) {
                // If compressPath yields nothing, the file is decoded and re-encoded as JPEG, so
                // the result is still bytes rather than the file itself.
                uploadBytes = ImageUtils.toJpegBytes(BitmapFactory.decodeFile(paths[0]));
            }
            logInfo("upload path after compress:" + paths[0]);
        }
        // An empty path produces an empty string, and uploadBytes is never called.
        if (TextUtils.isEmpty(paths[0])) {
            callback.onCallback("");
            return;
        }
        // When the compressed bytes are non-empty, uploadToOss sends them and ignores the path.
        uploadBytes(paths[0], uploadBytes, new ResultCallback<JSONObject>() {
            @Override
            public void accept(JSONObject result) {
                if (result != null && NullSafeOps.safeStringEquals("noFile", result.optString("result"))) {
                    callback.onCallback("");
                    return;
                }
                if (result == null || !result.optBoolean("success")) {
                    callback.onCallback("");
                    return;
                }
                final String path = result.optString("result");
                callback.onCallback(path);
            }
        });
    }

    /**
     * Same flow as uploadCompressedPath, but it reports to a listener with error codes and
     * messages instead of collapsing every failure to an empty string.
     */
    private void uploadCompressedPathV2(final String[] paths, final UploadResultListener<String> listener) {
        byte[] uploadBytes = new byte[0];
        if (compress) {
            uploadBytes = FileUtils.compressPath(paths[0]);
            if (uploadBytes == null || uploadBytes.length == 0) {
                uploadBytes = ImageUtils.toJpegBytes(BitmapFactory.decodeFile(paths[0]));
            }
            logInfo("upload v2 path after compress:" + paths[0] + ", length:" + (uploadBytes != null ? uploadBytes.length : 0));
        }
        if (TextUtils.isEmpty(paths[0])) {
            listener.onError(-1, "图片上传失败，请重新上传");
            return;
        }
        uploadBytes(paths[0], uploadBytes, new ResultCallback<JSONObject>() {
            @Override
            public void accept(JSONObject result) {
                if (result != null && NullSafeOps.safeStringEquals("noFile", result.optString("result"))) {
                    listener.onError(-1, "图片上传失败，请重新上传");
                    return;
                }
                // A null result maps to code -1 with an empty message. A failed result forwards
                // the error_code and error_msg written by getResult or getResult2.
                if (result == null) {
                    listener.onError(-1, "");
                    return;
                }
                if (!result.optBoolean("success")) {
                    listener.onError(result.optInt("error_code"), result.optString("error_msg"));
                } else {
                    listener.onSuccess(result.optString("result"));
                }
            }
        });
    }

    /**
     * Lets a caller of uploadFileCompressed keep the compressed bytes, for example to cache them
     * locally.
     */
    public interface SaveCompressCallback {

        void onSaveCompress(byte[] compressedBytes);

    }

    /**
     * Scenes 11 and 12 map to "ticket", 8 to "ocr-algorithm", 13 to "feedback", and everything
     * else to "store-ob-img". For example, 0 gives "store-ob-img". The "ticket" result sends
     * uploadBytes down its separate info request.
     */
    public static String getSceneName(int bizScene) {
        String scene;
        switch (bizScene) {
            default:
                scene = "store-ob-img";
                break;
            case 11:
            case 12:
                scene = "ticket";
                break;
            case 8:
                scene = "ocr-algorithm";
                break;
            case 13:
                scene = "feedback";
                break;
        }
        return scene;
    }

    /**
     * Field initializers run before constructor bodies, so the constructors' log lines already
     * carry this timestamp. The tag is still empty at that point.
     */
    private String sessionId = "" + TimeStamp.getRealLocalTimeV2();

    private String tag = "";

    private String fixedUploadTag = "";

    /**
     * Prefixes each line with the session id and tag so that one instance's upload steps can be
     * grouped in the log.
     */
    private void logInfo(String content) {
        Logger.i("UploadImage", sessionId + "_" + tag + ":" + content);
    }

    /**
     * Builds the result envelope. A success writes success and result. A failure writes success,
     * error_code and error_msg, and the value argument is not stored. If put throws JSONException,
     * the error is only logged and a partly filled object is returned.
     */
    private JSONObject getResult(boolean success, String value, int error_code, String error_msg) {
        JSONObject result = new JSONObject();
        try {
            if (success) {
                result.put("success", true);
                result.put("result", value);
            } else {
                result.put("success", false);
                result.put("error_code", error_code);
                result.put("error_msg", error_msg);
            }
        } catch (JSONException e) {
            logInfo("getResult error:" + e.getMessage());
        }
        return result;
    }

    /**
     * Picks an upload tag in this order: the ticket info request, fixedUploadTag, the cached
     * config for this scene, then a config query. Each route ends in uploadToOss or in a failure
     * passed to the callback.
     */
    private void uploadBytes(final String finalPath, final byte[] uploadData, final ResultCallback<JSONObject> callback) {
        logInfo("upload bytes length:" + (uploadData != null ? uploadData.length : 0));
        // Rejects the upload only when both the bytes and the path are empty. Either one alone is
        // enough to go on.
        if ((uploadData == null || uploadData.length == 0) && TextUtils.isEmpty(finalPath)) {
            logInfo("upload no file");
            callback.accept(getResult(false, "noFile", -1, ""));
            return;
        }
        //工单场景先通过专门的接口获取上传信息
        if (NullSafeOps.safeStringEquals("ticket", getSceneName(bizScene))) {
            // For tickets, the videoTag in the response becomes the upload tag, and no endpoint is
            // used. This route neither reads nor writes UploadConfigCache.
            RequestUtil.postWithParams("/api/orion/ticket/file/upload/info", null, new HashMap<>(), new JsonCallback<VideoTagResponse>() {
                @Override
                public void onSuccess(int statusCode, VideoTagResponse response) {
                    super.onSuccess(statusCode, response);
                    if (response == null) {
                        callback.accept(getResult(false, "", -1, ""));
                        return;
                    }
                    // The request counts as failed if the response is unsuccessful, has no result
                    // or has an empty videoTag. In that case the HTTP status code is reported as
                    // error_code.
                    if (!response.success || response.result == null || TextUtils.isEmpty(response.result.videoTag)) {
                        callback.accept(getResult(false, "", statusCode, response.errorMsg));
                        return;
                    }
                    uploadToOss(finalPath, response.result.videoTag, null, uploadData, callback);
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    callback.accept(getResult(false, "", statusCode, errorMsg));
                    PLog.e("UploadImage", "upload/info fail, errorCode: " + statusCode + ", errorMsg: " + errorMsg);
                    // The upload callback runs before the superclass's failure handling.
                    super.onFailure(statusCode, errorMsg);
                }
            });
            return;
        }
        if (!TextUtils.isEmpty(fixedUploadTag)) {
            uploadToOss(finalPath, fixedUploadTag, null, uploadData, callback);
            return;
        }
        final String scene = getSceneName(bizScene);
        final UploadConfigCache.CacheEntry entry = UploadConfigCache.getEntry(bizScene);
        // The cache is used only when the experiment is on (it defaults to true) and the cached
        // tag is non-empty. The cached endpoint is passed along with it.
        if (AbTest.isTrue("ab_upload_tag_cache_3150", true) && entry != null && !TextUtils.isEmpty(entry.tag)) {
            uploadToOss(finalPath, entry.tag, entry.endpoint, uploadData, callback);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "scene", scene);
        // Env type 2 selects a different config URL, and the response is then parsed as
        // RuralUploadConfigEntity instead of UploadConfigEntity.
        RequestUtil.postForm(AppSession.getInstance().getConfig().getEnvType() == 2 ?
                "/logistics/codelivery/common/config/query" : "/api/orion/op/file/upload/config", null, params, new JsonCallback<String>() {
            @Override
            public void onSuccess(int statusCode, String response) {
                boolean success;
                String tag;
                String endpoint;
                // The env type is read again when the response arrives, and that value decides
                // which response shape is parsed.
                if (AppSession.getInstance().getConfig().getEnvType() == 2) {
                    RuralUploadConfigEntity entity = JsonUtil.fromJson(response, RuralUploadConfigEntity.class);
                    success = UnboxGuard.unboxBoolean(ConsumerUtil.Optional.of(entity).map(value -> value.success).orElse(false));
                    // In this shape the tag comes from result.aviConfig.tag. No endpoint is given,
                    // so the endpoint stays empty.
                    tag = (String) ConsumerUtil.Optional.of(entity).map(value -> value.result).map(value -> value.aviConfig).map(value -> value.tag).orElse("");
                    endpoint = "";
                } else {
                    UploadConfigEntity entity = JsonUtil.fromJson(response, UploadConfigEntity.class);
                    success = UnboxGuard.unboxBoolean(ConsumerUtil.Optional.of(entity).map(value -> value.success).orElse(false));
                    // A null anywhere in the Optional chain yields "". A missing result therefore
                    // gives an empty tag and an empty endpoint rather than an exception.
                    tag = (String) ConsumerUtil.Optional.of(entity).map(value -> value.result).map(value -> value.tag).orElse("");
                    endpoint = (String) ConsumerUtil.Optional.of(entity).map(value -> value.result).map(value -> value.endpoint).orElse("");
                }
                // Only an explicit failure stops here. A success with an empty tag is not cached,
                // but it still goes on to uploadToOss with that empty tag.
                if (!success) {
                    callback.accept(getResult(false, "", -1, ""));
                    return;
                }
                if (!TextUtils.isEmpty(tag)) {
                    // The entry is stored under the scene name, so later uploads in the same scene
                    // skip the config query while the cache keeps it.
                    UploadConfigCache.putEntry(scene, tag, endpoint);
                }
                uploadToOss(finalPath, tag, endpoint, uploadData, callback);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                callback.accept(getResult(false, "", statusCode, errorMsg));
                logInfo("uploadFileV2 fail code:" + statusCode + ", errorMsg:" + errorMsg);
            }
        });
    }

    /**
     * Builds the UploadTask. It sets the signature provider, takes the app id from the session
     * access token, passes the tag to setUploadUrl, adds the endpoint when present, and attaches a
     * result listener. The task carries either bytes or a file name.
     */
    private void uploadToOss(final String finalPath, String token, String endpoint, final byte[] uploadData, final ResultCallback<JSONObject> callback) {
        Map<String, String> signParams = new HashMap<>();
        NullSafeOps.safeMapPut(signParams, "scene_id", "mdkd");
        UploadTask.UploadTaskBuilder taskBuilder = UploadTask.UploadTaskBuilder.create()
                .setListener(new SignatureProvider() {

                    @Override
                    public String getSignatureUrl() {
                        String url = RequestUtil.buildUrl("/general_auth/get_signature", signParams);
                        logInfo("getCustomSignatureUrl url:" + url);
                        return url;
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        // Only the header keys are logged, never their values.
                        HashMap<String, String> map = RequestUtil.defaultHeaders();
                        // 只记录请求头的键，不记录其值
                        logInfo("getCustomSignatureHeader header:" + (map == null ? null : map.keySet()));
                        return map;
                    }
                })
                .setAppId(AppSession.getInstance().getConfig().getAccessToken())
                .setUploadUrl(token);
        // The ticket route passes null here, so only the config-query and cache routes can set an
        // endpoint.
        if (!TextUtils.isEmpty(endpoint)) {
            taskBuilder.setSignature(endpoint);
        }
        taskBuilder.setToken("image/png")
                .setThreadCount(5)
                .setSource(new FileUploadListener() {

                    // Counts 20 percent progress steps so that progress is logged about five times
                    // rather than on every callback.
                    private int progressStep = 0;

                    private JSONObject getResult2(boolean success, String value, int error_code, String error_msg) {
                        JSONObject result = new JSONObject();
                        try {
                            if (success) {
                                result.put("success", true);
                                result.put("result", value);
                            } else {
                                result.put("success", false);
                                result.put("error_code", error_code);
                                result.put("error_msg", error_msg);
                            }
                        } catch (JSONException e) {
                            logInfo("getResult2 error:" + e.getMessage());
                        }
                        return result;
                    }

                    @Override
                    public void onFileStart(UploadTask task) {
                        logInfo("uploadStart, uploadImageReq");
                    }

                    @Override
                    public void onFileProgress(long uploadLength, long totalLength,
                                               UploadTask task) {
                        if (totalLength == 0) {
                            return;
                        }
                        // For example, 450 of 1000 bytes gives 45 / 20 = 2. A line is logged and
                        // progressStep advances only when the step equals progressStep. If steps 0
                        // and 1 were both logged, then reaching step 2 logs as well.
                        int tmpStep = (int) (100 * uploadLength / totalLength) / 20;
                        if (tmpStep == progressStep) {
                            logInfo("onProgressChange uploadLength=" + uploadLength
                                    + ", totalLength=" + totalLength);
                            progressStep++;
                        }
                    }

                    @Override
                    public void onFileFailure(final int errorCode, final String errorMsg, UploadTask task, final ImageUploadResponse imageUploadResponse) {
                        // The result is decided in handleFinish on the UI thread. A response with
                        // a non-empty URL counts as success even though it arrives through
                        // onFileFailure.
                        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "uploadImage#onFinish", () -> handleFinish(imageUploadResponse, errorCode, errorMsg, callback));
                    }

                    private void handleFinish(final ImageUploadResponse imageUploadResponse, final int errorCode, final String errorMsg, ResultCallback<JSONObject> callback) {
                        logInfo("onFinish, imageUploadResponse=" + (imageUploadResponse == null ? "null" : imageUploadResponse.toString())
                                + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg);
                        // A missing response or an empty URL reports failure with the library's
                        // errorCode. errorMsg only goes to the log and is not forwarded.
                        if (imageUploadResponse == null || TextUtils.isEmpty(imageUploadResponse.getUrl())) {
                            callback.accept(getResult2(false, "", errorCode, ""));
                            return;
                        }
                        callback.accept(getResult2(true, imageUploadResponse.getUrl(), 0, ""));
                    }
                });
        logInfo("path:" + finalPath + ", byte len:" + (uploadData != null ? uploadData.length : 0) + ", by bytes:" + (uploadData != null && uploadData.length != 0));
        // Non-empty bytes take priority. Otherwise the task points at finalPath, which is how
        // uncompressed path uploads send the file itself.
        UploadTask task = (uploadData != null && uploadData.length != 0 ? taskBuilder.setData(uploadData) : taskBuilder.setFileName(finalPath))
                .build();
        // These params are set on the GalerieService singleton before every upload, so whichever
        // call set them last applies to all of them.
        GalerieService.getInstance().setGalerieInnerImpl(new UploadParams() {
            @Override
            public String getFilePath() {
                return "10";
            }

            @Override
            public okhttp3.Dns getRequestBody() {
                return new HttpDnsResolver();
            }

            @Override
            public String getSignTime() {
                return null;
            }

            @Override
            public boolean isParallel() {
                // Parallel upload is enabled only when ServiceEnv reports env 2.
                return ServiceEnv.getEnv() == 2;
            }

            @Override
            public int getRetryCount() {
                return 0;
            }

            @Override
            public String getUploadHost() {
                return null;
            }

            @Override
            public String getLastModified() {
                return null;
            }

            @Override
            public String getSignId() {
                return AppInfo.versionName;
            }

            @Override
            public boolean isUsingSignature() {
                return false;
            }

            @Override
            public HostProvider getHostProvider() {
                return new ConfigProvider();
            }

            @Override
            public UploadTypes.UploadEnvironment getEnvironment() {
                return UploadTypes.UploadEnvironment.DEFAULT_ENVIRONMENT;
            }

            @Override
            public UploadStatListener getListener() {
                return new UploadStatListener() {
                    @Override
                    public void onUploadSuccess(Map<String, String> tags, Map<String, String> extras,
                                                Map<String, Long> longValues, Map<String, Float> floatValues) {
                        // Every successful upload reports its tags and metric maps before the
                        // slow-network check runs.
                        PmmReportUtil.reportPmmAll(90639, tags, extras, longValues, floatValues);
                        // The flag is set only when all of these hold: the experiment is on, the
                        // flag is still unset, longValues is present, the scene is 1 to 9, and
                        // CostTime exceeds the configured limit (10000 by default). For example, a
                        // CostTime of 12000 under the default limit sets it.
                        if (abBadNet && badNetFlag == null && longValues != null && isValidScene() && longValues.containsKey("CostTime") &&
                                UnboxGuard.unboxLong(NullSafeOps.safeMapGet(longValues, "CostTime")) > NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("station_upload.cost_time_limit", "10000"), 10000)) {
                            ImageUploader2.this.logInfo("isBadNet ,costTime:" + NullSafeOps.safeMapGet(longValues, "CostTime"));
                            badNetFlag = Boolean.TRUE;
                        }
                    }

                    @Override
                    public void onUploadFailure(int errorCode, String errorMsg, Map<String, String> tags, Map<String, Long> longValues,
                                                Map<String, Float> floatValues) {
                        // Failures with code 0 are not reported.
                        if (errorCode == 0) {
                            return;
                        }
                        PmmReportUtil.reportErrorWithExtras("galerie_upload_fail", errorMsg, errorCode, new HashMap(), tags == null ? new HashMap() : tags, longValues, floatValues);
                    }
                };
            }
        });
        GalerieService.getInstance().asyncUpload(task);
    }

    /**
     * Accepts scenes 1 to 9 inclusive. This excludes the default 0 and the ticket and feedback
     * codes 11 to 13.
     */
    private boolean isValidScene() {
        return this.bizScene > 0 && this.bizScene < 10;
    }

    /**
     * Returns at once. Compression and upload run on the I/O pool, and the listener is called
     * later from the upload's callback thread.
     */
    public void uploadPath(String path, final UploadResultListener<String> listener) {
        logInfo("upload path:" + path + ", exist:" + (!TextUtils.isEmpty(path) ? NullSafeOps.safeFileExists(new File(path)) : "false"));
        final String[] paths = new String[]{path};
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "UploadImage#uploadPath_1", () -> uploadCompressedPathV2(paths, listener));
    }

    /**
     * Empty input is rejected on the caller's thread. Otherwise the bytes are uploaded as given,
     * with no compression.
     */
    public void uploadBytesAsync(final byte[] uploadData, final UploadResultListener<String> listener) {
        if (uploadData == null || uploadData.length == 0) {
            listener.onError(-1, "图片数据为空");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadBytes("", uploadData, new ResultCallback<JSONObject>() {
                    @Override
                    public void accept(JSONObject result) {
                        // A null result gets the generic retry message. A failed result forwards
                        // the server or library code and message.
                        if (result == null || NullSafeOps.safeStringEquals("noFile", result.optString("result"))) {
                            listener.onError(-1, "图片上传失败，请重新上传");
                            return;
                        }
                        if (!result.optBoolean("success")) {
                            listener.onError(result.optInt("error_code"), result.optString("error_msg"));
                            return;
                        }
                        final String path = result.optString("result");
                        listener.onSuccess(path);
                    }
                });
            }
        });
    }

    /**
     * Same path upload as uploadPath, but every failure is reported as an empty string through the
     * Callback.
     */
    public void uploadPathAsync(String path, final Callback<String> callback) {
        logInfo("upload path:" + path + ", exist:" + (!TextUtils.isEmpty(path) ? NullSafeOps.safeFileExists(new File(path)) : "false"));
        final String[] paths = new String[]{path};
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "UploadImage#uploadPath_2", () -> uploadCompressedPath(paths, callback));
    }

    public void uploadFile(final ImageItem2 item, final Callback<String> callback) {
        boolean canCompress = item != null && item.isValid();
        // With compress on, an item that already has a path is treated as already uploaded: that
        // path is returned and nothing is sent. For example, an item with path "a.jpg" gets back
        // "a.jpg".
        if ((item != null && !TextUtils.isEmpty(item.path)) && compress) {
            callback.onCallback(item.path);
            return;
        }
        logInfo("upload path:" + item + ", exist:" + canCompress);
        if (!canCompress) {
            callback.onCallback("");
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "UploadImage#uploadPath_2", () -> compressOrUploadFile(item, callback));
    }

    /**
     * Any non-empty item path is returned as the result, whatever the compress setting, and then
     * the item is neither compressed nor uploaded.
     */
    public void uploadFileCompressed(final ImageItem2 item, final Callback<String> callback, final SaveCompressCallback saveCallback) {
        final boolean canCompress = item != null && item.isValid();
        if (item != null && !TextUtils.isEmpty(item.path)) {
            callback.onCallback(item.path);
            return;
        }
        logInfo("uploadCompress path:" + item + ", exist:" + canCompress);
        if (!canCompress) {
            callback.onCallback("");
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "UploadImage#uploadPath_2", () -> compressAndUpload(item, callback, saveCallback));
    }

    /**
     * Affects only the log prefix. Set it before starting uploads so that their log lines are
     * grouped.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * bizScene is read when uploadBytes runs on a worker thread, so set it before calling any
     * upload method.
     */
    public void setScene(int scene) {
        this.bizScene = scene;
    }
}
