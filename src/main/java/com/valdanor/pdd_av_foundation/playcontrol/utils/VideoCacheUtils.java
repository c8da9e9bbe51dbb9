/*
 * Swaps a play model's streams for a cached play url looked up by feed id through AVCommonShell.
 * The same model is returned when there is no feed id or no cached url.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.ArrayList;
import java.util.List;

public class VideoCacheUtils {
    // Replaces the play model's streams with the cached play url, if one exists for its feed id.
    public static PlayInfo withCachedPlayUrl(PlayInfo playModel) {
        // playModel must not be null, and an empty feed id skips the lookup.
        if (!TextUtils.isEmpty(playModel.getFeedId())) {
            String playUrl = AVCommonShell.getInstance().getProperty(playModel.getFeedId());
            PlayerLogger.i("VideoCacheUtils", "", "getCacheVideoPlayModel, feedId: " + playModel.getFeedId() + " result: " + playUrl);
            if (!TextUtils.isEmpty(playUrl)) {
                // The single cached url becomes the H264 list, and the H265 list is cleared.
                BitStream bitStream = new BitStream.Builder().setDefaultStream(true).setPlayUrl(playUrl).build();
                List<BitStream> videoList = new ArrayList<>();
                videoList.add(bitStream);
                // The handler is built from the model before rebuilding, so the H265 flags reflect
                // the original model's settings.
                PlayDataHandler dataHandler = new PlayDataHandler(playModel);

                // The rebuilt model drops all H265 urls and plays only the cached url, as a single
                // default H264 stream.
                playModel = playModel.getBuilder()
                        .setH265Urls(null)
                        .setH264Urls(videoList)
                        .setUseSwH265(dataHandler.isSoftDecodeH265())
                        .setUseHwH265(dataHandler.isH265Enabled())
                        .build();
            }
        }
        return playModel;
    }
}
