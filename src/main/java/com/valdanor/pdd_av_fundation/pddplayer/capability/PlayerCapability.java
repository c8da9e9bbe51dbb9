/*
 * Bit flags for player capabilities: auto-play, loop play and audio mute take bits 0 to 2, and
 * FLAG_LAST equals the highest of them.
 */
package com.valdanor.pdd_av_fundation.pddplayer.capability;

public class PlayerCapability {
    public static final int FLAG_AUDIO_MUTE = 1 << 2;
    public static final int FLAG_AUTO_PLAY = 1;
    protected static final int FLAG_LAST = FLAG_AUDIO_MUTE;
    public static final int FLAG_LOOP_PLAY = 1 << 1;
    /**
     * Because -1 has every bit set, this value covers all the flags above at once.
     */
    public static final int FLAG_MAX_FOR_CLEAR = -1;
}
