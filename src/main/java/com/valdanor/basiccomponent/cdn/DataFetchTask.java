/*
 * Fetches one remote resource synchronously, with retries. The constructor picks a starting URL by
 * running the client's rewriter and interceptors. fetchBytes or fetchResponse then request
 * currentUrl, and on failure handleError classifies the error code: it either throws, or points
 * currentUrl at another URL so the method can call itself again. Every attempt first passes
 * through prepareAttempt, which counts it, records its host in triedUrls, may add a Host header
 * and reports the start. Attempt count, tried hosts, error codes and the one-time-retry flag
 * accumulate over the task's life.
 */
package com.valdanor.basiccomponent.cdn;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.basiccomponent.cdn.config.AbControlManager;
import com.valdanor.basiccomponent.cdn.config.FetcherRecord;
import com.valdanor.basiccomponent.cdn.config.StrategyManager;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.FetchFailedParams;
import com.valdanor.basiccomponent.cdn.monitor.FetchFinishedParams;
import com.valdanor.basiccomponent.cdn.monitor.LoadEventListener;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.http.error.NetworkErrorClassifier;
import com.valdanor.pinduoduo.http.error.UnexpectedCodeException;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class DataFetchTask implements DataFetcher {

  private final CdnRequestHandler fetcher;
  private final Context context;
  private final LoadEventListener monitor;
  private final String businessType;
  /**
   * Hosts of earlier attempts, seeded from the constructor argument; it is passed to
   * StrategyManager when it resolves a replacement URL.
   */
  private final List<String> triedUrls;
  private final long startTime;
  private final int retryLimit;
  /**
   * Volatile so a cancel from another thread is seen by the next prepareAttempt.
   */
  private volatile boolean canceled = false;
  private long cancelTime = 0L;
  private int attemptCount = 0;
  private String currentUrl;
  /**
   * The rewritten URL and its host, set while the starting URL is chosen; several error paths fall
   * back to redirectUrl, and host becomes the Host header value.
   */
  private String redirectUrl;
  private String host;
  private CdnRequestOptions fetchOptions;
  /**
   * Created on the first failure; it holds one code per failed attempt, in order.
   */
  private List<Integer> errorCodes;
  /**
   * Guards the just-retry path so the same URL is retried at most once.
   */
  private boolean fallbackUsed = false;

  public DataFetchTask(
      CdnClient cdnClient,
      CdnRequestHandler dataFetcher,
      String originUrl, CdnRequestOptions options) {
    this(cdnClient, dataFetcher, originUrl, options, null);
  }

  /**
   * Assignment order matters: businessType and monitor must be set before getOptimalFetcherUrl,
   * which reads both and also assigns redirectUrl and host. The caller's triedUrls reach that
   * method as a parameter, because the field is filled only afterwards.
   */
  public DataFetchTask(
      CdnClient cdnClient,
      CdnRequestHandler dataFetcher,
      String originUrl,
      CdnRequestOptions options,
      List<String> triedUrls) {

    if (dataFetcher == null) {
      throw new IllegalArgumentException("dataFetcher must not be null!");
    }

    if (originUrl == null) {
      throw new IllegalArgumentException("Remote resource originUrl must not be null!");
    }

    startTime = TimeUtil.now();
    String originHost = UrlUtil.getHost(originUrl);

    this.fetcher = dataFetcher;
    this.context = cdnClient.getContext();
    this.businessType = cdnClient.getBusinessType();
    this.fetchOptions = options;
    this.monitor = cdnClient.getMonitor().create(getFetchId(options));
    this.currentUrl = getOptimalFetcherUrl(cdnClient, originUrl, triedUrls);
    // The limit comes from the origin URL's host, not the rewritten one; an explicit positive
    // retryCount in the options wins.
    this.retryLimit = getRetryLimit(options, originHost);
    this.triedUrls = new ArrayList<>();
    if (!EmptyCheckUtils.isEmpty(triedUrls)) {
      this.triedUrls.addAll(triedUrls);
    }
    if (options != null) {
      monitor.setFlags(options.reportEnabled, false);
    }
  }

  /**
   * Called at the start of every attempt, so cancel() takes effect before the next request rather
   * than during one.
   */
  private FetchAttempt prepareAttempt(String loadUrl) throws IOException {
    if (canceled) {
      throw new IOException("cdn Canceled");
    }

    FetchAttempt rsp = new FetchAttempt();
    rsp.startTime = TimeUtil.now();
    attemptCount++;

    // The url field holds only the host of loadUrl, and that host is what triedUrls and the
    // recovery and failure records use.
    rsp.url = UrlUtil.getHost(loadUrl);
    rsp.attempt = attemptCount;
    triedUrls.add(rsp.url);

    boolean hasHost = StrategyManager.isDomainListed(rsp.url);
    // For listed domains the Host header is set to the redirect host; the options are created
    // lazily and kept, so later attempts reuse the same object.
    if (hasHost) {
      if (fetchOptions == null) {
        fetchOptions = new CdnRequestOptions();
      }
      fetchOptions.addHeader("Host", host);
    }
    rsp.options = fetchOptions;
    monitor.onLoadStart("sync", rsp.attempt, loadUrl, rsp.url, hasHost);
    return rsp;
  }

  private FetchFinishedParams buildEvent(String api, String loadUrl, FetchAttempt rsp) {
    return new FetchFinishedParams(rsp.startTime, startTime, api, "sync", canceled, cancelTime,
        rsp.attempt, loadUrl, rsp.url, rsp.statusCode, rsp.exception,
        (fetchOptions != null ? fetchOptions.getMonitors() : null), triedUrls, host);
  }

  private FetchFailedParams buildUrlEvent(String api, String loadUrl, String fixUrl,
      FetchAttempt rsp) {
    return new FetchFailedParams(rsp.startTime, startTime, api, "sync", canceled, cancelTime,
        rsp.attempt, loadUrl, fixUrl, rsp.statusCode, rsp.exception,
        (fetchOptions != null ? fetchOptions.getMonitor() : null), host);
  }

  private long getFetchId(CdnRequestOptions options) {
    if (options == null) {
      return -1L;
    }
    return options.timeout;
  }

  private int getRetryLimit(CdnRequestOptions options, String originUrlHost) {
    // Example: retryCount 3 gives retryLimit 3; retryCount 0, or no options at all, uses
    // StrategyManager's threshold for the origin host.
    if (options != null && options.retryCount > 0) {
      return options.retryCount;
    }
    return StrategyManager.getRetryThreshold(originUrlHost);
  }

  /**
   * Returns the URL of the first attempt, and also fills redirectUrl and host. On any exception it
   * keeps the last URL chosen, which is originUrl if nothing was chosen yet. The monitor is told
   * the outcome either way.
   */
  private String getOptimalFetcherUrl(CdnClient cdnClient, String originUrl, List<String> triedUrls) {
    String interceptedUrl = originUrl;
    long startMs = TimeUtil.now();
    boolean demotePreheat = false;
    boolean skipProtocolCheck = false;
    StringBuilder report = new StringBuilder();
    report.append("originUrl:").append(originUrl).append("\n");
    try {
      redirectUrl = cdnClient.getUrlSelector().rewrite(originUrl);
      host = UrlUtil.getHost(redirectUrl);

      // Only hosts containing a hyphen go through StrategyManager's domain mapping; host is then
      // recomputed from the mapped URL.
      if (host.contains("-")) {
        redirectUrl = StrategyManager.mapDomain(host, redirectUrl);
        host = UrlUtil.getHost(redirectUrl);
      }
      report.append("redirectUrl:").append(redirectUrl).append("\n");

      // A non-empty tried list means this task follows an earlier failed fetch, so StrategyManager
      // resolves the URL directly and the interceptors are skipped.
      if (!EmptyCheckUtils.isEmpty(triedUrls)) {
        String failedHost = UrlUtil.getHost(originUrl);
        interceptedUrl = StrategyManager.getInstance().resolveUrl(businessType, originUrl,
            failedHost,
            triedUrls, null, redirectUrl, host);
        report.append("domainBlackList:").append(triedUrls).append("\n");
        report.append("interceptedUrl:").append(interceptedUrl).append("\n");
      } else {
        Pair<Boolean, String> optimal = cdnClient.getPrimaryStrategy()
            .intercept(businessType, redirectUrl, host);
        skipProtocolCheck = optimal.first;
        interceptedUrl = optimal.second;

        // When the primary strategy declines, preheat is asked; if preheat also declines,
        // demotePreheat is set, and that later makes the fallback use redirectUrl.
        if (!skipProtocolCheck) {
          optimal = cdnClient.getPreheatStrategy().intercept(businessType, redirectUrl, host);
          demotePreheat = !optimal.first;
          if (demotePreheat) {
            report.append("close preheat, ");
          }
          interceptedUrl = optimal.second;
          report.append("cdnFirmUrl:").append(interceptedUrl).append("\n");
        }

        // optimal holds the primary result if primary accepted, or the preheat result otherwise;
        // the backup step runs only when that one accepted.
        if (optimal.first) { //CdnFirm成功, 进入容灾流程.
          optimal = cdnClient.getBackupStrategy().intercept(businessType, interceptedUrl, host);
          interceptedUrl = optimal.second;
          report.append("backupUrl:").append(interceptedUrl).append("\n");
        }

        // Without a usable backup url, fall back to the redirect url or a downgraded one
        if (!optimal.first) {
          // Example: if primary accepted but backup declined, demotePreheat is still false, so the
          // downgrade strategy is tried; if it also declines, redirectUrl is used.
          if (demotePreheat) {
            interceptedUrl = redirectUrl;
          } else {
            Pair<Boolean, String> downgrade = cdnClient.getDowngradeStrategy()
                .intercept(businessType, interceptedUrl, host);
            interceptedUrl = downgrade.first ? downgrade.second : redirectUrl;
          }
          report.append("downgradeIpUrl:").append(interceptedUrl).append("\n");
        }
      }

    } catch (Exception e) {
      // If the rewrite itself failed, the origin URL and its host stand in for redirectUrl and
      // host so that later fallbacks have a value.
      if (redirectUrl == null) {
        redirectUrl = originUrl;
        host = UrlUtil.getHost(originUrl);
      }
      Logger.e("Cdn.DataFetchTask", "getOptimalFetcherUrl originUrl:%s, occur e:%s", originUrl,
          Log.getStackTraceString(e));
    }
    monitor.onOptimalUrl(demotePreheat, skipProtocolCheck, startMs, originUrl, report.toString(),
        host);
    return interceptedUrl;
  }

  private boolean isSwitchAllowed() {
    // With no options, switching to http is allowed by default.
    return fetchOptions == null || fetchOptions.fallbackEnabled;
  }

  /**
   * Retries by calling itself after handleError either throws or picks a new currentUrl. Each call
   * raises attemptCount, and handleError throws once the attempt number reaches retryLimit, so the
   * depth stays bounded.
   */
  public Response fetchResponse() throws Exception {
    String loadUrl = currentUrl;
    FetchAttempt rsp = prepareAttempt(loadUrl);
    Response response;
    try {
      response = fetcher.request(loadUrl, rsp.options);
      if (response != null) {
        int statusCode = response.code();
        // Status codes of 400 and above are turned into an exception so they go through the same
        // classification as network errors; a null response is returned as is.
        if (statusCode >= 400) {
          throw new UnexpectedCodeException(statusCode, response.message());
        }
      }

    } catch (Exception e) {
      // The unwrapped root cause decides the error code, and that code picks the branch in
      // handleError.
      rsp.exception = NetworkErrorClassifier.unwrapRootCause(e);
      rsp.statusCode = NetworkErrorClassifier.getErrorCode(rsp.exception);
      if (errorCodes == null) {
        errorCodes = new ArrayList<>();
      }
      errorCodes.add(rsp.statusCode);

      handleError(loadUrl, rsp);
      return fetchResponse();
    }
    return handleSuccess(loadUrl, rsp, response);
  }

  @Override
  public byte[] fetchBytes() throws Exception {
    String loadUrl = currentUrl;
    FetchAttempt rsp = prepareAttempt(loadUrl);
    byte[] data;
    try {
      data = fetcher.requestBytes(loadUrl, rsp.options);

    } catch (Exception e) {
      rsp.exception = NetworkErrorClassifier.unwrapRootCause(e);
      rsp.statusCode = NetworkErrorClassifier.getErrorCode(rsp.exception);
      if (errorCodes == null) {
        errorCodes = new ArrayList<>();
      }
      errorCodes.add(rsp.statusCode);

      handleError(loadUrl, rsp);
      return fetchBytes();
    }
    return handleSuccess(loadUrl, rsp, data);
  }

  /**
   * A null response skips the recovery record and the success report and is returned unchanged;
   * 200 is recorded whatever the actual 2xx or 3xx code was.
   */
  private Response handleSuccess(String loadUrl, FetchAttempt rsp, Response response) {
    if (response != null) {
      FetcherRecord.markDomainRecovered(rsp.url);
      rsp.exception = null;
      rsp.statusCode = 200;
      monitor.onSuccess(buildEvent("success", loadUrl, rsp), response.body().contentLength());
    }
    return response;
  }

  /**
   * Same as the Response variant, but the reported size is the byte count; null data passes
   * through without a report.
   */
  private byte[] handleSuccess(String loadUrl, FetchAttempt rsp, byte[] data) {
    if (data != null) {
      FetcherRecord.markDomainRecovered(rsp.url);
      rsp.exception = null;
      rsp.statusCode = 200;
      monitor.onSuccess(buildEvent("success", loadUrl, rsp), data.length);
    }
    return data;
  }

  // Throws when the failure is final; otherwise prepares currentUrl for the next attempt.
  private void handleError(String loadUrl, FetchAttempt rsp) throws Exception {
    // The checks run in order: no network, retry limit, ignored code. Only errors that pass all
    // three are recorded with FetcherRecord and then matched against the retry categories, where
    // the first matching category wins.
    if (!NetworkUtils.isNetworkConnected(context)) {
      // 断网了, 不应该上报废链.
      rsp.exception = new NetDisconnectedException(rsp.exception);
      monitor.onDisconnected(buildEvent("disconnected", loadUrl, rsp));
      throw rsp.exception;
    }

    // Example: with retryLimit 3, the failures of attempts 1 and 2 can lead to a retry, but the
    // failure of attempt 3 throws here.
    if (rsp.attempt >= retryLimit) {
      monitor.onLoadLimitEnd(buildEvent("limit_times", loadUrl, rsp));
      throw rsp.exception;
    }

    if (StrategyManager.isIgnoreCode(rsp.statusCode)) {
      monitor.onIgnored(buildEvent("ignore", loadUrl, rsp));
      throw rsp.exception;
    }

    FetcherRecord.onFetchFailed(rsp.url, rsp.statusCode, rsp.exception.toString());

    // 协议降级逻辑
    if (StrategyManager.isDowngradeCode(rsp.statusCode)) {
      // Before a downgrade retry, the handler is reset through release() for HTTP error codes
      // only.
      if (rsp.statusCode >= 400) {
        release();
      }

      String newUrl = StrategyManager.getInstance().resolveUrl(businessType, loadUrl, rsp.url, triedUrls,
          errorCodes, redirectUrl, host);
      currentUrl = newUrl;
      monitor.onDowngradeRetry(buildUrlEvent("downgrade", loadUrl, newUrl, rsp));
      return;
    }

    if (isSwitchAllowed() && StrategyManager.isUseHttpCode(rsp.statusCode)) {
      // With the AB switch on, StrategyManager first picks a new URL and that URL is turned into
      // http; otherwise the same URL is retried over http.
      if (AbControlManager.getInstance().isDowngradeIfSslError()) {
        String newUrl = StrategyManager.getInstance().resolveUrl(businessType, loadUrl, rsp.url, triedUrls,
            errorCodes, redirectUrl, host);
        currentUrl = UrlUtil.toHttp(newUrl);
      } else {
        currentUrl = UrlUtil.toHttp(loadUrl);
      }
      monitor.onReplaceHttpRetry(buildUrlEvent("switch_http", loadUrl, currentUrl, rsp));
      return;
    }

    if (StrategyManager.isJustRetryCode(rsp.statusCode)) {
      // currentUrl is left unchanged, so the same URL is retried once, and a second just-retry
      // code ends the fetch.
      if (fallbackUsed) {
        monitor.onOneTimeEnd(buildEvent("one_time", loadUrl, rsp));
        throw rsp.exception;
      }
      fallbackUsed = true;
      monitor.onOneTimeRetry(buildUrlEvent("one_time", loadUrl, currentUrl, rsp));
      return;
    }

    if (StrategyManager.isRemoveQueryCode(rsp.statusCode)) {
      // 去掉查询参数.
      release();
      String newUrl = UrlUtil.stripQuery(loadUrl);
      currentUrl = newUrl;
      monitor.onRemoveQueryRetry(buildUrlEvent("remove_query", loadUrl, newUrl, rsp));
      return;
    }

    // Retries against the rewritten URL, which drops any interceptor choice.
    if (StrategyManager.isApnWapCode(rsp.statusCode)) {
      currentUrl = redirectUrl;
      monitor.onRedirectRetry(buildUrlEvent("redirect_domain", loadUrl, currentUrl, rsp));
      return;
    }

    // Any code that fits no category ends the fetch with the original exception.
    monitor.onUnknownEnd(buildEvent("unknown", loadUrl, rsp));
    throw rsp.exception;
  }

  @Override
  public void release() {
    fetcher.reset();
  }

  @Override
  public void cancel() {
    // The flag is set before the handler is released, so a retry in progress stops at its next
    // prepareAttempt with an IOException.
    canceled = true;
    cancelTime = TimeUtil.now();
    fetcher.release();
  }

  @Override
  public CdnMonitorParams getStats() {
    return monitor.getStats();
  }
}
