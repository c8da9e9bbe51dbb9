/*
 * Instantiates the detector class held in EffectClassRegistry by reflection, returning null when
 * no class is registered or construction fails, and logs the exception.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.detector.IDetector;

/**
 * 通过反射创建实例对象
 */
public class DetectorShell {
    public static IDetector createDetector() {
        IDetector detector = null;
        if (EffectClassRegistry.detectorClass != null) {
            try {
                detector = (IDetector) EffectClassRegistry.detectorClass.newInstance();
            } catch (Exception e) {
                Logger.e("DetectorShell", "newInstance exception: " + Log.getStackTraceString(e));
            }
        }
        // This error is logged in both null cases.
        if (detector == null) {
            Logger.e("DetectorShell", "sDetectorCls is null");
        }
        return detector;
    }
}
