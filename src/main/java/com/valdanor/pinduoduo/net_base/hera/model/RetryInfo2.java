/*
 * Holds one retry detail together with a needRetry flag.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

public class RetryInfo2 {
    public RequestDetailModel.RetryDetailModel retryDetail;
    public boolean needRetry;
}
