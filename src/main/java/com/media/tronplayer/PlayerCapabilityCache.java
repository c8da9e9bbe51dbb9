/*
 * Keeps player capability answers in two places. RTMP, MP3 and PCM support live in static
 * AtomicBooleans, which start false when the class loads and can be read or written from any
 * thread without locking. Per-key capability flags and the player version are stored through
 * AVCommonShell under this class's TAG.
 */
package com.media.tronplayer;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerCapabilityCache {
    private static final String TAG = "PlayerCapabilityCache";
    private static AtomicBoolean supportRtmp = new AtomicBoolean(false);
    private static AtomicBoolean supportMP3 = new AtomicBoolean(false);
    private static AtomicBoolean supportPCM = new AtomicBoolean(false);
    public static String PLAYER_VERSION = "player_version";
    private static String DEFAULT_VERSION = "1.0.3";


    public static void setMMKVCapability(String key, boolean isSupport) {
        LogShell.getInstance().info(TAG, "setMMKVCapability: " + key + " is " + isSupport);
        AVCommonShell.getInstance().setFlag(TAG, key, isSupport);
    }

    /**
     * The getter reads only the PLAYER_VERSION key, so getMMKVPlayerVersion does not return a
     * version saved under any other key.
     */
    public static void setMMKVPlayerVersion(String key, String version) {
        LogShell.getInstance().info(TAG, "setMMKVPlayerVersion: " + version);
        AVCommonShell.getInstance().recordEvent(TAG, key, version);
    }

    /**
     * Passes false as the default, so a key that was never set reads as unsupported.
     */
    public static Boolean getMMKVCapability(String key) {
        return AVCommonShell.getInstance().checkFlag(TAG, key, false);
    }

    /**
     * Falls back to DEFAULT_VERSION when no version has been stored.
     */
    public static String getMMKVPlayerVersion() {
        return AVCommonShell.getInstance().getStringOrDefault(TAG, PLAYER_VERSION, DEFAULT_VERSION);
    }

    public static boolean isSupportRtmp() {
        return supportRtmp.get();
    }

    public static void setSupportRtmp(boolean result) {
        supportRtmp.set(result);
    }


    public static boolean isSupportMP3() {
        return supportMP3.get();
    }

    public static void setSupportMP3(boolean result) {
        supportMP3.set(result);
    }

    public static boolean isSupportPCM() {
        return supportPCM.get();
    }

    public static void setSupportPCM(boolean result) {
        supportPCM.set(result);
    }


}
