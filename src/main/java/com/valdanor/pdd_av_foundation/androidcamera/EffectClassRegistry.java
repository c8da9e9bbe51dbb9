/*
 * Two static, mutable class slots for the effect manager and detector implementations, both null
 * until assigned.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.androidcamera.control.EffectManager;
import com.valdanor.pdd_av_foundation.androidcamera.detector.IDetector;

public class EffectClassRegistry {
    public static Class<? extends EffectManager> effectClass = null;

    public static Class<? extends IDetector> detectorClass = null;

}
