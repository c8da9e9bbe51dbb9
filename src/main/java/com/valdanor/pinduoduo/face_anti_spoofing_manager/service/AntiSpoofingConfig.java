/*
 * Supplies a base URL, an app key and secret, and the model object that runs the anti-spoofing
 * requests.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.service;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.AntiSpoofingModel;

public interface AntiSpoofingConfig {
    String getBaseUrl();

    String getAppKey();

    String getAppSecret();

    AntiSpoofingModel getModel();
}
