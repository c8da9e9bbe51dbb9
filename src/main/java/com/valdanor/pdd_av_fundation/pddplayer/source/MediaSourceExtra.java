package com.valdanor.pdd_av_fundation.pddplayer.source;

/**
 * Keys for MediaSource.addExtra; the INT or LONG in each name gives the value type readers expect.
 */
public interface MediaSourceExtra {
    String EXTRA_KEY_INT_OFFSET = "extra_int_offset";
    /**
     * history predicted first buffering speed
     */
    String EXTRA_KEY_LONG_HISTORY_FIRST_BUFFERING_SPEED = "extra_long_predict_history_first_buffering_speed";

    /**
     *  current network type when getting the url
     */
    String EXTRA_KEY_INT_NETWORK_TYPE_WHEN_URL_GET = "extra_int_network_type_when_url_get";
}
