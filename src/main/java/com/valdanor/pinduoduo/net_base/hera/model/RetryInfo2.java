package com.valdanor.pinduoduo.net_base.hera.model;

public class RetryInfo2 {
    public PlaySessionConfigLoader retryDetail;
    public boolean needRetry;
}
