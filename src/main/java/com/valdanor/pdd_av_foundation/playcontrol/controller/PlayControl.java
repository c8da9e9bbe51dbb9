/*
 * Contract for a play controller: register listeners, set business info, attach a view container,
 * prepare a PlayInfo, drive start, pause, stop and release, and set, remove or test integer flags.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller;

import android.view.ViewGroup;

import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayErrorListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayEventListener;

public interface PlayControl {

    enum Scope {
        ONLY_VIDEO,
        ONLY_LIVE,
        ALL
    }

    void addEventListener(IPlayEventListener listener);

    void addErrorListener(IPlayErrorListener listener);

    void setBusinessInfo(String bizType, String bizId);

    void attachContainer(ViewGroup container);

    void preparePlayModel(PlayInfo model);

    void start();

    void pause();

    void stop();

    void release();

    void setFlags(int flag);

    void removeFlags(int flag);

    boolean hasFlags(int flag);
}
