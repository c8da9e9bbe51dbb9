/*
 * Manages a single recorded waybill video: whether recording may start, saving the recorded file's
 * path and recognition id in a KvStore, and uploading it later at a configured time of day.
 * shouldRecordWaybillVideo and canStartRecord allow recording only when the gray switch is on,
 * nothing was recorded today, the process-wide call counter is low enough and no upload is
 * pending. enqueueUpload then saves the param and today's timestamp. startUpload rechecks these
 * conditions and schedules doUpload after getUploadDelay. doUpload clears the saved param, uploads
 * the file through GalerieService, deletes the file and reports the returned response. The
 * counter, the needRecord flag and kvStore are static and shared.
 */
package com.valdanor.station.biztools.video;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.melvetor.android.common.util.RandomUtils;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.thread.ThreadPool;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeUtils;
import com.valdanor.pinduoduo.common.upload.callback.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.callback.UploadCallback;
import com.valdanor.pinduoduo.common.upload.request.UploadRequest;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.util.FileTypeUtils;
import com.valdanor.pinduoduo.mmkv.store.KvStore;
import com.valdanor.pinduoduo.mmkv.store.KvStoreFactory;
import com.valdanor.station.base_http.StationHttp;
import com.valdanor.station.basekit.time.DateUtils;
import com.valdanor.station.biztools.GrayConfigProvider;
import com.valdanor.station.biztools.image.ImageFileUtils;
import com.valdanor.station.biztools.utils.FileDirs;
import com.valdanor.station.biztools.utils.StoragePolicy;
import com.valdanor.station.common.StationCallback;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.util.StationEnv;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVideoManager {
    /**
     * KvStore key holding the pending UploadParam as JSON; an empty string means nothing is
     * pending.
     */
    private String uploadParamKey = "KEY_VIDEO_UPLOAD";
    /**
     * KvStore key holding the time of the last enqueueUpload, used to allow at most one recording
     * per day.
     */
    private String recordTimeKey = "KEY_TIME_RECORD_REPORT";
    private long jumpTimeDefault = 19L * 60 * 60 * 1000; // 19:00
    private int randomTimeDefault = 60 * 60 * 1000; // 0~60min

    private static String moduleName = "MODULE_RECORD_UPLOAD";
    private static UploadVideoManager instance;
    private static KvStore kvStore;
    /**
     * Counts canStartRecord calls for the life of the process; it is never reset, so only the
     * first call can allow a recording.
     */
    private static int recordCallCount = 0;
    private static boolean needRecord = false;
    private String videoPath;

    /**
     * kvStore is assigned only when the instance is first created, so the methods that use it rely
     * on getInstance having run first.
     */
    public static UploadVideoManager getInstance() {
        if (instance == null) {
            instance = new UploadVideoManager();
            kvStore = KvStoreFactory.get(moduleName, false);
        }
        return instance;
    }

    /**
     * The path is worked out once and cached. It lies under the app files dir when StoragePolicy
     * chooses internal storage, otherwise under FileDirs' root dir. The parent directory is
     * created if it is missing.
     */
    public String getVideoPath() {
        if (videoPath == null) {
            File videoFile;
            if (StoragePolicy.useInternalStorage()) {
                videoFile = new File(PddActivityThread.currentApplication().getFilesDir() + File.separator + "video_report"
                        + File.separator + "video_push_repo_report.mp4");
            } else {
                videoFile = new File(FileDirs.getRootDir().getAbsolutePath() + "/video_report/video_push_repo_report.mp4");
            }
            File dir = videoFile.getParentFile();
            if (!SafeCalls.fileExists(dir)) {
                dir.mkdirs();
            }
            videoPath = videoFile.getAbsolutePath();
        }
        return videoPath;
    }

    /**
     * Pending means the fixed video file exists with a non-zero length and the saved JSON parses
     * to an UploadParam with a non-empty path. An empty or unparsable saved string gives false.
     */
    public boolean hasPendingUpload() {
        String path = getVideoPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File videoFile = new File(path);
        if (!SafeCalls.fileExists(videoFile) || videoFile.length() <= 0) {
            return false;
        }

        String uploadParamStr = getSavedUploadParam();
        UploadParam param = JSONFormatUtils.fromJson(uploadParamStr, UploadParam.class);
        return param != null && param.valid();
    }

    /**
     * Turning the gray switch off also deletes the video file at getVideoPath, so a switch-off
     * discards any earlier recording. Recording is allowed only outside capture mode, with the
     * gray switch on, no pending upload, no enqueueUpload yet today, and fewer than two
     * canStartRecord calls.
     */
    public boolean shouldRecordWaybillVideo(boolean isCapture) {
        if (!StationEnv.isAvailable()) {
            return false;
        }
        BasicSettingEntity.GrayConfigDTO grayConfig = GrayConfigProvider.getGrayConfig();
        long recordTime = kvStore.getLong(recordTimeKey, 0);
        boolean todayNoRecord = !DateUtils.isToday(recordTime);
        boolean inboundVideoGray = false;
        if (grayConfig != null && grayConfig.inBoundWaybillVideo) {
            inboundVideoGray = true;
        } else {
            ImageFileUtils.clearFile(getVideoPath());
        }
        boolean legalCount = canRecordMore();
        Logger.i("UploadVideoManager", "not captureMode:" + !isCapture + ", gray:" + inboundVideoGray + ", path invalid:" + !hasPendingUpload()
                + ", todayNoRecord:" + (todayNoRecord) + ", legalCount:"+legalCount);
        return !isCapture && inboundVideoGray && !hasPendingUpload() && todayNoRecord && legalCount;
    }

    public void setNeedRecord(boolean needRecord) {
        Logger.i("UploadVideoManager", "setNeedRecord:" + needRecord);
        // The flag is static, so setting it through any instance changes what isNeedRecord reports
        // for all of them.
        UploadVideoManager.needRecord = needRecord;
    }

    public boolean isNeedRecord() {
        return needRecord;
    }

    /**
     * The result simply mirrors dialogCancel; the method only adds a log line.
     */
    public boolean shouldStop(boolean dialogCancel) {
        if (dialogCancel) {
            Logger.i("UploadVideoManager", "needStop true");
            return true;
        }
        Logger.i("UploadVideoManager", "needStop false");
        return false;
    }

    public void enqueueUpload(String path, String recognitionId) {
        UploadParam uploadParam = new UploadParam();
        uploadParam.path = path;
        uploadParam.recognition_id = recognitionId;
        // Stamping the time here makes shouldRecordWaybillVideo refuse further recordings for the
        // rest of the day.
        getInstance().saveUploadParam(uploadParam);
        kvStore.putLong(recordTimeKey, TimeUtils.now());
    }

    /**
     * Every call increments the counter, even the ones that return false. The first call returns
     * true when nothing is pending and enableRecord is set; the second and later calls always
     * return false.
     */
    public boolean canStartRecord(boolean enableRecord) {
        recordCallCount++;
        if (recordCallCount == 1) {
            if (!hasPendingUpload() && enableRecord) {
                Logger.i("UploadVideoManager", "setCanStart true");
                return true;
            }
        }
        Logger.i("UploadVideoManager", "setCanStart false");
        return false;
    }

    public boolean canRecordMore() {
        // True only until canStartRecord has been called twice; after the first call it is still
        // true, after the second it is false.
        boolean legal = recordCallCount < 2;
        return legal;
    }

    public void startUpload() {
        if (!StationEnv.isAvailable()) {
            return;
        }
        BasicSettingEntity.GrayConfigDTO grayConfig = GrayConfigProvider.getGrayConfig();
        boolean inboundVideoGray = grayConfig != null && grayConfig.inBoundWaybillVideo;
        if (!inboundVideoGray) {
            Logger.i("UploadVideoManager", "startUpload gray not hit");
            return;
        }
        // The saved param supplies the upload path, but the existence check below is made on
        // getVideoPath.
        UploadParam param = JSONFormatUtils.fromJson(getInstance().getSavedUploadParam(), UploadParam.class);
        if (param == null || !param.valid()) {
            Logger.i("UploadVideoManager", "startUpload param not valid:" + param);
            return;
        }
        String path = getVideoPath();
        if (TextUtils.isEmpty(path)) {
            Logger.i("UploadVideoManager", "startUpload path not valid");
            return;
        }

        File videoFile = new File(path);
        if (!SafeCalls.fileExists(videoFile) || videoFile.length() <= 0) {
            Logger.i("UploadVideoManager", "startUpload file not exist");
            return;
        }

        // The upload runs on ThreadPool after the computed delay. The param captured here is used,
        // even if the saved KvStore value changes before then.
        ThreadPool.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                doUpload(param);
            }
        }, getUploadDelay());
    }

    /**
     * Delay until the next occurrence of jump_time plus a random offset, measured from local
     * midnight. Example with the defaults: jumpTime 68,400,000 (19:00) plus a random 1,800,000
     * gives 70,200,000. At 10:00 (36,000,000 ms passed) the delay is 34,200,000. At 20:00
     * (72,000,000 passed) it is 86,400,000 − 72,000,000 + 70,200,000 = 84,600,000.
     */
    private long getUploadDelay() {
        JSONObject uploadConfig = getUploadConfig();
        long jumpTime = jumpTimeDefault;
        if (uploadConfig != null) {
            jumpTime = uploadConfig.optLong("jump_time", jumpTimeDefault);
        }
        long randomTime = randomTimeDefault;
        if (uploadConfig != null) {
            randomTime = uploadConfig.optInt("random_time", randomTimeDefault);
        }
        // The configured random_time is cast to int to bound the random offset that is added to
        // jumpTime.
        long random = RandomUtils.getInstance().nextInt((int) randomTime);
        jumpTime = jumpTime + random;

        // 规约：jumpTime小于一天
        if (jumpTime < 0 || jumpTime >= 86400000L) {
            // An out-of-range sum falls back to jumpTimeDefault alone, without any random offset.
            jumpTime = jumpTimeDefault;
        }
        long currentTime = System.currentTimeMillis();
        long zeroTime = DateUtils.getDayStart(currentTime);
        // The modulo keeps the elapsed time within one day, so both branches below give a delay of
        // at most one day.
        long todayPassTime = (currentTime - zeroTime) % 86400000L;
        long delay;
        if (todayPassTime < jumpTime) {
            delay = jumpTime - todayPassTime;
        } else {
            delay = 86400000L - todayPassTime + jumpTime;
        }
        Logger.i("UploadVideoManager", "jumpTime:" + jumpTime + ", currentTime:" + currentTime + ", todayPassTime:" + todayPassTime
                + ", delay time:" + delay + ", oneDay:86400000, zeroTime:" + zeroTime + ", current:" + currentTime);
        return delay;
    }

    /**
     * The remote key "station_media.push_repo_upload_video" falls back to a string built from the
     * defaults. A null or unparsable value yields null, and getUploadDelay then uses the default
     * fields.
     */
    private JSONObject getUploadConfig() {
        String defaultStr = "{jump_time:" + jumpTimeDefault + ",random_time:" + randomTimeDefault + "}";
        String configStr = Configuration.getInstance().getConfiguration("station_media.push_repo_upload_video", defaultStr);
        Logger.i("UploadVideoManager", "config:" + configStr);
        if (configStr == null) {
            Logger.i("UploadVideoManager", "config is null");
            return null;
        }

        JSONObject configJson = null;
        try {
            configJson = new JSONObject(configStr);
        } catch (JSONException e) {
            Logger.e("UploadVideoManager", e);
        }

        return configJson;
    }

    private void doUpload(final UploadParam param) {
        // The saved param is cleared before uploading, so hasPendingUpload turns false and a
        // repeated startUpload finds nothing valid, whatever the upload's outcome.
        kvStore.putString(uploadParamKey, "");
        Map<String, String> request = new HashMap<>();
        SafeCalls.mapPut(request, "scene_id", "mdkd");
        UploadRequest imageUploadRequest = UploadRequest.Builder.create()
                .setSignatureProvider(new SignatureProvider() {
                    @Override
                    public String getSignature() {
                        // The signature is fetched by a blocking POST with scene_id "mdkd"
                        // whenever the upload library asks for it.
                        return StationHttp.syncPost("/general_auth/get_signature", request);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return StationHttp.getHeaders();
                    }
                })
                .setFilePath(param.path)
                .setAccessToken(AppSession.getInstance().getAccount().getAccessToken())
                .setBucketTag("station-video")
                .setMimeType(FileTypeUtils.getMimeType(param.path))
                .setUploadType(0)
                .setCallback(new UploadCallback() {
                    private int progressStep = 0;

                    @Override
                    public void onStart(UploadRequest uploadRequest) {
                        Logger.i("UploadVideoManager", "uploadStart videoPath=" + param.path + ", uploadImageReq=" + uploadRequest.toString());
                    }

                    @Override
                    public void onProgressChange(long l, long l1, UploadRequest uploadRequest) {
                        // A zero total is skipped so the percentage division cannot divide by
                        // zero.
                        if (l1 == 0) {
                            return;
                        }

                        // The percentage is split into 20% bands, 0 to 5. For example, 45% gives
                        // band 2, which is logged only if progressStep is 2; progressStep then
                        // moves to 3, so each band is logged at most once, in order.
                        int step = (int) (100 * l / l1) / 20;
                        if (step == progressStep) {
                            Logger.i("UploadVideoManager", "onProgressChange uploadLength=" + l + ", totalLength=" + l1);
                            progressStep++;
                        }
                    }

                    @Override
                    public void onFinish(int i, String s, UploadRequest uploadRequest, String s1) {
                        Logger.i("UploadVideoManager", "onFinish videoPath=" + param.path + ", errorCode=" + i + ", errorMsg=" + s
                                + ", imageUploadResponse=" + s1);

                        // The local file is deleted on a worker thread after every finish, whether
                        // or not the upload succeeded.
                        ThreadPool.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(param.path)) {
                                    ImageFileUtils.deleteFile(param.path);
                                }
                            }
                        });

                        // The non-empty upload response string is sent as the "url" of the report,
                        // together with the recognition id.
                        if (!TextUtils.isEmpty(s1)) {
                            reportVideo(s1, param.recognition_id);
                        }

                    }
                }).build();

        GalerieService.getInstance().asyncUpload(imageUploadRequest);
    }

    /**
     * The report posts url and recognition_id; both callbacks only log the outcome.
     */
    private void reportVideo(String vodId, String id) {
        Map<String, String> request = new HashMap<>(2);
        SafeCalls.mapPut(request, "url", vodId);
        SafeCalls.mapPut(request, "recognition_id", id);
        StationHttp.post("/api/orion/rigel/in/waybill/video", null, request, new StationCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int code, StationBaseHttpEntity httpEntity) {
                super.onSuccess(code, httpEntity);
                Logger.i("UploadVideoManager", "reportPushRepoVideo response:" + httpEntity);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                Logger.i("UploadVideoManager", "reportPushRepoVideo code:" + errorCode + ", errorMsg:" + errorMsg);
            }
        });
    }

    /**
     * The param is stored as JSON under uploadParamKey, replacing any earlier pending param.
     */
    public void saveUploadParam(UploadParam uploadParam) {
        Logger.i("UploadVideoManager", "addUploadItem uploadParam:" + uploadParam.toString());
        kvStore.putString(uploadParamKey, JSONFormatUtils.toJson(uploadParam));
    }

    public String getSavedUploadParam() {
        return kvStore.getString(uploadParamKey, "");
    }

    public static class UploadParam {
        public String path;
        public String recognition_id;

        /**
         * Only the path decides validity; recognition_id may be null or empty.
         */
        public boolean valid() {
            return !TextUtils.isEmpty(path);
        }

        @Override
        public String toString() {
            return "Param{" +
                    "path='" + path + '\'' +
                    ", id='" + recognition_id + '\'' +
                    '}';
        }
    }
}
