/*
 * Contract for pluggable player features that take their settings from a Bundle and react to
 * integer message codes, either alone or together with a player manager or a render view.
 */
package com.valdanor.pdd_av_fundation.pddplayer.capability;

import android.os.Bundle;

import com.valdanor.pdd_av_fundation.pddplayer.mediaplayer.IPlayerManager;
import com.valdanor.pdd_av_fundation.pddplayer.render.IRenderView;

public interface IPlayerCapability {

    void setParamBundle(Bundle bundle);

    void sendEvent(int msg);

    void sendEvent(int msg, IPlayerManager playerManager);

    void sendEvent(int msg, IRenderView renderView);
}
