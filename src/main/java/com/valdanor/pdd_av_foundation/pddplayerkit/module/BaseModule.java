/*
 * Base class for player modules. It holds the PlayerController through a weak reference, so a
 * module does not keep the player alive. It offers no-op listener hooks and helpers that forward
 * commands, notifications and worker tasks to that controller. Each helper does nothing once the
 * controller has been collected.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.module;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.EventMapper;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.InfoEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;

public class BaseModule implements ErrorEventListener, InfoEventListener, EventMapper {
    /**
     * This hash-based default is replaced in the constructor by the controller's config tag, which
     * reads controller fields, so a null controller fails there.
     */
    protected String logTag = "" + NullSafeOps.hashCode(this);

    protected WeakReference<PlayerController> controllerRef;

    public BaseModule(PlayerController controller) {
        logTag = controller.getConfig().tag;
        controllerRef = new WeakReference<>(controller);
    }

    /**
     * Returns null once the controller has been garbage-collected, so every caller must check the
     * result.
     */
    protected PlayerController getController() {
        if (controllerRef.get() != null) {
            return controllerRef.get();
        }
        return null;
    }

    @Override
    public void onError(int what, Bundle bundle) {
        // subclass implement: handle error event
    }

    @Override
    public void onInfo(int what, int extra, Bundle bundle) {
        // subclass implement: handle info event
    }

    @Override
    public void onEvent(int event, Bundle bundle) {
        // subclass implement: handle player engine event
    }

    /**
     * The three dispatch helpers differ only in the first sendEvent argument, 1, 2 or 3, and in
     * whether an extra int is passed along.
     */
    protected void dispatchCommand(int what, Bundle bundle) {
        PlayerController controller = getController();
        if (controller != null) {
            controller.sendEvent(1, what, 0, bundle, null);
        }
    }

    protected void dispatchNotify(int what, Bundle bundle) {
        PlayerController controller = getController();
        if (controller != null) {
            controller.sendEvent(2, what, 0, bundle, null);
        }
    }

    protected void dispatchNotifyArg(int what, int extra, Bundle bundle) {
        PlayerController controller = getController();
        if (controller != null) {
            controller.sendEvent(3, what, extra, bundle, null);
        }
    }

    /**
     * The runnable is dropped without running if the controller is already gone.
     */
    protected void runOnPlayerThread(Runnable runnable) {
        PlayerController controller = getController();
        if (controller != null) {
            controller.postToWorker(runnable);
        }
    }
}
