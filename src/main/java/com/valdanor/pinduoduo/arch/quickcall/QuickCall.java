/*
 * Builds and runs HTTP requests over OkHttp through a selected Call, with optional fast-web
 * routing, deadlines and main-thread delivery. Builder collects a Request and its Options. The
 * QuickCall constructor then ensures the request's RequestDetailModel tag has a trace id and picks
 * one Call: a web fast call, then a business API call, then a default client call. execute3 runs
 * that Call synchronously, and enqueue and enqueueWithoutCallback run it asynchronously, each
 * through the shared QuickCallClient recorder, which marks the record. MainCallback moves results
 * onto the main thread and stamps callback timing on that same record.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.util.CloseUtils;
import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.cookie.ModuleType;
import com.valdanor.pinduoduo.arch.quickcall.biz.QuickCallBizLogic;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.net_base.hera.model.ConnectProfile;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.net_base.hera.util.ThrowableUtils2;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;
import com.valdanor.pinduoduo.net_interface.NetInterfaceUtils;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Headers;

public class QuickCall {
    /**
     * Media types used by the Builder body setters: JSON bodies declare UTF-8, form bodies declare
     * no charset.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json;charset=utf-8");
    public static final MediaType formMediaType = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * Shared do-nothing callback: it is the Builder default and what enqueueWithoutCallback
     * installs, so the callback field starts out non-null.
     */
    private static final Callback<Void> noOpCallback = new Callback<Void>() {
        @Override
        public void onFailure(IOException e) {
        }

        @Override
        public void onResponse(HttpErrorResponse<Void> response) {

        }
    };
    private static final Gson gson = new Gson();
    /**
     * One recorder shared by every instance and given the shared Gson; all execute and enqueue
     * paths go through it, while download bypasses it.
     */
    private static final QuickCallClient callRecorder = new QuickCallClient(gson);
    private final Request request;
    private final boolean retryEnabled;
    private final boolean fastWebEnabled;
    private final long timeoutMillis;
    private final Options options;
    private final Call call;
    private Callback callback;
    /**
     * Main-thread handler handed to enqueueWithTimeout by both async entry points.
     */
    private final static PddHandler mainHandler = ThreadPool.getInstance().newMainHandler(ThreadBiz.Network);
    /**
     * Set to true by execute3 and to false by each enqueue method; read back through
     * isSynchronous.
     */
    private boolean synchronous = false;
    /**
     * Written by the caller thread when executeWithDeadline stops waiting; atomic so reads from
     * other threads see the latest value.
     */
    private AtomicBoolean timedOut = new AtomicBoolean(false);

    /**
     * Returns empty when the request has no RequestDetailModel tag. Because the constructor fills
     * in an empty id, a tagged record holds a non-empty id from construction onward.
     */
    private String getTraceId() {
        String traceId = "";
        Request request = this.request;

        if (request != null) {
            RequestDetailModel requestDetailModel = request.tag(RequestDetailModel.class);
            if (requestDetailModel != null) {
                traceId = requestDetailModel.traceId;
            }
        }

        return traceId;
    }

    private RequestDetailModel getRecord() {
        RequestDetailModel record = null;

        if (request != null) {
            record = request.tag(RequestDetailModel.class);
        }

        return record;
    }

    /**
     * Result is copied onto record.enableReportThisApi by the constructor; a null options counts
     * as disabled.
     */
    private boolean isOptionEnabled() {
        return options != null && options.isReportEnabled();
    }

    QuickCall(Builder builder) {
        this.request = builder.requestBuilder.build();
        this.retryEnabled = builder.allowRetry;
        this.fastWebEnabled = builder.fastWebEnabled;
        this.timeoutMillis = builder.timeoutMillis;
        // Keeps the object returned by options.copy(), not the builder's own instance.
        this.options = builder.options.copy();
        this.callback = builder.callback;

        RequestDetailModel record = null;
        if (this.request != null) {
            record = request.tag(RequestDetailModel.class);
        }

        String traceId = record != null ? record.traceId : "";

        // When no id was supplied, one is generated as "qctrue" plus a UUID string, cut to 32
        // characters. With a 32-character UUID the joined string is 38 long, so the cut keeps the
        // prefix and the first 26 UUID characters. isQcRequest marks records whose id was
        // generated here; MainCallback reads that flag.
        if (TextUtils.isEmpty(traceId)) {
            traceId = "qctrue" + StringUtil.get32UUID();
            if (traceId.length() > 32)
                traceId = traceId.substring(0, 32);

            if (record != null) {
                record.traceId = traceId;
                record.isQcRequest = true;
            }

            Logger.i("QuickCall", "TraceId:%s url:%s", traceId, request.url());
        }

        // Every tagged record, whether its id was supplied or generated, gets the report flag and
        // the deadline so the recorder can read them.
        if (record != null) {
            record.enableReportThisApi = isOptionEnabled();
            record.qcCustomTimeout = timeoutMillis;
        }

        // Call selection runs in order: web fast call, then business API call, then default
        // client. Each later tier runs only when the earlier one returned null.
        Call apiCall = null;
        // 当浏览器发起FastWeb请求时，走WebFastCall
        if (TextUtils.equals(options.getExtension("extension_module_type"),
                ModuleType.WEB.toString()) && fastWebEnabled
        ) {
            // Only this fast-web request gets a fresh FastWebDetailModel tag; the fallback tiers
            // use the original request without it.
            Request fastWebRequest = request.newBuilder()
                    .tag(FastWebDetailModel.class, new FastWebDetailModel())
                    .build();
            apiCall = QuickCallBizLogic.getInstance().getWebfastCall(fastWebRequest, options);
            if (apiCall == null) {
                Logger.e("QuickCall", "webfastCall is null! use default");
            }
        }
        if (apiCall == null) {
            apiCall = QuickCallBizLogic.getInstance().getApiCall(request, options);
        }

        // 以上均未得到Call时，兜底使用默认Call
        if (apiCall == null) {
            Logger.w("QuickCall", "use DefaultCall");
            // Fully qualified because the unqualified QuickCallClient name here refers to the
            // same-package class used for callRecorder.
            apiCall = com.valdanor.pinduoduo.arch.quickcall.biz.QuickCallClient.getInstance().newCall(request, options);
        }

        this.call = apiCall;

    }

    /**
     * Log tag of the form "path | traceId"; for example, path /api/x with id abc gives "/api/x |
     * abc".
     */
    private String getLogTag() {
        return (request != null && request.url() != null ? request.url().encodedPath() : "") + " | " + getTraceId();
    }

    /**
     * Differs from newBuilder only in three option values: the sdk flag off, needCmt on, and
     * policy 3 in place of the Builder default of 1.
     */
    public static Builder newWebBuilder(String url) {
        return new Builder()
                .setUrl(url)
                .setCheckHostEnabled(false)
                .setFollowRedirectsLegacy(true)
                .setRetryCount(3);
    }

    public static Builder newBuilder(String url) {
        return new Builder()
                .setUrl(url);
    }

    public String getUrl() {
        return request != null && request.url() != null ? request.url().toString() : "";
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public boolean isTimedOut() {
        return timedOut.get();
    }

    /**
     * Public, so code outside this class can also mark the call; each change is logged.
     */
    public void setTimedOut(boolean hasTimeout) {
        timedOut.set(hasTimeout);
        Logger.i("QuickCall", "setHasTimeout:%s", hasTimeout);
    }

    /**
     * Seeds a Builder from this call's built request and settings; enqueue stores one for backup
     * retry.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * With no deadline, the call runs on the caller thread. Otherwise it runs on
     * QuickCallExecutor's pool while the caller waits on a latch for at most timeoutMillis. The
     * one-element arrays carry the result and the exception out of the anonymous Runnable.
     * countDown happening before await returns makes their writes visible to the caller.
     */
    private <T> HttpErrorResponse<T> executeWithDeadline(final Type type) throws IOException {
        final CountDownLatch latch = new CountDownLatch(1);
        String traceId = getTraceId();
        final HttpErrorResponse<T>[] holder = new HttpErrorResponse[1];
        holder[0] = null;
        final IOException[] errors = new IOException[1];
        final RequestDetailModel record = getRecord();
        // A value of zero or less means no deadline; this path returns directly and skips the
        // markResponse and markRequestEnd calls below.
        if (timeoutMillis <= 0) {
            return callRecorder.execute(call, type, this, record);
        }
        // 在线程池中执行请求，当前线程最多等待timeoutMillis毫秒
        QuickCallExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    holder[0] = callRecorder.execute(call, type, QuickCall.this, record);
                    String url = request.url() != null ? request.url().toString() : "";
                    long costTime = System.currentTimeMillis() - start;
                    Logger.i("QuickCall", "url:%s cost:%d", url, costTime);
                    latch.countDown();
                } catch (IOException e) {
                    errors[0] = e;
                    latch.countDown();
                }
            }
        });

        HttpErrorResponse<T> errorResponse = null;
        try {
            // Example: with timeoutMillis 3000 and a request that needs 5000 ms, await returns
            // false after 3000 and timedOut becomes true. holder[0] is still null, so the record
            // is marked with code 0 and null is returned while the worker keeps running.
            boolean await = latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            setTimedOut(!await);
            errorResponse = holder[0];
            // A worker IOException is marked as code -1 with its description, the request is
            // ended, and the exception is rethrown on the caller thread.
            if (errors[0] != null) {
                QuickCallClient.markResponse(record, -1, ThrowableUtils2.describeThrowable(errors[0]), null);
                QuickCallClient.markRequestEnd(record);
                throw errors[0];
            }
        } catch (InterruptedException e) {
            Logger.e("QuickCall", "e:" + e.getMessage());
        }

        QuickCallClient.markResponse(record, errorResponse != null ? errorResponse.getCode() : 0, "", errorResponse);
        QuickCallClient.markRequestEnd(record);
        return errorResponse;
    }

    /**
     * Synchronous entry: it reports the start, then turns clazz into a canonical Type for parsing.
     * Fast-web web-module calls go to executeSync, where this class applies no deadline; every
     * other call goes through executeWithDeadline, so timeoutMillis applies only to those.
     */
    public <T> HttpErrorResponse<T> execute3(Class<T> clazz) throws IOException {
        NetInterfaceUtils.report(1, getLogTag());
        NetInterfaceUtils.reset();
        synchronous = true;

        if (TextUtils.equals(options.getExtension("extension_module_type"),
                ModuleType.WEB.toString()) && fastWebEnabled) {
            return callRecorder.executeSync(call, $Gson$Types.canonicalize(clazz));
        } else {
            return executeWithDeadline($Gson$Types.canonicalize(clazz));
        }
    }

    public <T> void enqueue(Callback<T> callback) {
        NetInterfaceUtils.report(1, getLogTag());
        // The null check runs after report but still resets NetInterfaceUtils before throwing, so
        // each report is followed by a reset.
        if (callback == null) {
            NetInterfaceUtils.reset();
            throw new NullPointerException("callback == null");
        }
        synchronous = false;
        this.callback = callback;
        NetInterfaceUtils.reset();
        if (TextUtils.equals(options.getExtension("extension_module_type"),
                ModuleType.WEB.toString()) && fastWebEnabled) {
            // Backup retry is recorded only when all of these hold: the lite AB flag is on, the
            // path ends in .html, there is no deadline, the trace id is non-empty, and the call
            // has a FastWebDetailModel that is not itself marked as a backup retry. The saved
            // Builder lets another request be rebuilt from this one.
            boolean enableBackupRetryRequestAb = QuickCallBizLogic.getInstance()
                    .getLiteAb("ab_enable_backup_retry_request_62200", false);
            if (enableBackupRetryRequestAb) {
                String path = UrlUtils2.getPath(getUrl());
                if (path.endsWith(".html")) {
                    // 备份重试功能只支持.html走FastWeb链路的请求
                    String traceId = getTraceId();
                    FastWebDetailModel fastWebDetail = FastWebRequestMonitor.fromCall(call);
                    // 只有当前不是备份重试请求且QuickCall未设置超时时间的情况下,才需要记录并对该请求进行备份重试
                    if (timeoutMillis <= 0 && !TextUtils.isEmpty(traceId)
                            && fastWebDetail != null && !fastWebDetail.isBackupRetryRequest) {
                        FastWebBackupRecorder.recordBackup(traceId, fastWebDetail.hasCallbackThisRequest, this.toBuilder());
                    }
                }
            }
            // Fast-web calls are enqueued without the deadline, main handler or record; other
            // calls get all three.
            callRecorder.enqueue(call, retryEnabled, callback);
        } else {
            callRecorder.enqueueWithTimeout(call, this, retryEnabled, callback, mainHandler, timeoutMillis, getRecord());
        }
    }

    /**
     * Fire-and-forget variant: it installs noOpCallback and always passes false for retry, unlike
     * enqueue, which passes retryEnabled. On the fast-web path it stamps callStartTs itself before
     * enqueueing.
     */
    public void enqueueWithoutCallback() {
        NetInterfaceUtils.report(1, getLogTag());
        synchronous = false;
        this.callback = noOpCallback;
        NetInterfaceUtils.reset();
        if (TextUtils.equals(options.getExtension("extension_module_type"),
                ModuleType.WEB.toString()) && fastWebEnabled) {
            FastWebDetailModel clientDetail = FastWebRequestMonitor.fromCall(call);
            if (clientDetail != null) {
                clientDetail.callStartTs = SystemClock.elapsedRealtime();
            }
            callRecorder.enqueue(call, false, noOpCallback);
        } else {
            callRecorder.enqueueWithTimeout(call, this, false, noOpCallback, mainHandler, timeoutMillis, getRecord());
        }
    }


    /**
     * Streams the body to file through the Call's own enqueue, bypassing callRecorder, so this
     * class does no record marking or timeout handling for it.
     */
    @Deprecated
    public void download(final File file, final ProgressCallback callback) {
        if (callback == null || file == null) {
            throw new NullPointerException();
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call okHttpCall, final IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Sink bufferedSink = null;
                // 写入完成前出错时才需要静默关闭
                boolean closeSinkQuietly = true;
                try {
                    // Non-success statuses reach the same catch as I/O errors, so onFailure
                    // reports both.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected response: " + response.toString());
                    }
                    // Can be -1 when the length is unknown; it is passed unchanged as the max of
                    // every progress call.
                    final long contentLength = response.body().contentLength();
                    bufferedSink = new ForwardingSink(Okio.sink(file)) {
                        long bytesWritten = 0;

                        @Override
                        public void write(Buffer source, long byteCount) throws IOException {
                            super.write(source, byteCount);
                            bytesWritten += byteCount;
                            callback.onProgress(bytesWritten, contentLength);
                        }
                    };

                    response.body().source().readAll(bufferedSink);
                    // Cleared before close, so an exception thrown by close itself reaches
                    // onFailure and the finally block does not close the sink again.
                    closeSinkQuietly = false;
                    bufferedSink.close();
                    callback.onDownloaded(file);
                } catch (IOException e) {
                    callback.onFailure(e);
                } finally {
                    // The response is closed on every path, success or failure.
                    response.close();
                    if (closeSinkQuietly) {
                        CloseUtils.closeQuietly(bufferedSink);
                    }
                }
            }
        });
    }

    public void cancel() {
        call.cancel();
    }

    public Request getRawRequest() {
        return call.request();
    }

    /**
     * Reads the sdk flag that setCheckHostEnabled writes; true by default, false for
     * newWebBuilder.
     */
    public boolean isNetLogEnabled() {
        return options.isSdk();
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    /**
     * Each constant carries a lowercase string returned by getValue.
     */
    public enum FastWebType {
        FAST_WEB_TRUE("fast_web_true"),
        FAST_WEB_FALSE("fast_web_false");
        private String value;

        FastWebType(String type) {
            this.value = type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Each constant carries a lowercase string returned by getValue.
     */
    public enum MultiActiveType {
        WEB_MULTI_ACTIVE_TRUE("web_multi_active_true"),
        WEB_MULTI_ACTIVE_FALSE("web_multi_active_false");
        private String value;

        MultiActiveType(String type) {
            this.value = type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Asynchronous result interface, implemented by noOpCallback and MainCallback.
     */
    public interface Callback<T> {
        void onFailure(IOException e);

        void onResponse(HttpErrorResponse<T> response);
    }

    /**
     * Used by download: onProgress after each written chunk, then onDownloaded once the file is
     * closed, or onFailure instead.
     */
    public interface ProgressCallback {
        void onFailure(IOException e);

        void onProgress(long progress, long max);

        void onDownloaded(File file);
    }

    /**
     * Body that carries only a content type and a length; source() throws, so it fits only where
     * those two values are read and never the bytes.
     */
    public static class FixedResponseBody extends ResponseBody {

        private final MediaType contentType;
        private final long contentLength;

        public FixedResponseBody(MediaType contentType, long contentLength) {
            this.contentType = contentType;
            this.contentLength = contentLength;
        }

        @Override
        public MediaType contentType() {
            return this.contentType;
        }

        @Override
        public long contentLength() {
            return this.contentLength;
        }

        @Override
        public BufferedSource source() {
            throw new UnsupportedOperationException("Opening a transformed body is forbidden.");
        }
    }

    /**
     * Collects request and option settings; the package-visible fields are read by the QuickCall
     * constructor.
     */
    public static class Builder {
        final Request.Builder requestBuilder;
        String url;
        /**
         * Zero means no deadline; executeWithDeadline and the backup check in enqueue treat any
         * value of zero or less the same way.
         */
        long timeoutMillis = 0;
        boolean allowRetry = true;
        boolean fastWebEnabled = false;
        private final Options options;
        /**
         * Carried into QuickCall.callback; the enqueue methods replace it.
         */
        final Callback callback;

        /**
         * Tags the request with a fresh RequestDetailModel, this Options instance and a
         * ConnectProfile. Since the tag holds this same Options object, later setter calls on this
         * builder are also seen through the request's Options tag.
         */
        public Builder() {
            options = new Options();
            options.setSdk(true);
            options.setPolicy(1);
            options.setNeedCmt(false);
            callback = QuickCall.noOpCallback;
            requestBuilder = new Request.Builder()
                    .tag(RequestDetailModel.class, new RequestDetailModel())
                    .tag(Options.class, options)
                    .tag(ConnectProfile.class, new ConnectProfile());
        }

        /**
         * Options is rawCall's own instance, not a copy, so setters on this builder also change
         * the options that rawCall reads.
         */
        Builder(QuickCall rawCall) {
            requestBuilder = rawCall.request.newBuilder();
            this.allowRetry = rawCall.retryEnabled;
            this.fastWebEnabled = rawCall.fastWebEnabled;
            this.options = rawCall.options;
            this.timeoutMillis = rawCall.timeoutMillis;
            this.callback = rawCall.callback;
        }

        public Builder setRetryEnabled(boolean allow) {
            this.allowRetry = allow;
            return this;
        }

        public Builder setTimeout(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Builder setAutoAddCommonHeader(boolean autoAdd) {
            if (autoAdd) {
                options.addExtension("extension_auto_add_common_header", "true");
            } else {
                options.addExtension("extension_auto_add_common_header", "false");
            }
            return this;
        }

        public Builder setHeaders(HashMap<String, List<String>> headers) {
            options.setPreResolveIps(headers);
            return this;
        }

        public QuickCall build() {
            return new QuickCall(this);
        }

        public Builder addHeader(String name, String value) {
            options.addExtension(name, value);
            return this;
        }

        /**
         * Replaces the default record; the QuickCall constructor fills in its traceId if it is
         * empty and sets its report flag and deadline.
         */
        public Builder setRecord(RequestDetailModel record) {
            this.requestBuilder.tag(RequestDetailModel.class, record);
            return this;
        }

        public Builder setUrl(String url) {
            this.requestBuilder.url(url);
            this.url = url;
            return this;
        }

        public Builder addQueryParameter(String name, String value) {
            requestBuilder.header(name, value);
            return this;
        }

        public Builder addFormParameter(String name, String value) {
            requestBuilder.addHeader(name, value);
            return this;
        }

        public Builder setQueryParams(Map<String, String> params) {
            requestBuilder.headers(Headers.of(params));
            return this;
        }

        /**
         * Switches the method to GET, which drops any body set earlier.
         */
        public Builder clearBody() {
            requestBuilder.get();
            return this;
        }

        public Builder setJsonString(String jsonString) {
            return setRequestBody(RequestBody.create(jsonMediaType, jsonString));
        }

        public Builder setJsonMap(Map<String, String> params) {
            return setRequestBody(RequestBody.create(jsonMediaType, gson.toJson(params)));
        }

        public Builder setFormBody(String body) {
            return setRequestBody(RequestBody.create(formMediaType, body));
        }

        /**
         * Every body setter ends here and makes the request a POST with that body; the last setter
         * called wins.
         */
        public Builder setRequestBody(RequestBody body) {
            requestBuilder.post(body);
            return this;
        }

        public Builder addFormPart(String name, RequestBody requestBody) {
            requestBuilder.method(name, requestBody);
            return this;
        }

        public Builder setMaxRetries(int retries) {
            options.setRetryCnt(retries);
            return this;
        }

        /**
         * Fires the business event hook before attaching the tag, which OkHttp keys by
         * Object.class.
         */
        public Builder setTag(Object tag) {
            QuickCallBizLogic.getInstance().onEvent(tag);
            requestBuilder.tag(tag);
            return this;
        }

        public <T> Builder putTag(Class<? super T> type, T tag) {
            QuickCallBizLogic.getInstance().onEvent(tag);
            requestBuilder.tag(type, tag);
            return this;
        }

        public Builder setCheckHostEnabled(boolean enabled) {
            options.setSdk(enabled);
            return this;
        }

        @Deprecated
        public Builder setFollowRedirectsLegacy(boolean followRedirects) {
            return setFollowRedirects(followRedirects);
        }

        public Builder setFollowRedirects(boolean followRedirects) {
            options.setNeedCmt(followRedirects);
            return this;
        }

        public Builder setAffiliatedMonitor(boolean enable) {
            options.addExtension("extension_need_affiliated_monitor", enable ? "true" : "false");
            return this;
        }

        /**
         * Writes the options policy, which the no-argument Builder starts at 1.
         */
        public Builder setRetryCount(int retryCount) {
            options.setPolicy(retryCount);
            return this;
        }
    }

    /**
     * Wraps a Callback so delivery happens on the main thread. The first timestamp is taken on the
     * delivering thread before posting and the next ones inside the posted runnable, so their gap
     * is the main-thread queue delay. markRequestEnd runs after the wrapped callback returns.
     */
    static class MainCallback<T> implements Callback<T> {
        private final Callback<T> callback;
        private final static PddHandler mainHandler = ThreadPool.getInstance().newMainHandler(ThreadBiz.Network);
        private final RequestDetailModel record;

        MainCallback(Callback<T> callback, RequestDetailModel record) {
            this.callback = callback;
            this.record = record;
        }

        @Override
        public void onFailure(final IOException e) {
            if (record != null) {
                record.handleRespBeforeQcCallbackTs = SystemClock.elapsedRealtime();
            }
            mainHandler.post("Quickcall#MainCallback#onFailure", new NoLogRunnable() {
                @Override
                public void run() {
                    if (record != null) {
                        record.handleRespRealQcCallbackTs = SystemClock.elapsedRealtime();
                        record.handleRespQcApiEndTs = SystemClock.elapsedRealtime();
                        // isQcRequest is set only when the QuickCall constructor generated the
                        // trace id; only then does the QuickCall end time also become the overall
                        // API end time.
                        if (record.isQcRequest) {
                            record.handleRespApiEndTs = record.handleRespQcApiEndTs;
                        }
                        record.qcCallbackOnMain = true;
                        record.callbackStartTs = SystemClock.elapsedRealtime();
                    }
                    // With a null wrapped callback the record still gets its timestamps and its
                    // request-end mark.
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    QuickCallClient.markRequestEnd(record);
                }
            });
        }

        @Override
        public void onResponse(final HttpErrorResponse<T> response) {
            if (record != null) {
                record.handleRespBeforeQcCallbackTs = SystemClock.elapsedRealtime();
            }
            mainHandler.post("Quickcall#MainCallback#onResponse", new NoLogRunnable() {
                @Override
                public void run() {
                    if (record != null) {
                        record.handleRespRealQcCallbackTs = SystemClock.elapsedRealtime();
                        record.handleRespQcApiEndTs = SystemClock.elapsedRealtime();
                        if (record.isQcRequest) {
                            record.handleRespApiEndTs = record.handleRespQcApiEndTs;
                        }
                        record.callbackStartTs = SystemClock.elapsedRealtime();
                        record.qcCallbackOnMain = true;
                    }
                    if (callback != null) {
                        callback.onResponse(response);
                    }
                    QuickCallClient.markRequestEnd(record);
                }
            });
        }
    }
}
