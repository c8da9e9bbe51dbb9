/*
 * Fetches a remote resource's bytes by racing a blocking fetch on the caller's thread against
 * background fetches that a timer starts whenever the current attempt is still running after a set
 * number of seconds. The constructor picks a start URL through a chain of URL strategies.
 * fetchBytes then arms a timer, runs syncParallelFetchData and waits on a one-count latch that
 * either path releases with the first result or the first terminal error. Both paths share
 * one-slot result arrays, an attempt counter capped by the retry limit, the hosts tried and the
 * error codes seen, and on each failure they pick the next URL from the error code. cancel and
 * release reach the caller's handler and, through a map keyed by attempt number, each background
 * handler.
 */
package com.valdanor.basiccomponent.cdn;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.basiccomponent.cdn.config.FetcherRecord;
import com.valdanor.basiccomponent.cdn.config.StrategyManager;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandlerProvider;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import okio.AsyncTimeout;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.FetchFailedParams;
import com.valdanor.basiccomponent.cdn.monitor.FetchFinishedParams;
import com.valdanor.basiccomponent.cdn.monitor.LoadEventListener;
import com.valdanor.basiccomponent.cdn.util.CdnCacheKeys;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.http.error.NetworkErrorClassifier;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance serves one resource load: its counters, history, retry flag and cancel flag are
 * never reset.
 */
public class ParallelTask implements DataFetcher {
   private final long taskStartTime;
   private String syncFetchUrl;
   private String asyncFetchUrl;
   /**
    * Handlers of background attempts, keyed by the attempt number from createFetchInfo; the
    * handler used on the caller's thread is kept apart in session.
    */
   private final Map<Integer, CdnRequestHandler> sessionMap;
   /**
    * Handler for every attempt on the caller's thread; a background success releases it so the
    * blocking request stops.
    */
   private final CdnRequestHandler session;
   private final CdnRequestHandlerProvider sessionFactory;
   /**
    * Seconds a timer waits before starting a background attempt; read from options.connectRetries,
    * 3 without options.
    */
   private final int timeoutSeconds;
   /**
    * Cap on background attempts chained from a background attempt's own timer;
    * parallelRequestCounter counts those started by either timer, but only the background timer
    * checks this cap.
    */
   private final int maxAsyncCount;
   /**
    * Attempt number whose bytes won the race; stays 0 until a path stores data, and release uses
    * it to choose which handler to reset.
    */
   private final AtomicInteger successCounter = new AtomicInteger(0);
   /**
    * Volatile because pool threads and timer callbacks read it while cancel writes it from another
    * thread.
    */
   private volatile boolean canceled = false;
   private long cancelTime = 0L;
   private CdnRequestOptions fetchOptions;
   /**
    * Total attempts allowed across both paths, compared against requestCounter.
    */
   private final int retryLimit;
   private final String optimalUrl;
   private final LoadEventListener monitor;
   private final long loadId;
   private final Context context;
   /**
    * Starts empty so the constructor's catch block can tell that no rewrite happened and fall back
    * to the origin URL.
    */
   private String redirectUrl = "";
   /**
    * Host of redirectUrl; sent as the Host header when an attempt's host is domain-listed.
    */
   private String host;
   /**
    * Counts attempts of both paths; each createFetchInfo call adds one.
    */
   private final AtomicInteger requestCounter;
   private final AtomicInteger parallelRequestCounter;
   /**
    * Hosts tried so far, appended by both paths and passed to StrategyManager.resolveUrl when a
    * downgrade URL is chosen.
    */
   private final List<String> urlHistory;
   /**
    * Error codes from failed attempts of both paths, also fed to resolveUrl.
    */
   private final List<Integer> errorCodes;
   /**
    * Shared by both paths so a just-retry code earns a single repeat per task, not one per path.
    */
   private final AtomicBoolean oneTimeRetried;
   private final String bizId;

