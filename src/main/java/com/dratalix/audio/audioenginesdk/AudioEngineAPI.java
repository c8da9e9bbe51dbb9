/*
 * Tracks whether the tronav library and the audio engine native library are loaded, as
 * process-wide flags read and written under the class lock. loadLibrariesOnce first tries tronav,
 * then loads the audio engine library through PDDAudioClassMgr, repeating only while the earlier
 * attempts have failed. Classes such as AEReverbProcess call it before native work and check
 * isAudioEngineSoLoaded before each native call.
 */
package com.dratalix.audio.audioenginesdk;

import com.dratalix.audio.audio_engine_interface.PDDAudioClassMgr;
import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.tronav.TronAvLoader;
import com.valdanor.station.util.SoLoaderUtil;

import java.util.HashMap;

public class AudioEngineAPI {
    private static final String TAG = "audio_engine";
    /**
     * Read once when the class loads; when true, each failed engine library load is reported.
     */
    private static boolean mABLoadAudioEngineSo = BoolConfigShell.getInstance().getBoolean("ab_audio_engine_ab_load_so_report_6620", false);
    private static volatile boolean sIsLibLoaded = false;
    private static volatile boolean sIsTronLibLoaded = false;
    private static final IAudioEngineSoLoader mLibLoader = new IAudioEngineSoLoader() {
        @Override
        public void loadLibrary(String libName) {
            SoLoaderUtil.loadSo(libName);
        }
    };

    public static boolean isAudioEngineSoLoaded() {
        synchronized (AudioEngineAPI.class) {
            return sIsLibLoaded;
        }
    }

    /**
     * Despite its name, this performs the tronav load on each call and stores the result.
     */
    public static boolean isTronAVSoLoaded() {
        synchronized (AudioEngineAPI.class) {
            sIsTronLibLoaded = TronAvLoader.loadTronav();
            return sIsTronLibLoaded;
        }
    }

    /**
     * 先尝试加载tronav.so，再加载AudioEngine的so；AudioEngine的so加载失败时返回false，
     * 并在开关打开时上报错误.
     *
     * @return 是否加载成功
     */
    public static boolean loadLibrariesOnce(IAudioEngineSoLoader libLoader) {
        // The tronav attempt repeats on every call until one succeeds.
        if (!sIsTronLibLoaded) {
            isTronAVSoLoaded();
            Logger.i(TAG, "load tronav");
        }

        synchronized (AudioEngineAPI.class) {
            if (!sIsLibLoaded) {
                // A failed load leaves the flag false, so the next call retries and reports again.
                sIsLibLoaded = PDDAudioClassMgr.loadAudioEngineSo();
                if (!sIsLibLoaded && mABLoadAudioEngineSo) {
                    HashMap<String, Float> monitor = new HashMap<>(1);
                    monitor.put("audio_engine_so_load", -1f);
                    // Sends a single metric with value -1 through the shared session's report
                    // call.
                    AudioEngineSession.shareInstance().reportPMMInfo(91183, null, null, monitor);
                    Logger.i(TAG, "load audio_engine.so fail report");
                }
            }
            return sIsLibLoaded;
        }
    }
}
