/*
 * Thirteen string fields describing an app session, from app version and device id to network type
 * and a custom payload. All are set by the constructor, and isValid checks the ones it requires.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.text.TextUtils;

public class SessionConfig {
    public String app_version;
    public String device_id;
    public String etag;
    public String user_agent;
    public String cookie;
    public String os;
    public String channel;
    public String config_version;
    public String manufacturer;
    public String model;
    public String net_type;
    public String os_version;
    public String custom_payload;

    /**
     * Arguments come in the same order as the fields; swapping two adjacent strings still compiles
     * but stores each value in the wrong field.
     */
    public SessionConfig(String app_version, String device_id, String etag, String user_agent, String cookie,
                         String os, String channel, String config_version, String manufacturer, String model,
                         String net_type, String os_version, String custom_payload) {
        this.app_version = app_version;
        this.device_id = device_id;
        this.etag = etag;
        this.user_agent = user_agent;
        this.cookie = cookie;
        this.os = os;
        this.channel = channel;
        this.config_version = config_version;
        this.manufacturer = manufacturer;
        this.model = model;
        this.net_type = net_type;
        this.os_version = os_version;
        this.custom_payload = custom_payload;
    }

    /**
     * Valid only when device_id, etag, os, cookie, app_version and user_agent are all non-null and
     * non-empty; the other seven fields may be empty. Example: every field set except an empty
     * cookie gives false.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(device_id) && !TextUtils.isEmpty(etag) && !TextUtils.isEmpty(os)
                && !TextUtils.isEmpty(cookie) && !TextUtils.isEmpty(app_version) && !TextUtils.isEmpty(user_agent);
    }

    @Override
    public String toString() {
        // Lists all thirteen fields in constructor order.
        return "SessionConfig{" +
                "app_version='" + app_version + '\'' +
                ", device_id='" + device_id + '\'' +
                ", etag='" + etag + '\'' +
                ", user_agent='" + user_agent + '\'' +
                ", cookie='" + cookie + '\'' +
                ", os='" + os + '\'' +
                ", channel='" + channel + '\'' +
                ", config_version='" + config_version + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", net_type='" + net_type + '\'' +
                ", os_version='" + os_version + '\'' +
                ", custom_payload='" + custom_payload + '\'' +
                '}';
    }
}
