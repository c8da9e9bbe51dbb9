/*
 * Runs one blocking multipart or resumable upload over an OkHttp client and turns the outcome into
 * an UploadResponse. upload first parses the media type. buildRequest then assembles the body: a
 * file, an in-memory part or raw data, optionally speed limited, or a JSON tag for resumable
 * uploads. The call is executed and buildResult maps the HTTP response. The created Call is kept
 * in a field so cancel can abort it; before upload has created it, cancel does nothing.
 */
package com.valdanor.pinduoduo.upload.body;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.upload.UploadClientFactory;
import com.valdanor.pinduoduo.upload.task.ProgressListener;
import com.valdanor.pinduoduo.upload.task.Task;
import com.valdanor.pinduoduo.upload.task.TransferErrors;
import com.valdanor.pinduoduo.upload.request.UploadRequest;
import com.valdanor.pinduoduo.upload.request.UploadResponse;
import com.valdanor.pinduoduo.upload.part.UploadPart;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class UploadCall implements Task {

    private final OkHttpClient request;
    private final UploadRequest params;
    /**
     * Set by upload each time it builds a request and null until then, which is why cancel checks
     * it.
     */
    private Call call;
    /**
     * Optional per-call settings; only the "speedLimit" entry is read, and it is parsed as a
     * decimal string.
     */
    private Map<String, String> extras;

    UploadCall(OkHttpClient request, UploadRequest params, Map<String, String> extras) {
        this.request = request;
        this.params = params;
        this.extras = extras;
    }

    /**
     * Query params become plain form fields, then the payload is chosen. For non-resumable
     * uploads, a file name wins over an UploadPart, which wins over raw data. Every body is
     * wrapped in ProgressRequestBody so progress reaches the listener.
     */
    private Request buildRequest(MediaType mediaType, UploadRequest params, ProgressListener listener) {
        Request.Builder requestBuilder;
        ProgressRequestBody progressRequestBody;

        MultipartBody.Builder builderPost = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Map<String, String> queryParams = params.getQueryParams();
        if (queryParams != null) {
            for (Map.Entry<String, String> e: queryParams.entrySet()) {
                String name = e.getKey();
                String value = e.getValue();
                // Entries with a null or empty name or value are skipped rather than sent as blank
                // fields.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                    builderPost.addFormDataPart(name, value);
                }
            }
        }

        if (!params.isResumable()) {
            // form data
            RequestBody fileBody;
            if (!TextUtils.isEmpty(params.getFileName())) {
                long speedLimit = 0;
                // A null extras map or a missing key leaves the plain file body.
                if (extras != null && null != NullSafeOps.safeMapGet(extras, "speedLimit")) {
                    try {
                        // The value is cast to String. A non-numeric string or a non-String value
                        // throws here and is logged, and speedLimit stays 0, which
                        // isValidSpeedLimit rejects; so "abc" falls back to an unthrottled body.
                        speedLimit = Long.parseLong((String) NullSafeOps.safeMapGet(extras, "speedLimit"));
                    } catch (Exception e) {
                        Logger.i("UploadCaller", e.toString());
                    }
                    // Throttling needs both the switch from UploadClientFactory and a limit in
                    // range; if either fails, a normal RequestBody is used.
                    fileBody = (UploadClientFactory.isSpeedLimitEnabled()
                            && isValidSpeedLimit(speedLimit)) ? new SpeedLimitRequestBody(mediaType, new File(params.getFileName()), speedLimit) : RequestBody
                            .create(mediaType, new File(params.getFileName()));
                } else {
                    fileBody = RequestBody.create(mediaType, new File(params.getFileName()));
                }
            } else {

                // With no file name, a provided UploadPart is sent through PartRequestBody, and
                // the speed limit is not applied to it.
                UploadPart part = params.getPart();
                if (part != null) {
                    fileBody = new PartRequestBody(mediaType, part);
                } else {
                    // Same speed-limit parsing and fallback as the file branch, but applied to
                    // params.getData().
                    long speedLimit = 0;
                    if (extras !=  null && null != NullSafeOps.safeMapGet(extras, "speedLimit")) {
                        try {
                            speedLimit = Long.parseLong((String) NullSafeOps.safeMapGet(extras, "speedLimit"));
                        } catch (Exception e) {
                            Logger.i("UploadCaller", e.toString());
                        }
                        fileBody = (UploadClientFactory.isSpeedLimitEnabled()
                                && isValidSpeedLimit(speedLimit)) ? new SpeedLimitRequestBody(mediaType, params.getData(), speedLimit) : RequestBody.create(mediaType, params.getData());
                    } else {
                        fileBody = RequestBody.create(mediaType, params.getData());
                    }
                }
            }

            // The payload is added as one form part named by the object key, after the query
            // fields.
            builderPost.addFormDataPart(params.getObjectKey(),
                    params.getContentType(), fileBody);
            MultipartBody body = builderPost.build();
            // 封装回调
            progressRequestBody = new ProgressRequestBody(body, listener);
        } else {
            String tag = params.getTag();
            // Resumable uploads send only the tag as the body, defaulting to an empty JSON object
            // when the tag is null or empty.
            String json = TextUtils.isEmpty(tag) ? "{}" : tag;
            RequestBody file = RequestBody.create(mediaType, json);
            progressRequestBody = new ProgressRequestBody(file, listener);
        }

        requestBuilder = new Request.Builder().url(params.getUrl())
                .post(progressRequestBody);

        // Multi-valued headers are not sent as HTTP headers; they go into an Options tag as IPs to
        // pre-resolve.
        HashMap<String, List<String>> headers = params.getMultiHeaders();
        if (headers != null) {
            Options options = new Options();
            options.setPreResolveIps(headers);
            requestBuilder.tag(Options.class, options);
        }

        // Form fields are sent as request headers; getFormFields must not return null, since
        // isEmpty is called on it directly.
        if (!params.getFormFields().isEmpty()) {
            requestBuilder.headers(Headers.of(params.getFormFields()));
        }

        return requestBuilder.build();
    }

    /**
     * totalCost carries the byte count from the progress listener; the duration comes from the
     * response's send and receive timestamps.
     */
    private UploadResponse buildResult(final long totalCost, Response response) {
        if (response == null) {
            return UploadResponse.Builder.create()
                    .setUrl(params.getUrl())
                    .setErrorCode(TransferErrors.ErrorCode.kECOther.getCode())
                    .setReason(new NullPointerException("okhttp response is null"))
                    .setFilepath(params.getFileName()).build();
        } else {
            UploadResponse.Builder builder = UploadResponse.Builder.create()
                    .setUrl(params.getUrl())
                    .setFilepath(params.getContentType());

            Headers headers = response.headers();
            if (headers != null) {
                // Each name is visited once and Headers.get returns the last value for it, so a
                // repeated header keeps only one value.
                for (String name : headers.names()) {
                    builder.putHeader(name, headers.get(name));
                }
            }

            builder.setPartIndex(response.code());


            int error;
            // Any 2xx code counts as success; any other code, such as 404, becomes the error code
            // itself, with a reason carrying the code and message.
            if (response.isSuccessful()) {
                error = TransferErrors.ErrorCode.kECOK.getCode();
            } else {
                error = response.code();
                IllegalStateException reason = new IllegalStateException("http code:"
                        + response.code() + ", " + response.message());
                builder.setReason(reason);

            }

            builder.setErrorCode(error);

            if (response.body() != null) {
                try {
                    // string() reads and consumes the body; if reading fails, the error is printed
                    // and the response is still returned without a body string.
                    builder.setBodyString(response.body().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // For a request sent at 1000 ms and answered at 1250 ms, the total cost set here is
            // 250.
            builder.setUploadedSize(totalCost).setTotalCost(response.receivedResponseAtMillis() - response.sentRequestAtMillis());
            return builder.build();
        }
    }

    @Override
    public Object execute(ProgressListener listener) {
        return upload(listener);
    }

    @Override
    public void cancel() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Returns an error response without any network call when the media type can't be parsed. An
     * IOException during execution, including one caused by cancel, becomes an error response
     * instead of being thrown.
     */
    public UploadResponse upload(ProgressListener lis) {
        MediaType mediaType = null;
        if (params.getPath() != null) {
            try {
                // MediaType.parse can return null for a malformed string; the null check below
                // handles that case as well as anything thrown here.
                mediaType = MediaType.parse(params.getPath());
            } catch (Throwable e) {
                Logger.e("UploadCaller", " execute mediaType has problem %s", NullSafeOps.safeThrowableMessage(e));
            }
        }
        if (mediaType == null) {
            return UploadResponse.Builder.create()
                    .setUrl(params.getUrl())
                    .setErrorCode(TransferErrors.ErrorCode.kECLocalInvalidParam.getCode())
                    .setReason(new IllegalArgumentException("unknown media type type: " + params.getPath()))
                    .setFilepath(params.getContentType()).build();
        }

        ForwardingProgressListener listener = new ForwardingProgressListener(lis);
        Request httpRequest = buildRequest(mediaType, params, listener);
        // Stored in the field before the blocking execute, so cancel called from another thread
        // reaches this call.
        call = request.newCall(httpRequest);

        if (call != null) {
            try {
                Response execute = call.execute();
                UploadResponse uploadResponse = buildResult(listener.getCurrentBytes(), execute);
                // Closed only after buildResult has read the body, since closing first would leave
                // the body unreadable.
                execute.close();
                return uploadResponse;
            } catch (IOException e) {
                return UploadResponse.Builder.create()
                        .setUrl(params.getUrl())
                        .setFilepath(params.getFileName())
                        .setErrorCode(TransferErrors.ErrorCode.kECLocalInvalidParam.getCode())
                        .setReason(e)
                        .setFilepath(params.getContentType()).build();
            }
        } else {
            return UploadResponse.Builder.create()
                    .setUrl(params.getUrl())
                    .setFilepath(params.getFileName())
                    .setErrorCode(TransferErrors.ErrorCode.kECOther.getCode())
                    .setReason(new IllegalStateException("okcall is null, forbidden"))
                    .setFilepath(params.getContentType()).build();
        }
    }

    /**
     * Accepts values from 1 to 102399 inclusive. 51200 passes, while 0, negatives and 102400 fall
     * back to an unthrottled body.
     */
    public boolean isValidSpeedLimit(long speedLimit) {
        return speedLimit > 0 && speedLimit < 100 * 1024;
    }

}
