/*
 * Wraps one AB switch lookup, passing key and fallback unchanged to
 * InnerPlayerGreyUtil.isABWithMemCache.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

public class PlayerAbGrey {

    /**
     * 读取带内存缓存的AB开关
     */
    public static boolean isAbEnabled(final String key, boolean fallback) {
        return InnerPlayerGreyUtil.isABWithMemCache(key, fallback);
    }
}
