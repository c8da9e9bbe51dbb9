/*
 * Maps a play scenario type to the group name that prefixes configuration keys.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

public class PDDPlayScenario {
    public interface Type {
        int LIVE = 0;
        int VIDEO = 1;
        int LINK_LIVE = 2;
        int AUDIO = 3;
    }

    /**
     * Adds the dot separator, e.g. AUDIO (3) gives "audio.".
     */
    public static String getConfigGroupName(int type) {
        return getConfigGroupNamePre(type) +".";
    }

    public static String getConfigGroupNamePre(int type) {
        switch (type) {
            case Type.VIDEO:
                return "video";
            case Type.LIVE:
                return "live";
            case Type.LINK_LIVE:
                return "linklive";
            case Type.AUDIO:
                return "audio";
            // Unknown types, e.g. 7, share the video group.
            default:
                return "video";
        }
    }
}
