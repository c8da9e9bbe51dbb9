package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

public interface IPlayDataListener {

    /**
     * Type codes passed to onPlayerData; PlayListenerHandler sends -1 when an inner data code has
     * no mapping here.
     */
    int DATA_ON_SEI = 3001;
    int DATA_ON_TEXTURE = 3002;

    int DATA_ON_PCM = 3003;

    /**
     * Callback for listening SEI Data.
     * @param type  1. sei, 2. video texture, 3. pcm data
     * @param data sei data
     */
    void onPlayerData(int type,byte[] data,Bundle extra);
}
