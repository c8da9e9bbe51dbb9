/*
 * Mutable request description that a NetAdapterBase.prepareRequest implementation fills in: host,
 * path, optional IP list, retry flag and multi-active host info.
 */
package com.valdanor.pinduoduo.net_adapter;

import com.valdanor.pinduoduo.net_base.hera.model.multiactive.MultiActiveInfo;

import java.util.List;

public class RequestConfig {
    public String host = "";
    public String path = "";
    public List<String> ipList = null;
    public boolean enableRetry = false;
    public MultiActiveInfo hostInfo = null;
}
