package com.valdanor.pdd_av_fundation.pddplayer.listener;

/**
 * pdd video listener
 */
public interface VideoListener {

    /**
     * on info
     *
     * @param what  msg
     * @param extra extra
     */
    boolean onInfo(int what, int extra, Object obj);

    /**
     * on error
     *
     * @param what  msg
     * @param extra extra
     */
    boolean onError(int what, int extra);
}
