/*
 * Carries one upload: the event name, its data string, extra request parameters and whether the
 * data is already encoded. The retry count and encryption level are set with setters after
 * construction.
 */
package com.valdanor.pinduoduo.event.network;

import java.util.Map;

public class EventRequest {

    private String eventName;

    private String eventData;

    private Map<String, String> params;

    private boolean encoded;

    private int retryCount;

    private int encryptLevel;

    /**
     * Leaves every field null, false or zero.
     */
    public EventRequest() {
    }

    public EventRequest(String eventName, String eventData, Map<String, String> params, boolean encoded) {
        this.eventName = eventName;
        this.eventData = eventData;
        // The map reference is stored as given, so later changes the caller makes show through
        // getParams.
        this.params = params;
        this.encoded = encoded;
    }

    /**
     * @return 该数据属于哪个事件
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * @return 事件数据
     */
    public String getEventData() {
        return eventData;
    }

    /**
     * @return 请求要带上的参数
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * 重试次数
     * @param retryCount 该事件数据已经重试的次数
     */
    public void setRetryCount(int retryCount) {
        // Only stored here; nothing in this class reads it back.
        this.retryCount = retryCount;
    }

    /** How the sender encrypts the body (the domain config's level). */
    public void setEncryptLevel(int encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public int getEncryptLevel() {
        return encryptLevel;
    }


}
