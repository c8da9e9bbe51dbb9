/*
 * Configuration that the face anti-spoofing library reads: it builds a fresh FaceAntiModel on each
 * getModel call, uses the session's user id as the app key, and returns fixed strings for the
 * secret and base URL.
 */
package com.valdanor.station.biztools.face;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.service.AntiSpoofingConfig;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.AntiSpoofingModel;

public class FaceAntiProvider implements AntiSpoofingConfig {

    @Override
    public AntiSpoofingModel getModel() {
        return new FaceAntiModel();
    }

    @Override
    public String getAppKey() {
        return AppSession.getInstance().getUserId();
    }

    @Override
    public String getAppSecret() {
        return "YOUR_APP_SECRET";
    }

    @Override
    public String getBaseUrl() {
        return "YOUR_ACCESS_KEY";
    }
}
