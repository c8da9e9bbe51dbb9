/*
 * Fallback configuration that ServiceLocator uses when no class is set; it returns constant
 * strings and a model made by FaceInitShell.createDummy.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.service;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.AntiSpoofingModel;
import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

public class DefaultConfig implements AntiSpoofingConfig {
    @Override
    public String getBaseUrl() {
        return "";
    }

    @Override
    public String getAppKey() {
        return "";
    }

    @Override
    public String getAppSecret() {
        return "";
    }

    @Override
    public AntiSpoofingModel getModel() {
        return (AntiSpoofingModel) FaceInitShell.createDummy(AntiSpoofingModel.class);
    }
}
