/*
 * Fetches image bytes from a CDN over OkHttp, either blocking through requestBytes or
 * asynchronously through onPrepare. Both first rewrite the URL with replaceH3Domain, then build a
 * request carrying business-info tags and headers. Each call runs on a copy of the shared client
 * with its own CdnEventListener, and that listener's metrics go back to the options or the fetch
 * attempt once the call ends. The instance keeps the latest Call and ResponseBody between calls: a
 * new request closes the previous body, reset closes it, and release cancels the latest call.
 * Status codes of 400 or more become UnexpectedCodeException.
 */
package com.valdanor.pinduoduo.glide.cdn;

import android.util.Pair;

import com.bumptech.glide.fork.ForkOptions;
import com.bumptech.glide.load.callback.StringCallback;
import com.valdanor.basiccomponent.cdn.DataCallback;
import com.valdanor.basiccomponent.cdn.DataFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnEventListener;
import com.valdanor.basiccomponent.cdn.monitor.CdnNetMetrics;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.config.ImageConfigManager;
import com.valdanor.pinduoduo.http.error.UnexpectedCodeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CdnDataFetcher implements CdnRequestHandler {
    private final String url;
    private Call call;

    private ResponseBody responseBody;
    /**
     * Only requestBytes clears this flag; reset and onPrepare close the body without touching it.
     */
    private boolean bodyOpen = false;
    /**
     * Incremented before execute, so when the next requestBytes call closes the old body, the log
     * shows the count of the request that opened it.
     */
    private int fetchedCount = 0;

    public CdnDataFetcher(String url) {
        this.url = url;
    }

    /**
     * Headers are added in this order: User-Agent, then legacy headers, then option headers.
     * Request.Builder.header replaces an earlier value of the same name, so the later source wins;
     * an option header named User-Agent overrides the cache key value. Entries with a null key or
     * value are skipped, and with null options only the first two sources apply.
     */
    private void addHeaders(Request.Builder requestBuilder, CdnRequestOptions cdnRequestOptions) {
        requestBuilder.header("User-Agent", BusinessProxy.getCacheKey());
        Map<String, String> legacyHeaders = BusinessProxy.getLegacyHeaders();
        if (legacyHeaders != null && NullSafeOps.safeMapSize(legacyHeaders) > 0) {
            for (Map.Entry<String, String> entry : legacyHeaders.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                if (key != null && value != null) {
                    requestBuilder.header(key, value);
                }
            }
        }

        if (cdnRequestOptions == null) {
            return;
        }

        if (cdnRequestOptions.getHeaders() != null && NullSafeOps.safeMapSize(cdnRequestOptions.getHeaders()) > 0) {
            for (Map.Entry<String, String> entry : cdnRequestOptions.getHeaders().entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                if (key != null && value != null) {
                    requestBuilder.header(key, value);
                }
            }
        }
    }

    /**
     * OkHttp tags are keyed by class, so the business info goes in as a one-entry map under
     * Map.class and the load request under StringCallback.class. A null request adds no tags, and
     * a null business info skips only the map tag.
     */
    private void addBusinessInfo(Request.Builder httpRequestBuilder, StringCallback loadRequest) {
        if(loadRequest != null) {
            String businessInfo = loadRequest.getBizInfo();
            if (businessInfo != null) {
                Map<String, String> extraTagMap = new HashMap<>();
                NullSafeOps.safeMapPut(extraTagMap, "netlog_businessinfo", businessInfo);
                httpRequestBuilder.tag(Map.class, extraTagMap);
            }

            // attach the original load request
            httpRequestBuilder.tag(StringCallback.class, loadRequest);
        }
    }

    /**
     * Stores the constructor url, not the rewritten CDN url, in a StringCallback tag's requestUrl.
     */
    private void attachUrl(CdnRequestOptions cdnRequestOptions) {
        if(cdnRequestOptions == null){
            return;
        }

        if (cdnRequestOptions.tag instanceof StringCallback) {
            ((StringCallback) cdnRequestOptions.tag).requestUrl = this.url;
        }
    }

    @Override
    public Response request(String cdnUrl, CdnRequestOptions cdnRequestOptions) {
        return null;
    }

    @Override
    public byte[] requestBytes(String cdnUrl, CdnRequestOptions cdnRequestOptions) throws IOException {

        Pair<String, Boolean> replaceResult = ImageConfigManager.getInstance().replaceH3Domain(cdnUrl, cdnRequestOptions);
        final String replacedCdnUrl = replaceResult.first;

        // Closes the body left open by the previous requestBytes call, so a reused fetcher holds
        // at most one open body.
        if (responseBody != null && bodyOpen) {
            bodyOpen = false;
            responseBody.close();
            Logger.i("Image.CdnDataFetcher", "body close, corresponding fetchedCount:" + fetchedCount);
        }
        Request.Builder httpRequestBuilder = new Request.Builder().url(replacedCdnUrl);
        StringCallback originLoadRequest = null;
        // Only a StringCallback tag is treated as the originating load request; any other tag type leaves it
        // null and skips business info.
        if (cdnRequestOptions != null && cdnRequestOptions.tag instanceof StringCallback) {
            originLoadRequest = (StringCallback) cdnRequestOptions.tag;
        }
        addBusinessInfo(httpRequestBuilder, originLoadRequest);
        addHeaders(httpRequestBuilder, cdnRequestOptions);
        attachUrl(cdnRequestOptions);
        Request httpRequest = httpRequestBuilder.build();
        final CdnEventListener cdnEventListener = new CdnEventListener();
        // The per-call client copy lets the listener see only this call's events.
        call = OkHttpProvider.getInstance().getClient().newBuilder().eventListener(cdnEventListener).build().newCall(httpRequest);
        // statusCode stays 0 unless a response arrives, so the status check below dereferences
        // response only when one exists.
        int statusCode = 0;
        byte[] bytes = null;
        Response response = null;
        ++fetchedCount;
        try {
            response = call.execute();
            if (response != null) {
                responseBody = response.body();
                bodyOpen = true;
                statusCode = response.code();
            }

            if (responseBody != null) {
                // bytes() reads the whole body into memory; the body stays stored until the next
                // request or reset closes it.
                bytes = responseBody.bytes();
            }
        } finally {
            // Runs even when execute or the read throws, so the metrics reach the options on
            // failure too; the exception still propagates.
            if (cdnRequestOptions != null) {
                CdnNetMetrics cdnNetMetrics = cdnEventListener.getMetrics();
                cdnRequestOptions.setMonitor(cdnNetMetrics);
                cdnRequestOptions.addMonitor(cdnNetMetrics);
            }
        }


        // The check runs after the body is read. A 404 with a body throws and drops its bytes,
        // while any code below 400 returns the bytes, which are null when there was no body.
        if (statusCode >= 400) {
            throw new UnexpectedCodeException(statusCode, response.message());
        }
        return bytes;
    }

    @Override
    public void reset() {
        if (responseBody != null) {
            responseBody.close();
        }
    }

    @Override
    public void onPrepare(String cdnUrl, final DataFetcher.FetchAttempt attempt, final DataCallback callback) {

        Pair<String, Boolean> replaceResult = ImageConfigManager.getInstance().replaceH3Domain(cdnUrl, attempt.getOptions());
        final String replacedCdnUrl = replaceResult.first;

        // Clears the old body before the async request; onResponse later stores the new one from
        // OkHttp's callback thread.
        if (responseBody != null) {
            responseBody.close();
            responseBody = null;
        }

        Request.Builder httpRequestBuilder = new Request.Builder().url(replacedCdnUrl);
        CdnRequestOptions cdnRequestOptions = attempt.getOptions();
        StringCallback originLoadRequest = null;
        if (cdnRequestOptions != null && cdnRequestOptions.tag instanceof StringCallback) {
            originLoadRequest = (StringCallback) cdnRequestOptions.tag;
        }
        final StringCallback loadRequest = originLoadRequest;

        addBusinessInfo(httpRequestBuilder, loadRequest);
        addHeaders(httpRequestBuilder, cdnRequestOptions);
        attachUrl(cdnRequestOptions);
        Request httpRequest = httpRequestBuilder.build();
        final CdnEventListener cdnEventListener = new CdnEventListener();

        final boolean isGif = replacedCdnUrl.endsWith(".gif");
        final boolean isWebp = replacedCdnUrl.endsWith(".webp");
        // Progressive delivery needs the global switch, an animated format, and a known load
        // request whose downloadOnly and uniqueGifDecoder flags are both false.
        final boolean isProgressEnable = ForkOptions.getInstance().isProgressiveLoadEnabled() && (isGif || isWebp)
                && loadRequest != null && !loadRequest.downloadOnly && !loadRequest.uniqueGifDecoder;

        call = OkHttpProvider.getInstance().getClient().newBuilder().eventListener(cdnEventListener).build().newCall(httpRequest);
        // enqueue returns at once. OkHttp then calls exactly one of onFailure or onResponse, and
        // each sets the trace on the attempt before calling onComplete.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                attempt.setTrace(cdnEventListener.getMetrics());
                callback.onComplete(null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {

                byte[] bytes = null;
                Exception exception = null;
                int statusCode = 0;
                try {
                    if (response != null) {
                        responseBody = response.body();
                        bodyOpen = true;
                        statusCode = response.code();
                    }
                    if (responseBody != null) {
                        // Only bodies with a known length over 20480 bytes are streamed. An
                        // unknown length of -1 or a smaller body is read in one go by bytes(). For
                        // example, a 50000-byte GIF is read in chunks of at most 8192 bytes and
                        // copied out of the stream once at the end.
                        if (isProgressEnable && responseBody.contentLength() > 20480) {
                            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

                                Pair<Boolean, Integer> result = null;
                                int totalRead = 0;
                                boolean sendFrame = false;
                                int byteCount = 0;
                                final byte[] buffer = new byte[8192];
                                while ((byteCount = responseBody.source().read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, byteCount);
                                    // parse the header from the first chunk, then deliver the partial data once enough bytes have arrived
                                    totalRead = totalRead + byteCount;
                                    if (result == null) {
                                        // The modified Glide's webp/gif header parsers have no 3.7.0 counterpart: no partial frame is sent.
                                        result = new Pair<>(false, 0);
                                    }
                                    // Partial data is sent at most once, and only when the header
                                    // result allows it and more bytes than its threshold have been
                                    // read.
                                    if (!sendFrame && result.first && totalRead > result.second) {
                                        callback.onSuccess(outputStream.toByteArray());
                                        Logger.d("Image.CdnDataFetcher", "onReceiveFrameData, loadId:%d, totalRead:%d, result:%s", loadRequest.loadId, totalRead, result);
                                        sendFrame = true;
                                    }
                                }
                                bytes = outputStream.toByteArray();
                            }
                        } else {
                            bytes = responseBody.bytes();
                        }
                    }
                } catch (Exception e) {
                    // Read errors are kept rather than thrown, so the trace and onComplete below
                    // still run.
                    exception = e;
                }
                // An HTTP error replaces any read exception, and the bytes read so far are still
                // passed along with it.
                if (statusCode >= 400) {
                    exception = new UnexpectedCodeException(statusCode, response.message());
                }
                attempt.setTrace(cdnEventListener.getMetrics());
                callback.onComplete(bytes, exception);
            }
        });
    }

    @Override
    public void release() {
        // Cancels only the latest call; an enqueued call that is cancelled reports through
        // onFailure.
        if (call != null) {
            call.cancel();
        }
    }

}
