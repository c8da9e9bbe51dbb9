/*
 * Maps a support Fragment's visibility onto the inherited HybridHost visibility state. The
 * visibility callbacks the fragment forwards, plus its resume and pause lifecycle events, all go
 * into one check. That check recomputes visibility and calls setVisibility only when the result
 * differs from the current inherited value.
 */
package com.valdanor.pinduoduo.hybrid.host;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.v4.app.Fragment;

import com.melvetor.android.hybrid.host.HybridHost;

public class FragmentHybridHost extends HybridHost implements LifecycleObserver {

    private final Fragment fragment;

    public FragmentHybridHost(Fragment fragment) {
        super();
        this.fragment = fragment;
        this.fragment.getLifecycle().a(this);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        checkIfVisibleChange();
    }

    public void onHiddenChanged(boolean hidden) {
        checkIfVisibleChange();
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onFragmentResume() {
        checkIfVisibleChange();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onFragmentPause() {
        checkIfVisibleChange();
    }

    private void checkIfVisibleChange() {
        // The lifecycle must be at least RESUMED, together with three other fragment checks, so a
        // fragment below RESUMED always reads as invisible.
        boolean isVisible = isFragmentVisible();
        if (isVisible != visibility) {
            this.setVisibility(isVisible);
        }
    }

    private boolean isFragmentVisible() {
        return fragment.v() && !fragment.z()
                && fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && fragment.A();
    }
}
