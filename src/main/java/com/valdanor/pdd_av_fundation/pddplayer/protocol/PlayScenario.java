/*
 * Scenario type codes and the config group prefix each one maps to.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

public class PlayScenario {

    /**
     * 区分场景类型
     */
    public interface Type {

        int LIVE = 0;

        int VIDEO = 1;

        int LINK_LIVE = 2;

        int AUDIO = 3;
    }

    public static String getConfigGroupName(int type) {
        // Example: LINK_LIVE (2) gives "linklive.".
        return getConfigGroupNamePre(type) + ".";
    }

    public static String getConfigGroupNamePre(int type) {
        // Any code not listed below keeps this default, so it maps to video.
        String configGroupNamePre = "video";
        switch (type) {
            case Type.LIVE: {
                configGroupNamePre = "live";
                break;
            }
            case Type.LINK_LIVE: {
                configGroupNamePre = "linklive";
                break;
            }
            case Type.VIDEO: {
                configGroupNamePre = "video";
                break;
            }
            case Type.AUDIO: {
                configGroupNamePre = "audio";
                break;
            }
        }
        return configGroupNamePre;
    }

    public static boolean isLiveScenario(int scenarioType) {
        return scenarioType == Type.LIVE || scenarioType == Type.LINK_LIVE;
    }
}
