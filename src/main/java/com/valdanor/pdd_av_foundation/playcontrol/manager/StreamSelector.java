/*
 * Picks a BitStream from a PlayInfo; keys is an interface constant, implicitly public static
 * final.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;

public interface StreamSelector {
    String[] keys = new String[] {"ifH265", "ifSoftH265", "rtcPlay", "selectType", "playUrlList", "h265UrlList", "h264RtcList", "h265RtcList"};

    BitStream select(PlayInfo playModel);
}
