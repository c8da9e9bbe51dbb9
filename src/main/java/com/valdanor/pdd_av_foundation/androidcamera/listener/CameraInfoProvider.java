package com.valdanor.pdd_av_foundation.androidcamera.listener;

import java.util.Map;

/**
 * Describes one camera feature: mode, state, support, a float value and named parameter maps.
 */
public interface CameraInfoProvider {

    int getMode();

    /**
     * The method use to tell whether the current feature is enabled
     */
    boolean isEnabled();

    /**
     * The method use to tell whether the current feature is available in this camera device
     */
    boolean isSupported();

    float getFloatValue();

    String getName();

    Map<String, String> getStringParams();

    Map<String, Float> getFloatParams();

    Map<String, Float> getRangeParams();

    Map<String, Float> getLimitParams();


}
