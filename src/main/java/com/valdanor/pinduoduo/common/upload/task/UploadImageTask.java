/*
 * Uploads one image synchronously and reports its start, progress and finish through the listener
 * hooks inherited from BaseUploadTask. syncImageUpload sets task flags from GalerieUploadConfig,
 * validates the input, records the upload size and decides whether the task is secure (token
 * based) or must fetch a signature. It may then resolve an endpoint host, and calls either the
 * multipart builder or the base64 builder until it gets a result or a stop condition. Each builder
 * puts together the header-like form fields, body fields and final URL, runs a blocking upload
 * call that is stored on the task while it runs, and parses the JSON reply. Builders return a Pair
 * holding an ImageUploadResponse on success or null plus an UploadErrorEntity; per-upload state
 * lives on the UploadTask because the instance is a shared singleton.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.common.upload.entity.BaseUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.media.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.media.DomainHelper;
import com.valdanor.pinduoduo.common.upload.media.ImageExifUtils;
import com.valdanor.pinduoduo.common.upload.media.UploadUtils;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;
import com.valdanor.pinduoduo.upload.UploadClientFactory;
import com.valdanor.pinduoduo.upload.task.Task;
import com.valdanor.pinduoduo.upload.task.TransferListener;
import com.valdanor.pinduoduo.upload.request.UploadRequest;
import com.valdanor.pinduoduo.upload.request.UploadResponse;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared singleton reached through getInstance; its only state set here is the inherited
 * uploadType, so concurrent uploads must keep all per-call data on their UploadTask.
 */
public class UploadImageTask extends BaseUploadTask {
    /**
     * Fixes the upload type to IMAGE_UPLOAD; getUrlSign and getStoreUrl later read it to pick
     * image-specific signing and the store URL.
     */
    @Override
    void execute() {
        this.uploadType = UploadTypes.UploadType.IMAGE_UPLOAD;
    }

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialisation runs only once even across threads.
     */
    private static class InstanceHolder {
        private static final UploadImageTask instance = new UploadImageTask();
    }

    /**
     * Private so getInstance is the only way in; calling execute here sets uploadType before any
     * builder can read it.
     */
    private UploadImageTask() {
        execute();
    }

