/*
 * Picks a bit stream for a play request by wrapping it in a data handler, asking that handler to
 * select a play URL, and returning the picked stream, or null when selection fails.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;

public class BitStreamSelector implements StreamSelector {
    @Override
    public BitStream select(PlayInfo playInfo) {
        PlayDataHandler handler = new PlayDataHandler(playInfo);
        if (handler.selectPlayUrl(true, PreloaderApi.isNativeSelect())) {
            return handler.getPickedBitStream();
        }
        return null;
    }
}
