/*
 * Builds the per-business setup that CDN fetch tasks read back through getters. The Builder
 * collects the context, business type, handler provider, default host, debug flag and URL filter,
 * and the constructor registers that filter with DetectorRegistry under the business type. The
 * redirect rewriter and the four interceptors are static, so every client hands out the same
 * instances. Each factory method passes this client, plus either the handler provider or one
 * handler taken from it, into a new fetcher.
 */
package com.valdanor.basiccomponent.cdn;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.interceptor.CdnFirmInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.DomainCheckInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.FreeFlowInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.PlainCdnInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.RedirectUrlRewriter;
import com.valdanor.basiccomponent.cdn.interceptor.UrlInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.UrlRewriter;
import com.valdanor.basiccomponent.cdn.config.AbControlManager;
import com.valdanor.basiccomponent.cdn.config.DetectorRegistry;
import com.valdanor.basiccomponent.cdn.config.DomainDetectImpl;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandlerProvider;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.basiccomponent.cdn.monitor.DefaultListenerFactory;
import com.valdanor.basiccomponent.cdn.monitor.LoadEventListener;

public class CdnClient {

  /**
   * A single static rewriter is shared by every client; DataFetchTask calls it first to turn the
   * origin URL into the redirect URL.
   */
  public static final UrlRewriter urlSelector = new RedirectUrlRewriter();

  /**
   * DataFetchTask uses these in a fixed order: primary first, preheat only when primary declines,
   * backup after a success, and downgrade as the last resort.
   */
  private static final UrlInterceptor primaryStrategy = new FreeFlowInterceptor();
  private static final UrlInterceptor preheatStrategy = new CdnFirmInterceptor();
  private static final UrlInterceptor backupStrategy = new DomainCheckInterceptor();
  private static final UrlInterceptor downgradeStrategy = new PlainCdnInterceptor();

  private final Context context;
  private final String businessType;
  private final CdnRequestHandlerProvider fetcherFactory;

  private final LoadEventListener.ListenerFactory monitor;

  private CdnClient() {
    this(new Builder());
  }

  /**
   * Returns the same static instance as getPreheatStrategy, but callers need no client to reach
   * it.
   */
  public static UrlInterceptor getSharedPreheatStrategy() {
    return preheatStrategy;
  }

  /**
   * The monitor factory is built from the business type before the emptiness check, so it is
   * created even when the constructor then throws.
   */
  public CdnClient(Builder builder) {
    this.context = builder.context;
    this.businessType = builder.businessType;
    this.fetcherFactory = builder.fetcherFactory;
    this.monitor = new DefaultListenerFactory(businessType, builder.defaultHost);
    // Debug mode sets a static flag on AbControlManager, and this class never clears it, so the
    // flag affects every later client.
    if (builder.debug) {
      AbControlManager.forceEnabled = true;
    }

    // An empty or null business type throws here, before anything is registered with
    // DetectorRegistry.
    if (TextUtils.isEmpty(businessType)) {
      throw new IllegalArgumentException("businessType must not be null!");
    }

    CdnUrlFilter policy = builder.fetchPolicy;
    // With no filter supplied, a DomainDetectImpl is used, so every successfully built client
    // registers some filter for its business type.
    if (policy == null) {
      policy = new DomainDetectImpl();
    }
    DetectorRegistry.getInstance().register(businessType, policy);
  }

  public Context getContext() {
    return context;
  }

  public UrlRewriter getUrlSelector() {
    return urlSelector;
  }

  public UrlInterceptor getPrimaryStrategy() {
    return primaryStrategy;
  }

  public UrlInterceptor getPreheatStrategy() {
    return preheatStrategy;
  }

  public UrlInterceptor getBackupStrategy() {
    return backupStrategy;
  }

  public UrlInterceptor getDowngradeStrategy() {
    return downgradeStrategy;
  }

  public LoadEventListener.ListenerFactory getMonitor() {
    return monitor;
  }

  public String getBusinessType() {
    return businessType;
  }

  /**
   * This method and createDataFetcher build the same DataFetchTask; each call takes a fresh
   * handler from the provider, and only the declared return type differs.
   */
  public DataFetchTask createFetchTask(String originUrl, CdnRequestOptions options) {
    return new DataFetchTask(this, fetcherFactory.getHandler(), originUrl, options);
  }

  public DataFetcher createDataFetcher(String originUrl, CdnRequestOptions options) {
    return new DataFetchTask(this, fetcherFactory.getHandler(), originUrl, options);
  }

  /**
   * Unlike the two methods above, this passes the whole provider rather than a single handler.
   */
  public DataFetcher createResumableFetcher(String originUrl, CdnRequestOptions options) {
    return new ParallelTask(this, fetcherFactory, originUrl, options);
  }

  public DataFetcher createDirectFetcher(String originUrl, CdnRequestOptions options) {
    return new CdnFetcher(this, fetcherFactory, originUrl, options);
  }

  /**
   * The fields are package-private so the CdnClient constructor can read them directly; build()
   * throws IllegalArgumentException if no business type was set.
   */
  public static final class Builder {

    Context context;
    String businessType;
    CdnRequestHandlerProvider fetcherFactory;
    String defaultHost;
    boolean debug;
    CdnUrlFilter fetchPolicy;

    public Builder setContext(Context context) {
      this.context = context;
      return this;
    }

    public Builder setBusinessType(String businessType) {
      this.businessType = businessType;
      return this;
    }

    public Builder setDefaultHost(String defaultHost) {
      this.defaultHost = defaultHost;
      return this;
    }


    public Builder setFetcherFactory(CdnRequestHandlerProvider fetcherFactory) {
      this.fetcherFactory = fetcherFactory;
      return this;
    }

    public Builder setFetchPolicy(CdnUrlFilter fetchPolicy) {
      this.fetchPolicy = fetchPolicy;
      return this;
    }

    public Builder setDebug(boolean debug) {
      this.debug = debug;
      return this;
    }

    public CdnClient build() {
      return new CdnClient(this);
    }
  }
}
