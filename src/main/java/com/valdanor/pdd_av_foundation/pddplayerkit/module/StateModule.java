/*
 * Turns player events into entries in a VideoStateManager, keeping actual player states
 * (pushPlayerState) apart from target states (pushTargetState). The constructor records player
 * state -20000, and -99008 records it again. Some cases first check the controller through
 * controllerRef: whether it is prepared, whether a start command was issued, and whether it is
 * preparing or prepared. getStateManager lets other code read the recorded states.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.module;

import android.os.Bundle;

import com.valdanor.pdd_av_fundation.pddplayer.mediaplayer.VideoStateManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;

public class StateModule extends BaseModule {

    private VideoStateManager stateManager = new VideoStateManager();

    public StateModule(PlayerController controller) {
        super(controller);
        pushPlayerState(-20000);
    }

    private void pushTargetState(int state){
        stateManager.pushTargetState(state);
    }

    private void pushPlayerState(int state){
        stateManager.pushPlayerState(state);
    }

    public VideoStateManager getStateManager(){
        return stateManager;
    }

    @Override
    public void onEvent(int what, Bundle bundle) {
        // The base class handles the event first, then the state is pushed.
        super.onEvent(what,bundle);
        switch (what) {
            case -99008:
                pushPlayerState(-20000);
                break;
            case -99016:
                PlayerController controller = controllerRef.get();
                // Player state 20003 is pushed only while the controller is not yet prepared.
                if(controller != null && !controller.isPrepared()){
                    pushPlayerState(20003);
                }
                break;
            case -99086:
                pushPlayerState(20000);
                break;
            case -99005:
                PlayerController start_controller = controllerRef.get();
                // Target 20002 is pushed only after a start command has been issued.
                if(start_controller != null && start_controller.getParameter(103).getBoolean("bool_has_start_command")){
                    pushTargetState(20002);
                }
                break;
            case -99004:
                pushTargetState(20001);
                break;
            case -99009:
                pushTargetState(-20005);
                break;
            case -99007:
                PlayerController release_controller = controllerRef.get();
                if (release_controller != null){
                    boolean isPreparing = release_controller.getParameter(103).getBoolean("bool_has_preparing");
                    boolean isPrepared = release_controller.getParameter(103).getBoolean("bool_has_prepared");
                    // Target -20004 is pushed only if the player is preparing or prepared, so
                    // releasing an idle player records nothing.
                    boolean canPush = isPreparing || isPrepared;
                    if(canPush){
                        pushTargetState(-20004);
                    }
                }
                break;
            case -99088:
                pushPlayerState(-20008);
                break;
            case -99087:
                pushPlayerState(-20003);
                break;
            case -99118:
                pushTargetState(-20002);
                break;
        }
    }

    @Override
    public void onError(int errorCode, Bundle extra) {
        super.onError(errorCode, extra);
    }
}
