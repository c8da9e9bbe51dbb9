/*
 * Mutable record of one captured request and its response, which NetModelDispatcher hands to the
 * INetModelService and listeners; every field is public and set directly by callers.
 */
package com.valdanor.pinduoduo.net_adapter.hera.netcapture;

import java.util.HashMap;
import java.util.List;

public class NetModelItem {
    public String host;
    public String scheme;
    public String path;
    public String method;
    public boolean isSuccessful;
    public int code;
    public long requestStartTs;
    public long allCost;
    public long respCost;
    public long netCost;
    public long svrCost;
    public String taskId;
    public String traceId;
    public String channelType;
    public boolean isH5;
    public String vip;
    /**
     * Both header maps start empty rather than null and use the same map type that
     * NetModelDispatcher.convertHeaders returns.
     */
    public HashMap<String, List<String>> requestHeaderList = new HashMap<>();
    public HashMap<String, List<String>> respHeaderList = new HashMap<>();
    public String exceptionMsg;
    public String requestBody;
    public String respBody;

    @Override
    public String toString() {


        // The header maps, request body and response body are left out of this text, so the
        // dispatch log line in NetModelDispatcher does not carry them. Null strings print as null
        // inside the quotes.
        return new StringBuffer("NetModelItem{")
                .append("host='").append(host).append('\'')
                .append(", scheme='").append(scheme).append('\'')
                .append(", path='").append(path).append('\'')
                .append(", method='").append(method).append('\'')
                .append(", isSuccessful=").append(isSuccessful)
                .append(", code=").append(code)
                .append(", requestStartTs=").append(requestStartTs)
                .append(", allCost=").append(allCost)
                .append(", respCost=").append(respCost)
                .append(", netCost=").append(netCost)
                .append(", svrCost=").append(svrCost)
                .append(", taskId='").append(taskId).append('\'')
                .append(", traceId='").append(traceId).append('\'')
                .append(", channelType='").append(channelType).append('\'')
                .append(", isH5=").append(isH5)
                .append(", vip='").append(vip).append('\'')
                .append(", exceptionMsg='").append(exceptionMsg).append('\'')
                .append('}').toString();


    }
}