   public ParallelTask(CdnClient cdnClient, CdnRequestHandlerProvider factory, String originrUrl, CdnRequestOptions options) {
      this.requestCounter = new AtomicInteger(0);
      this.parallelRequestCounter = new AtomicInteger(0);
      this.errorCodes = new CopyOnWriteArrayList();
      this.oneTimeRetried = new AtomicBoolean(false);
      // A null URL is rejected before any strategy or monitor work, though the counters above are
      // already created by then.
      if (originrUrl == null) {
         throw new IllegalArgumentException("Remote resource originUrl must not be null!");
      } else {
         this.taskStartTime = TimeUtil.now();
         String originHost = UrlUtil.getHost(originrUrl);
         this.sessionFactory = factory;
         this.session = factory.getHandler();
         this.context = cdnClient.getContext();
         this.bizId = cdnClient.getBusinessType();
         this.fetchOptions = options;
         // bizId, loadId and the monitor must be set before resolveOptimalUrl runs, because it
         // passes bizId to the strategies and reports to the monitor.
         this.loadId = this.parseLoadId(options);
         this.monitor = cdnClient.getMonitor().create(this.loadId);
         this.optimalUrl = this.resolveOptimalUrl(cdnClient, originrUrl);
         // Looks up the strategy threshold with the host of the original URL, not the rewritten
         // one.
         this.retryLimit = this.resolveRetryLimit(options, originHost);
         this.timeoutSeconds = options != null ? options.connectRetries : 3;
         this.maxAsyncCount = options != null ? options.readRetries : 3;
         this.urlHistory = new Vector();
         this.sessionMap = new ConcurrentHashMap();
         if (options != null) {
            // Monitor flags are only set when options exist; without options they are left
            // untouched.
            this.monitor.setFlags(options.reportEnabled, true);
         }

      }
   }

   private long parseLoadId(CdnRequestOptions options) {
      // Without options the load id is -1; otherwise options.timeout is used as the id.
      return options == null ? -1L : options.timeout;
   }

   private int resolveRetryLimit(CdnRequestOptions options, String originUrl) {
      // A positive retryCount in the options wins; zero, negative or absent falls back to the
      // per-host threshold from StrategyManager.
      return options != null && options.retryCount > 0 ? options.retryCount : StrategyManager.getRetryThreshold(originUrl);
   }

   /**
    * Returns the first URL to fetch: the client's URL selector rewrites the origin, then
    * strategies are tried in turn, each returning a flag and a URL. A primary accept skips
    * preheat, and an accept from either goes on to the backup strategy. If the last flag is false
    * the downgrade strategy is tried unless preheat declined, and the redirect URL is the final
    * fallback. Each step is logged and the monitor is told even after an exception.
    */
   private String resolveOptimalUrl(CdnClient cdnClient, String originUrl) {
      long startTime = TimeUtil.now();
      StringBuilder logBuilder = new StringBuilder();
      logBuilder.append("originUrl:").append(originUrl).append("\n");
      boolean preheatClosed = false;
      boolean freeFlowEnabled = false;
      String resolvedUrl = originUrl;

      try {
         this.redirectUrl = cdnClient.getUrlSelector().rewrite(originUrl);
         this.host = UrlUtil.getHost(this.redirectUrl);
         // Hosts containing a hyphen are passed through StrategyManager.mapDomain, and the host is
         // reread from the mapped URL.
         if (this.host.contains("-")) {
            this.redirectUrl = StrategyManager.mapDomain(this.host, this.redirectUrl);
            this.host = UrlUtil.getHost(this.redirectUrl);
         }

         logBuilder.append("redirectUrl:").append(this.redirectUrl).append("\n");
         Pair<Boolean, String> result = cdnClient.getPrimaryStrategy().intercept(this.bizId, this.redirectUrl, this.host);
         if ((Boolean)result.first) {
            freeFlowEnabled = true;
         } else {
            // Preheat is only asked when the primary strategy declines; its refusal marks preheat
            // as closed.
            result = cdnClient.getPreheatStrategy().intercept(this.bizId, this.redirectUrl, this.host);
            if (!(Boolean)result.first) {
               preheatClosed = true;
               logBuilder.append("close preheat, ");
            }
         }

         // Even a declined strategy's URL becomes the candidate here; it is replaced below when
         // the final flag is false.
         resolvedUrl = (String)result.second;
         logBuilder.append(freeFlowEnabled ? "freeFlowUrl:" : "cdnFirmUrl:").append(resolvedUrl).append("\n");
         // Checks the flag of whichever strategy answered last, so the backup strategy runs only
         // after an accept from primary or preheat.
         if ((Boolean)result.first) {
            result = cdnClient.getBackupStrategy().intercept(this.bizId, resolvedUrl, this.host);
            resolvedUrl = (String)result.second;
            logBuilder.append("backupUrl:").append(resolvedUrl).append("\n");
         }

         if (!(Boolean)result.first) {
            // Without a usable url from the strategies, fall back to the redirect url
            if (preheatClosed) {
               // Example: primary and preheat both decline, so preheatClosed is true, backup is
               // skipped and the redirect URL is returned without asking the downgrade strategy.
               resolvedUrl = this.redirectUrl;
            } else {
               Pair<Boolean, String> downgradeResult = cdnClient.getDowngradeStrategy().intercept(this.bizId, resolvedUrl, this.host);
               // A declined downgrade also falls back to the redirect URL.
               resolvedUrl = (Boolean)downgradeResult.first ? (String)downgradeResult.second : this.redirectUrl;
            }
            logBuilder.append("downgradeIpUrl:").append(resolvedUrl).append("\n");
         }
      } catch (Exception e) {
         // On failure the returned URL keeps the last value assigned, the origin if no strategy
         // answered yet; redirectUrl and host are taken from the origin only if the rewrite never
         // finished.
         if (TextUtils.isEmpty(this.redirectUrl)) {
            this.redirectUrl = originUrl;
            this.host = UrlUtil.getHost(originUrl);
         }
         Logger.e("Cdn.ParallelTask", "getOptimalFetcherUrl originUrl:%s, occur e:%s", originUrl, Log.getStackTraceString(e));
      }
      this.monitor.onOptimalUrl(preheatClosed, freeFlowEnabled, startTime, originUrl, logBuilder.toString(), this.host);
      return resolvedUrl;
   }

