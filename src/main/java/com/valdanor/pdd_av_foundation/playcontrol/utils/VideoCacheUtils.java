package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Cached urls come from AVCommonShell properties, keyed by feed id.
 */
public class VideoCacheUtils {
    // Replaces the play model's streams with the cached play url, if one exists for its feed id.
    public static PlayInfo withCachedPlayUrl(PlayInfo playModel) {
        if (!TextUtils.isEmpty(playModel.getFid())) {
            String playUrl = AVCommonShell.getInstance().getProperty(playModel.getFid());
            PlayerLogger.i("VideoCacheUtils", "", "getCacheVideoPlayModel, feedId: " + playModel.getFid() + " result: " + playUrl);
            if (!TextUtils.isEmpty(playUrl)) {
                // The single cached url becomes both the play stream and the H264 list; H265,
                // audio and video lists are cleared.
                BitStream bitStream = new BitStream.Builder().setDefaultStream(true).setPlayUrl(playUrl).build();
                List<BitStream> videoList = new ArrayList<>();
                videoList.add(bitStream);
                // The decode flags are read from the original model before it is rebuilt.
                PlayDataHandler dataHandler = new PlayDataHandler(playModel);

                playModel = playModel.getBuilder()
                        .setPlayStreamList(videoList)
                        .setH265StreamList(null)
                        .setH264StreamList(videoList)
                        .setAudioStreamList(null)
                        .setVideoList(null)
                        .setSoftDecodeH265(dataHandler.isSoftDecodeH265())
                        .setH265Enabled(dataHandler.isH265Enabled())
                        .build();
            }
        }
        // With no feed id or no cached url, the same instance is returned unchanged.
        return playModel;
    }
}
