/*
 * Destroys an InternalLegoView when its lifecycle owner is destroyed: removes the view's observer,
 * then, if the view's VM is active, posts destroy on the main thread after the context's delay
 * time.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.LegoHandler;

class ViewLifecycleObserver implements DefaultLifecycleObserver {

    final InternalLegoView legoView;

    ViewLifecycleObserver(InternalLegoView legoView) {
        this.legoView = legoView;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        legoView.unRegisterLifeCycleObserver();
        // With an inactive VM the view is only unregistered and never destroyed here.
        boolean vmNotActive = !legoView.isVmActive();
        if (vmNotActive) {
            return;
        }
        final long delayTime = legoView.legoContext.getDelayVmReleaseTime();
        PLog.i("LegoV8.view", "schedule release vm on page destroy, timeout " + delayTime);
        LegoHandler.postDelayOnMain("InternalLegoView.registerLifeCycleObserver", () -> {
            PLog.i("LegoV8.view", "release legoView vm on activity destroyed");
            legoView.destroy();
        }, delayTime);
    }


}
