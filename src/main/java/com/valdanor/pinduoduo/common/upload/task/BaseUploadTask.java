/*
 * Runs the network steps that upload tasks share: checking a request, getting an upload signature
 * or endpoint, a quick upload, a single-request file upload, and the three-stage split upload of
 * init, parts and complete. Subclasses implement execute and call these steps, and the uploadType
 * field decides request fields, response fields and which listener type gets callbacks. Each step
 * returns a Pair of a result string and an UploadErrorEntity whose numeric code classifies the
 * outcome. Before each network call a step checks for cancellation and stores the call on the
 * request, then clears it afterwards. initSplitUpload goes on into uploadPipeline or uploadParts,
 * and uploadParts ends in completeSplitUpload, so one call runs the whole split upload. Progress,
 * start and finish go through notifyProgress, notifyStart and notifyFinish, which also keep
 * per-request callback timing and break point state.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.common.upload.entity.BaseUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity.UploadErrorEntityBuilder;
import com.valdanor.pinduoduo.common.upload.entity.UploadInitInfo;
import com.valdanor.pinduoduo.common.upload.entity.UploadSessionInfo;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieThreadManager;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.galerie.ParallelUploadManager;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.media.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.media.DomainHelper;
import com.valdanor.pinduoduo.common.upload.media.IpControl;
import com.valdanor.pinduoduo.common.upload.media.MediaTypeHelper;
import com.valdanor.pinduoduo.common.upload.media.UploadBreakPointHelper;
import com.valdanor.pinduoduo.common.upload.media.UploadUtils;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;
import com.valdanor.pinduoduo.upload.UploadClientFactory;
import com.valdanor.pinduoduo.upload.task.Task;
import com.valdanor.pinduoduo.upload.task.TransferListener;
import com.valdanor.pinduoduo.upload.request.UploadRequest;
import com.valdanor.pinduoduo.upload.request.UploadResponse;
import com.valdanor.pinduoduo.upload.part.UploadPart;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply execute. The step methods are package-private and share only the three fields
 * below and the request objects passed to them. uploadType has no setter in this class but is read
 * by most methods.
 */
public abstract class BaseUploadTask {
    /**
     * Part size in bytes, read from the config once per instance. Every split part except the last
     * is exactly this long, and parallel capacity is free heap divided by it. A value of zero
     * would make the integer divisions in uploadParts throw ArithmeticException.
     */
    protected final int partSize = (int) GalerieUploadConfig.getInstance().getSplitPartSize();
    /**
     * Built from builder defaults only and never changed here. uploadPart returns it to signal a
     * confirmed part, and uploadPipeline returns it as its result.
     */
    UploadErrorEntity defaultResult = UploadErrorEntityBuilder.create().build();
    /**
     * Compared in nearly every method. For IMAGE_UPLOAD the request must be an UploadTask, and for
     * every other type an ImageUploadRequest, because the notify methods cast to those types and
     * would throw ClassCastException otherwise.
     */
    UploadTypes.UploadType uploadType;

    public UploadTypes.UploadType getUploadType() {
        return this.uploadType;
    }

    /**
     * Implemented by each subclass; nothing in this class calls it.
     */
    abstract void execute();

    /**
     * Returns null when the request may go on, otherwise an error entity. With checkFile set, the
     * path must be non-empty and must name an existing, non-empty, readable file, checked in that
     * order with codes 1, 1, 2 and 3. Then the media type must end up non-empty (code 10), and
     * after that a bucket tag must be present (code 24). A request missing both reports 10.
     */
    UploadErrorEntity validateUploadParams(BaseUploadRequest baseUploadRequest, boolean checkFile) {
        if (checkFile) {
            String filepath = baseUploadRequest.getFilePath();
            if (TextUtils.isEmpty(filepath)) {
                Logger.i("Galerie.Upload.BaseTask", "Filepath Empty");
                // An empty path fails before any File is built, so a null path never reaches the
                // File constructor.
                return UploadErrorEntityBuilder.create().setErrorCode(1).setErrorMsg("Filepath Empty").build();
            }
            File file = new File(filepath);
            if (!NullSafeOps.safeFileExists(file)) {
                Logger.i("Galerie.Upload.BaseTask", "File Not Exist");
                return UploadErrorEntityBuilder.create().setErrorCode(1).setErrorMsg("File Not Exist").build();
            } else if (file.length() <= 0) {
                Logger.i("Galerie.Upload.BaseTask", "File Empty");
                return UploadErrorEntityBuilder.create().setErrorCode(2).setErrorMsg("File Empty").build();
            } else if (!file.canRead()) {
                Logger.i("Galerie.Upload.BaseTask", "File Unread");
                return UploadErrorEntityBuilder.create().setErrorCode(3).setErrorMsg("File Unread").build();
            }
        }
        // Only UploadTask requests with no media type get one inferred here. Other request types
        // must arrive with it set, or they fail with code 10 below.
        if ((baseUploadRequest instanceof UploadTask) && TextUtils.isEmpty(baseUploadRequest.getMediaType())) {
            String imageMediaType;
            // With the content check on, inline bytes are sniffed first and the file second. The
            // result, or the literal "empty" when nothing was found, is stored as the file
            // extension before any guess from the path.
            if (GalerieUploadConfig.getInstance().isAbEnableMediaTypeCheck()) {
                UploadTask uploadTask = (UploadTask) baseUploadRequest;
                // Null or zero-length inline data counts as absent, so the file on disk is
                // inspected instead. With no path either, detection yields null and the extension
                // becomes "empty".
                if (uploadTask.getData() == null || uploadTask.getData().length <= 0) {
                    if (!TextUtils.isEmpty(baseUploadRequest.getFilePath())) {
                        imageMediaType = MediaTypeHelper.getMimeTypeFromFile(baseUploadRequest.getFilePath());
                    } else {
                        imageMediaType = null;
                    }
                } else {
                    // Inline bytes take priority over the path, so a request carrying data is
                    // typed by its content even if its file name says otherwise.
                    imageMediaType = MediaTypeHelper.detectImageMimeType(uploadTask.getData());
                }
                Logger.i("Galerie.Upload.BaseTask", "getImageMediaTypeByContent:" + imageMediaType);
                baseUploadRequest.setFileExtension(imageMediaType == null ? "empty" : imageMediaType);
                if (!TextUtils.isEmpty(imageMediaType)) {
                    baseUploadRequest.setMediaType(imageMediaType);
                } else {
                    // Content sniffing found nothing, so the type falls back to a guess from the
                    // path. The file extension keeps "empty" in this case.
                    imageMediaType = MediaTypeHelper.getMimeType(baseUploadRequest.getFilePath());
                    baseUploadRequest.setMediaType(imageMediaType);
                    Logger.i("Galerie.Upload.BaseTask", "getImageMediaTypeByPath:%s", imageMediaType);
                }
            }
            // This also runs when the content check is off, so every UploadTask with no type still
            // gets a path-based guess. With the check on, it only repeats the path guess when that
            // guess was empty too.
            if (TextUtils.isEmpty(baseUploadRequest.getMediaType())) {
                imageMediaType = MediaTypeHelper.getMimeType(baseUploadRequest.getFilePath());
                baseUploadRequest.setMediaType(imageMediaType);
                Logger.i("Galerie.Upload.BaseTask", "getMediaTypeByPath:%s", imageMediaType);
            }
        }
        if (TextUtils.isEmpty(baseUploadRequest.getMediaType())) {
            Logger.i("Galerie.Upload.BaseTask", "MediaType Unknown");
            return UploadErrorEntityBuilder.create().setErrorCode(10).setErrorMsg("MediaType Unknown").build();
        } else if (!TextUtils.isEmpty(baseUploadRequest.getBucketTag())) {
            return null;
        } else {
            Logger.i("Galerie.Upload.BaseTask", "No Bucket");
            return UploadErrorEntityBuilder.create().setErrorCode(24).setErrorMsg("No Bucket").build();
        }
    }

    /**
     * Reads the same config flag as isParallelUploadEnabled.
     */
    boolean isParallelSliceAllowed() {
        return GalerieUploadConfig.getInstance().isAbEnableUploadParallel();
    }

    /**
     * Asks IpControl whether a replacement ip may be used for this attempt number. quickUpload,
     * uploadFile, initSplitUpload, completeSplitUpload and uploadPart gate their ip pinning on it
     * with the request's attempt count.
     */
    boolean isDnsRetryEnabled(int tryCount) {
        return IpControl.getInstance().isReplaceIpAvailable(tryCount);
    }

    // Tracks the longest interval between two progress callbacks.
    void updateCallbackProgressTime(BaseUploadRequest baseUploadRequest) {
        long now = System.currentTimeMillis();
        // getOffset holds the time of the previous callback, first set by notifyStart, and
        // getChunkSize holds the largest gap so far. For example, a start at 1000 ms and callbacks
        // at 1800 and 2100 give gaps of 800 and 300, leaving 800 stored.
        long interval = now - baseUploadRequest.getOffset();
        Logger.d("Galerie.Upload.BaseTask", "currentCallbackProgressTime:%d, lastMaxCallbackProgressTime:%d",
                Long.valueOf(interval), Long.valueOf(baseUploadRequest.getChunkSize()));
        baseUploadRequest.setChunkSize(Math.max(interval, baseUploadRequest.getChunkSize()));
        // Stored last, so the next gap is measured from this callback rather than from the start.
        baseUploadRequest.setOffset(now);
    }