   /**
    * Starts one background attempt on the IO pool, guarded by its own timer, and chains retries
    * through recursive calls from the pool thread, each arming a new timer. syncTimeOut is true
    * only when the call comes from a previous background attempt's timer, and it decides whether a
    * skipped attempt switches the monitor to async mode.
    */
   private void asyncParallelFetchData(final String url, final byte[][] data, final Exception[] endExceptions, final CountDownLatch latch, boolean syncTimeOut) {
      AsyncTimeout countDown = new AsyncTimeout() {
         // If this attempt is still running after timeoutSeconds, another background attempt
         // starts while this one continues, provided no result or error is recorded and both
         // requestCounter and parallelRequestCounter are below their caps.
         @Override
         protected void timedOut() {
            if (ParallelTask.this.canceled) {
               ParallelTask.this.recordEndException(endExceptions, new IOException("cdn Canceled"), latch);
               Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel, in asyncParallelFetchData timedOut", ParallelTask.this.loadId, ParallelTask.this.requestCounter.get());
            } else if (data[0] == null && endExceptions[0] == null && ParallelTask.this.requestCounter.get() < ParallelTask.this.retryLimit && ParallelTask.this.parallelRequestCounter.get() < ParallelTask.this.maxAsyncCount) {
               // The stalled attempt's host is recorded as a socket timeout failure before the
               // next attempt starts.
               if (ParallelTask.this.asyncFetchUrl != null) {
                  FetcherRecord.onFetchFailed(ParallelTask.this.asyncFetchUrl, NetworkErrorClassifier.getErrorCode(CdnCacheKeys.socketTimeoutException), CdnCacheKeys.socketTimeoutException.toString());
               }

               int counter = ParallelTask.this.parallelRequestCounter.incrementAndGet();
               Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d start asyncParallelFetchData from asyncParallelFetchData timedOut", ParallelTask.this.loadId, counter);
               ParallelTask.this.asyncParallelFetchData(url, data, endExceptions, latch, true);
            } else {
               Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch no need, in asyncParallelFetchData timedOut, data[0] != null:%b, endExceptions[0] != null:%b, parallelRequestCounter:%d", ParallelTask.this.loadId, ParallelTask.this.requestCounter.get(), data[0] != null, endExceptions[0] != null, ParallelTask.this.parallelRequestCounter.get());
            }
         }
      };
      countDown.timeout((long)this.timeoutSeconds, TimeUnit.SECONDS);
      // enter starts the timer; every branch below ends with exit, either here or in the pool
      // task's finally block.
      countDown.enter();
      if (this.canceled) {
         this.reportAsyncFetchEnd(syncTimeOut);
         countDown.exit();
         this.recordEndException(endExceptions, new IOException("cdn Canceled"), latch);
         Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel, before thread pool", this.loadId, this.requestCounter.get());
      } else if (data[0] == null && endExceptions[0] == null && this.requestCounter.get() < this.retryLimit) {
         ThreadPool.getInstance().ioTask(ThreadBiz.Image, "CdnReport#fetchFailedReport", new NoLogRunnable() {
            @Override
            public void run() {
               // The URL actually requested comes from the strategy manager, given the hosts and
               // error codes seen so far, so the url argument is only a starting point.
               String resolvedUrl = StrategyManager.getInstance().resolveUrl(ParallelTask.this.bizId, url, UrlUtil.getHost(url), ParallelTask.this.urlHistory, ParallelTask.this.errorCodes, ParallelTask.this.redirectUrl, ParallelTask.this.host);
               CdnRequestHandler handler = ParallelTask.this.sessionFactory.getHandler();
               FetchAttempt info;
               synchronized(ParallelTask.this) {
                  // Done under the task's lock, as in the sync path, so each attempt gets a
                  // distinct number and the shared options are not edited concurrently.
                  info = ParallelTask.this.createFetchInfo("async", resolvedUrl);
                  // A placeholder exception and status -200000 mark the attempt as started but
                  // unfinished in the downgrade event reported below.
                  info.exception = CdnCacheKeys.fakeAsyncStartException;
                  info.statusCode = -200000;
               }

               // Registered under its attempt number so cancel and release can reach this handler
               // while the request runs.
               NullSafeOps.safeMapPut(ParallelTask.this.sessionMap, info.attempt, handler);

               try {
                  if (ParallelTask.this.canceled) {
                     ParallelTask.this.reportAsyncFetchEnd(syncTimeOut);
                     ParallelTask.this.recordEndException(endExceptions, new IOException("cdn Canceled"), latch);
                     Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel, in thread pool after getFetchInfo", ParallelTask.this.loadId, info.attempt);
                     return;
                  }

                  // Rechecks after the pool delay, since the other path may have finished
                  // meanwhile; an attempt equal to retryLimit still runs here, while the failure
                  // checks below end the task at that count.
                  boolean computeAsync = data[0] == null && endExceptions[0] == null && info.attempt <= ParallelTask.this.retryLimit;
                  if (!computeAsync) {
                     ParallelTask.this.reportAsyncFetchEnd(syncTimeOut);
                     Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch no need, in thread pool after getFetchInfo, data[0] != null:%b, endExceptions[0] != null:%b", ParallelTask.this.loadId, info.attempt, data[0] != null, endExceptions[0] != null);
                     return;
                  }

                  ParallelTask.this.monitor.onDowngradeRetry(ParallelTask.this.createDowngradeEvent("downgrade", "async", url, resolvedUrl, info));
                  // Only a host is stored, because createFetchInfo puts the host into info.url;
                  // the next background timer reports this host as timed out.
                  ParallelTask.this.asyncFetchUrl = info.url;
                  ParallelTask.this.urlHistory.add(info.url);
                  byte[] asyncData = handler.requestBytes(resolvedUrl, info.options);
                  // The lock makes the first stored result win; a later one is only reported as
                  // belated and dropped.
                  synchronized(ParallelTask.this) {
                     if (data[0] == null) {
                        data[0] = asyncData;
                        ParallelTask.this.successCounter.set(info.attempt);
                        if (data[0] != null) {
                           FetcherRecord.markDomainRecovered(info.url);
                           info.exception = null;
                           info.statusCode = 200;
                           ParallelTask.this.monitor.onSuccess(ParallelTask.this.createFetchEvent("success", "async", resolvedUrl, info), (long)data[0].length);
                        }

                        // The caller's handler is released so its blocking request stops; release
                        // later resets only the winning background handler.
                        ParallelTask.this.session.release();
                        Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch cancel when async fetch success", ParallelTask.this.loadId, info.attempt);
                     } else {
                        ParallelTask.this.monitor.onBelatedSuccess(ParallelTask.this.createFetchEvent("success", "async", resolvedUrl, info), asyncData != null ? (long)asyncData.length : -1L);
                     }
                  }

                  // The latch is counted down even when the handler returned null bytes, in which
                  // case fetchBytes returns null.
                  latch.countDown();
               } catch (Exception e) {
                  // The failure is classified and its code recorded; disconnect, the retry cap and
                  // ignore codes then end the task before any retry rule is tried.
                  info.exception = NetworkErrorClassifier.unwrapRootCause(e);
                  info.statusCode = NetworkErrorClassifier.getErrorCode(info.exception);
                  synchronized (ParallelTask.this) {
                     ParallelTask.this.errorCodes.add(info.statusCode);
                  }

                  // A disconnected device ends the task at once with the error wrapped in
                  // NetDisconnectedException, whatever the code.
                  if (!NetworkUtils.isNetworkConnected(ParallelTask.this.context)) {
                     info.exception = new NetDisconnectedException(info.exception);
                     ParallelTask.this.monitor.onDisconnected(ParallelTask.this.createFetchEvent("disconnected", "async", resolvedUrl, info));
                     ParallelTask.this.recordEndException(endExceptions, info.exception, latch);
                     return;
                  }

                  // Example: with retryLimit 3, a failure of attempt 3 ends the task here, while a
                  // failure of attempt 2 may still retry.
                  if (info.attempt >= ParallelTask.this.retryLimit) {
                     ParallelTask.this.monitor.onLoadLimitEnd(ParallelTask.this.createFetchEvent("limit_times", "async", resolvedUrl, info));
                     ParallelTask.this.recordEndException(endExceptions, info.exception, latch);
                     return;
                  }

                  if (StrategyManager.isIgnoreCode(info.statusCode)) {
                     ParallelTask.this.monitor.onIgnored(ParallelTask.this.createFetchEvent("ignore", "async", resolvedUrl, info));
                     ParallelTask.this.recordEndException(endExceptions, info.exception, latch);
                     return;
                  }

                  FetcherRecord.onFetchFailed(info.url, info.statusCode, info.exception.toString());
                  // Downgrade codes of 400 or above also discard this handler and drop it from the
                  // map before a new URL is resolved; lower codes keep it.
                  if (StrategyManager.isDowngradeCode(info.statusCode)) {
                     if (info.statusCode >= 400) {
                        handler.reset();
                        ParallelTask.this.sessionMap.remove(info.attempt);
                     }

                     String newUrl = StrategyManager.getInstance().resolveUrl(ParallelTask.this.bizId, resolvedUrl, info.url, ParallelTask.this.urlHistory, ParallelTask.this.errorCodes, ParallelTask.this.redirectUrl, ParallelTask.this.host);
                     ParallelTask.this.monitor.onDowngradeRetry(ParallelTask.this.createDowngradeEvent("downgrade", "async", resolvedUrl, newUrl, info));
                     // The recursive call only schedules a new pool task and returns, so this
                     // attempt's finally block exits its timer soon after.
                     ParallelTask.this.asyncParallelFetchData(newUrl, data, endExceptions, latch, false);
                     return;
                  }

                  if (StrategyManager.isUseHttpCode(info.statusCode)) {
                     String newUrl = UrlUtil.toHttp(resolvedUrl);
                     ParallelTask.this.monitor.onReplaceHttpRetry(ParallelTask.this.createDowngradeEvent("switch_http", "async", resolvedUrl, newUrl, info));
                     ParallelTask.this.asyncParallelFetchData(newUrl, data, endExceptions, latch, false);
                     return;
                  }

                  if (StrategyManager.isJustRetryCode(info.statusCode)) {
                     // compareAndSet lets only the first just-retry failure across both paths
                     // repeat the same URL; any later one ends the task.
                     if (!ParallelTask.this.oneTimeRetried.compareAndSet(false, true)) {
                        ParallelTask.this.monitor.onOneTimeEnd(ParallelTask.this.createFetchEvent("one_time", "async", resolvedUrl, info));
                        ParallelTask.this.recordEndException(endExceptions, info.exception, latch);
                        return;
                     }

                     ParallelTask.this.oneTimeRetried.set(true);
                     ParallelTask.this.monitor.onOneTimeRetry(ParallelTask.this.createDowngradeEvent("one_time", "async", resolvedUrl, resolvedUrl, info));
                     ParallelTask.this.asyncParallelFetchData(resolvedUrl, data, endExceptions, latch, false);
                     return;
                  }

                  // Query-removing retries always discard the handler before requesting the URL
                  // without its query.
                  if (StrategyManager.isRemoveQueryCode(info.statusCode)) {
                     handler.reset();
                     ParallelTask.this.sessionMap.remove(info.attempt);
                     String newUrl = UrlUtil.stripQuery(resolvedUrl);
                     ParallelTask.this.monitor.onRemoveQueryRetry(ParallelTask.this.createDowngradeEvent("remove_query", "async", resolvedUrl, newUrl, info));
                     ParallelTask.this.asyncParallelFetchData(newUrl, data, endExceptions, latch, false);
                     return;
                  }

                  // This code sends the retry back to the redirect URL computed in the
                  // constructor.
                  if (StrategyManager.isApnWapCode(info.statusCode)) {
                     ParallelTask.this.monitor.onRedirectRetry(ParallelTask.this.createDowngradeEvent("redirect_domain", "async", resolvedUrl, ParallelTask.this.redirectUrl, info));
                     ParallelTask.this.asyncParallelFetchData(ParallelTask.this.redirectUrl, data, endExceptions, latch, false);
                     return;
                  }

                  // Codes matching no rule end the task with this attempt's error.
                  ParallelTask.this.monitor.onUnknownEnd(ParallelTask.this.createFetchEvent("unknown", "async", resolvedUrl, info));
                  ParallelTask.this.recordEndException(endExceptions, info.exception, latch);
                  return;
               } finally {
                  // Disarms this attempt's timer on every exit from the try block, the early
                  // returns included.
                  countDown.exit();
               }

            }
         });
      } else {
         // No attempt is scheduled and this branch does not count down the latch, leaving that to
         // whichever path stores a result or error.
         this.reportAsyncFetchEnd(syncTimeOut);
         countDown.exit();
         Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch no need, before thread pool, data[0] != null:%b, endExceptions[0] != null:%b", this.loadId, this.requestCounter.get(), data[0] != null, endExceptions[0] != null);
      }
   }

