/*
 * Capability codes in the 3000s, library flags, and string keys; by the comments, SUPPORT_HEVC
 * pairs with 3001 and SUPPORT_SOFT_HEVC with 3004.
 */
package com.media.tronplayer;

public interface ITronCapability {

    int HEVC = 3001;
    int RTMP = 3002;
    int MP3 = 3003;
    int SOFT_HEVC = 3004;
    int PCM = 3006;

    interface LibFlag {
        int TRON_AV = 0;
        int TRON_PLAYER = 1;
    }

    interface Capability {
        // 3001 hevc
        String SUPPORT_HEVC = "support_hevc";
        // 3004 软hevc 
        String SUPPORT_SOFT_HEVC = "support_soft_hevc";
    }
}
