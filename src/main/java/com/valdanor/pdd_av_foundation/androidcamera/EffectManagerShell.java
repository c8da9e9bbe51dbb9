/*
 * Builds an EffectManager by reflection from the class registered in EffectClassRegistry and
 * initializes it with the given context, detector, face limit and surface thread holder.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.content.Context;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.control.EffectManager;
import com.valdanor.pdd_av_foundation.androidcamera.detector.IDetector;
import com.valdanor.pdd_av_foundation.androidcamera.processor.SurfaceThreadHolder;

public class EffectManagerShell {

    public static EffectManager createEffectManager(Context context, IDetector detector,
                                                    int maxFaceCount, SurfaceThreadHolder surfaceThreadHolder) {
        EffectManager effectManager = null;
        if (EffectClassRegistry.effectClass          != null) {
            try {
                effectManager = (EffectManager) EffectClassRegistry.effectClass.newInstance();
                if (effectManager != null) {
                    // The instance is returned only after init completes; an exception from
                    // construction or init is logged and falls through to the null return, which
                    // also logs the not-registered message.
                    effectManager.init(context, detector, maxFaceCount, surfaceThreadHolder);
                    return effectManager;
                }
            } catch (Exception e) {
                Logger.e("EffectManagerShell", "newInstance exception: " + Log.getStackTraceString(e));
            }
        }
        Logger.e("EffectManagerShell", "sEffectManagerCls is null");
        return null;
    }
}