   /**
    * Keeps only the first terminal error across both paths and always counts down the latch; with
    * a count of one, calls after the first have no further effect.
    */
   private void recordEndException(Exception[] endExceptions, Exception e, CountDownLatch latch) {
      synchronized(this) {
         if (endExceptions[0] == null) {
            endExceptions[0] = e;
         }
      }

      latch.countDown();
   }

   private void reportAsyncFetchEnd(boolean syncTimeOut) {
      // Attempts started by a background timer leave the monitor's mode unchanged; others switch
      // it to async.
      if (!syncTimeOut) {
         this.monitor.updateSyncMode("async");
      }

   }

   /**
    * Runs attempts on the caller's thread with the caller's handler, retrying through direct
    * recursion; every attempt raises requestCounter, so the retry limit bounds the recursion
    * depth.
    */
   private void syncParallelFetchData(String url, byte[][] data, Exception[] endExceptions, CountDownLatch latch) {
      if (this.canceled) {
         this.monitor.updateSyncMode("sync");
         this.recordEndException(endExceptions, new IOException("cdn Canceled"), latch);
         Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch cancel, before getFetchInfo", this.loadId, this.requestCounter.get());
      } else if (data[0] == null && endExceptions[0] == null && this.requestCounter.get() < this.retryLimit) {
         FetchAttempt info;
         synchronized(this) {
            info = this.createFetchInfo("sync", url);
         }

         try {
            if (this.canceled) {
               this.monitor.updateSyncMode("sync");
               this.recordEndException(endExceptions, new IOException("cdn Canceled"), latch);
               Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch cancel, after getFetchInfo", this.loadId, info.attempt);
               return;
            }

            // A strict comparison, as in the background path: an attempt numbered exactly
            // retryLimit still runs.
            if (data[0] != null || endExceptions[0] != null || info.attempt > this.retryLimit) {
               this.monitor.updateSyncMode("sync");
               Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch no need, after getFetchInfo, data[0] != null:%b, endExceptions[0] != null:%b", this.loadId, info.attempt, data[0] != null, endExceptions[0] != null);
               return;
            }

            // The fetchBytes timer reads this host to record a timeout if the request stalls.
            this.syncFetchUrl = info.url;
            this.urlHistory.add(info.url);
            byte[] syncData = this.session.requestBytes(url, info.options);
            synchronized(this) {
               // Same first-result-wins rule as the background path; a sync success leaves
               // background handlers to cancel or release.
               if (data[0] == null) {
                  data[0] = syncData;
                  this.successCounter.set(info.attempt);
                  if (data[0] != null) {
                     FetcherRecord.markDomainRecovered(info.url);
                     info.exception = null;
                     info.statusCode = 200;
                     this.monitor.onSuccess(this.createFetchEvent("success", "sync", url, info), (long)data[0].length);
                  }
               } else {
                  this.monitor.onBelatedSuccess(this.createFetchEvent("success", "sync", url, info), syncData != null ? (long)syncData.length : -1L);
               }
            }

            latch.countDown();
         } catch (Exception e) {
            info.exception = NetworkErrorClassifier.unwrapRootCause(e);
            info.statusCode = NetworkErrorClassifier.getErrorCode(info.exception);
            synchronized (this) {
               this.errorCodes.add(info.statusCode);
            }

            if (!NetworkUtils.isNetworkConnected(this.context)) {
               info.exception = new NetDisconnectedException(info.exception);
               this.monitor.onDisconnected(this.createFetchEvent("disconnected", "sync", url, info));
               this.recordEndException(endExceptions, info.exception, latch);
               return;
            }

            if (info.attempt >= this.retryLimit) {
               this.monitor.onLoadLimitEnd(this.createFetchEvent("limit_times", "sync", url, info));
               this.recordEndException(endExceptions, info.exception, latch);
               return;
            }

            if (StrategyManager.isIgnoreCode(info.statusCode)) {
               this.monitor.onIgnored(this.createFetchEvent("ignore", "sync", url, info));
               this.recordEndException(endExceptions, info.exception, latch);
               return;
            }

            FetcherRecord.onFetchFailed(info.url, info.statusCode, info.exception.toString());
            if (StrategyManager.isDowngradeCode(info.statusCode)) {
               if (info.statusCode >= 400) {
                  // Unlike the background path the caller's handler is reset and kept, since the
                  // next recursive attempt reuses it.
                  this.session.reset();
               }

               String newUrl = StrategyManager.getInstance().resolveUrl(this.bizId, url, info.url, this.urlHistory, this.errorCodes, this.redirectUrl, this.host);
               this.monitor.onDowngradeRetry(this.createDowngradeEvent("downgrade", "sync", url, newUrl, info));
               this.syncParallelFetchData(newUrl, data, endExceptions, latch);
               return;
            }

            if (StrategyManager.isUseHttpCode(info.statusCode)) {
               String newUrl = UrlUtil.toHttp(url);
               this.monitor.onReplaceHttpRetry(this.createDowngradeEvent("switch_http", "sync", url, newUrl, info));
               this.syncParallelFetchData(newUrl, data, endExceptions, latch);
               return;
            }

            if (StrategyManager.isJustRetryCode(info.statusCode)) {
               if (!this.oneTimeRetried.compareAndSet(false, true)) {
                  this.monitor.onOneTimeEnd(this.createFetchEvent("one_time", "sync", url, info));
                  this.recordEndException(endExceptions, info.exception, latch);
                  return;
               }

               this.oneTimeRetried.set(true);
               this.monitor.onOneTimeRetry(this.createDowngradeEvent("one_time", "sync", url, url, info));
               this.syncParallelFetchData(url, data, endExceptions, latch);
               return;
            }

            if (StrategyManager.isRemoveQueryCode(info.statusCode)) {
               this.session.reset();
               String newUrl = UrlUtil.stripQuery(url);
               this.monitor.onRemoveQueryRetry(this.createDowngradeEvent("remove_query", "sync", url, newUrl, info));
               this.syncParallelFetchData(newUrl, data, endExceptions, latch);
               return;
            }

            if (StrategyManager.isApnWapCode(info.statusCode)) {
               this.monitor.onRedirectRetry(this.createDowngradeEvent("redirect_domain", "sync", url, this.redirectUrl, info));
               this.syncParallelFetchData(this.redirectUrl, data, endExceptions, latch);
               return;
            }

            this.monitor.onUnknownEnd(this.createFetchEvent("unknown", "sync", url, info));
            this.recordEndException(endExceptions, info.exception, latch);
            return;
         }
      } else {
         this.monitor.updateSyncMode("sync");
         Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch no need, before getFetchInfo, data[0] != null:%b, endExceptions[0] != null:%b", this.loadId, this.requestCounter.get(), data[0] != null, endExceptions[0] != null);
      }

   }

