/*
 * Declares a fetch that returns bytes, can be released or canceled, and exposes monitor
 * statistics; setDataCallback does nothing unless an implementation overrides it. FetchAttempt
 * holds the state of one attempt, with package-private fields written by code in this package and
 * public getters for reading.
 */
package com.valdanor.basiccomponent.cdn;

import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.CdnNetMetrics;

public interface DataFetcher {

  byte[] fetchBytes() throws Exception;

  void release();

  void cancel();

  CdnMonitorParams getStats();

  default void setDataCallback(DataCallback callback) {

  }

  class FetchAttempt {

    /**
     * DataFetchTask stores the host of the attempted URL here, not the full URL.
     */
    String url;
    String host;

    public int getIndex() {
      return attempt;
    }

    int attempt;
    public CdnRequestOptions getOptions() {
      return options;
    }

    CdnRequestOptions options;
    public CdnNetMetrics getTrace() {
      return trace;
    }

    public void setTrace(CdnNetMetrics metrics) {
      this.trace = metrics;
    }

    CdnNetMetrics trace;
    public int getStatusCode() {
      return statusCode;
    }

    int statusCode;
    long startTime;
    public long getElapsed() {
      return elapsed;
    }

    long elapsed;
    public Exception getException() {
      return exception;
    }

    Exception exception;

    boolean enabled;
    String ip;

    public String getIp() {
      return ip;
    }

    public String getUrl() {
      return url;
    }

    public String getHost() {
      return host;
    }
  }

}
