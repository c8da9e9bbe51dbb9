package com.bumptech.glide.request.transition;

import android.view.View;
import android.view.animation.Animation;

/**
 * A generic transition that runs the given animation on the View; the new resource itself is set
 * by the target.
 *
 * @param <R> The type of resource that will be set on the target View.
 */
public class AnimationTransition<R> implements Transition<R> {
  interface AnimationFactory {
    Animation create();
  }

  private final AnimationFactory animationFactory;

  AnimationTransition(AnimationFactory animationFactory) {
    this.animationFactory = animationFactory;
  }

  @Override
  public boolean transition(R current, ViewAdapter adapter) {
    View view = adapter.getView();
    if (view != null) {
      // Clear any running animation before starting a new one.
      view.clearAnimation();
      // create() is called on every run; with a wrapped Animation, the same object is restarted
      // each time.
      view.startAnimation(animationFactory.create());
    }

    // Always false: this only animates the view, and the target must still set the resource.
    return false;
  }
}
