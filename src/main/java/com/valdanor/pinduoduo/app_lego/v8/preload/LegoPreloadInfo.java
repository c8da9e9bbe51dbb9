/*
 * Plain mutable record of one preloaded page: its key, SSR endpoint and tag, bundle id, track
 * token, URL, extra props and result callback. retryCount and startTime stay -1 and status stays 0
 * until a caller sets them.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import com.valdanor.pinduoduo.lego.v8.context.LegoResultCallback;

import org.json.JSONObject;

/**
 * 预加载页面 实体
 */
public class LegoPreloadInfo {
    public boolean isCached; // 是否是预加载中转缓存
    public int retryCount = -1; // 重试次数计数
    public long startTime = -1; // 开始时间
    public String key;
    public boolean isSsr;
    public String ssrApi;
    public String ssrTag;//当前SSR接口的完整tag
    public JSONObject extraProps;
    public String token; // 客户端生成的唯一trackKey
    public String bundleId;
    public int status = 0; // 本身页面的加载状态
    public LegoResultCallback engine;
    public String url;
}
