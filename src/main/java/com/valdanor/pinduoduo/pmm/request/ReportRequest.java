/*
 * Holds the mutable state of one upload as it moves through sending and retries: the payload with
 * its type, id and path, plus the host and response code filled in on each attempt. retryCount
 * starts at zero, and toString leaves out the payload itself and logs only its description.
 */
package com.valdanor.pinduoduo.pmm.request;

public class ReportRequest {
    int requestType;
    long requestId;
    int retryCount;
    String path;
    int responseCode;
    String host;
    String requestInfo;
    Object data;
    String dataDesc;

    public ReportRequest(int requestType, Object data, long requestId, String path, String dataDesc) {
        this.requestType = requestType;
        this.data = data;
        this.requestId = requestId;
        this.path = path;
        this.retryCount = 0;
        this.dataDesc = dataDesc;
    }

    @Override
    public String toString() {
        return "{" +
                "requestType=" + requestType +
                ", requestId=" + requestId +
                ", retryCount=" + retryCount +
                ", path='" + path + '\'' +
                ", responseCode=" + responseCode +
                ", host='" + host + '\'' +
                ", requestInfo='" + requestInfo + '\'' +
                ", dataDesc='" + dataDesc + '\'' +
                '}';
    }
}