   /**
    * Must run under the task's lock, as both callers do, so the increment and the read of
    * requestCounter give each attempt its own number. Example: two threads entering with the
    * counter at 1 get attempts 2 and 3.
    */
   private FetchAttempt createFetchInfo(String queryBizId, String url) {
      FetchAttempt info = new FetchAttempt();
      info.startTime = TimeUtil.now();
      this.requestCounter.incrementAndGet();
      String host = UrlUtil.getHost(url);
      info.attempt = this.requestCounter.get();
      // info.url holds only the host, which is what the history, failure records and domain
      // recovery receive.
      info.url = host;

      // For a domain-listed host the Host header is set to the redirect host on the shared
      // options, created if absent; since every attempt shares this object, later attempts carry
      // the header too.
      boolean addHostHeader = StrategyManager.isDomainListed(host);
      if (addHostHeader) {
         if (this.fetchOptions == null) {
            this.fetchOptions = new CdnRequestOptions();
         }

         this.fetchOptions.addHeader("Host", this.host);
      }

      info.options = this.fetchOptions;
      this.monitor.onLoadStart(queryBizId, info.attempt, url, host, addHostHeader);
      return info;
   }

   /**
    * Snapshots an attempt for the monitor; status and exception are whatever the attempt holds at
    * call time.
    */
   private FetchFinishedParams createFetchEvent(String eventTag, String bizId, String originUrl, FetchAttempt info) {
      return new FetchFinishedParams(info.startTime, this.taskStartTime, eventTag, bizId, this.canceled, this.cancelTime, info.attempt, originUrl, info.url, info.statusCode, info.exception, this.fetchOptions != null ? this.fetchOptions.getMonitors() : null, this.urlHistory, this.host);
   }

