/*
 * Logs the outcome of loading a dynamic native library: onReady logs the library name at info
 * level, and onFailed logs the name and error message at error level.
 */
package com.dratalix.audio.audioenginesdk.enginesession;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;

class AudioEngineFetchInfo implements DynamicSoUtil.OnReadyListener {
    private static final String TAG = "AudioEngineFetchInfo";

    @Override
    public void onReady(String soName) {
        Logger.i("AudioEngineFetchInfo","fetch success,soName="+soName);
    }

    public void onFailed(String soName, String errorMsg) {
        Logger.e("AudioEngineFetchInfo","fetch failed this,soName="+soName+",errorMsg="+errorMsg);
    }
}