    public static UploadImageTask getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Builds the multipart request for either in-memory bytes or a file path and hands it to
     * executeUpload; signature or JSON failures return (null, error) before any network call so
     * the retry loop in syncImageUpload can try again.
     */
    private Pair<ImageUploadResponse, UploadErrorEntity> buildMultipartUpload(final UploadTask task) {
        // Non-secure tasks fetch a fresh signature on every attempt; an empty signature means
        // failure, and its error entity is passed up unchanged.
        if (!task.isSecure()) {
            final Pair<String, UploadErrorEntity> signaturePair = getSignature(task);
            if (TextUtils.isEmpty(signaturePair.first)) {
                return new Pair<>(null, signaturePair.second);
            }
            task.setUploadKey(signaturePair.first);
        }
        final String filePath = task.getFilePath();
        final String mediaType = task.getMediaType();

        // Falls back to a default host when the task has none; here the host is used only as the
        // key for IP pre-resolution below.
        final String uploadHost = DomainHelper.getHostOrDefault(task, task.getUploadHost());

        Map<String, String> uploadHeaders = task.getHeaders();
        // Although named form fields, this map carries header-like entries (Content-Type,
        // AccessToken, anti-token, User-Agent) and is logged through formatHeaders; task headers
        // are copied after the fixed Content-Type, so a task header with that key is put over it.
        final HashMap<String, String> formFieldsMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(formFieldsMap, "Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        if (uploadHeaders != null && !uploadHeaders.isEmpty()) {
            for (String key : uploadHeaders.keySet()) {
                NullSafeOps
                        .safeHashMapPut(formFieldsMap, key, NullSafeOps.safeMapGet(uploadHeaders, key));
            }
        }
        // bodyMap is passed as query params and gathers the URL sign, ext_info, signing field and
        // image operation parameters.
        final HashMap<String, String> bodyMap = new HashMap<>();
        Pair<String, String> extraFormPair = UploadUtils.getUrlSign(task, uploadType);
        if (extraFormPair != null) {
            NullSafeOps.safeHashMapPut(bodyMap, extraFormPair.first, extraFormPair.second);
        }
        // Extra info is serialised as one JSON object under ext_info; a JSONException aborts this
        // attempt with error code 8.
        if (!EmptyCheckUtils.isEmpty(task.getExtraInfo())) {
            JSONObject resJson = new JSONObject();
            try {
                for (String key : task.getExtraInfo().keySet()) {
                    resJson.put(key, NullSafeOps.safeMapGet(task.getExtraInfo(), key));
                }
            } catch (JSONException e) {
                Logger.e("Galerie.Upload.UploadImageTask", "ImageUpload JsonException: %s , return.", e.getMessage());
                UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Image JSONException").setException(e).build();
                return new Pair<>(null, errorEntity);
            }
            NullSafeOps.safeHashMapPut(bodyMap, "ext_info", resJson.toString());
        }
        // Secure tasks authenticate with the access token in the field map plus the bucket tag;
        // non-secure tasks send the signature fetched at the start as upload_sign.
        if (task.isSecure()) {
            NullSafeOps.safeHashMapPut(formFieldsMap, "AccessToken", task.getAccessToken());
            NullSafeOps.safeHashMapPut(bodyMap, "bucket_tag", task.getBucketTag());
        } else {
            NullSafeOps.safeHashMapPut(bodyMap, "upload_sign", task.getUploadKey());
        }
        // Sends isEncrypted as the string "true" or "false".
        NullSafeOps.safeHashMapPut(bodyMap, "url_width_height", String.valueOf(task.isEncrypted()));
        if (task.getConfig() != null) {
            // resumable2 mirrors the mogr A/B flag set in syncImageUpload; only non-secure tasks
            // with it off use flat resize and suffix fields with BASE_TYPE, every other config
            // case sends a pic_operations JSON with MOGR_TYPE.
            if (!task.isSecure() && !task.isResumable2()) {
                String operations = task.getConfig().getResizeParams();
                if (!TextUtils.isEmpty(operations)) {
                    NullSafeOps.safeHashMapPut(bodyMap, "image_op_params", operations);
                }
                String suffix = task.getConfig().getSuffix();
                if (!TextUtils.isEmpty(suffix)) {
                    NullSafeOps.safeHashMapPut(bodyMap, "image_op_file_suffix", suffix);
                }
                task.setFileType(UploadTypes.ProcessType.BASE_TYPE.getValue());
            } else {
                // For style key s1, suffix webp and appendSuffix false this yields pic_operations
                // with rules [{rule: s1, suffix: webp}] and original_needed false; a JSONException
                // ends the attempt with error code 8.
                try {
                    JSONObject rule = new JSONObject();
                    rule.put("rule", task.getConfig().getStyleKey());
                    String suffix = task.getConfig().getSuffix();
                    if (!TextUtils.isEmpty(suffix)) {
                        rule.put("suffix", suffix);
                    }
                    JSONArray rules = new JSONArray();
                    rules.put(rule);
                    JSONObject mog = new JSONObject();
                    mog.put("rules", rules);
                    mog.put("original_needed", task.getConfig().isAppendSuffix());
                    NullSafeOps.safeHashMapPut(bodyMap, "pic_operations", mog.toString());
                    task.setFileType(UploadTypes.ProcessType.MOGR_TYPE.getValue());
                } catch (JSONException e) {
                    Logger.e("Galerie.Upload.UploadImageTask", "ImageUpload MOGJsonException: %s , return.", e.getMessage());
                    UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Image JSONException").setException(e).build();
                    return new Pair<>(null, errorEntity);
                }
            }
        }
        // Any failure while building the strategy string is only logged, and the upload goes on
        // without smart_pic_operation.
        if (task.getStrategy() != null) {
            try {
                String smartPicOperation = task.getStrategy().buildOperationString();
                if (!TextUtils.isEmpty(smartPicOperation)) {
                    bodyMap.put("smart_pic_operation", smartPicOperation);
                }
            } catch (Throwable e) {
                Logger.i("Galerie.Upload.UploadImageTask", "tryCommonImageUpload:e:" + NullSafeOps.safeMessage(e));
            }
        }
        Logger.i("Galerie.Upload.UploadImageTask", "ImageUpload BodyMap : %s", bodyMap);

        String uploadApiPath = DomainHelper.getStoreUrl(task, uploadType);
        // Picks one IP for the upload host from the host IP map; preResolveIps is built only when
        // DNS retry is on for this attempt count, verification is off, and both values are
        // non-empty and differ, giving a one-entry map {host: [ip]}.
        String bestIp = DomainHelper.pickRandomValue(getHostIpMap(), uploadHost);
        HashMap<String, List<String>> preResolveIps = null;
        if (isDnsRetryEnabled(task.getAttemptCount()) && !TextUtils.equals(bestIp, uploadHost) && !task.isEnableVerify() && !TextUtils.isEmpty(bestIp) && !TextUtils.isEmpty(uploadHost)) {
            List<String> ipPair = new ArrayList<>();
            ipPair.add(bestIp);
            preResolveIps = new HashMap<>(1);
            NullSafeOps.safeHashMapPut(preResolveIps, uploadHost, ipPair);

        }
        // The URL is built in a fixed order: store URL, IPv6 host rewrite, SDK params; the
        // anti-token is then computed from this final URL, so it must come after appendSdkParams.
        String uploadUrl = UploadUtils.rewriteIpv6Host(uploadApiPath, task);

        uploadUrl = UploadUtils.appendSdkParams(uploadUrl, task);
        String antiToken = UploadUtils.getAntiToken(task, uploadUrl);
        if (!TextUtils.isEmpty(antiToken)) {
            NullSafeOps.safeHashMapPut(formFieldsMap, "anti-token", antiToken);
        }

        // Put last, so User-Agent replaces any task header with the same key.
        NullSafeOps.safeHashMapPut(formFieldsMap, "User-Agent", UploadUtils.getUaInfo());

        Logger.i("Galerie.Upload.UploadImageTask", "Image uploadUrl: %s, uploadHeaders: %s", uploadUrl, HeraNetUtils.formatHeaders(formFieldsMap));

        UploadRequest request;

        // Byte uploads need a generated object name: the region host if set, else 32 hex chars
        // plus "_image." plus the media subtype, so "image/jpeg" gives "<hex>_image.jpeg"; with no
        // slash, indexOf is -1 and the whole media type is used.
        if (task.getData() != null && task.getData().length > 0) {
            String imageName = task.getRegionHost();
            if (TextUtils.isEmpty(imageName)) {
                imageName = UUID.randomUUID().toString().replaceAll("-", "") + "_image." + SafeOperations.safeSubstring(mediaType, mediaType.indexOf("/") + 1);
            }
            Logger.i("Galerie.Upload.UploadImageTask", "image file name: %s", imageName);
            request = UploadRequest.Builder.create().setPath(mediaType).setObjectKeyAndContentType("image", imageName)
                    .setFormFields(formFieldsMap).setQueryParams(bodyMap).setFileData("", task.getData()).setUrl(uploadUrl).setMultiHeaders(preResolveIps).build();
        } else {
            // File uploads use the path both as the object name and as the data source, with no
            // byte array.
            request = UploadRequest.Builder.create().setPath(mediaType).setObjectKeyAndContentType("image", filePath)
                    .setFormFields(formFieldsMap).setQueryParams(bodyMap).setFileData(filePath, null).setUrl(uploadUrl).setMultiHeaders(preResolveIps).build();
        }
        // preResolveIps is passed along so every error entity records which IP mapping was tried.
        return executeUpload(task, request, uploadUrl, preResolveIps);
    }

