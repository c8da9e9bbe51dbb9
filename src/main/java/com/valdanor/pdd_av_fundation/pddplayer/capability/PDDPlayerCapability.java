/*
 * Player capability bit flags packed into one int, with helpers to test them; hasFlag needs every
 * bit of flag, so for capability 5 (auto play and mute) FLAG_AUDIO_MUTE passes but FLAG_AUTO_PLAY
 * | FLAG_LOOP_PLAY fails.
 */
package com.valdanor.pdd_av_fundation.pddplayer.capability;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PDDPlayerCapability {

    /**
     * All bits set, so masking with it covers every flag.
     */
    public static final int FLAG_MAX_FOR_CLEAR = -1;
    public static final int FLAG_AUTO_PLAY = 1;
    public static final int FLAG_LOOP_PLAY = 1 << 1;
    public static final int FLAG_AUDIO_MUTE = 1 << 2;

    protected static final int FLAG_LAST = FLAG_AUDIO_MUTE;

    public static boolean hasFlag(int capability, int flag) {
        return (capability & flag) == flag;
    }

    public static boolean isCapabilitySettingChanged(int oldCap, int newCap, int checkCap) {
        return (oldCap & checkCap) != (newCap & checkCap);
    }

    public interface CommonEventCode {
        int BASE_EVENT_CODE = 0;
        int RELEASE = BASE_EVENT_CODE;
        int PLAY_START = BASE_EVENT_CODE + 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Flags {
    }

}