    /**
     * Returns the signature with a null entity on success, or null with an error entity. A
     * caller-supplied signature skips the network and is also written as the upload key. Otherwise
     * the signature service is called once, and failures map to 18 (cancelled), 7 (I/O), 8 (bad
     * JSON) or 4 (no signature in the body).
     */
    Pair<String, UploadErrorEntity> getSignature(BaseUploadRequest baseUploadRequest) {
        // These defaults are reported as the response message and code when no response wrapper
        // was received.
        String resMsg = "";
        int resCode = 0;
        if (baseUploadRequest.hasInputSignature()) {
            String inputSignature = baseUploadRequest.getInputSignature();
            Logger.i("Galerie.Upload.BaseTask", "get input signature:%s", inputSignature);
            baseUploadRequest.setUploadKey(inputSignature);
            // The shortcut returns before any call is built, so nothing is stored on or cleared
            // from the request.
            return new Pair<>(inputSignature, null);
        }
        String url = "";
        String responseString = "";
        String bodyString = "";
        HttpErrorResponse<Response> response = null;
        HashMap<String, List<String>> preResolveIps = null;
        String signature;
        try {
            // Headers are built first because they are used both in the log and as the call's
            // query parameters.
            Map<String, String> headers = DomainHelper.getSignatureHeaders(baseUploadRequest);
            String signatureUrl;
            // When the inner implementation's getFilePath equals "10", a custom signature url
            // replaces the host-based one, and no ip pinning is set up on that path.
            if (NullSafeOps.safeStringEquals("10", GalerieService.getInstance().getGalerieInnerImpl().getFilePath())) {
                signatureUrl = DomainHelper.getCustomSignatureUrl(baseUploadRequest);
            } else {
                String inputHost = baseUploadRequest.getApiHost();
                String host;
                // A caller-supplied api host takes precedence over the default host. Pinning below
                // applies only to the default host.
                if (!TextUtils.isEmpty(inputHost)) {
                    host = inputHost;
                } else {
                    host = DomainHelper.getDefaultHost(baseUploadRequest);
                }
                // url holds the host-based address here so that a failure before the rewrite below
                // still reports it as the status message.
                url = DomainHelper.getSignatureUrl(host, baseUploadRequest, this.uploadType);
                // On retries the default host is also tried through a resolved ip
                if (baseUploadRequest.getAttemptCount() > 0 && TextUtils.isEmpty(inputHost)) {
                    String hostIp = DomainHelper.pickRandomValue(getHostIpMap(), host);
                    // Pinning is set up only when the map yields a non-empty ip that differs from
                    // the non-empty host. The single-entry map ties the host name to that one ip.
                    if (!TextUtils.equals(hostIp, host) && !TextUtils.isEmpty(hostIp) && !TextUtils.isEmpty(host)) {
                        List<String> ipList = new ArrayList<>();
                        ipList.add(hostIp);
                        preResolveIps = new HashMap<>(1);
                        NullSafeOps.safeHashMapPut(preResolveIps, host, ipList);
                    }
                }
                signatureUrl = url;
            }
            // The host is rewritten first and the SDK parameters appended second. The resulting
            // url is what every error entity below reports as its status message.
            url = UploadUtils.rewriteIpv6Host(signatureUrl, baseUploadRequest);
            url = UploadUtils.appendSdkParams(url, baseUploadRequest);
            Logger.i("Galerie.Upload.BaseTask", "CurrentTryCount:%d, getSignature url is: %s, requestHeaders:%s",
                    Integer.valueOf(baseUploadRequest.getAttemptCount()), url, HeraNetUtils.maskHeaders(headers));
            HashMap<String, String> params = new HashMap<>();
            // The bucket tag goes in the JSON body, not the query.
            NullSafeOps.safeHashMapPut(params, "bucket_tag", baseUploadRequest.getBucketTag());
            BaseUploadRequest.UploadExtras extras = baseUploadRequest.getExtras();
            if (extras != null) {
                // The final signature url is recorded in the request extras as signKey before the
                // call runs.
                extras.signKey = url;
            }
            // The pre-resolved ip map goes to the builder's setHeaders and the header map to
            // setQueryParams. A null ip map is passed when no pinning was chosen.
            QuickCall call = QuickCall.newBuilder(url).setHeaders(preResolveIps).setQueryParams(headers).setJsonMap(params).build();
            // Cancellation is checked after the call is built but before it is stored and
            // executed, so a cancelled task never sends it.
            if (baseUploadRequest.isCancelled()) {
                Logger.e("Galerie.Upload.BaseTask", "Task Is Canceled");
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setStatusMsg(url).setPreResolveIps(preResolveIps).build());
            }
            // The call is kept on the request only while it runs. The finally block clears it on
            // every way out of the try, including the cancel return above.
            baseUploadRequest.setQuickCall(call);
            Logger.i("Galerie.Upload.BaseTask", "current call type is:" + baseUploadRequest.mode);
            response = call.execute3(Response.class);
            // A null wrapper or null data leaves both strings empty. That later yields code 4
            // rather than an exception.
            Response okResponse = response == null ? null : (Response) response.getData();
            responseString = okResponse != null ? okResponse.toString() : "";
            // Reading the body with string() can throw IOException, which is reported as code 7
            // with whatever response code was received.
            bodyString = (okResponse != null && okResponse.body() != null) ? okResponse.body().string() : "";
            Logger.i("Galerie.Upload.BaseTask", "getSignature.signature response string is: %s, response body string is: %s", responseString, bodyString);
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject responseJson = new JSONObject(bodyString);
                JSONObject result = responseJson.optJSONObject("result");
                // The signature is looked up under result first, then at the top level. For
                // example, {"signature":"s"} with no result object still yields "s".
                signature = result == null ? "" : result.optString("signature");
                if (TextUtils.isEmpty(signature)) {
                    signature = responseJson.optString("signature");
                }
            } else {
                signature = "";
            }
        } catch (IOException e) {
            Logger.e("Galerie.Upload.BaseTask", "signature io exception, res:%s, body:%s, exception:%s", responseString, bodyString, e.toString());
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(7).setErrorMsg("Signature IOException").setResCode(response != null ? response.getCode() : resCode).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, build);
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "signature json exception, res:%s, body:%s, exception:%s", responseString, bodyString, e.toString());
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Signature JSONException").setResCode(response != null ? response.getCode() : resCode).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, build);
        } finally {
            baseUploadRequest.clearCaller();
        }
        // An empty signature, including the empty-body case, is code 4. The reported message is
        // the response message or, when that is empty, the raw body.
        if (TextUtils.isEmpty(signature)) {
            Logger.e("Galerie.Upload.BaseTask", "res no signature, res:%s, body:%s", responseString, bodyString);
            UploadErrorEntityBuilder builder = UploadErrorEntityBuilder.create().setErrorCode(4).setErrorMsg("Signature Fail").setResCode(response != null ? response.getCode() : resCode);
            if (response != null) {
                if (TextUtils.isEmpty(response.getMessage())) {
                    resMsg = bodyString;
                } else {
                    resMsg = response.getMessage();
                }
            }
            return new Pair<>(null, builder.setResMsg(resMsg).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
        }
        Logger.i("Galerie.Upload.BaseTask", "get signature success, signature: %s", signature);
        // Success carries a null entity, unlike quickUpload and completeSplitUpload, which return
        // a code 0 entity with their url.
        return new Pair<>(signature, null);
    }

    /**
     * Only pipeline uploads forward anything. The total is passed as 0, and no throttling or end
     * cap is applied, unlike notifyProgress.
     */
    public void notifyPipelineProgress(long progress, BaseUploadRequest baseUploadRequest) {
        if (this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            ImageUploadRequest imageUploadRequest = (ImageUploadRequest) baseUploadRequest;
            PartUploadListener listener = imageUploadRequest.getCacheResult();
            if (listener != null) {
                Logger.d("Galerie.Upload.BaseTask", "pipeline callback progress: %d", Long.valueOf(progress));
                listener.onPartProgress(progress, 0L, imageUploadRequest);
            }
        }
    }

    /**
     * Asks the server for an upload endpoint and returns it as a plain string. The endpoints
     * array, with empty entries dropped, is stored on the request together with it. Success also
     * sets extras.enableRetry, and failures use codes 18, 7, 8 and 23. Unlike getSignature, no ip
     * pinning is used.
     */
    Pair<String, UploadErrorEntity> getEndPoint(BaseUploadRequest baseUploadRequest) {
        String resMsg = "";
        int resCode = 0;
        String url = "";
        String responseString = "";
        String bodyString = "";
        HttpErrorResponse<Response> response = null;
        String endpoint;
        try {
            // prepareRequest runs before any url is built. initSplitUpload and completeSplitUpload
            // call it before their urls too.
            baseUploadRequest.prepareRequest();
            String endpointUrl = DomainHelper.getEndpointUrl(baseUploadRequest);
            url = UploadUtils.rewriteIpv6Host(endpointUrl, baseUploadRequest);
            url = UploadUtils.appendSdkParams(url, baseUploadRequest);
            Logger.i("Galerie.Upload.BaseTask", "CurrentTryCount:%d, getEndPoint url is: %s", Integer.valueOf(baseUploadRequest.getAttemptCount()), url);
            // The same signature headers as getSignature are reused for this call's query
            // parameters.
            Map<String, String> headers = DomainHelper.getSignatureHeaders(baseUploadRequest);
            HashMap<String, String> params = new HashMap<>();
            NullSafeOps.safeHashMapPut(params, "bucket_tag", baseUploadRequest.getBucketTag());
            // consistent_hash_key is sent only for a non-empty business value. The bucket tag is
            // always sent.
            if (!TextUtils.isEmpty(baseUploadRequest.getBusiness())) {
                NullSafeOps.safeHashMapPut(params, "consistent_hash_key", baseUploadRequest.getBusiness());
            }
            Logger.i("Galerie.Upload.BaseTask", "endpoint request headers: %s, bodyMap: %s", HeraNetUtils.maskHeaders(headers), params.toString());
            BaseUploadRequest.UploadExtras extras = baseUploadRequest.getExtras();
            if (extras != null) {
                // The final endpoint url is recorded in the extras as signVersion.
                extras.signVersion = url;
            }
            QuickCall call = QuickCall.newBuilder(url).setQueryParams(headers).setJsonMap(params).build();
            // Same order as getSignature: the call is built, cancellation is checked, and only
            // then is the call stored and run.
            if (baseUploadRequest.isCancelled()) {
                Logger.e("Galerie.Upload.BaseTask", "Task Is Canceled");
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setStatusMsg(url).build());
            }
            baseUploadRequest.setQuickCall(call);
            Logger.i("Galerie.Upload.BaseTask", "current call type is:" + baseUploadRequest.mode);
            response = call.execute3(Response.class);
            Response okResponse = response == null ? null : (Response) response.getData();
            responseString = okResponse != null ? okResponse.toString() : "";
            bodyString = (okResponse != null && okResponse.body() != null) ? okResponse.body().string() : "";
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject responseJson = new JSONObject(bodyString);
                // A missing endpoint field reads as "", which is reported as code 23 after the
                // try.
                endpoint = responseJson.optString("endpoint", "");
                JSONArray endpointArray = responseJson.optJSONArray("endpoints");
                List<String> endpointList = new ArrayList<>();
                if (endpointArray != null) {
                    // Each item is read with a "" fallback, and empty strings are skipped, so the
                    // stored list holds only non-empty entries.
                    for (int index = 0; index < endpointArray.length(); index++) {
                        String item = endpointArray.optString(index, "");
                        if (!TextUtils.isEmpty(item)) {
                            endpointList.add(item);
                        }
                    }
                }
                Logger.i("Galerie.Upload.BaseTask", "get EndPoint response body string is: %s, endpoint:%s, endpointList:%s", bodyString, endpoint, endpointList.toString());
                // The endpoint and list are stored through setProgressListener as an
                // UploadInitInfo, with the endpoint as upload id and the list as part urls. This
                // happens only when a body was parsed, even if the endpoint is empty.
                baseUploadRequest.setProgressListener(new UploadInitInfo.UploadInitInfoBuilder().setUploadId(endpoint).setPartUrls(endpointList).build());
            } else {
                endpoint = "";
            }
        } catch (IOException e) {
            Logger.e("Galerie.Upload.BaseTask", "endPoint io exception, res:%s, body:%s, exception:%s", responseString, bodyString, e.toString());
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(7).setErrorMsg("Endpoint IOException").setResCode(response != null ? response.getCode() : resCode).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).build();
            return new Pair<>(null, build);
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "endPoint json exception, res:%s, body:%s, exception:%s", responseString, bodyString, e.toString());
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Endpoint JSONException").setResCode(response != null ? response.getCode() : resCode).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).build();
            return new Pair<>(null, build);
        } finally {
            baseUploadRequest.clearCaller();
        }
        if (TextUtils.isEmpty(endpoint)) {
            Logger.e("Galerie.Upload.BaseTask", "res no endpoint, res:%s, body:%s", responseString, bodyString);
            UploadErrorEntityBuilder builder = UploadErrorEntityBuilder.create().setErrorCode(23).setErrorMsg("Endpoint Fail").setResCode(response != null ? response.getCode() : resCode);
            if (response != null) {
                if (TextUtils.isEmpty(response.getMessage())) {
                    resMsg = bodyString;
                } else {
                    resMsg = response.getMessage();
                }
            }
            return new Pair<>(null, builder.setResMsg(resMsg).setStatusMsg(url).build());
        }
        Logger.i("Galerie.Upload.BaseTask", "get endpoint success, endpoint: %s", endpoint);
        BaseUploadRequest.UploadExtras extras = baseUploadRequest.getExtras();
        if (extras != null) {
            // enableRetry is set only after an endpoint was actually obtained.
            extras.enableRetry = true;
        }
        return new Pair<>(endpoint, null);
    }

    /**
     * Sends a JSON description of the upload (sign, quick-upload fields, media flag, content type
     * and name) instead of the file content. On success it returns the url with a code 0 entity,
     * not null, and forces a full progress callback. Failures use 8, 18, 7 and 13.
     */
    Pair<String, UploadErrorEntity> quickUpload(ImageUploadRequest imageUploadRequest) {
        String resMsg = "";
        Logger.i("Galerie.Upload.BaseTask", "try quick upload start");
        BaseUploadRequest.UploadExtras extras = imageUploadRequest.getExtras();
        // enableResume is set before anything else, so it stays set even when this attempt fails.
        if (extras != null) {
            extras.enableResume = true;
        }
        String filepath = imageUploadRequest.getFilePath();
        String uploadHost = DomainHelper.getHostOrDefault(imageUploadRequest, imageUploadRequest.getUploadHost());
        Map<String, String> customHeaders = imageUploadRequest.getHeaders();
        JSONObject requestJson = new JSONObject();
        try {
            // The upload key from the signature step is sent as sign, so getSignature must have
            // stored it first.
            requestJson.put("sign", imageUploadRequest.getUploadKey());
            requestJson.put("quick_upload_md5", imageUploadRequest.getCdnDomain());
            requestJson.put("quick_upload_crc64", imageUploadRequest.getFileTimestamp());
            requestJson.put("create_media", true);
            requestJson.put("content_type", imageUploadRequest.getMediaType());
            // An original file name wins. Otherwise the last path segment is sent, for example
            // "/sdcard/a/b.mp4" gives "b.mp4" and a path with no slash is sent whole. Pipeline
            // uploads with no original name send no file name.
            if (!TextUtils.isEmpty(imageUploadRequest.getOriginalFileName())) {
                requestJson.put("file_name", imageUploadRequest.getOriginalFileName());
            } else if (this.uploadType != UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                requestJson.put("file_name", SafeOperations.safeSubstring(filepath, NullSafeOps.safeStringLastIndexOf(filepath, "/") + 1));
            }
            // getUrlSign may add one extra key and value; a null result adds nothing.
            Pair extraField = UploadUtils.getUrlSign(imageUploadRequest, this.uploadType);
            if (extraField != null) {
                requestJson.put((String) extraField.first, extraField.second);
            }
            // extra_params is added only for plain and pipeline video uploads that carry extra
            // JSON.
            if ((this.uploadType == UploadTypes.UploadType.VIDEO_UPLOAD || this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) && imageUploadRequest.getExtraJson() != null) {
                requestJson.put("extra_params", imageUploadRequest.getExtraJson());
            }
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "quickUpload JsonException: %s , return", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("QuickUpload JSONException").setException(e).build());
        }
        HashMap<String, String> headers = new HashMap<>();
        NullSafeOps.safeHashMapPut(headers, "access-control-request-method", "POST");
        NullSafeOps.safeHashMapPut(headers, "Content-Type", "application/json;charset=UTF-8");
        NullSafeOps.safeHashMapPut(headers, "Referer", "Android");
        // Custom headers are copied after the defaults, so a custom entry with the same key
        // replaces a default one.
        if (customHeaders != null && !customHeaders.isEmpty()) {
            for (String key : customHeaders.keySet()) {
                NullSafeOps.safeHashMapPut(headers, key, (String) NullSafeOps.safeMapGet(customHeaders, key));
            }
        }
        String quickUploadUrl = DomainHelper.getQuickStoreVideoUrl(imageUploadRequest);
        String hostIp = DomainHelper.pickRandomValue(getHostIpMap(), uploadHost);
        HashMap<String, List<String>> preResolveIps;
        // Pinning needs the attempt to allow ip replacement and a non-empty ip that differs from
        // the non-empty host. Otherwise no pre-resolved map is passed.
        if (isDnsRetryEnabled(imageUploadRequest.getAttemptCount()) && !TextUtils.equals(uploadHost, hostIp) && !TextUtils.isEmpty(hostIp) && !TextUtils.isEmpty(uploadHost)) {
            List<String> ipList = new ArrayList<>();
            ipList.add(hostIp);
            preResolveIps = new HashMap<>(1);
            NullSafeOps.safeHashMapPut(preResolveIps, uploadHost, ipList);
        } else {
            preResolveIps = null;
        }
        // The final url must be ready before the log and the call, and it is reported as the
        // status message on every outcome.
        String url = UploadUtils.appendSdkParams(UploadUtils.rewriteIpv6Host(quickUploadUrl, imageUploadRequest), imageUploadRequest);
        Logger.i("Galerie.Upload.BaseTask", "quickUploadUrl: %s, quickUploadBody: %s,quickUploadHeaders: %s", url, requestJson.toString(), HeraNetUtils.maskHeaders(headers));
        HttpErrorResponse<Response> response = null;
        String responseString = "";
        String bodyString = "";
        String downloadUrl;
        try {
            QuickCall call = QuickCall.newBuilder(url).setHeaders(preResolveIps).setQueryParams(headers).setJsonString(requestJson.toString()).build();
            // Checked after building and before storing the call, so a cancelled request sends
            // nothing.
            if (imageUploadRequest.isCancelled()) {
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setStatusMsg(url).setPreResolveIps(preResolveIps).build());
            }
            imageUploadRequest.setQuickCall(call);
            Logger.i("Galerie.Upload.BaseTask", "current call type is:" + imageUploadRequest.mode);
            response = call.execute3(Response.class);
            Response okResponse = response == null ? null : (Response) response.getData();
            responseString = okResponse != null ? okResponse.toString() : "";
            bodyString = (okResponse != null && okResponse.body() != null) ? okResponse.body().string() : "";
            Logger.i("Galerie.Upload.BaseTask", "quickUpload response string: %s, response body string: %s\uff0c errorBody string:%s", responseString, bodyString, response != null ? response.getMessage() : "");
            // Both url and vid are written to the request before the url is checked, so an empty
            // url still overwrites the stored cdn path.
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject responseJson = new JSONObject(bodyString);
                String resultUrl = responseJson.optString("url");
                String vid = responseJson.optString("vid");
                imageUploadRequest.setCdnPath(resultUrl);
                imageUploadRequest.setUploadToken(vid);
                downloadUrl = resultUrl;
            } else {
                downloadUrl = "";
            }
        } catch (IOException e) {
            Logger.e("Galerie.Upload.BaseTask", "QuickUpload throw IOException:" + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + bodyString);
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(7).setErrorMsg("QuickUpload IOException").setResCode(response == null ? 0 : response.getCode()).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, build);
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "QuickUpload parse response throw JSON exception: " + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + bodyString);
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("QuickUpload JSONException").setResCode(response == null ? 0 : response.getCode()).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, build);
        } finally {
            imageUploadRequest.clearCaller();
        }
        // An empty url, including from an empty body, is code 13, with the response message or the
        // raw body as message.
        if (TextUtils.isEmpty(downloadUrl)) {
            Logger.i("Galerie.Upload.BaseTask", "upload responseBody url is null && response string is:" + responseString + "errorBody: " + (response != null ? response.getMessage() : ""));
            UploadErrorEntityBuilder builder = UploadErrorEntityBuilder.create().setErrorCode(13).setErrorMsg("QuickUpload Fail").setResCode(response == null ? 0 : response.getCode());
            if (response != null) {
                if (TextUtils.isEmpty(response.getMessage())) {
                    resMsg = bodyString;
                } else {
                    resMsg = response.getMessage();
                }
            }
            return new Pair<>(null, builder.setResMsg(resMsg).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
        }
        // The forced callback reports the full size and so is not held one below the total by
        // notifyProgress.
        notifyProgress(imageUploadRequest.getUploadSize(), imageUploadRequest.getUploadSize(), imageUploadRequest, true);
        UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(0).setErrorMsg("QuickUpload Success").setResCode(response == null ? 0 : response.getCode()).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
        return new Pair<>(downloadUrl, build);
    }

    /**
     * Uploads the whole file in one multipart request through an upload client task rather than
     * QuickCall. The url from the response is the result. Failures map to 8 (building ext_info or
     * parsing), 18, 7 or 13, and every entity takes its response code from getPartIndex.
     */
    Pair<String, UploadErrorEntity> uploadFile(ImageUploadRequest imageUploadRequest) {
        HashMap<String, String> headers = new HashMap<>();
        // The multipart content type goes in first, so a custom header with the same key replaces
        // it.
        NullSafeOps.safeHashMapPut(headers, "Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        Map<String, String> customHeaders = imageUploadRequest.getHeaders();
        if (customHeaders != null && !customHeaders.isEmpty()) {
            for (String key : customHeaders.keySet()) {
                NullSafeOps.safeHashMapPut(headers, key, (String) NullSafeOps.safeMapGet(customHeaders, key));
            }
        }
        HashMap<String, String> bodyMap = new HashMap<>();
        // getUrlSign may add one extra field to the form; its value is cast to String here.
        Pair extraField = UploadUtils.getUrlSign(imageUploadRequest, this.uploadType);
        if (extraField != null) {
            NullSafeOps.safeHashMapPut(bodyMap, (String) extraField.first, (String) extraField.second);
        }
        // ext_info is sent as one JSON string holding every extra-info entry. A failure while
        // building it is code 8, before any network work.
        if (!EmptyCheckUtils.isEmpty(imageUploadRequest.getExtraInfo())) {
            JSONObject extInfo = new JSONObject();
            try {
                for (String key : imageUploadRequest.getExtraInfo().keySet()) {
                    extInfo.put(key, NullSafeOps.safeMapGet(imageUploadRequest.getExtraInfo(), key));
                }
            } catch (JSONException e) {
                Logger.e("Galerie.Upload.BaseTask", "Upload JsonException: %s , return.", e.getMessage());
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("File JSONException").setException(e).build());
            }
            NullSafeOps.safeHashMapPut(bodyMap, "ext_info", extInfo.toString());
        }
        // Secure requests authenticate with the bucket tag and an AccessToken header instead of
        // the sign field.
        if (imageUploadRequest.isSecure()) {
            NullSafeOps.safeHashMapPut(bodyMap, "bucket_tag", imageUploadRequest.getBucketTag());
            NullSafeOps.safeHashMapPut(headers, "AccessToken", imageUploadRequest.getAccessToken());
        } else {
            NullSafeOps.safeHashMapPut(bodyMap, "sign", imageUploadRequest.getUploadKey());
        }
        // Plain and pipeline video requests always ask for media creation. Quick-upload hints are
        // added only when cdn caching is enabled and a cdn domain value is present.
        if (this.uploadType == UploadTypes.UploadType.VIDEO_UPLOAD || this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            if (imageUploadRequest.isEnableCdnCache() && !TextUtils.isEmpty(imageUploadRequest.getCdnDomain())) {
                NullSafeOps.safeHashMapPut(bodyMap, "enable_quick_upload", "true");
                NullSafeOps.safeHashMapPut(bodyMap, "quick_upload_md5", imageUploadRequest.getCdnDomain());
                NullSafeOps.safeHashMapPut(bodyMap, "quick_upload_crc64", String.valueOf(imageUploadRequest.getFileTimestamp()));
            }
            NullSafeOps.safeHashMapPut(bodyMap, "create_media", "true");
            if (imageUploadRequest.getExtraJson() != null) {
                NullSafeOps.safeHashMapPut(bodyMap, "extra_params", imageUploadRequest.getExtraJson().toString());
            }
        }
        String fileUploadUrl = DomainHelper.getStoreUrl(imageUploadRequest, this.uploadType);
        String uploadHost = DomainHelper.getHostOrDefault(imageUploadRequest, imageUploadRequest.getUploadHost());
        String hostIp = DomainHelper.pickRandomValue(getHostIpMap(), uploadHost);
        HashMap<String, List<String>> preResolveIps;
        // Besides the usual conditions, pinning is skipped for requests with verification enabled.
        // Those requests build their task with a hash list for a host pattern instead.
        if (isDnsRetryEnabled(imageUploadRequest.getAttemptCount()) && !TextUtils.equals(hostIp, uploadHost) && !imageUploadRequest.isEnableVerify() && !TextUtils.isEmpty(hostIp) && !TextUtils.isEmpty(uploadHost)) {
            List<String> ipList = new ArrayList<>();
            ipList.add(hostIp);
            preResolveIps = new HashMap<>(1);
            NullSafeOps.safeHashMapPut(preResolveIps, uploadHost, ipList);
        } else {
            preResolveIps = null;
        }
        String url = UploadUtils.appendSdkParams(UploadUtils.rewriteIpv6Host(fileUploadUrl, imageUploadRequest), imageUploadRequest);
        // The anti-token is computed from the final url, so the url must be complete before this
        // line. An empty token adds no header.
        String antiToken = UploadUtils.getAntiToken(imageUploadRequest, url);
        if (!TextUtils.isEmpty(antiToken)) {
            NullSafeOps.safeHashMapPut(headers, "anti-token", antiToken);
        }
        // User-Agent is set after the custom headers and overrides any custom value.
        NullSafeOps.safeHashMapPut(headers, "User-Agent", UploadUtils.getUaInfo());
        String filepath = imageUploadRequest.getFilePath();
        if (!TextUtils.isEmpty(imageUploadRequest.getOriginalFileName())) {
            NullSafeOps.safeHashMapPut(bodyMap, "filename", imageUploadRequest.getOriginalFileName());
        } else {
            // The same name rule as quickUpload, except that pipeline uploads also get the last
            // path segment here.
            NullSafeOps.safeHashMapPut(bodyMap, "filename", SafeOperations.safeSubstring(filepath, NullSafeOps.safeStringLastIndexOf(filepath, "/") + 1));
        }
        Logger.i("Galerie.Upload.BaseTask", "uploadUrl: %s, uploadHeaders:%s, uploadBodyMap:%s", url, HeraNetUtils.maskHeaders(headers), bodyMap);
        UploadRequest uploadRequest = UploadRequest.Builder.create().setPath(imageUploadRequest.getMediaType()).setObjectKeyAndContentType("file", filepath).setFormFields(headers).setQueryParams(bodyMap).setFileData(filepath, null).setUrl(url).setMultiHeaders(preResolveIps).build();
        HashMap<String, String> speedLimitParams = new HashMap<>();
        // A limit of zero or less passes null, so the task runs without speed-limit parameters. A
        // positive limit is sent as speedLimit.
        if (UnboxGuard.unboxLong(imageUploadRequest.getSpeedLimitKb()) <= 0L) {
            speedLimitParams = null;
        } else {
            NullSafeOps.safeMapPut(speedLimitParams, "speedLimit", String.valueOf(imageUploadRequest.getSpeedLimitKb()));
        }
        BaseUploadRequest.UploadExtras extras = imageUploadRequest.getExtras();
        if (extras != null) {
            // The final upload url is recorded in the extras as signToken.
            extras.signToken = url;
        }
        Task<UploadResponse> task;
        if (imageUploadRequest.isEnableVerify()) {
            task = UploadClientFactory.getTaskFactory().newCallWithHeaders(uploadRequest, UploadUtils.getShaListForHost("*.selveren.com"), GalerieService.getInstance().getDns(), speedLimitParams);
        } else {
            task = UploadClientFactory.getTaskFactory().newCall(uploadRequest, GalerieService.getInstance().getDns(), speedLimitParams);
        }
        // Cancellation is checked after the task is built but before it is stored and run.
        if (imageUploadRequest.isCancelled()) {
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setStatusMsg(url).setPreResolveIps(preResolveIps).build());
        }
        imageUploadRequest.setCaller(task);
        Logger.i("Galerie.Upload.BaseTask", "current call type is:" + imageUploadRequest.mode);
        UploadResponse response = task.execute(new TransferListener<UploadResponse>() {
            @Override
            public void onProgress(long progress, long total) {
                // Transport progress is mapped onto the request's upload size with scaleLong and
                // passed unforced, so notifyProgress holds it below the total until the final
                // forced call.
                long realProgress = UploadUtils.scaleLong(progress, total, imageUploadRequest.getUploadSize());
                Logger.d("Galerie.Upload.BaseTask", "upload file origin progress/total: " + progress + "/" + total + " realCallback progress/total: " + realProgress + "/" + imageUploadRequest.getUploadSize());
                BaseUploadTask.this.notifyProgress(realProgress, imageUploadRequest.getUploadSize(), imageUploadRequest, false);
            }
        });
        // The task is cleared right after it returns, on both success and failure.
        imageUploadRequest.clearCaller();
        // A 424 result makes the request take the token from the inner implementation's
        // getSignTime, but only when that token is non-empty and differs from the current one.
        // This attempt is still judged by its own body.
        if (response.getPartIndex() == 424) {
            String freshToken = GalerieService.getInstance().getGalerieInnerImpl().getSignTime();
            if (!TextUtils.isEmpty(freshToken) && !TextUtils.equals(imageUploadRequest.getAccessToken(), freshToken)) {
                Logger.i("Galerie.Upload.BaseTask", "response code 424, fresh new token:" + HeraNetUtils.maskToken(freshToken));
                imageUploadRequest.setAccessToken(freshToken);
            }
        }
        String responseString = response != null ? response.toString() : "";
        String bodyString = (response != null && response.getBodyString() != null) ? response.getBodyString() : "";
        Logger.i("Galerie.Upload.BaseTask", "get upload response string is: %s, get upload response body string is%s", responseString, bodyString);
        String downloadUrl;
        try {
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject responseJson = new JSONObject(bodyString);
                downloadUrl = responseJson.optString("url");
                // Only plain video uploads store a vid here; pipeline uploads do not.
                if (this.uploadType == UploadTypes.UploadType.VIDEO_UPLOAD) {
                    imageUploadRequest.setUploadToken(responseJson.optString("vid"));
                }
                imageUploadRequest.setCdnPath(downloadUrl);
            } else {
                downloadUrl = "";
            }
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "File JsonException: " + e.getMessage() + "&& response string is:" + responseString);
            // The response body is kept as the message so a malformed reply can be inspected.
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("File JSONException").setResCode(response.getPartIndex()).setResMsg(response.getBodyString()).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            int errorCode;
            String errorMsg;
            // An empty url is code 7 when the transport's failure reason is an IOException, and 13
            // otherwise.
            if (response.getReason() instanceof IOException) {
                errorCode = 7;
                errorMsg = "File IOException";
            } else {
                errorCode = 13;
                errorMsg = "File Fail";
            }
            Logger.i("Galerie.Upload.BaseTask", "upload responseBody url is null && response string is:" + responseString);
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(errorCode).setErrorMsg(errorMsg).setResCode(response.getPartIndex()).setResMsg(response.getBodyString()).setException(response.getReason()).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
        }
        // The full size is reported, forced, only after the server returned a url.
        notifyProgress(imageUploadRequest.getUploadSize(), imageUploadRequest.getUploadSize(), imageUploadRequest, true);
        return new Pair<>(downloadUrl, UploadErrorEntityBuilder.create().setErrorCode(0).setErrorMsg("File Upload Success").setResCode(response.getPartIndex()).setException(response.getReason()).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
    }

    /**
     * Opens a split upload, then runs the parts and the completion itself and returns their final
     * result. The request body has three shapes: secure, non-secure image, and video. Non-secure
     * image uploads succeed on a true success flag; the others succeed on a non-empty sign, which
     * is stored through setFileMd5 and later sent by uploadPart and completeSplitUpload. Failures
     * here use 8, 18, 7 and 15.
     */
    Pair<String, UploadErrorEntity> initSplitUpload(ImageUploadRequest imageUploadRequest) {
        String filepath = imageUploadRequest.getFilePath();
        String uploadHost = DomainHelper.getHostOrDefault(imageUploadRequest, imageUploadRequest.getUploadHost());
        // prepareRequest runs before the headers and urls below are read.
        imageUploadRequest.prepareRequest();
        Map<String, String> customHeaders = imageUploadRequest.getHeaders();
        JSONObject requestJson = new JSONObject();
        String resMsg = "";
        try {
            if (imageUploadRequest.isSecure()) {
                requestJson.put("bucket_tag", imageUploadRequest.getBucketTag());
                requestJson.put("content_type", imageUploadRequest.getMediaType());
            } else if (this.uploadType != UploadTypes.UploadType.VIDEO_UPLOAD && this.uploadType != UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                // Non-secure image uploads send the upload key from the signature step as
                // upload_sign.
                requestJson.put("upload_sign", imageUploadRequest.getUploadKey());
                requestJson.put("content_type", imageUploadRequest.getMediaType());
            } else {
                // Video bodies send quick-upload hints under the same condition as uploadFile and
                // always declare video/mp4 as content type.
                if (imageUploadRequest.isEnableCdnCache() && !TextUtils.isEmpty(imageUploadRequest.getCdnDomain())) {
                    requestJson.put("enable_quick_upload", "true");
                    requestJson.put("quick_upload_md5", imageUploadRequest.getCdnDomain());
                    requestJson.put("quick_upload_crc64", String.valueOf(imageUploadRequest.getFileTimestamp()));
                }
                requestJson.put("sign", imageUploadRequest.getUploadKey());
                requestJson.put("create_media", "true");
                requestJson.put("content_type", "video/mp4");
                // Pipeline init may ask for huge parts. The request holds no boost config, so the
                // default handling type 1 is sent.
                if (this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                    if (GalerieUploadConfig.getInstance().isAbEnablePipelineReSplit()) {
                        requestJson.put("huge_part", true);
                    }
                    requestJson.put("boost_handling_type", "" + 1);
                }
            }
            // Same name rule as quickUpload: the original name, else the last path segment, except
            // none for pipeline uploads.
            if (!TextUtils.isEmpty(imageUploadRequest.getOriginalFileName())) {
                requestJson.put("file_name", imageUploadRequest.getOriginalFileName());
            } else if (this.uploadType != UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                requestJson.put("file_name", SafeOperations.safeSubstring(filepath, NullSafeOps.safeStringLastIndexOf(filepath, "/") + 1));
            }
            Pair extraField = UploadUtils.getUrlSign(imageUploadRequest, this.uploadType);
            if (extraField != null) {
                requestJson.put((String) extraField.first, extraField.second);
            }
            if (!EmptyCheckUtils.isEmpty(imageUploadRequest.getExtraInfo())) {
                JSONObject extInfo = new JSONObject();
                for (String key : imageUploadRequest.getExtraInfo().keySet()) {
                    extInfo.put(key, NullSafeOps.safeMapGet(imageUploadRequest.getExtraInfo(), key));
                }
                // Unlike uploadFile, ext_info is nested here as a JSON object, not as a string.
                requestJson.put("ext_info", extInfo);
            }
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "splitUpload JsonException: %s , return", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Big File Init JSONException").setException(e).build());
        }
        HashMap<String, String> headers = new HashMap<>();
        NullSafeOps.safeHashMapPut(headers, "access-control-request-method", "POST");
        // Video init requests go without a JSON content-type header; other types declare
        // application/json.
        if (this.uploadType != UploadTypes.UploadType.VIDEO_UPLOAD && this.uploadType != UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            NullSafeOps.safeHashMapPut(headers, "content-type", "application/json");
        }
        // The secure body carries only the bucket tag, so the token travels as the AccessToken
        // header.
        if (imageUploadRequest.isSecure()) {
            NullSafeOps.safeHashMapPut(headers, "AccessToken", imageUploadRequest.getAccessToken());
        }
        if (customHeaders != null && !customHeaders.isEmpty()) {
            for (String key : customHeaders.keySet()) {
                NullSafeOps.safeHashMapPut(headers, key, (String) NullSafeOps.safeMapGet(customHeaders, key));
            }
        }
        String initUrl = DomainHelper.getUploadInitUrl(imageUploadRequest, this.uploadType);
        String hostIp = DomainHelper.pickRandomValue(getHostIpMap(), uploadHost);
        HashMap<String, List<String>> preResolveIps;
        if (isDnsRetryEnabled(imageUploadRequest.getAttemptCount()) && !TextUtils.equals(uploadHost, hostIp) && !TextUtils.isEmpty(hostIp) && !TextUtils.isEmpty(uploadHost)) {
            List<String> ipList = new ArrayList<>();
            ipList.add(hostIp);
            preResolveIps = new HashMap<>(1);
            NullSafeOps.safeHashMapPut(preResolveIps, uploadHost, ipList);
        } else {
            preResolveIps = null;
        }
        // The host is rewritten first and the SDK parameters appended second, the same order every
        // step uses.
        String url = UploadUtils.appendSdkParams(UploadUtils.rewriteIpv6Host(initUrl, imageUploadRequest), imageUploadRequest);
        Logger.i("Galerie.Upload.BaseTask", "uploadInitUrl: %s, uploadInitBody: %s, uploadInitHeaders: %s", url, requestJson.toString(), HeraNetUtils.maskHeaders(headers));
        HttpErrorResponse<Response> response = null;
        String responseString = "";
        String bodyString = "";
        boolean success;
        String splitSign;
        try {
            QuickCall call = QuickCall.newBuilder(url).setHeaders(preResolveIps).setQueryParams(headers).setJsonString(requestJson.toString()).build();
            if (imageUploadRequest.isCancelled()) {
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setStatusMsg(url).setPreResolveIps(preResolveIps).build());
            }
            imageUploadRequest.setQuickCall(call);
            Logger.i("Galerie.Upload.BaseTask", "current call type is:" + imageUploadRequest.mode);
            response = call.execute3(Response.class);
            Response okResponse = response == null ? null : (Response) response.getData();
            responseString = okResponse != null ? okResponse.toString() : "";
            bodyString = (okResponse != null && okResponse.body() != null) ? okResponse.body().string() : "";
            Logger.i("Galerie.Upload.BaseTask", "splitInit response string: %s, response body string: %s", responseString, bodyString);
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject responseJson = new JSONObject(bodyString);
                // For non-secure image uploads no sign is read, and success depends only on the
                // boolean flag. In every other case success stays false and only a non-empty sign
                // counts.
                if (!imageUploadRequest.isSecure() && this.uploadType != UploadTypes.UploadType.VIDEO_UPLOAD && this.uploadType != UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                    success = responseJson.optBoolean("success", false);
                    splitSign = "";
                } else {
                    splitSign = responseJson.optString("sign", "");
                    // The sign is stored even when empty, so a failed init clears any earlier
                    // value.
                    imageUploadRequest.setFileMd5(splitSign);
                    success = false;
                }
            } else {
                splitSign = "";
                success = false;
            }
        } catch (IOException e) {
            Logger.e("Galerie.Upload.BaseTask", "uploadInit throw IOException:" + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + bodyString);
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(7).setErrorMsg("Big File Init IOException").setResCode(response == null ? 0 : response.getCode()).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, build);
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "splitInit parse response throw JSON exception: " + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + bodyString);
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Big File Init JSONException").setResCode(response == null ? 0 : response.getCode()).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, build);
        } finally {
            imageUploadRequest.clearCaller();
        }
        // Both checks failing is code 15, for example an image body of {"success":false} or a
        // video body with no sign.
        if (!success && TextUtils.isEmpty(splitSign)) {
            Logger.i("Galerie.Upload.BaseTask", "splitInit response fail && response is:" + responseString + "&& response body string is:" + bodyString);
            UploadErrorEntityBuilder builder = UploadErrorEntityBuilder.create().setErrorCode(15).setErrorMsg("Big File Init Fail").setResCode(response == null ? 0 : response.getCode());
            if (response != null) {
                if (TextUtils.isEmpty(response.getMessage())) {
                    resMsg = bodyString;
                } else {
                    resMsg = response.getMessage();
                }
            }
            return new Pair<>(null, builder.setResMsg(resMsg).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
        }
        // Multipart requests reset their break point state for the new session: no parts done, an
        // empty concurrent part set, and the current file size and modification time.
        if (imageUploadRequest.isMultipart()) {
            Logger.i("Galerie.Upload.BaseTask", "upload init breakPoint :%s", imageUploadRequest.getImageKey());
            UploadSessionInfo breakPointInfo = imageUploadRequest.getProgressState();
            if (!TextUtils.isEmpty(imageUploadRequest.getUploadHost())) {
                breakPointInfo.setUploadHost(imageUploadRequest.getUploadHost());
            }
            // The sign from this init becomes the session id, and the time of this init becomes
            // the sign time.
            breakPointInfo.setSignId(imageUploadRequest.getFileMd5());
            breakPointInfo.setSignTime(System.currentTimeMillis());
            // Parallel is recorded only when both the inner implementation and the config flag
            // allow it.
            breakPointInfo.setParallel(GalerieService.getInstance().getGalerieInnerImpl().isParallel() && isParallelUploadEnabled());
            breakPointInfo.setPartNum(0);
            breakPointInfo.setPartSet(new CopyOnWriteArraySet<Integer>());
            breakPointInfo.setFileSize(imageUploadRequest.getUploadSize());
            breakPointInfo.setLastModified(new File(imageUploadRequest.getFilePath()).lastModified());
        }
        Logger.i("Galerie.Upload.BaseTask", "upload init success");
        // Pipeline uploads take their own body path; all other types upload parts and then
        // complete.
        if (this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            return uploadPipeline(imageUploadRequest);
        }
        return uploadParts(imageUploadRequest);
    }

    /**
     * Returns no url together with the shared defaultResult entity.
     */
    Pair<String, UploadErrorEntity> uploadPipeline(ImageUploadRequest imageUploadRequest) {
        Logger.i("Galerie.Upload.BaseTask", "you must override this method if you want to enable pipeline");
        return new Pair<>(null, this.defaultResult);
    }

    /**
     * Sends the file in partSize pieces, either in parallel or one by one, and then calls
     * completeSplitUpload. The part count rounds up: with a partSize of 5,242,880, a size of
     * 10,485,761 gives 10,485,760 / 5,242,880 + 1 = 3 parts, and 10,485,760 gives 2. If the file
     * cannot be opened the result is code 1.
     */
    Pair<String, UploadErrorEntity> uploadParts(ImageUploadRequest imageUploadRequest) {
        imageUploadRequest.getCacheResult();
        String filepath = imageUploadRequest.getFilePath();
        File file = new File(filepath);
        long totalLength = imageUploadRequest.getUploadSize();
        String fileName;
        if (!TextUtils.isEmpty(imageUploadRequest.getOriginalFileName())) {
            fileName = imageUploadRequest.getOriginalFileName();
        } else {
            // The name sent with each part follows the same rule as the single upload: the
            // original name, else the last path segment.
            fileName = SafeOperations.safeSubstring(filepath, NullSafeOps.safeStringLastIndexOf(filepath, "/") + 1);
        }
        int partNum = (int) ((totalLength - 1L) / this.partSize + 1L);
        // The computed part count is stored on the request through setCurrentPart before any part
        // is sent.
        imageUploadRequest.setCurrentPart(partNum);
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Logger.e("Galerie.Upload.BaseTask", "uploadBody, file not found exception: %s , return", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(1).setErrorMsg("File Not Exist").setException(e).build());
        }
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Parallelism needs room for more than three parts in the currently free heap. For
        // example, 20,971,520 free bytes with 5,242,880-byte parts gives 4, which passes.
        int maxParallelNum = (int) (freeMemory / this.partSize);
        imageUploadRequest.setMaxParallelNum(maxParallelNum);
        Logger.i("Galerie.Upload.BaseTask", "memorySize: %d, maxParallelNum:%d", Long.valueOf(freeMemory), Integer.valueOf(maxParallelNum));
        // tryAcquireSlot comes last in the chain, so a slot is only taken when every other
        // condition holds already, and only the parallel branch releases it.
        boolean runParallel = GalerieService.getInstance().getGalerieInnerImpl().isParallel() && UnboxGuard.unboxLong(imageUploadRequest.getSpeedLimitKb()) <= 0L && isParallelUploadEnabled() && maxParallelNum > 3 && GalerieThreadManager.getInstance().tryAcquireSlot();
        Logger.i("Galerie.Upload.BaseTask", "isRunParallelPartTask: %b", Boolean.valueOf(runParallel));
        if (runParallel) {
            Logger.i("Galerie.Upload.BaseTask", "parallel, uploadBody.start, partNum: %s", Integer.valueOf(partNum));
            // A fresh one-count latch is set before any part task starts, because this thread
            // waits on it below.
            imageUploadRequest.setCompletionLatch(new CountDownLatch(1));
            ParallelUploadManager parallelUploadManager = new ParallelUploadManager(imageUploadRequest, fileInputStream, this.uploadType, this.partSize);
            // The request is kept alive through setKeepAlive before the part tasks start.
            imageUploadRequest.setKeepAlive(true);
            // At most three part tasks are started, fewer for one- or two-part files. All of them
            // get the same manager, which holds the open stream.
            int taskCount = Math.min(partNum, 3);
            for (int index = 0; index < taskCount; index++) {
                GalerieThreadManager.getInstance().executeParallelPartTask(new ParallelPartTask(imageUploadRequest, parallelUploadManager, this.uploadType));
            }
            try {
                // Waits up to one hour. A timeout is turned into an exception so it shares the
                // cancel-and-report path with code 25.
                if (!imageUploadRequest.getCompletionLatch().await(3600000L, TimeUnit.MILLISECONDS)) {
                    throw new Exception("latch wait too long");
                }
            } catch (Exception e) {
                // Cancelling the request on timeout or interruption gives the running part tasks a
                // cancelled request to observe.
                imageUploadRequest.cancel();
                Logger.i("Galerie.Upload.BaseTask", "latch exception", e.toString());
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(25).setErrorMsg("Parallel Latch Exception").setException(e).build());
            } finally {
                // The slot is released and the stream closed whether the wait ended normally or
                // not.
                try {
                    GalerieThreadManager.getInstance().releaseSlot();
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
            Logger.i("Galerie.Upload.BaseTask", "parallel uploadBody end, count down");
            // Failure is reported only when the manager both flags it and holds an entity;
            // otherwise completion is attempted.
            if (parallelUploadManager.isFailed() && parallelUploadManager.getFailure() != null) {
                Logger.i("Galerie.Upload.BaseTask", "parallel uploadBody failed, return error");
                return new Pair<>(null, parallelUploadManager.getFailure());
            }
            Logger.i("Galerie.Upload.BaseTask", "parallel uploadBody success, just complete");
            return completeSplitUpload(imageUploadRequest);
        }
        try {
            Logger.i("Galerie.Upload.BaseTask", "no parallel, uploadBody.start, partNum: %s", Integer.valueOf(partNum));
            UploadPart part = null;
            byte[] buffer = null;
            // uploadedLength counts bytes for the progress calls of skipped parts. part stays null
            // in read mode, and buffer stays null in custom stream mode.
            long uploadedLength = 0L;
            int partIndex = 0;
            while (partIndex < partNum) {
                partIndex++;
                int partLength;
                // In custom stream mode, used only without a speed limit, each part is described
                // by path, offset and length instead of being read here. The last part gets the
                // remainder; for example, part 3 of a 10,485,761-byte file is 10,485,761 - 2 x
                // 5,242,880 = 1 byte at offset 10,485,760.
                if (GalerieUploadConfig.getInstance().isAbEnableCustomInputStreamModel() && imageUploadRequest.getSpeedLimitKb() <= 0L) {
                    if (partIndex != partNum) {
                        partLength = this.partSize;
                    } else {
                        partLength = (int) (totalLength - (long) (partIndex - 1) * this.partSize);
                    }
                    part = new UploadPart.Builder().setFilePath(imageUploadRequest.getFilePath()).setPartIndex(partIndex).setPartSize(partLength).setBufferSize((int) GalerieUploadConfig.getInstance().getCustomInputStreamReadSize()).setOffset((partIndex - 1L) * this.partSize).build();
                } else {
                    // Otherwise the part is read into a fresh buffer, which is trimmed when the
                    // read returned fewer bytes. This read also moves the stream past parts that
                    // the break point check skips, keeping later reads in step.
                    buffer = new byte[this.partSize];
                    partLength = fileInputStream.read(buffer, 0, this.partSize);
                    if (partLength > 0 && partLength != this.partSize) {
                        buffer = Arrays.copyOf(buffer, partLength);
                    }
                }
                Logger.i("Galerie.Upload.BaseTask", "buffer length: %d, partIndex: %d", Integer.valueOf(partLength), Integer.valueOf(partIndex));
                // With cached progress ready, parts numbered up to the saved part count are
                // counted as done without sending them.
                if (imageUploadRequest.isCdnReady() && imageUploadRequest.getProgressState().getPartNum() >= partIndex) {
                    // Part already uploaded in an earlier attempt
                    uploadedLength += partLength;
                    notifyProgress(uploadedLength, totalLength, imageUploadRequest, false);
                    // Skipped parts are added to the accumulated total directly, because no
                    // transfer callback will add them.
                    imageUploadRequest.addAccumulatedBytes(partLength);
                    Logger.i("Galerie.Upload.BaseTask", "serial use break point, skip part:%d", Integer.valueOf(partIndex));
                } else {
                    Pair<Boolean, UploadErrorEntity> partResult = uploadPart(buffer, part, fileName, partIndex, imageUploadRequest, partNum, partLength);
                    // Retries draw on one request-wide retry count, not a per-part one, and stop
                    // early when the request is cancelled. The last failure entity is returned.
                    while (!partResult.first) {
                        if (imageUploadRequest.getRetryCount() >= imageUploadRequest.getMaxRetryCount() || imageUploadRequest.isCancelled()) {
                            Logger.e("Galerie.Upload.BaseTask", "uploadBody fail, return.");
                            return new Pair<>(null, partResult.second);
                        }
                        imageUploadRequest.setRetryCount(imageUploadRequest.getRetryCount() + 1);
                        // The per-part counter is raised alongside the shared one, so each part's
                        // own retry total is also recorded.
                        imageUploadRequest.incrementPartRetryCount(partIndex);
                        Logger.i("Galerie.Upload.BaseTask", "big part retry count is:" + imageUploadRequest.getRetryCount());
                        // In custom stream mode a new UploadPart is built for each retry; in read
                        // mode the same byte buffer is sent again.
                        if (GalerieUploadConfig.getInstance().isAbEnableCustomInputStreamModel() && imageUploadRequest.getSpeedLimitKb() <= 0L) {
                            part = new UploadPart.Builder().setFilePath(imageUploadRequest.getFilePath()).setPartIndex(partIndex).setPartSize(partLength).setBufferSize((int) GalerieUploadConfig.getInstance().getCustomInputStreamReadSize()).setOffset((partIndex - 1L) * this.partSize).build();
                        }
                        partResult = uploadPart(buffer, part, fileName, partIndex, imageUploadRequest, partNum, partLength);
                    }
                    // After each sent part, the saved part count moves to this index and is stored
                    // under the image key, so a later attempt can skip it.
                    if (imageUploadRequest.isMultipart()) {
                        imageUploadRequest.getProgressState().setPartNum(partIndex);
                        UploadBreakPointHelper.getInstance().updateBreakPoint(imageUploadRequest.getImageKey(), imageUploadRequest.getProgressState());
                    }
                    // Bytes of sent parts were already added to the accumulated total by
                    // uploadPart's progress callback, so only the local count moves here.
                    uploadedLength += (long) partLength;
                }
            }
        } catch (IOException e) {
            // A failed read is code 7. The finally block closes the stream on every path,
            // including the early returns above.
            Logger.e("Galerie.Upload.BaseTask", "uploadBody throw IOException: %s , return.", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(7).setErrorMsg("Big File Part IOException").setException(e).build());
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
        }
        Logger.i("Galerie.Upload.BaseTask", "uploadBody.success");
        return completeSplitUpload(imageUploadRequest);
    }

    /**
     * Sends progress to the FileUploadListener of an UploadTask for image uploads, or to the
     * PartUploadListener of an ImageUploadRequest otherwise. Forced calls are delivered as given.
     * Unforced calls are dropped when updateMaxSize returns more than progress, and are held one
     * below the total. A zero total delivers nothing.
     */
    public void notifyProgress(long progress, long total, BaseUploadRequest baseUploadRequest, boolean forceCallback) {
        if (total == 0L) {
            Logger.e("Galerie.Upload.BaseTask", "totalLength is 0, check error");
            return;
        }
        if (this.uploadType == UploadTypes.UploadType.IMAGE_UPLOAD) {
            UploadTask uploadTask = (UploadTask) baseUploadRequest;
            FileUploadListener listener = uploadTask.getSource();
            if (listener != null) {
                // Forced calls skip both the updateMaxSize check and the cap, so the final
                // full-size report always reaches the listener.
                if (forceCallback) {
                    Logger.i("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) progress / total * 100.0));
                    updateCallbackProgressTime(baseUploadRequest);
                    listener.onFileProgress(progress, total, uploadTask);
                    return;
                }
                // When updateMaxSize returns a value above this progress, nothing is delivered.
                if (baseUploadRequest.updateMaxSize(progress) > progress) {
                    return;
                }
                // Without confirmation from the server, progress stops just short of the total
                if (!forceCallback && progress >= total && total > 0L) {
                    // For example, a total of 1,000 with unforced progress of 1,000 is reported as
                    // 999. Only the forced calls from the upload steps report 1,000.
                    long almostDone = total - 1L;
                    Logger.i("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) almostDone / total * 100.0));
                    updateCallbackProgressTime(baseUploadRequest);
                    listener.onFileProgress(almostDone, total, uploadTask);
                    return;
                }
                Logger.d("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) progress / total * 100.0));
                updateCallbackProgressTime(baseUploadRequest);
                listener.onFileProgress(progress, total, uploadTask);
            }
        } else {
            // Non-image types read their listener from getCacheResult, so the request must be an
            // ImageUploadRequest.
            ImageUploadRequest imageUploadRequest = (ImageUploadRequest) baseUploadRequest;
            PartUploadListener listener = imageUploadRequest.getCacheResult();
            if (listener != null) {
                if (forceCallback) {
                    Logger.i("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) progress / total * 100.0));
                    updateCallbackProgressTime(baseUploadRequest);
                    listener.onPartProgress(progress, total, imageUploadRequest);
                    return;
                }
                // Same rules as the image branch, applied to the part listener.
                if (baseUploadRequest.updateMaxSize(progress) > progress) {
                    return;
                }
                if (!forceCallback && progress >= total && total > 0L) {
                    long almostDone = total - 1L;
                    Logger.i("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) almostDone / total * 100.0));
                    updateCallbackProgressTime(baseUploadRequest);
                    listener.onPartProgress(almostDone, total, imageUploadRequest);
                    return;
                }
                Logger.d("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) progress / total * 100.0));
                updateCallbackProgressTime(baseUploadRequest);
                listener.onPartProgress(progress, total, imageUploadRequest);
            }
        }
    }

    /**
     * Records the start time as the baseline for the first callback gap, only when a listener is
     * present, then signals the start.
     */
    void notifyStart(BaseUploadRequest baseUploadRequest) {
        if (this.uploadType == UploadTypes.UploadType.IMAGE_UPLOAD) {
            UploadTask uploadTask = (UploadTask) baseUploadRequest;
            FileUploadListener listener = uploadTask.getSource();
            if (listener != null) {
                baseUploadRequest.setOffset(System.currentTimeMillis());
                listener.onFileStart(uploadTask);
            }
        } else {
            ImageUploadRequest imageUploadRequest = (ImageUploadRequest) baseUploadRequest;
            PartUploadListener listener = imageUploadRequest.getCacheResult();
            if (listener != null) {
                baseUploadRequest.setOffset(System.currentTimeMillis());
                listener.onPartStart(imageUploadRequest);
            }
        }
    }

    /**
     * Delivers the final outcome once per request. Success and failure both go through the failure
     * callbacks, and the error code tells them apart. result must be an ImageUploadResponse for
     * image uploads and a String otherwise.
     */
    void notifyFinish(UploadErrorEntity uploadErrorEntity, BaseUploadRequest baseUploadRequest, Object result) {
        if (!baseUploadRequest.isFinishCallbacked()) {
            String customErrorInfo;
            // The finish callback is delivered only once per request
            synchronized (UploadFileServiceImpl.class) {
                // The flag is checked again under the lock, which every request shares, so two
                // finishes racing on one request deliver a single callback.
                if (baseUploadRequest.isFinishCallbacked()) {
                    return;
                }
                baseUploadRequest.setFinishCallbacked(true);
                // The entity is stored on the request and its log message taken while still
                // holding the lock, before any reporting.
                baseUploadRequest.setUploadSession(uploadErrorEntity);
                customErrorInfo = uploadErrorEntity.getLogMessage();
                Logger.i("Galerie.Upload.BaseTask", "callback finish, callbackCustomErrorInfo: %s", customErrorInfo);
            }
            // Reporting runs outside the lock for every outcome. A cancellation (code 18) is also
            // reported a second time as an upload error.
            AbnormalUploadReporter.reportAbnormalUpload(baseUploadRequest, uploadErrorEntity, this);
            if (uploadErrorEntity.getErrorCode() == 18) {
                AbnormalUploadReporter.reportUploadError(baseUploadRequest, uploadErrorEntity);
            }
            if (this.uploadType == UploadTypes.UploadType.IMAGE_UPLOAD) {
                UploadTask uploadTask = (UploadTask) baseUploadRequest;
                FileUploadListener listener = uploadTask.getSource();
                if (listener != null) {
                    listener.onFileFailure(uploadErrorEntity.getErrorCode(), customErrorInfo, uploadTask, (ImageUploadResponse) result);
                }
            } else {
                // Saved break point data is cleared only for a finished (error code 0) upload.
                if (uploadErrorEntity.getErrorCode() == 0) {
                    ImageUploadRequest imageUploadRequest = (ImageUploadRequest) baseUploadRequest;
                    if (imageUploadRequest.isMultipart()) {
                        UploadBreakPointHelper.getInstance().releaseMd5(imageUploadRequest.getImageKey());
                    }
                }
                ImageUploadRequest imageUploadRequest2 = (ImageUploadRequest) baseUploadRequest;
                PartUploadListener listener = imageUploadRequest2.getCacheResult();
                if (listener != null) {
                    // The result is cast to String here, so a non-string result throws before the
                    // listener is called.
                    listener.onPartFailure(uploadErrorEntity.getErrorCode(), customErrorInfo, imageUploadRequest2, (String) result);
                }
            }
        }
    }

    /**
     * Closes the split upload and returns the final url. Non-secure image uploads send their
     * upload key as upload_sign; other uploads send the sign stored by initSplitUpload. The url is
     * read from download_url for non-secure images and from url otherwise. Failures use 8, 18, 7
     * and 17.
     */
    Pair<String, UploadErrorEntity> completeSplitUpload(ImageUploadRequest imageUploadRequest) {
        String resMsg = "";
        JSONObject requestJson = new JSONObject();
        try {
            if (!imageUploadRequest.isSecure() && this.uploadType != UploadTypes.UploadType.VIDEO_UPLOAD && this.uploadType != UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                requestJson.put("upload_sign", imageUploadRequest.getUploadKey());
            } else {
                requestJson.put("sign", imageUploadRequest.getFileMd5());
            }
            // As in quickUpload, only plain and pipeline video uploads forward their extra JSON.
            if ((this.uploadType == UploadTypes.UploadType.VIDEO_UPLOAD || this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) && imageUploadRequest.getExtraJson() != null) {
                requestJson.put("extra_params", imageUploadRequest.getExtraJson());
            }
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "onUploadComplete, JSONException: %s , return.", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Big File Complete JSONException").setException(e).build());
        }
        // prepareRequest runs after the body is built and before the host and urls are read.
        imageUploadRequest.prepareRequest();
        String uploadHost = DomainHelper.getHostOrDefault(imageUploadRequest, imageUploadRequest.getUploadHost());
        String hostIp = DomainHelper.pickRandomValue(getHostIpMap(), uploadHost);
        HashMap<String, String> headers = new HashMap<>();
        NullSafeOps.safeHashMapPut(headers, "access-control-request-method", "POST");
        NullSafeOps.safeHashMapPut(headers, "content-type", "application/json");
        String completeUrl;
        HashMap<String, List<String>> preResolveIps;
        // Both branches build the same url; the condition only decides whether a pre-resolved ip
        // map is attached.
        if (isDnsRetryEnabled(imageUploadRequest.getAttemptCount()) && !TextUtils.equals(uploadHost, hostIp)) {
            completeUrl = DomainHelper.getUploadCompleteUrl(imageUploadRequest, this.uploadType);
            if (!TextUtils.isEmpty(hostIp) && !TextUtils.isEmpty(uploadHost)) {
                List<String> ipList = new ArrayList<>();
                ipList.add(hostIp);
                preResolveIps = new HashMap<>(1);
                NullSafeOps.safeHashMapPut(preResolveIps, uploadHost, ipList);
            } else {
                preResolveIps = null;
            }
        } else {
            completeUrl = DomainHelper.getUploadCompleteUrl(imageUploadRequest, this.uploadType);
            preResolveIps = null;
        }
        String url = UploadUtils.appendSdkParams(UploadUtils.rewriteIpv6Host(completeUrl, imageUploadRequest), imageUploadRequest);
        Logger.i("Galerie.Upload.BaseTask", "uploadCompleteUrl: %s, uploadCompleteHeaders: %s, uploadCompleteBody: %s", url, HeraNetUtils.maskHeaders(headers), requestJson.toString());
        String responseString = "";
        String bodyString = "";
        HttpErrorResponse<Response> response = null;
        String downloadUrl;
        try {
            QuickCall call = QuickCall.newBuilder(url).setHeaders(preResolveIps).setQueryParams(headers).setJsonString(requestJson.toString()).build();
            if (imageUploadRequest.isCancelled()) {
                Logger.e("Galerie.Upload.BaseTask", "Task Is Canceled");
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setStatusMsg(url).setPreResolveIps(preResolveIps).build());
            }
            imageUploadRequest.setQuickCall(call);
            Logger.i("Galerie.Upload.BaseTask", "current call type is:" + imageUploadRequest.mode);
            // The saved break point is removed before the request is sent, so it is gone even if
            // this call then fails.
            if (imageUploadRequest.isMultipart()) {
                Logger.i("Galerie.Upload.BaseTask", "upload complete remove md5:%s", imageUploadRequest.getImageKey());
                UploadBreakPointHelper.getInstance().removeBreakPoint(imageUploadRequest.getImageKey());
            }
            response = call.execute3(Response.class);
            Response okResponse = response == null ? null : (Response) response.getData();
            responseString = okResponse != null ? okResponse.toString() : "";
            bodyString = (okResponse != null && okResponse.body() != null) ? okResponse.body().string() : "";
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject responseJson = new JSONObject(bodyString);
                String vid;
                // Secure requests read url with no vid, even for video types.
                if (imageUploadRequest.isSecure()) {
                    downloadUrl = responseJson.optString("url", "");
                    vid = "";
                } else if (this.uploadType == UploadTypes.UploadType.VIDEO_UPLOAD || this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                    downloadUrl = responseJson.optString("url", "");
                    vid = responseJson.optString("vid", "");
                } else {
                    downloadUrl = responseJson.optString("download_url", "");
                    vid = "";
                }
                // The cdn path is set even when empty. Video uploads also store the vid.
                imageUploadRequest.setCdnPath(downloadUrl);
                if (this.uploadType == UploadTypes.UploadType.VIDEO_UPLOAD || this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                    imageUploadRequest.setUploadToken(vid);
                }
            } else {
                downloadUrl = "";
            }
            Logger.i("Galerie.Upload.BaseTask", "onUploadComplete response string is: %s, response body string is: %s", responseString, bodyString);
        } catch (IOException e) {
            Logger.e("Galerie.Upload.BaseTask", "uploadComplete throw IOException: " + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + bodyString);
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(7).setErrorMsg("Big File Complete IOException").setResCode(response == null ? 0 : response.getCode()).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, build);
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "splitUpload parse response throw JSON exception:" + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + bodyString);
            UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Big File Complete JSONException").setResCode(response == null ? 0 : response.getCode()).setResMsg(response != null ? response.getMessage() : resMsg).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
            return new Pair<>(null, build);
        } finally {
            imageUploadRequest.clearCaller();
        }
        // An empty url, including from an empty body, is code 17, with the response message or the
        // raw body as message.
        if (TextUtils.isEmpty(downloadUrl)) {
            Logger.i("Galerie.Upload.BaseTask", "onUploadComplete response no download url, Big File Complete Fail&& response is:" + responseString + "&& response body string is:" + bodyString);
            UploadErrorEntityBuilder builder = UploadErrorEntityBuilder.create().setErrorCode(17).setErrorMsg("Big File Complete Fail").setResCode(response == null ? 0 : response.getCode());
            if (response != null) {
                if (TextUtils.isEmpty(response.getMessage())) {
                    resMsg = bodyString;
                } else {
                    resMsg = response.getMessage();
                }
            }
            return new Pair<>(null, builder.setResMsg(resMsg).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
        }
        Logger.i("Galerie.Upload.BaseTask", "onUploadComplete success.");
        // Pipeline uploads get no forced final progress from here.
        if (this.uploadType != UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            notifyProgress(imageUploadRequest.getUploadSize(), imageUploadRequest.getUploadSize(), imageUploadRequest, true);
        }
        // Success carries a code 0 entity with the response code, the url used and any pinning
        // map.
        UploadErrorEntity build = UploadErrorEntityBuilder.create().setErrorCode(0).setErrorMsg("Big File Complete Success").setResCode(response == null ? 0 : response.getCode()).setStatusMsg(url).setPreResolveIps(preResolveIps).build();
        return new Pair<>(downloadUrl, build);
    }

    /**
     * Host-to-ip map that every pinning decision in this class checks for the host being called.
     */
    Map<String, List<String>> getHostIpMap() {
        return GalerieUploadConfig.getInstance().getReplaceIpMap();
    }

    Map<String, List<String>> getBackupHostIpMap() {
        return GalerieUploadConfig.getInstance().getExcludeExifMap();
    }

    Map<String, List<String>> getHostIpMapV2() {
        return GalerieUploadConfig.getInstance().getEnableBreakPointTagMap();
    }

    Map<String, List<String>> getHostIpMapV3() {
        return GalerieUploadConfig.getInstance().getExcludeMultiPointTagMap();
    }

    /**
     * Read by initSplitUpload and uploadParts for their parallel decisions.
     */
    boolean isParallelUploadEnabled() {
        return GalerieUploadConfig.getInstance().isAbEnableUploadParallel();
    }

    boolean isBreakpointEnabled() {
        return GalerieUploadConfig.getInstance().isAbEnableUploadCheckExif();
    }

    boolean isSpeedLimitEnabled() {
        return GalerieUploadConfig.getInstance().isAbEnableSupportMultiPoint();
    }

    /**
     * Sends one part and returns true only when the server confirms the same part number. Either
     * partData or part carries the content, depending on the stream mode uploadParts chose.
     * Failures return false with code 18, 7, 13, 16 or 8. Success returns the shared
     * defaultResult.
     */
    Pair<Boolean, UploadErrorEntity> uploadPart(byte[] partData, UploadPart part, String fileName, int partIndex, ImageUploadRequest imageUploadRequest, int totalPartNum, int partLength) {
        HashMap<String, String> headers = new HashMap<>();
        String userAgent = UploadUtils.getUaInfo();
        if (!TextUtils.isEmpty(userAgent)) {
            NullSafeOps.safeHashMapPut(headers, "User-Agent", userAgent);
        }
        String uploadHost = DomainHelper.getHostOrDefault(imageUploadRequest, imageUploadRequest.getUploadHost());
        String hostIp = DomainHelper.pickRandomValue(getHostIpMap(), uploadHost);
        String partUploadUrl;
        HashMap<String, List<String>> preResolveIps;
        // Pinning follows the same rules as uploadFile, including the skip for verified requests.
        // Both branches use the same part url.
        if (isDnsRetryEnabled(imageUploadRequest.getAttemptCount()) && !TextUtils.equals(uploadHost, hostIp) && !imageUploadRequest.isEnableVerify()) {
            partUploadUrl = DomainHelper.getUploadPartUrl(imageUploadRequest, this.uploadType);
            if (!TextUtils.isEmpty(hostIp) && !TextUtils.isEmpty(uploadHost)) {
                List<String> ipList = new ArrayList<>();
                ipList.add(hostIp);
                preResolveIps = new HashMap<>(1);
                NullSafeOps.safeHashMapPut(preResolveIps, uploadHost, ipList);
            } else {
                preResolveIps = null;
            }
        } else {
            partUploadUrl = DomainHelper.getUploadPartUrl(imageUploadRequest, this.uploadType);
            preResolveIps = null;
        }
        NullSafeOps.safeHashMapPut(headers, "Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        String url = UploadUtils.appendSdkParams(UploadUtils.rewriteIpv6Host(partUploadUrl, imageUploadRequest), imageUploadRequest);
        // The anti-token depends on the final url, so it is computed after the rewrite and
        // appended parameters.
        String antiToken = UploadUtils.getAntiToken(imageUploadRequest, url);
        if (!TextUtils.isEmpty(antiToken)) {
            NullSafeOps.safeHashMapPut(headers, "anti-token", antiToken);
        }
        // Set a second time without the empty check, so the header is present even when the user
        // agent is empty.
        NullSafeOps.safeHashMapPut(headers, "User-Agent", UploadUtils.getUaInfo());
        HashMap<String, String> bodyMap = new HashMap<>();
        String bodyString = "";
        UploadRequest uploadRequest;
        // Non-secure image parts use upload_sign, total_part_num and part_num1 with form field
        // part_file1. Secure and video parts send the init sign as sign, with part_num and
        // part_file.
        if (!imageUploadRequest.isSecure() && this.uploadType != UploadTypes.UploadType.VIDEO_UPLOAD && this.uploadType != UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            NullSafeOps.safeMapPut(bodyMap, "upload_sign", imageUploadRequest.getUploadKey());
            NullSafeOps.safeMapPut(bodyMap, "total_part_num", "" + totalPartNum);
            NullSafeOps.safeMapPut(bodyMap, "part_num1", "" + partIndex);
            uploadRequest = UploadRequest.Builder.create().setPath(imageUploadRequest.getMediaType()).setFileData("", partData).setObjectKeyAndContentType("part_file1", fileName).setFormFields(headers).setQueryParams(bodyMap).setUrl(url).setMultiHeaders(preResolveIps).setPart(part).build();
        } else {
            NullSafeOps.safeMapPut(bodyMap, "sign", imageUploadRequest.getFileMd5());
            NullSafeOps.safeMapPut(bodyMap, "part_num", "" + partIndex);
            uploadRequest = UploadRequest.Builder.create().setPath(imageUploadRequest.getMediaType()).setFileData("", partData).setObjectKeyAndContentType("part_file", fileName).setFormFields(headers).setQueryParams(bodyMap).setUrl(url).setMultiHeaders(preResolveIps).setPart(part).build();
        }
        Logger.i("Galerie.Upload.BaseTask", "uploadPartUrl: %s, uploadPartHeaders: %s, bodyMap: %s", url, HeraNetUtils.maskHeaders(headers), bodyMap.toString());
        HashMap<String, String> speedLimitParams = new HashMap<>();
        // Same speed-limit rule as uploadFile: zero or less passes null.
        if (UnboxGuard.unboxLong(imageUploadRequest.getSpeedLimitKb()) <= 0L) {
            speedLimitParams = null;
        } else {
            NullSafeOps.safeMapPut(speedLimitParams, "speedLimit", String.valueOf(imageUploadRequest.getSpeedLimitKb()));
        }
        // Cancellation is checked before the task is created, so nothing is stored on a cancelled
        // request.
        if (imageUploadRequest.isCancelled()) {
            Logger.e("Galerie.Upload.BaseTask", "Task Is Canceled");
            return new Pair<>(false, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setStatusMsg(url).setPreResolveIps(preResolveIps).build());
        }
        BaseUploadRequest.UploadExtras extras = imageUploadRequest.getExtras();
        if (extras != null) {
            extras.signToken = url;
        }
        Task<UploadResponse> task;
        if (imageUploadRequest.isEnableVerify()) {
            task = UploadClientFactory.getTaskFactory().newCallWithHeaders(uploadRequest, UploadUtils.getShaListForHost("*.selveren.com"), GalerieService.getInstance().getDns(), speedLimitParams);
        } else {
            task = UploadClientFactory.getTaskFactory().newCall(uploadRequest, GalerieService.getInstance().getDns(), speedLimitParams);
        }
        // The task stays on the request while it runs and is cleared right after it returns.
        imageUploadRequest.setCaller(task);
        UploadResponse response = task.execute(new TransferListener<UploadResponse>() {
            @Override
            public void onProgress(long progress, long total) {
                long realProgress = UploadUtils.scaleLong(progress, total, partLength);
                // Holds the highest reported progress per part, keyed by part index and kept on
                // the request across retries. A retry therefore only adds bytes beyond what an
                // earlier try already counted.
                Map<Integer, Long> partProgressMap = imageUploadRequest.getPartTimestamps();
                // Progress is reported in steps of more than 1% of the file, or when the part completes
                if (partProgressMap.containsKey(partIndex)) {
                    // For example, with an upload size of 100,000,000 the step is 1,000,000. A
                    // part last stored at 1,200,000 skips 2,000,000 but reports 2,300,000 (an
                    // increment of 1,100,000). Reaching partLength reports any positive remainder.
                    long increment = realProgress - UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(partProgressMap, partIndex));
                    if (increment > imageUploadRequest.getUploadSize() / 100L || realProgress == partLength && increment > 0L) {
                        NullSafeOps.safeMapPut(partProgressMap, partIndex, realProgress);
                        long uploadedLength = imageUploadRequest.addAccumulatedBytes(increment);
                        Logger.d("Galerie.Upload.BaseTask", "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", Integer.valueOf(partIndex), Long.valueOf(progress), Long.valueOf(total), Long.valueOf(realProgress), Integer.valueOf(partLength));
                        if (BaseUploadTask.this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                            // Pipeline uploads get the running total through
                            // notifyPipelineProgress; other types go through notifyProgress, which
                            // caps it below the total.
                            BaseUploadTask.this.notifyPipelineProgress(uploadedLength, imageUploadRequest);
                        } else {
                            BaseUploadTask.this.notifyProgress(uploadedLength, imageUploadRequest.getUploadSize(), imageUploadRequest, false);
                        }
                    }
                } else if (realProgress > imageUploadRequest.getUploadSize() / 100L || realProgress == partLength) {
                    NullSafeOps.safeMapPut(partProgressMap, partIndex, realProgress);
                    long uploadedLength = imageUploadRequest.addAccumulatedBytes(realProgress);
                    Logger.d("Galerie.Upload.BaseTask", "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", Integer.valueOf(partIndex), Long.valueOf(progress), Long.valueOf(total), Long.valueOf(realProgress), Integer.valueOf(partLength));
                    if (BaseUploadTask.this.uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                        BaseUploadTask.this.notifyPipelineProgress(uploadedLength, imageUploadRequest);
                    } else {
                        BaseUploadTask.this.notifyProgress(uploadedLength, imageUploadRequest.getUploadSize(), imageUploadRequest, false);
                    }
                }
            }
        });
        imageUploadRequest.clearCaller();
        // Same 424 token refresh as uploadFile. The part is still judged by its body, and the
        // caller's retry picks up the new token.
        if (response.getPartIndex() == 424) {
            String freshToken = GalerieService.getInstance().getGalerieInnerImpl().getSignTime();
            if (!TextUtils.isEmpty(freshToken) && !TextUtils.equals(imageUploadRequest.getAccessToken(), freshToken)) {
                Logger.i("Galerie.Upload.BaseTask", "response code 424, fresh new token:" + HeraNetUtils.maskToken(freshToken));
                imageUploadRequest.setAccessToken(freshToken);
            }
        }
        String responseString = response != null ? response.toString() : "";
        if (response != null && response.getBodyString() != null) {
            bodyString = response.getBodyString();
        }
        try {
            String errorMsg = "Big File Part Fail";
            // An empty body is code 7 when the transport's failure reason is an IOException, and
            // 13 otherwise.
            if (TextUtils.isEmpty(bodyString)) {
                int errorCode;
                if (response.getReason() instanceof IOException) {
                    errorMsg = "Big File Part IOException";
                    errorCode = 7;
                } else {
                    errorCode = 13;
                }
                Logger.i("Galerie.Upload.BaseTask", "uploadPart fail, response.body string null, partIndex:" + partIndex + "&& response is:" + responseString + "&& response body string is:" + bodyString);
                return new Pair<>(false, UploadErrorEntityBuilder.create().setErrorCode(errorCode).setErrorMsg(errorMsg).setResCode(response.getPartIndex()).setResMsg(response.getBodyString()).setException(response.getReason()).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
            }
            JSONObject responseJson = new JSONObject(bodyString);
            if (!imageUploadRequest.isSecure() && this.uploadType != UploadTypes.UploadType.VIDEO_UPLOAD && this.uploadType != UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                // Non-secure image parts must have the part index as the first entry of
                // uploaded_part_num_list. For example, [3] confirms part 3, while [] or [2] gives
                // code 16.
                List uploadedPartList = JSONFormatUtils.fromJson2List(responseJson.optString("uploaded_part_num_list"), Integer.class);
                if (NullSafeOps.safeListSize(uploadedPartList) <= 0 || UnboxGuard.unboxInteger((Integer) NullSafeOps.safeListGet(uploadedPartList, 0)) != partIndex) {
                    Logger.i("Galerie.Upload.BaseTask", "uploadPart fail, list error, partIndex:" + partIndex + "&& response is:" + responseString + "&& response body string is:" + bodyString);
                    return new Pair<>(false, UploadErrorEntityBuilder.create().setErrorCode(16).setErrorMsg("Big File Part Fail").setResCode(response.getPartIndex()).setResMsg(response.getBodyString()).setException(response.getReason()).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
                }
            } else if (responseJson.optInt("uploaded_part_num", -1) != partIndex) {
                Logger.i("Galerie.Upload.BaseTask", "uploadPart fail, part index error, partIndex:" + partIndex + "&& response is:" + responseString + "&& response body string is:" + bodyString);
                return new Pair<>(false, UploadErrorEntityBuilder.create().setErrorCode(16).setErrorMsg("Big File Part Fail").setResCode(response.getPartIndex()).setResMsg(response.getBodyString()).setException(response.getReason()).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
            }
        } catch (JSONException e) {
            Logger.e("Galerie.Upload.BaseTask", "uploadPart.json error:" + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + bodyString);
            // A malformed body is code 8 and counts as a failed part, so uploadParts retries it
            // like any other failure.
            return new Pair<>(false, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Big File Part JSONException").setResCode(response.getPartIndex()).setResMsg(response.getBodyString()).setException(e).setStatusMsg(url).setPreResolveIps(preResolveIps).build());
        }
        Logger.i("Galerie.Upload.BaseTask", "uploadPart success, partIndex: %d", Integer.valueOf(partIndex));
        return new Pair<>(true, this.defaultResult);
    }
}
