/*
 * Handles exception event -99088 by reading its two int arguments and handing them to the player
 * worker thread. There, extras -55002 and -55001 are recorded as HEVC exceptions with
 * PlayerDegradeManager unless the player is stopping or releasing. In every case the exception is
 * then sent on as a notification carrying the extra and the error code.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.module;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.degrade.PlayerDegradeManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

/**
 * record hevc exceptions
 *
 */
public class ExceptionModule extends BaseModule {
    public ExceptionModule(PlayerController controller) {
        super(controller);
    }

    private void handleException(PlayerController controller, int extra, int errorCode) {
        boolean isUserStopped = controller.getParameter(103).getBoolean("bool_is_stop") || controller.getParameter(103).getBoolean("bool_has_releasing");
        if (isUserStopped) {
            // 用户动作，不做hevc error统计
        } else {
            switch (extra) {
                case -55002:
                case -55001:
                    PlayerDegradeManager.getInstance().recordHevcException();
                    break;
            }
        }
        dispatchNotifyArg(extra, errorCode, null);
    }

    @Override
    public void onEvent(int event, Bundle bundle) {
        // A null bundle ends handling at once, so exception events must carry their arguments.
        if (bundle == null) return;

        if (event == -99088) {
            int extra = bundle.getInt("int_arg1");
            int errorCode = bundle.getInt("int_arg2");
            PlayerLogger.w("OnExceptionModule", logTag, "onException what " + extra + " extra " + errorCode);
            PlayerController controller = getController();
            if (controller == null) {
                return;
            }
            // The lambda captures the controller strongly, so it stays reachable until the worker
            // task has run.
            runOnPlayerThread(() -> {
                handleException(controller, extra, errorCode);
            });
        }
    }
}
