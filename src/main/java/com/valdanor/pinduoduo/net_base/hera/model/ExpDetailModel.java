package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * Experiment detail of one request: the okhttp stage timings and the connection it used, filled by
 * the event listener while the request runs.
 */
public class ExpDetailModel {
    private final OkhttpItemModel okhttpItemModel = new OkhttpItemModel();

    public OkhttpItemModel getOkhttpItemModel() {
        return okhttpItemModel;
    }

    public static class OkhttpItemModel {
        public long dnsStartTs;
        public long dnsEndTs;
        public long connectStartTs;
        public long connectEndTs;
        public long connectFailTs;
        public long secureConnectStartTs;
        public long secureConnectEndTs;
        public long requestHeadersStartTs;
        public long requestHeadersEndTs;
        public long requestBodyStartTs;
        public long requestBodyEndTs;
        public long responseHeadersStartTs;
        public long responseHeadersEndTs;
        public long responseBodyStartTs;
        public long responseBodyEndTs;
        public long sentBytes;
        public long receivedBytes;
        public String vip;
        public String ipv6;
        public String ipType;
        public String ipTypeUniqueId;
    }
}
