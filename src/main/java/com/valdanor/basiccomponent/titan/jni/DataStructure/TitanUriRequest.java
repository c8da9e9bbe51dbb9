/*
 * Mutable request record extending TitanRequest, holding method, URL, body, multi-valued headers
 * and routing, shard and retry options as public fields. sourceProcess starts as an empty string;
 * other references start null.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * titan请求结构体
 */
public class TitanUriRequest extends TitanRequest {

    public String method;
    public String host;
    public String fullUrl;
    public byte[] body;
    public HashMap<String, ArrayList<String>> headers;
    public long startTs;
    public int retryCount;
    public long taskId;
    public boolean isSet;

    public boolean canFastRetry;
    public String sourceProcess = "";
    public List<String> preLoadBizList;
    public boolean needAuth;
    public int channelSelect;

    public String shardBizUnit;
    public String shardKey;
    public String shardValue;

    public boolean waitLongLink;
}
