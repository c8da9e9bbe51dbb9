/*
 * Uploads images to the Galerie upload service and hands back the resulting URL, or an empty
 * string or an error on failure. The public entry points uploadPath, uploadFile and
 * uploadBytesAsync move work off the caller's thread and turn a path, an ImageItem2 bitmap or raw
 * bytes into upload input; unless they return early, they all funnel into uploadBytes. uploadBytes
 * gets the upload tag for the current scene, either from the static tagCache or from a config
 * query that fills it, and uploadToGalerie then builds an UploadTask, installs upload settings on
 * the shared GalerieService and starts it. Results travel back as JSON objects built by
 * buildResult and are unpacked by each entry point. Upload statistics can also set the static
 * badNetFlag when an upload runs slowly.
 */
package com.valdanor.station.biztools.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadParams;
import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadStatListener;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.biztools.upload.ConfigProvider;
import com.valdanor.station.common.StationHttpCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.FileUtils;
import com.valdanor.station.util.PmmReportUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {
    /**
     * Stays null until the upload stats listener sets it to true. That listener only checks while
     * it is still null, so a process judges the network as bad at most once unless something
     * resets the flag.
     */
    public static Boolean badNetFlag;
    /**
     * Read once, when the class loads, from an AB switch that defaults to false. It gates the
     * bad-network judgement in the stats listener.
     */
    public static boolean abBadNetEnabled = AbTest.isTrue("ab_station_bad_net_22200", false);
    private boolean compress;
    private int sceneType;
    /**
     * A single thread that is shared by every instance, so the uploads started by uploadBytesAsync
     * are dispatched one after another.
     */
    private final static ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Caches the upload tag per scene string, so later uploads can skip the config query. It is
     * a concurrent map, as it is read and written from upload callbacks and worker threads.
     */
    private static Map<String, String> tagCache = new ConcurrentHashMap<>();
    /**
     * The creation timestamp of this instance. It starts every log line, so lines from one
     * uploader can be grouped; the session tag set later follows it.
     */
    private String logPrefix;
    private String sessionTag = "";

    /**
     * Without compression, uploadFromPath sends the file by name instead of by bytes.
     */
    public ImageUploader() {
        this.compress = false;
        logPrefix = TimeStamp.getRealLocalTimeV2() + "";

        logMessage("compress:" + compress + ", abBadNet:" + abBadNetEnabled);
    }

    public ImageUploader(boolean compress) {
        this.compress = compress;
        this.logPrefix = TimeStamp.getRealLocalTimeV2() + "";

        logMessage("compress:" + compress + ", abBadNet:" + abBadNetEnabled);
    }

    /**
     * Runs on an IO thread started by uploadFile. The callback receives the uploaded URL, or ""
     * for an invalid item or any failed upload.
     */
    private void uploadCompressedData(ImageItem2 item, Callback<String> callback) {
        if (item == null || !item.isValid()) {
            callback.onCallback("");
            return;
        }

        byte[] bytes;
        if (compress) {
            logMessage("upload data before compress:" + item.toString());
            // The bitmap is compressed together with the item's rotation. If that yields null or
            // no bytes, the plain JPEG encoding of the same bitmap is used instead.
            bytes = FileUtils.compressBitmap(item.bitmap, item.rotation);
            if (bytes == null || bytes.length == 0) {
                bytes = ImageUtils.toJpegBytes(item.bitmap);
            }
            logMessage("upload data after compress:" + item.toString() + ", length:" + (bytes != null ? bytes.length : 0));
        } else {
            bytes = ImageUtils.toJpegBytes(item.bitmap);
        }

        logMessage("upload path:" + item.toString() + ", length:" + (bytes != null ? bytes.length : 0));
        // The empty file name makes uploadBytes and uploadToGalerie send these bytes rather than a
        // file.
        uploadBytes("", bytes, new ResultCallback<JSONObject>() {
            @Override
            public void accept(JSONObject result) {
                if (result != null && NullSafeOps.safeStringEquals("noFile", result.optString("result"))) {
                    callback.onCallback("");
                    return;
                }

                if (result == null) {
                    callback.onCallback("");
                } else {
                    // Only a result whose success is true gives a URL; every failure reaches the
                    // caller as an empty string, and its error code is dropped.
                    boolean success = result.optBoolean("success");
                    if (!success) {
                        callback.onCallback("");
                    } else {
                        callback.onCallback(result.optString("result"));
                    }
                }
            }
        });
    }

    /**
     * Only paths[0] is read. The callback receives the uploaded URL or "".
     */
    private void uploadFromPath(String[] paths, Callback<String> callback) {
        // This stays empty when compress is off. uploadToGalerie then sees no data and uploads the
        // file named by the path.
        byte[] bytes = new byte[0];
        if (compress) {
            logMessage("upload path before compress:" + paths[0]);
            bytes = FileUtils.compressPath(paths[0]);
            // If compression yields no bytes, the file is decoded and re-encoded as JPEG.
            if (bytes == null || bytes.length == 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(paths[0]);
                bytes = ImageUtils.toJpegBytes(bitmap);
            }
            logMessage("upload path after compress:" + paths[0]);
        }

        // An empty path ends with "" before any network work.
        if (TextUtils.isEmpty(paths[0])) {
            callback.onCallback("");
            return;
        }
        logMessage("upload path:" + paths[0] + ", length:" + (bytes != null ? bytes.length : 0));

        uploadBytes(paths[0], bytes, new ResultCallback<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) {
                if (jsonObject != null && NullSafeOps.safeStringEquals("noFile", jsonObject.optString("result"))) {
                    callback.onCallback("");
                    return;
                }

                if (jsonObject == null) {
                    callback.onCallback("");
                    return;
                }
                boolean success = jsonObject.optBoolean("success");
                if (!success) {
                    callback.onCallback("");
                } else {
                    callback.onCallback(jsonObject.optString("result"));
                }
            }
        });
    }

    /**
     * After clearing, the next upload for each scene queries the config endpoint again to get its
     * tag.
     */
    public static void clearTagCache() {
        tagCache.clear();
    }

    private void logMessage(String msg) {
        Logger.i("UploadImage", logPrefix + "_" + sessionTag + ":" + msg);
    }

    /**
     * Scene type 8 selects "ocr-algorithm", and every other value, including the default 0,
     * selects "store-ob-img". The scene is both the tagCache key and the config query parameter.
     */
    private String getScene() {
        return sceneType != 8 ? "store-ob-img" : "ocr-algorithm";
    }

    /**
     * The success shape holds "success" and "result"; the failure shape holds "success",
     * "error_code" and "error_msg". If put throws, the error is logged and the partly filled
     * object is still returned.
     */
    private JSONObject buildResult(boolean success, String url, int errorCode, String errorMsg) {
        JSONObject result = new JSONObject();
        try {
            if (success) {
                result.put("success", true);
                result.put("result", url);
            } else {
                result.put("success", false);
                result.put("error_code", errorCode);
                result.put("error_msg", errorMsg);
            }
        } catch (JSONException je) {
            logMessage("getResult error:" + je);
        }
        return result;
    }

    /**
     * Every path ends in exactly one callback.accept, either here, in the config callbacks, or
     * from uploadToGalerie's listener.
     */
    private void uploadBytes(String fileName, byte[] data, ResultCallback<JSONObject> callback) {
        logMessage("bytes length:" + (data != null ? data.length : 0));
        // With neither bytes nor a file name there is nothing to send, so a failed result with
        // error code -1 is returned at once.
        if ((data == null || data.length == 0) && TextUtils.isEmpty(fileName)) {
            callback.accept(buildResult(false, "noFile", -1, ""));
            return;
        }

        logMessage("upload bytes");
        String scene = getScene();
        String tagInfo = NullSafeOps.safeMapGet(tagCache, scene);
        // When the AB switch is on (it defaults to true) and the scene already has a cached tag,
        // the config query is skipped.
        if (AbTest.isTrue("ab_upload_tag_cache_3150", true) && !TextUtils.isEmpty(tagInfo)) {
            uploadToGalerie(fileName, tagInfo, data, callback);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "scene", scene);
        RequestUtil.postForm(
                "/logistics/codelivery/common/config/query",
                null,
                params,
                new StationHttpCallback<RuralUploadConfigEntity>() {
                    @Override
                    public void onFailure(int code, String error) {
                        // Network or server failures pass their code and message through unchanged
                        // to the caller.
                        callback.accept(buildResult(false, "", code, error));

                        logMessage("uploadFileV2 fail code:" + code + ", errorMsg:" + error);
                    }

                    @Override
                    public void onSuccess(int code, RuralUploadConfigEntity entity) {
                        handleConfig(code, entity);
                    }

                    @Override
                    public RuralUploadConfigEntity parse(String responseStr) throws JSONException {
                        logMessage("uploadFileV2 responseStr:" + responseStr);
                        return super.parse(responseStr);
                    }

                    public void handleConfig(int code, RuralUploadConfigEntity entity) {
                        // Any missing level of the response, or an empty tag, ends with a failure
                        // carrying error code -1 and no message.
                        if (entity == null || !entity.success || entity.result == null ||
                            entity.result.aviConfig == null || TextUtils.isEmpty(entity.result.aviConfig.tag)) {
                            callback.accept(buildResult(false, "", -1, ""));
                            return;
                        }

                        if (!TextUtils.isEmpty(entity.result.aviConfig.tag)) {
                            // The tag is cached so that later uploads for this scene can skip the
                            // query, until clearTagCache runs.
                            NullSafeOps.safeMapPut(tagCache, scene, entity.result.aviConfig.tag);
                        }
                        uploadToGalerie(fileName, entity.result.aviConfig.tag, data, callback);
                    }
                }
        );
    }

    /**
     * The tag passed in as waybillTag becomes the builder's upload URL. A non-empty data array is
     * uploaded as bytes; otherwise the file named by fileName is uploaded.
     */
    private void uploadToGalerie(String fileName, String waybillTag, byte[] data, ResultCallback<JSONObject> callback) {
        Map<String, String> params = new HashMap<>();
        // This map is captured by getSignatureUrl, so each signature request carries scene_id.
        NullSafeOps.safeMapPut(params, "scene_id", "mdkd"); // for sign_auth
        UploadTask.UploadTaskBuilder builder = UploadTask.UploadTaskBuilder.create().setListener(
                        new SignatureProvider() {
                            @Override
                            public String getSignatureUrl() {
                                // The signature URL and headers are built when the upload library
                                // asks for them, using the app's default request headers.
                                String url = RequestUtil.buildUrl("/general_auth/get_signature", params);
                                logMessage("getCustomSignatureUrl url:" + url);
                                return url;
                            }

                            @Override
                            public Map<String, String> getHeaders() {
                                HashMap<String, String> header = RequestUtil.defaultHeaders();
                                logMessage("getCustomSignatureHeader header keys:" + (header != null ? header.keySet() : null));
                                return header;
                            }
                        })
                .setAppId(AppSession.getInstance().getConfig().getAccessToken())
                .setUploadUrl(waybillTag)
                .setToken("image/png")
                .setThreadCount(5)
                .setSource(new FileUploadListener() {
                    // The next 20% band of progress to log: 0 means 0–19%, 1 means 20–39%, and so
                    // on.
                    private int progressStep = 0;

                    // This has the same shape as the outer buildResult. It is declared here and
                    // used by handleFinish.
                    private JSONObject buildResult(boolean success, String url, int errorCode, String errorMsg) {
                        JSONObject result = new JSONObject();
                        try {
                            if (success) {
                                result.put("success", true);
                                result.put("result", url);
                            } else {
                                result.put("success", false);
                                result.put("error_code", errorCode);
                                result.put("error_msg", errorMsg);
                            }
                        } catch (JSONException je) {
                            logMessage("getResult2 error:" + je);
                        }
                        return result;
                    }

                    private void handleFinish(ImageUploadResponse imageUploadResponse, int errorCode, String errorMsg, ResultCallback<JSONObject> callback) {
                        logMessage("onFinish, imageUploadResponse=" + (imageUploadResponse == null ? "null" : imageUploadResponse.toString()) + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg);

                        // Success depends only on whether the response carries a non-empty URL.
                        // For example, a null response with errorCode 5 gives success false and
                        // error_code 5.
                        if (imageUploadResponse == null || TextUtils.isEmpty(imageUploadResponse.getUrl())) {
                            callback.accept(buildResult(false, "", errorCode, ""));
                        } else {
                            callback.accept(buildResult(true, imageUploadResponse.getUrl(), 0, ""));
                        }
                    }

                    @Override
                    public void onFileStart(UploadTask uploadImageReq) {
                        logMessage("uploadStart, uploadImageReq=" + uploadImageReq);
                    }

                    @Override
                    public void onFileProgress(long uploadLength, long totalLength, UploadTask uploadImageReq) {
                        // A total of zero is skipped, because the percentage below would divide by
                        // zero.
                        if (totalLength == 0) {
                            return;
                        }
                        // log once per 20% step of progress
                        int progress = (int) (uploadLength * 100 / totalLength);
                        // A line is logged only when the current band equals progressStep, and
                        // then the step advances. For example, 10 of 100 bytes gives 10%, band 0,
                        // so it logs at step 0 and moves to step 1; the next log needs a value
                        // from 20% to 39%.
                        if (progress / 20 == progressStep) {
                            logMessage("onProgressChange uploadLength=" + uploadLength + ", totalLength=" + totalLength);
                            progressStep++;
                        }
                    }

                    @Override
                    public void onFileFailure(int errorCode, String errorMsg, UploadTask uploadImageReq, ImageUploadResponse imageUploadResponse) {
                        // In this listener, onFileFailure is the only callback that delivers a
                        // result. handleFinish is posted to the UI thread, so the caller's
                        // callback runs there.
                        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "RuralUploadImage#onFinish", () -> handleFinish(imageUploadResponse, errorCode, errorMsg, callback));
                    }
                });

        logMessage("path:" + fileName +
                ", byte len:" + (data != null ? data.length : 0) +
                ", by bytes:" + (data != null && data.length != 0));
        // The builder settings above are shared by both branches; only the payload source differs.
        UploadTask source = (data != null && data.length != 0) ? builder.setData(data).build() : builder.setFileName(fileName).build();
        GalerieService service = GalerieService.getInstance();
        // GalerieService is a shared singleton, and each upload replaces its settings with this
        // object. This has to happen before asyncUpload so the upload uses these settings.
        service.setGalerieInnerImpl(new UploadParams() {
            @Override
            public String getFilePath() {
                return "10";
            }

            // Parallel upload is on only when the service environment equals 2.
            @Override
            public boolean isParallel() {
                return ServiceEnv.getEnv() == 2;
            }

            @Override
            public int getRetryCount() {
                return 0;
            }

            @Override
            public String getSignId() {
                return AppInfo.versionName;
            }

            @Override
            public okhttp3.Dns getRequestBody() {
                return new HttpDnsResolver();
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
            public String getSignTime() {
                return null;
            }

            @Override
            public UploadStatListener getListener() {
                return new UploadStatListener() {
                    @Override
                    public void onUploadSuccess(Map<String, String> tags, Map<String, String> extras, Map<String, Long> longValues, Map<String, Float> floatValues) {
                        // Every successful upload's stats are reported first, whatever the
                        // bad-network check decides.
                        PmmReportUtil.reportPmmAll(90639, tags, extras, longValues, floatValues);
                        // judge for 22200 ab
                        if (abBadNetEnabled && badNetFlag == null &&
                                longValues != null && isSceneValid() && longValues.containsKey("CostTime") &&
                                UnboxGuard.unboxLong(NullSafeOps.safeMapGet(longValues, "CostTime")) > NumberUtils2.parseInt(Configuration.getInstance().getConfiguration("station_upload.cost_time_limit", "10000"), 10000)) {
                            // Reached only when the AB switch is on, the flag is still null, the
                            // scene type is 1 to 9, and CostTime is above the configured limit
                            // (the default is 10000). For example, a CostTime of 12000 against the
                            // default limit sets the flag.
                            logMessage("isBadNet ,costtime:" + NullSafeOps.safeMapGet(longValues, "CostTime"));
                            badNetFlag = true; // is bad network
                        }
                    }

                    @Override
                    public void onUploadFailure(int errorCode, String errorMessage, Map<String, String> tags, Map<String, Long> longValues, Map<String, Float> floatValues) {
                        // Failures with error code 0 are not reported. Null tags are replaced with
                        // an empty map before the report.
                        if (errorCode != 0) {
                            PmmReportUtil.reportErrorWithExtras(
                                    "gelerie_upload_fail",
                                    errorMessage,
                                    errorCode,
                                    new HashMap<>(),
                                    tags == null ? new HashMap<>() : tags,
                                    longValues,
                                    floatValues
                            );
                        }
                    }
                };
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
            public boolean isUsingSignature() {
                return false;
            }
        });
        // The upload runs asynchronously. Its outcome comes back through the FileUploadListener
        // set on the builder.
        service.asyncUpload(source);
    }

    /**
     * Scene types 1 to 9 count as valid. The default 0 excludes an uploader from the bad-network
     * judgement until setSceneType is called.
     */
    private boolean isSceneValid() {
        return sceneType > 0 && sceneType < 10;
    }

    /**
     * Empty or null data fails at once with code -1 on the caller's thread. Otherwise the listener
     * is called once, with the URL or with the error code and message from the result.
     */
    public void uploadBytesAsync(byte[] data, final UploadResultListener<String> listener) {
        if (data == null || data.length == 0) {
            listener.onError(-1, "图片数据为空");
            return;
        }
        // Only the start of the upload runs on the single-thread executor. The result later
        // arrives on whatever thread the upload callbacks use.
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                uploadBytes("", data, new ResultCallback<JSONObject>() {
                    @Override
                    public void accept(JSONObject obj) {
                        if (obj != null && (obj == null || !NullSafeOps.safeStringEquals("noFile", obj.optString("result")))) {
                            boolean success = obj.optBoolean("success");
                            if (!success) {
                                listener.onError(obj.optInt("error_code"), obj.optString("error_msg"));
                            } else {
                                listener.onSuccess(obj.optString("result"));
                            }
                        } else {
                            // A null result is reported with code -1 and a fixed message.
                            listener.onError(-1, "图片上传失败，请重新上传");
                        }
                    }
                });
            }
        });
    }

    /**
     * The existence check only feeds the log line; uploadFromPath decides what happens to an empty
     * path.
     */
    public void uploadPath(String path, Callback<String> callback) {
        logMessage("upload path:" + path + ", exist:" + (!TextUtils.isEmpty(path) ? NullSafeOps.safeFileExists(new File(path)) : "false"));
        // The path is wrapped in an array because uploadFromPath takes one and reads only its
        // first element.
        String[] paths = new String[]{path};
        ThreadPool.getInstance().ioTask(
                ThreadBiz.Tool,
                "UploadImage#uploadPath_2",
                () -> uploadFromPath(paths, callback)
        );
    }

    /**
     * The callback receives a URL, "" when the item is null or invalid or the upload fails, or the
     * item's own path as described below.
     */
    public void uploadFile(ImageItem2 item, Callback<String> callback) {
        boolean exist = item != null && item.isValid();
        // When compress is set and the item already has a path, that path goes straight back to
        // the callback and no upload runs, even before the validity check.
        if (item != null && !TextUtils.isEmpty(item.path) && compress) {
            callback.onCallback(item.path);
            return;
        }

        logMessage("upload path:" + item + ", exist:" + exist);
        if (!exist) {
            callback.onCallback("");
            return;
        }

        // Compression and encoding run on an IO thread, so the caller's thread is not blocked by
        // them.
        ThreadPool.getInstance().ioTask(
                ThreadBiz.Tool,
                "UploadImage#uploadPath_2",
                () -> uploadCompressedData(item, callback)
        );
    }

    /**
     * Appended to each later log line after the timestamp prefix, so it only affects messages
     * logged after this call.
     */
    public void setSessionTag(String tag) {
        sessionTag = tag;
    }

    /**
     * Controls the scene string, and so the cached tag and config query, and whether bad-network
     * judging applies; call it before starting an upload.
     */
    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }
}
