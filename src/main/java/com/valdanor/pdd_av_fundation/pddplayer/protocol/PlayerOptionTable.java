/*
 * Factory methods that build new PlayerOption objects with fixed names, turning a boolean argument
 * into 1L for true and 0L for false. The category is fixed per option, 1 for
 * need_callback_completed and 4 for the rest, and together with the name it decides which existing
 * option each one replaces when merged through BusinessConfig.coverOptions.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

import java.util.ArrayList;
import java.util.List;

public class PlayerOptionTable {

    public static final String SEEK_AT_START = "seek-at-start";

    /**
     * Read once when the class is initialized, so later changes to the ab_remove_force_hw_0654
     * flag do not affect getHEVCCodecOption.
     */
    private static boolean mRemoveForceHw = InnerPlayerGreyUtil.isABWithMemCache("ab_remove_force_hw_0654", false);

    public static PlayerOption getAVCCodecOption(boolean disable) {
        return new PlayerOption("mediacodec-avc-disable",
                4,
                disable ? 1L : 0L);
    }

    /**
     * Same result as getCacheCallbackOption(true).
     */
    public static PlayerOption getCacheCallbackOption() {
        return new PlayerOption("need_callback_completed",
                1,
                1L);
    }
    public static PlayerOption getCacheCallbackOption(boolean need) {
        return new PlayerOption("need_callback_completed",
                1,
                need ? 1L : 0L);
    }
    public static PlayerOption getEnableAVRawData(boolean enable) {
        return new PlayerOption("enable_av_data_output",
                4,
                enable ? 1L : 0L);
    }

    /**
     * Both options carry the same value, and the forcehw one is left out when mRemoveForceHw is
     * set. Example: disable=true with the flag off gives [(mediacodec-hevc,4,1),
     * (mediacodec-hevc-forcehw,4,1)]; with the flag on, only the first.
     */
    public static List<PlayerOption> getHEVCCodecOption(boolean disable) {
        if(disable) {
            List<PlayerOption> optionList = new ArrayList<PlayerOption>();
            optionList.add(new PlayerOption("mediacodec-hevc",
                    4,
                    1L));
            if(!mRemoveForceHw) {
                optionList.add(new PlayerOption("mediacodec-hevc-forcehw",
                        4,
                        1L));
            }
            return optionList;
        } else {
            List<PlayerOption> optionList = new ArrayList<PlayerOption>();
            optionList.add(new PlayerOption("mediacodec-hevc",
                    4,
                    0L));
            if(!mRemoveForceHw) {
                optionList.add(new PlayerOption("mediacodec-hevc-forcehw",
                        4,
                        0L));
            }
            return optionList;
        }
    }

    public static PlayerOption getLoopOption() {
        return new PlayerOption("infinite_loop",
                4,
                1L);
    }

    public static PlayerOption getRenderBeforeStartOption(boolean enable) {
        return new PlayerOption("render_fst_vframe_before_start",
                4,
                enable ? 1L : 0L);
    }

    /**
     * The long is boxed to reach the Long constructor, and ms is stored as given with no range
     * check.
     */
    public static PlayerOption getSeekAtStartOption(long ms) {
        return new PlayerOption(SEEK_AT_START,
                4,
                ms);
    }
}
