/*
 * Single-method callback receiving a URL string from requestUrl.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

public interface UrlCallback {
    void onUrl(String url);
}
