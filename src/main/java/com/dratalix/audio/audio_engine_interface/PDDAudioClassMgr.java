/*
 * Loads the native audio engine library once per process and builds sound pools from a class
 * assigned at runtime. loadAudioEngineSo keeps its result in a volatile flag under the class lock:
 * after a success later calls return true at once, and after a failure the flag stays false, so
 * the next call tries again. newSoundPool creates an instance of iPDDSoundPoolClass by reflection
 * and returns it only when its isTronAVReady check passes; a null class, a failed instantiation or
 * a not-ready object all give null.
 */
package com.dratalix.audio.audio_engine_interface;

import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.station.util.SoLoaderUtil;

public class PDDAudioClassMgr {

    /**
     * Must be assigned before newSoundPool is called; while it is null no pool is ever created.
     */
    public static Class<? extends IPDDSoundPool> iPDDSoundPoolClass = null;

    private static final String TAG = "audio_engine_spm";

    private static volatile boolean sIsLibLoaded = false;

    public static boolean loadAudioEngineSo() {

        synchronized (PDDAudioClassMgr.class) {
            if (sIsLibLoaded) {
                return sIsLibLoaded;
            }
            try {
                SoLoaderUtil.loadSo("audio_engine");
                sIsLibLoaded = true;
                Logger.i(TAG, "audio engine load success");
            } catch (Throwable e) {
                sIsLibLoaded = false;
                Logger.w(TAG, Log.getStackTraceString(e));
                Logger.i(TAG, "audio engine load fail");
            }
            return sIsLibLoaded;
        }

    }

    public static IPDDSoundPool newSoundPool() {

        if (iPDDSoundPoolClass != null) {
            Logger.i(TAG, "implCls is not null");
            try {
                // newInstance needs an accessible no-argument constructor; if that fails, the
                // exception is caught below and the method returns null.
                IPDDSoundPool obj = iPDDSoundPoolClass.newInstance();
                if (obj.isTronAVReady()) {
                    return obj;
                } else {
                    //Tron 没有加载成功
                    Logger.i(TAG, "tronAv is not ready");
                    return null;
                }
            } catch (Exception e) {
                Logger.e(TAG, "implCls.newInstance exception", e);
            }
        } else {
            Logger.i(TAG, "implCls is null using PDDAudioSoundPool");
        }
        return null;
    }
}
