/*
 * View of the play controller that handlers read: playing state, parameters by numeric key, log
 * tag and reporter.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller;

import com.valdanor.pdd_av_foundation.playcontrol.utils.PlayerControllerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;

public interface PlayContext {
    boolean isPlaying();

    IParameter getParameter(int apiKey);

    String getTag();

    PlayerControllerReporter getUtils();
}