   /**
    * Like createFetchEvent but carrying the URL the retry moves to.
    */
   private FetchFailedParams createDowngradeEvent(String eventTag, String bizId, String originUrl, String newUrl, FetchAttempt info) {
      return new FetchFailedParams(info.startTime, this.taskStartTime, eventTag, bizId, this.canceled, this.cancelTime, info.attempt, originUrl, newUrl, info.statusCode, info.exception, this.fetchOptions != null ? this.fetchOptions.getMonitor() : null, this.host);
   }

   @Override
   public byte[] fetchBytes() {
      // The one-slot arrays and the latch are shared by every attempt of both paths; the first
      // stored bytes or the first terminal error ends the wait.
      try {
         final byte[][] data = new byte[][]{null};
         final Exception[] endExceptions = new Exception[1];
         final CountDownLatch latch = new CountDownLatch(1);
         // Starts a parallel async fetch when the sync fetch takes too long
         AsyncTimeout countDown = new AsyncTimeout() {
            @Override
            protected void timedOut() {
               // A timer firing after cancel stores the cancel error itself and counts down, since
               // no attempt may be left to release the latch.
               if (ParallelTask.this.canceled) {
                  synchronized(ParallelTask.this) {
                     if (endExceptions[0] == null) {
                        endExceptions[0] = new IOException("cdn Canceled");
                     }
                  }

                  latch.countDown();
                  Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel, in fetchByteArrayData timedOut", ParallelTask.this.loadId, ParallelTask.this.requestCounter.get());
               } else if (data[0] == null && endExceptions[0] == null && ParallelTask.this.requestCounter.get() < ParallelTask.this.retryLimit) {
                  if (ParallelTask.this.syncFetchUrl != null) {
                     FetcherRecord.onFetchFailed(ParallelTask.this.syncFetchUrl, NetworkErrorClassifier.getErrorCode(CdnCacheKeys.socketTimeoutException), CdnCacheKeys.socketTimeoutException.toString());
                  }

                  int parallelCounter = ParallelTask.this.parallelRequestCounter.incrementAndGet();
                  Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d start asyncParallelFetchData in fetchByteArrayData timedOut", ParallelTask.this.loadId, parallelCounter);
                  ParallelTask.this.asyncParallelFetchData(ParallelTask.this.optimalUrl, data, endExceptions, latch, false);
               } else {
                  Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch no need, in fetchByteArrayData timedOut, data[0] != null:%b, endExceptions[0] != null:%b", ParallelTask.this.loadId, ParallelTask.this.requestCounter.get(), data[0] != null, endExceptions[0] != null);
               }

            }
         };
         countDown.timeout((long)this.timeoutSeconds, TimeUnit.SECONDS);
         countDown.enter();
         // Blocks through all sync retries; if it returns with neither result nor error, the wait
         // below depends on the background attempts.
         this.syncParallelFetchData(this.optimalUrl, data, endExceptions, latch);

         try {
            latch.await();
         } catch (InterruptedException e) {
            // An interrupt still surfaces a recorded terminal error first, so callers see the
            // failure cause rather than the interrupt.
            if (data[0] == null && endExceptions[0] != null) {
               throw endExceptions[0];
            }

            throw e;
         } finally {
            // Disarms the first timer whether the wait succeeded, failed or was interrupted.
            countDown.exit();
         }

         // Bytes take precedence over a recorded error; if neither is set, the null bytes returned
         // by a handler are passed on.
         if (data[0] == null && endExceptions[0] != null) {
            throw endExceptions[0];
         } else {
            return data[0];
         }
      } catch (Throwable t) {
         // Checked exceptions such as IOException leave through sneakyThrow unwrapped, though
         // fetchBytes declares none.
         throw sneakyThrow(t);
      }
   }

