/*
 * Adapts an OkDownload connection onto a CDN fetch. Headers and request params collect in one
 * CdnRequestOptions until execute() passes them, with the URL, to the CdnClient, whose fetch task
 * returns an OkHttp Response that the response getters read. Calls follow OkDownload's order:
 * configure, execute(), read, then release(). Before execute() or after release(), the code and
 * stream getters throw and the header and redirect getters return null. After every execute(),
 * whether it succeeds or fails, host names from the recorded network metrics are copied into the
 * optional connection info.
 */
package com.valdanor.basiccomponent.iris.connection;

import calnetec.core.c.c;
import com.liulishuo.okdownload.RedirectUtil;
import com.liulishuo.okdownload.core.connection.DownloadConnection;

import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.basiccomponent.cdn.DataFetchTask;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnNetMetrics;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.LazyAbHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @Description Cdn请求器
 */
public class CdnConnection implements DownloadConnection, DownloadConnection.Connected  {

    /**
     * When this flag is enabled, getRedirectLocation reports no redirect at all.
     */
    private static final LazyAbHelper notUseRedirectUrlAb = new LazyAbHelper("ab_not_use_redirect_url_when_after_cdn_72400", false, true);

    /**
     * Filled by addHeader, setRequestMethod and putRequestProperty before execute(), then handed
     * to the fetch task. CdnExecutor reads its headers and its "method" and
     * "IRIS_SUPPORT_SPEEDLIMIT" params.
     */
    private final CdnRequestOptions requestParams = new CdnRequestOptions();

    private final CdnClient cdnClient;
    private final String url;
    /**
     * May be null; when present, its a field receives the URL in the constructor and its b field
     * receives the collected domain list.
     */
    private final c connectionInfo;

    /**
     * Set by execute() and cleared by release(); null means the connection has not run yet or has
     * already been released.
     */
    private Response response;
    private DataFetchTask cdnCall;

    public CdnConnection(CdnClient cdnClient, String url, c info) {
        this.cdnClient = cdnClient;
        this.url = url;
        this.connectionInfo = info;

        if (connectionInfo != null) {
            connectionInfo.a = url;
        }
    }

    /**
     * Replaces the domain list only when at least one metric exists, so an empty list keeps any
     * earlier value. Null host names are skipped, and any Throwable is caught so metric collection
     * cannot break the download.
     */
    private void collectMonitorInfo() {
        try {
            if (connectionInfo == null) {
                return;
            }

            List<CdnNetMetrics> metrics = requestParams.getMonitors();
            if (metrics != null && metrics.size() > 0) {
                List<String> domains = new ArrayList<>();
                for (CdnNetMetrics monitor : metrics) {
                    String domain = monitor.getHostName();
                    if (domain != null) {
                        domains.add(domain);
                    }
                }
                connectionInfo.b = domains;
            }
        } catch (Throwable e) {
            Logger.e("IrisCdnConnection", "collectInfoAfterExecute:" + NullSafeOps.safeThrowableMessage(e));
        }
    }

    @Override
    public void addHeader(String name, String value) {
        requestParams.addHeader(name, value);
    }

    @Override
    public boolean setRequestMethod(String method) {
        // Stored as a param and not applied here; CdnExecutor later sets it on the OkHttp request
        // when it is non-empty. Always reports success.
        requestParams.addParam("method", method);
        return true;
    }

    /**
     * 执行请求
     */
    @Override
    public Connected execute() throws IOException {
        try {
            // Each execute() creates a fresh fetch task, and cdnCall keeps it so release() can
            // cancel it.
            cdnCall = cdnClient.createFetchTask(url, requestParams);
            response = cdnCall.fetchResponse();
            collectMonitorInfo();
            return this;
        } catch (Exception e) {
            // Metrics are gathered on failure too, then the cause is wrapped so OkDownload sees an
            // IOException.
            collectMonitorInfo();
            throw new IOException(e);
        }
    }

    @Override
    public void release() {
        // Closing the response frees its body and connection. Nulling both fields makes a second
        // release() do nothing.
        if (response != null) {
            response.close();
        }
        response = null;

        if (cdnCall != null) {
            cdnCall.release();
            cdnCall.cancel();
        }
        cdnCall = null;
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        // The source headers are a map with unique keys, so each list built here holds exactly one
        // value.
        Map<String, List<String>> fields = new HashMap<>();
        for (Map.Entry<String,String> hit : requestParams.getHeaders().entrySet()) {
            List<String> value = (List<String>) NullSafeOps.safeMapGet(fields, hit.getKey());
            if (value == null) {
                value = new ArrayList<>();
                value.add(hit.getValue());
                NullSafeOps.safeMapPut(fields, hit.getKey(), value);
            } else {
                value.add(hit.getValue());
            }
        }
        return fields;
    }

    @Override
    public String getRequestProperty(String key) {
        return requestParams.getHeaders().get(key);
    }

    @Override
    public int getResponseCode() throws IOException {
        if (response == null) {
            throw new IOException("Please invoke execute first!");
        }
        return response.code();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (response == null) {
            throw new IOException("Please invoke execute first!");
        }

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("no body found on response!");
        }

        return body.byteStream();
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        // toMultimap keeps repeated response headers as several values under one name.
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public String getResponseHeaderField(String name) {
        return response == null ? null : response.header(name);
    }

    @Override
    public String getRedirectLocation() {
        try {
            if (notUseRedirectUrlAb.isEnabled()) {
                return null;
            }

            if (response == null) {
                return null;
            }

            // OkHttp sets priorResponse when this response came from following a redirect. For
            // example, a 302 followed by a 200 returns the 200's request URL, while a 302 followed
            // by a 404 returns null.
            Response priorResponse = response.priorResponse();
            if (priorResponse != null && response.isSuccessful() && RedirectUtil.isRedirect(priorResponse.code())) {
                return response.request().url().toString();
            }
        } catch (Throwable e) {
            Logger.e("IrisCdnConnection", "getRedirectLocation:e:" + NullSafeOps.safeThrowableMessage(e));
        }
        return null;
    }

    /**
     * Adds a request param, not a header; ConnectionFactory uses it to pass
     * "IRIS_SUPPORT_SPEEDLIMIT" through to CdnExecutor.
     */
    public void putRequestProperty(String key, String value) {
        requestParams.addParam(key, value);
    }
}