    /**
     * Runs the built request and turns the reply into the (response, error) pair; error codes: 18
     * if cancelled before running, 0 on success, 7 or 13 on a missing url, 8 on unparsable JSON.
     */
    private Pair<ImageUploadResponse, UploadErrorEntity> executeUpload(final UploadTask task, UploadRequest request, String uploadUrl, HashMap<String, List<String>> preResolveIps) {
        HashMap<String, String> uploadExtras = new HashMap<>();
        // A non-positive speed limit sends no extras map at all; otherwise speedLimit carries the
        // task value as text.
        if (UnboxGuard.unboxLong(task.getSpeedLimitKb()) <= 0) {
            uploadExtras = null;
        } else {
            NullSafeOps.safeMapPut(uploadExtras, "speedLimit", String.valueOf(task.getSpeedLimitKb()));
        }
        final BaseUploadRequest.UploadExtras extras = task.getExtras();
        if (extras != null) {
            // The task extras receive the final upload URL as signToken.
            extras.signToken = uploadUrl;
        }
        final Task<UploadResponse> caller;
        // With verification on, the call gets a SHA list for the host pattern; both paths use the
        // GalerieService DNS resolver.
        if (task.isEnableVerify()) {
            caller = UploadClientFactory.getTaskFactory().newCallWithHeaders(request, UploadUtils.getShaListForHost("*.selveren.com"), GalerieService.getInstance().getDns(), uploadExtras);
        } else {
            caller = UploadClientFactory.getTaskFactory().newCall(request, GalerieService.getInstance().getDns(), uploadExtras);
        }
        // The call object sits on the task while execute blocks, so it can be reached through the
        // task; clearCaller drops it once the call returns.
        task.setCaller(caller);
        Logger.i("Galerie.Upload.UploadImageTask", "current call type is:" + task.mode + " current taskCanceled is:" + task.isCancelled());
        // Checked after setCaller, so a task cancelled by now never sends; syncImageUpload also
        // stops retrying on cancellation.
        if (task.isCancelled()) {
            Logger.e("Galerie.Upload.UploadImageTask", "Task Is Canceled");
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setStatusMsg(uploadUrl).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, errorEntity);
        }
        // execute blocks; progress is scaled with scaleLong from the request's uploaded/total onto
        // getUploadSize, and listeners are told the upload is not finished.
        UploadResponse uploadResponse = caller.execute(new TransferListener<UploadResponse>() {
            @Override
            public void onProgress(long uploaded, long total) {
                long realCallbackProgress = UploadUtils.scaleLong(uploaded, total, task.getUploadSize());
                Logger.d("Galerie.Upload.UploadImageTask", "upload file origin progress/total: " + uploaded + "/" + total + " realCallback progress/total: " + realCallbackProgress + "/" +
                        task.getUploadSize());
                notifyProgress(realCallbackProgress, task.getUploadSize(), task, false);
            }
        });
        task.clearCaller();
        // On error code 424 a new token is fetched and stored on the task only if non-empty and
        // different; this attempt still continues, and the next retry sends the new token.
        if (uploadResponse.getErrorCode() == 424) {
            String newToken = GalerieService.getInstance().getGalerieInnerImpl().getSignTime();
            if (!TextUtils.isEmpty(newToken) && !TextUtils.equals(task.getAccessToken(), newToken)) {

                Logger.i("Galerie.Upload.UploadImageTask", "response code 424, fresh new token:" + HeraNetUtils.maskToken(newToken));
                task.setAccessToken(newToken);
            }
        }
        // An empty body leaves imgUrl empty, which sends control to the failure branch below.
        String responseStr = uploadResponse != null ? uploadResponse.toString() : "";
        String responseBodyString = uploadResponse != null && uploadResponse.getBodyString() != null ? uploadResponse.getBodyString() : "";
        Logger.i("Galerie.Upload.UploadImageTask", "get image upload response string is: %s, response body string is: %s", responseStr, responseBodyString);
        try {
            ImageUploadResponse imageUploadResponse = null;
            String imgUrl = "";
            if (!TextUtils.isEmpty(responseBodyString)) {
                JSONObject responseBody = new JSONObject(responseBodyString);
                // Secure replies nest metadata under image_info and list processed results in
                // processed_urls; missing fields default to 0 or an empty string.
                if (task.isSecure()) {
                    imgUrl = responseBody.optString("url");
                    JSONObject imgInfo = responseBody.optJSONObject("image_info");
                    long width = imgInfo != null ? imgInfo.optLong("width") : 0L;
                    long height = imgInfo != null ? imgInfo.optLong("height") : 0L;
                    String etag = imgInfo != null ? imgInfo.optString("etag") : "";
                    long size = imgInfo != null ? imgInfo.optLong("size") : 0L;
                    long processedWidth = 0L;
                    long processedHeight = 0L;
                    long processedSize = 0L;
                    String processedUrl = "";
                    JSONArray processedUrls = responseBody.optJSONArray("processed_urls");
                    if (processedUrls != null && processedUrls.length() != 0) {
                        // The first array element is read as a string and parsed again, so a
                        // non-object element throws JSONException and yields error code 8.
                        JSONObject processedUrlsSub = new JSONObject(processedUrls.getString(0));
                        processedUrl = processedUrlsSub.optString("url", "");
                        JSONObject processedImageInfo = processedUrlsSub.optJSONObject("image_info");
                        processedSize = processedImageInfo != null ? processedImageInfo.optLong("size") : 0L;
                        processedWidth = processedImageInfo != null ? processedImageInfo.optLong("width") : 0L;
                        processedHeight = processedImageInfo != null ? processedImageInfo.optLong("height") : 0L;
                    }
                    imageUploadResponse = ImageUploadResponse.ImageUploadResponseBuilder
                            .create()
                            .withUrl(imgUrl)
                            .withWidth(width)
                            .withHeight(height)
                            .withETag(etag)
                            .withSize(size)
                            .withProcessedHeight(processedHeight)
                            .withProcessedWidth(processedWidth)
                            .withProcessedSize(processedSize)
                            .withProcessedUrl(processedUrl)
                            .build();
                } else {
                    // Non-secure replies are flat: width, height, etag, url and processed_url at
                    // the top level.
                    final long width = responseBody.optLong("width");
                    final long height = responseBody.optLong("height");
                    final String etag = responseBody.optString("etag");
                    imgUrl = responseBody.optString("url");
                    String processedUrl = responseBody.optString("processed_url");
                    imageUploadResponse = ImageUploadResponse.ImageUploadResponseBuilder.create()
                            .withUrl(imgUrl).withWidth(width).withHeight(height)
                            .withETag(etag).withProcessedUrl(processedUrl).build();
                }
            }
            // Success depends only on a non-empty url in the reply, whatever the transport error
            // code.
            if (!TextUtils.isEmpty(imgUrl)) {
                // With the breakpoint switch on, EXIF is read from the uploaded bytes or file,
                // skipping tags listed under exclude_exif; a non-null map marks the task
                // completed, and a non-empty one also marks it cancelled and stores the map text
                // as the upload id, while success is still returned.
                if (isBreakpointEnabled()) {
                    List<String> excludeExifList = new ArrayList();
                    if (getBackupHostIpMap() != null) {
                        excludeExifList = NullSafeOps.safeMapGet(getBackupHostIpMap(), "exclude_exif");
                    }
                    if (task.getData() != null && task.getData().length > 0) {
                        Map<String, String> exifMap = ImageExifUtils.readExifFromBytes(task.getData(), excludeExifList);
                        if (exifMap != null) {
                            task.setCompleted(true);
                            if (NullSafeOps.safeMapSize(exifMap) > 0) {
                                task.setCancelled(true);
                                String exifStr = exifMap.toString();
                                Logger.i("Galerie.Upload.UploadImageTask", "sensitive exifStr:%s", exifStr);
                                task.setUploadId(exifStr);
                            }
                        }
                    } else {
                        Map<String, String> exifMap = ImageExifUtils.readExifFromPath(task.getFilePath(), excludeExifList);
                        if (exifMap != null) {
                            task.setCompleted(true);
                            if (NullSafeOps.safeMapSize(exifMap) > 0) {
                                task.setCancelled(true);
                                String exifStr = exifMap.toString();
                                Logger.i("Galerie.Upload.UploadImageTask", "sensitive exifStr:%s", exifStr);
                                task.setUploadId(exifStr);
                            }
                        }
                    }
                }
                // Final progress call reports the full size with the finished flag set.
                notifyProgress(task.getUploadSize(), task.getUploadSize(), task, true);
                // Success is also reported as an error entity, with code 0 and the part index as
                // result code.
                UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                        .setErrorCode(0).setErrorMsg("Image Upload Success")
                        .setResCode(uploadResponse.getPartIndex()).setStatusMsg(uploadUrl).setPreResolveIps(preResolveIps).build();

                return new Pair<>(imageUploadResponse, errorEntity);
            } else {
                int errCode;
                String errMsg;
                // A missing url is classed by the response reason: an IOException gives 7,
                // anything else gives 13.
                if (uploadResponse.getReason() instanceof IOException) {
                    errCode = 7;
                    errMsg = "Image IOException";
                } else {
                    errCode = 13;
                    errMsg = "Image Fail";
                }
                Logger.i("Galerie.Upload.UploadImageTask", "ImageUpload responseBody url is null && response string is:" + responseStr);
                UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(errCode)
                        .setErrorMsg(errMsg).setResCode(uploadResponse.getPartIndex())
                        .setResMsg(uploadResponse.getBodyString()).setException(uploadResponse.getReason()).setStatusMsg(uploadUrl).setPreResolveIps(preResolveIps).build();
                return new Pair<>(null, errorEntity);
            }
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.UploadImageTask", "ImageUpload JsonException && response string is:" + responseStr);
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Image JSONException").setResCode(uploadResponse.getPartIndex())
                    .setResMsg(uploadResponse.getBodyString()).setException(uploadResponse.getReason()).setStatusMsg(uploadUrl).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, errorEntity);
        }
    }

    /**
     * base64 img data
     */
    private Pair<ImageUploadResponse, UploadErrorEntity> buildBase64Upload(final UploadTask task) {
        // Used whenever the task has a callback; because syncImageUpload marks only callback-free
        // tasks secure, this path always fetches a signature first.
        if (!task.isSecure()) {
            final Pair<String, UploadErrorEntity> signaturePair = getSignature(task);
            if (TextUtils.isEmpty(signaturePair.first)) {
                return new Pair<>(null, signaturePair.second);
            }
            task.setUploadKey(signaturePair.first);
        }
        final String mediaType = task.getMediaType();

        final String uploadHost = DomainHelper.getHostOrDefault(task, task.getUploadHost());

        Map<String, String> uploadHeaders = task.getHeaders();
        // No multipart Content-Type here; the JSON content type goes through setPath below.
        final HashMap<String, String> formFieldsMap = new HashMap<>();
        if (uploadHeaders != null && !uploadHeaders.isEmpty()) {
            for (String key : uploadHeaders.keySet()) {
                NullSafeOps
                        .safeHashMapPut(formFieldsMap, key, NullSafeOps.safeMapGet(uploadHeaders, key));
            }
        }

        String uploadApiPath = DomainHelper.getStoreUrl(task, uploadType);
        String bestIp = DomainHelper.pickRandomValue(
                getHostIpMap(), uploadHost);
        HashMap<String, List<String>> preResolveIps = null;
        if (isDnsRetryEnabled(task.getAttemptCount()) && !TextUtils.equals(bestIp, uploadHost) && !task.isEnableVerify() && !TextUtils.isEmpty(bestIp) && !TextUtils.isEmpty(uploadHost)) {
            List<String> ipPair = new ArrayList<>();
            ipPair.add(bestIp);
            preResolveIps = new HashMap<>(1);
            NullSafeOps.safeHashMapPut(preResolveIps, uploadHost, ipPair);
        }
        String uploadUrl = UploadUtils.rewriteIpv6Host(uploadApiPath, task);
        uploadUrl = UploadUtils.appendSdkParams(uploadUrl, task);
        String antiToken = UploadUtils.getAntiToken(task, uploadUrl);
        if (!TextUtils.isEmpty(antiToken)) {
            NullSafeOps.safeHashMapPut(formFieldsMap, "anti-token", antiToken);
        }
        NullSafeOps.safeHashMapPut(formFieldsMap, "User-Agent", UploadUtils.getUaInfo());

        Logger.i("Galerie.Upload.UploadImageTask", "Image uploadUrl: %s, uploadHeaders: %s", uploadUrl, HeraNetUtils.formatHeaders(formFieldsMap));

        // Placeholder request; only the AVA_TAR_IMAGE callback replaces it, so for any other
        // callback value the empty request built here is sent.
        UploadRequest request = UploadRequest.Builder.create().build();

        if (task.getCallback() == UploadTypes.AvaTarType.AVA_TAR_IMAGE) {
            Logger.i("Galerie.Upload.UploadImageTask", "ava tar image");
            JSONObject resJson = new JSONObject();
            String jsonInfoStr = "";
            try {
                // Encodes the whole byte array with Base64.DEFAULT, which wraps lines, into a data
                // URI such as "data:image/png;base64,...".
                byte[] imageBytes = task.getData();
                String base64Bytes = "";
                try {
                    // If encoding fails, it is logged and this attempt fails with error 13.
                    base64Bytes = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                } catch (Exception e) {
                    Logger.e("Galerie.Upload.UploadImageTask", "encode failed:%s", e.toString());
                    final UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                            .setErrorCode(13).setErrorMsg("Image Fail").setException(e)
                            .setStatusMsg("").setPreResolveIps(preResolveIps).build();
                    return new Pair<>(null, errorEntity);
                }
                resJson.put("image", "data:" + mediaType + ";base64," + base64Bytes);
                // The signature travels inside the JSON body rather than as a form field.
                resJson.put("upload_sign", task.getUploadKey());
                jsonInfoStr = resJson.toString();
                Logger.d("Galerie.Upload.UploadImageTask", "ImageUpload jsonInfoStr : %s", jsonInfoStr);
            } catch (JSONException e) {
                Logger.e("Galerie.Upload.UploadImageTask", "ImageUpload AVA_TAR_IMAGE Exception:%s", e.toString());
                final UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                        .setErrorCode(8).setErrorMsg("Image JSONException")
                        .setStatusMsg("").setPreResolveIps(preResolveIps).build();
                return new Pair<>(null, errorEntity);
            }
            // Same naming rule as the multipart byte path: region host, else random hex plus
            // "_image." plus the media subtype.
            String imageName = task.getRegionHost();
            if (TextUtils.isEmpty(imageName)) {
                imageName = UUID.randomUUID().toString().replaceAll("-", "") + "_image." + SafeOperations.safeSubstring(mediaType, mediaType.indexOf("/") + 1);
            }
            Logger.i("Galerie.Upload.UploadImageTask", "image file name: %s", imageName);

            // The JSON string is carried as the request tag with resumable set, instead of as file
            // data.
            request = UploadRequest.Builder.create().setFormFields(formFieldsMap).setTag(jsonInfoStr).setObjectKeyAndContentType("image", imageName).setUrl(uploadUrl).setMultiHeaders(preResolveIps).setPath("application/json;charset=utf-8").setResumable(true).build();
        }
        final BaseUploadRequest.UploadExtras extras = task.getExtras();
        if (extras != null) {
            extras.signToken = uploadUrl;
        }
        // Unlike executeUpload, no speed-limit extras are passed.
        final Task<UploadResponse> caller;
        if (task.isEnableVerify()) {
            caller = UploadClientFactory.getTaskFactory().newCallWithHeaders(request, UploadUtils.getShaListForHost("*.selveren.com"), GalerieService.getInstance().getDns(), null);
        } else {
            caller = UploadClientFactory.getTaskFactory().newCall(request, GalerieService.getInstance().getDns(), null);
        }
        task.setCaller(caller);
        Logger.i("Galerie.Upload.UploadImageTask", "current call type is:" + task.mode + " current taskCanceled is:" + task.isCancelled());
        if (task.isCancelled()) {
            Logger.e("Galerie.Upload.UploadImageTask", "Task Is Canceled");
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setStatusMsg(uploadUrl).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, errorEntity);
        }
        UploadResponse uploadResponse = caller.execute(new TransferListener<UploadResponse>() {
            @Override
            public void onProgress(long uploaded, long total) {
                long realCallbackProgress = UploadUtils.scaleLong(uploaded, total, task.getUploadSize());
                Logger.d("Galerie.Upload.UploadImageTask", "upload file origin progress/total: " + uploaded + "/" + total + " realCallback progress/total: " + realCallbackProgress + "/" +
                        task.getUploadSize());
                notifyProgress(realCallbackProgress, task.getUploadSize(), task, false);
            }
        });
        task.clearCaller();
        if (uploadResponse.getErrorCode() == 424) {
            String newToken = GalerieService.getInstance().getGalerieInnerImpl().getSignTime();
            if (!TextUtils.isEmpty(newToken) && !TextUtils.equals(task.getAccessToken(), newToken)) {
                Logger.i("Galerie.Upload.UploadImageTask", "response code 424, fresh new token:" + HeraNetUtils.maskToken(newToken));
                task.setAccessToken(newToken);
            }
        }
        String responseStr = uploadResponse != null ? uploadResponse.toString() : "";
        String responseBodyString = uploadResponse != null && uploadResponse.getBodyString() != null ? uploadResponse.getBodyString() : "";
        Logger.i("Galerie.Upload.UploadImageTask", "get image upload response string is: %s, response body string is: %s", responseStr, responseBodyString);
        try {
            ImageUploadResponse imageUploadResponse = null;
            String imgUrl = "";
            if (!TextUtils.isEmpty(responseBodyString)) {
                JSONObject responseBody = new JSONObject(responseBodyString);
                // Only AVA_TAR_IMAGE replies are parsed (flat url, width, height); for other
                // callbacks imgUrl stays empty and the attempt fails with 7 or 13.
                if (task.getCallback() == UploadTypes.AvaTarType.AVA_TAR_IMAGE) {
                    final long width = responseBody.optLong("width");
                    final long height = responseBody.optLong("height");
                    imgUrl = responseBody.optString("url");
                    imageUploadResponse = ImageUploadResponse.ImageUploadResponseBuilder.create().withUrl(imgUrl).withWidth(width).withHeight(height).build();
                }
            }
            if (!TextUtils.isEmpty(imgUrl)) {
                // Same EXIF rule as the multipart path: a non-null map marks the task completed,
                // and a non-empty one also cancels it and stores the tags as the upload id.
                if (isBreakpointEnabled()) {
                    List<String> excludeExifList = new ArrayList();
                    if (getBackupHostIpMap() != null) {
                        excludeExifList = NullSafeOps.safeMapGet(getBackupHostIpMap(), "exclude_exif");
                    }
                    if (task.getData() != null && task.getData().length > 0) {
                        Map<String, String> exifMap = ImageExifUtils.readExifFromBytes(task.getData(), excludeExifList);
                        if (exifMap != null) {
                            task.setCompleted(true);
                            if (NullSafeOps.safeMapSize(exifMap) > 0) {
                                task.setCancelled(true);
                                String exifStr = exifMap.toString();
                                Logger.i("Galerie.Upload.UploadImageTask", "sensitive exifStr:%s", exifStr);
                                task.setUploadId(exifStr);
                            }
                        }
                    } else {
                        Map<String, String> exifMap = ImageExifUtils.readExifFromPath(task.getFilePath(), excludeExifList);
                        if (exifMap != null) {
                            task.setCompleted(true);
                            if (NullSafeOps.safeMapSize(exifMap) > 0) {
                                task.setCancelled(true);
                                String exifStr = exifMap.toString();
                                Logger.i("Galerie.Upload.UploadImageTask", "sensitive exifStr:%s", exifStr);
                                task.setUploadId(exifStr);
                            }
                        }
                    }
                }
                notifyProgress(task.getUploadSize(), task.getUploadSize(), task, true);
                UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                        .setErrorCode(0).setErrorMsg("Image Upload Success")
                        .setResCode(uploadResponse.getPartIndex()).setStatusMsg(uploadUrl).setPreResolveIps(preResolveIps).build();
                return new Pair<>(imageUploadResponse, errorEntity);
            } else {
                int errCode;
                String errMsg;
                if (uploadResponse.getReason() instanceof IOException) {
                    errCode = 7;
                    errMsg = "Image IOException";
                } else {
                    errCode = 13;
                    errMsg = "Image Fail";
                }
                Logger.i("Galerie.Upload.UploadImageTask", "ImageUpload responseBody url is null && response string is:" + responseStr);
                UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(errCode)
                        .setErrorMsg(errMsg).setResCode(uploadResponse.getPartIndex())
                        .setResMsg(uploadResponse.getBodyString()).setException(uploadResponse.getReason())
                        .setStatusMsg(uploadUrl).setPreResolveIps(preResolveIps).build();
                return new Pair<>(null, errorEntity);
            }
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.UploadImageTask", "ImageUpload JsonException && response string is:" + responseStr);
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Image JSONException").setResCode(uploadResponse.getPartIndex())
                    .setResMsg(uploadResponse.getBodyString()).setException(uploadResponse.getReason())
                    .setStatusMsg(uploadUrl).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, errorEntity);
        }
    }

    /**
     * Public blocking entry point: returns the parsed response or null, and every path that
     * returns ends with notifyFinish after notifyStart, except the validation failures, which also
     * report the error.
     */
    public ImageUploadResponse syncImageUpload(final UploadTask task) {
        boolean isAbEnableUploadApiPrefix = GalerieUploadConfig.getInstance().isAbEnableUploadApiPrefix();
        List<String> forceUploadPrefixList = GalerieUploadConfig.getInstance().getForceUploadPrefixList();
        // The forced-prefix list matches the task's upload host exactly; an empty host never
        // matches.
        boolean isForceUploadPrefix = forceUploadPrefixList != null && !TextUtils.isEmpty(task.getUploadHost()) && forceUploadPrefixList.contains(task.getUploadHost());
        // Compression is skipped when either the A/B prefix flag or a forced prefix applies.
        task.setSkipCompress(isAbEnableUploadApiPrefix || isForceUploadPrefix);
        boolean isMogrOperation = GalerieUploadConfig.getInstance().isAbEnableUseMogrOperation();
        // Stored as resumable2, which makes the multipart builder send pic_operations instead of
        // flat resize fields.
        task.setResumable2(isMogrOperation);
        Logger.i("Galerie.Upload.UploadImageTask", "syncImageUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b, isMogrOperation:%b", task.toString(), isAbEnableUploadApiPrefix, isForceUploadPrefix, isMogrOperation);
        task.setLastActiveTime(System.currentTimeMillis());
        notifyStart(task);
        // Validation mode depends on whether bytes are present; for files the size comes from
        // File.length, which is 0 when the file is missing.
        boolean hasData = task.getData() != null && task.getData().length > 0;
        if (!hasData) {
            final UploadErrorEntity errorEntity = validateUploadParams(task, true);
            if (errorEntity != null) {
                AbnormalUploadReporter.reportUploadError(task, errorEntity);
                notifyFinish(errorEntity, task, null);
                return null;
            }
            final String filePath = task.getFilePath();
            File mediaFile = new File(filePath);
            long fileSize = mediaFile.length();
            Logger.i("Galerie.Upload.UploadImageTask", "image file size:%d", fileSize);
            task.setUploadSize(fileSize);
        } else {
            final UploadErrorEntity errorEntity = validateUploadParams(task, false);
            if (errorEntity != null) {
                AbnormalUploadReporter.reportUploadError(task, errorEntity);
                notifyFinish(errorEntity, task, null);
                return null;
            }
            long fileSize = task.getData().length;
            Logger.i("Galerie.Upload.UploadImageTask", "image file byte size:%d", fileSize);
            task.setUploadSize(fileSize);
        }
        // Secure (no signature) only when app id is "3", an access token exists, there is no mogr
        // template and no callback; all other tasks need a signature.
        if (TextUtils.equals(task.getAppId(), "3") && !TextUtils.isEmpty(task.getAccessToken()) && !task.hasMogrTemplate() && task.getCallback() == null) {
            task.setSecure(true);
            Logger.i("Galerie.Upload.UploadImageTask", "upload no signature");
        } else {
            task.setSecure(false);
            Logger.i("Galerie.Upload.UploadImageTask", "upload need signature");
        }
        // Multipoint applies only when getHostIpMapV3 has an exclude_multi_point list that lacks
        // the bucket tag; with no list it stays off.
        boolean hitMultiPoint = false;
        if (getHostIpMapV3() != null) {
            List<String> excludeMultiPointList = NullSafeOps.safeMapGet(getHostIpMapV3(), "exclude_multi_point");
            if (excludeMultiPointList != null && !excludeMultiPointList.contains(task.getBucketTag())) {
                hitMultiPoint = true;
            }
        }
        // An endpoint is looked up only when speed limiting is on, multipoint applies, the task
        // supports multi-set and has no host yet.
        if (isSpeedLimitEnabled() && hitMultiPoint && task.isSupportMultiSet() && TextUtils.isEmpty(task.getUploadHost())) {
            Pair<String, UploadErrorEntity> endPointPair = getEndPoint(task);
            // Endpoint retries share attemptCount with the upload retries below, so each one used
            // here leaves one fewer for the upload; an empty endpoint with no error ends the loop
            // and leaves the host unset.
            while (TextUtils.isEmpty(endPointPair.first) && endPointPair.second != null) {
                AbnormalUploadReporter.reportUploadError(task, endPointPair.second);
                if (task.getAttemptCount() < task.getMaxRetryCount() && !task.isCancelled()) {
                    task.incrementAttemptCount();
                    Logger.i("Galerie.Upload.UploadImageTask", "endpoint Retry Time: %s", task.getAttemptCount());
                    endPointPair = getEndPoint(task);
                } else {
                    notifyFinish(endPointPair.second, task, null);
                    return null;
                }
            }
            if (!TextUtils.isEmpty(endPointPair.first)) {
                BaseUploadRequest.UploadExtras extras = task.getExtras();
                if (extras != null) {
                    // A resolved endpoint turns on signing in the extras and becomes the upload
                    // host for all later attempts.
                    extras.enableSign = true;
                }
                task.setUploadHost(endPointPair.first);
            }
        }
        Pair<ImageUploadResponse, UploadErrorEntity> imageUploadPair;
        // No callback means a multipart upload; any callback routes to the base64 JSON builder.
        if (task.getCallback() == null) {
            imageUploadPair = buildMultipartUpload(task);
        } else {
            imageUploadPair = buildBase64Upload(task);
        }
        // Retries while there is no result but an error; stops at the retry limit, on cancellation
        // or once mogr params are set. Starting at attemptCount 0 with max 2, the builder runs at
        // most three times, and every failure is reported first.
        while (imageUploadPair.first == null && imageUploadPair.second != null) {
            AbnormalUploadReporter.reportUploadError(task, imageUploadPair.second);
            if (task.getAttemptCount() >= task.getMaxRetryCount() || task.isCancelled() || task.isMogrParamsSet()) {
                notifyFinish(imageUploadPair.second, task, null);
                return null;
            }
            task.incrementAttemptCount();
            Logger.i("Galerie.Upload.UploadImageTask", "image upload Retry Time: %s", task.getAttemptCount());
            if (task.getCallback() == null) {
                imageUploadPair = buildMultipartUpload(task);
            } else {
                imageUploadPair = buildBase64Upload(task);
            }
        }
        // On success a missing error entity falls back to the inherited defaultResult.
        if (imageUploadPair.first != null) {
            notifyFinish(imageUploadPair.second == null ? defaultResult : imageUploadPair.second, task, imageUploadPair.first);
            return imageUploadPair.first;
        }
        // Reached only when a builder returns neither response nor error; defaultResult is
        // reported and null returned.
        notifyFinish(imageUploadPair.second == null ? defaultResult : imageUploadPair.second, task, null);
        return null;
    }

}
