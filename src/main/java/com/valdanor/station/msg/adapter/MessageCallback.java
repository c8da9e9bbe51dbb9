/*
 * Host hooks for reporting message clicks and supplying base tracking parameters for each bound
 * row.
 */
package com.valdanor.station.msg.adapter;

import java.util.Map;

public interface MessageCallback {

    //上报消息点击
    void reportClick(long id, int template_id, String url);

    //获取跟踪参数
    Map<String, String> getTrackParams();
}