   /**
    * Walks attempt numbers from the highest down: the stored handler of the winning attempt is
    * reset, every other stored handler released. If none was reset, for example because
    * successCounter is still 0 after a sync success, the caller's handler is reset instead.
    * Example: counter 3, handlers 2 and 3 stored, successCounter 3: handler 3 reset, handler 2
    * released, caller's handler left alone.
    */
   @Override
   public void release() {
      boolean isChanged = false;
      if (NullSafeOps.safeMapSize(this.sessionMap) > 0) {
         for(int counter = this.requestCounter.get(); counter >= 1; --counter) {
            CdnRequestHandler session = (CdnRequestHandler)NullSafeOps.safeMapGet(this.sessionMap, counter);
            if (session != null) {
               if (this.successCounter.get() == counter) {
                  session.reset();
                  isChanged = true;
               } else {
                  Logger.i("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel in cleanUp", this.loadId, counter);
                  session.release();
               }
            }
         }
      }

      if (!isChanged) {
         this.session.reset();
      }

   }

   @Override
   public void cancel() {
      // The flag is set before any handler is released, so checks in running paths and timers
      // record the cancel error from here on.
      this.canceled = true;
      this.cancelTime = TimeUtil.now();
      // Releases the caller's handler and then each stored background handler from the highest
      // attempt number down; numbers without a stored handler are skipped.
      this.session.release();
      if (NullSafeOps.safeMapSize(this.sessionMap) > 0) {
         int counter = this.requestCounter.get();

         while(counter >= 1) {
            CdnRequestHandler session = (CdnRequestHandler)NullSafeOps.safeMapGet(this.sessionMap, counter);
            if (session != null) {
               session.release();
            }

            --counter;
         }
      }

   }

   @Override
   public CdnMonitorParams getStats() {
      // Delegates to the monitor created for this load id.
      return monitor.getStats();
   }

   // Rethrows any throwable, checked ones included, without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast lets T be inferred as an unchecked type at the call site, so the
      // throwable leaves as is; the return type only lets callers write throw.
      throw (T) thrown;
   }

}
