/*
 * Keeps the on/off state of audio tips as a boolean under open_audio_tip in the
 * mmkvModuleAppConfig store. The state reads as enabled until something is stored. One instance is
 * created on first use and reused afterwards.
 */
package com.valdanor.station.audio;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;

public class AudioTipSettings {
    private static AudioTipSettings instance;
    private KvStore preferences = KvStoreFactory.getModuleByName("mmkvModuleAppConfig", true);

    private AudioTipSettings() {
    }

    public static AudioTipSettings getInstance() {
        if (instance == null){
            instance = new AudioTipSettings();
        }
        return instance;
    }

    public boolean isAudioTipEnabled(){
        return this.preferences.getBoolean("open_audio_tip",true);
    }

    public void setAudioTipEnabled(boolean enabled){
        this.preferences.putBoolean("open_audio_tip", enabled);
    }
}
