package com.bumptech.glide.request.transition;

import android.view.animation.Animation;

/**
 * Runs the given animation directly on the {@link android.view.View}.
 *
 * @see android.view.View#startAnimation(Animation)
 * @param <R> The type of the resource that will be set on the target.
 */
public class AnimationTransitionFactory<R> implements TransitionFactory<R> {
  private Transition<R> transition;
  private final AnimationTransition.AnimationFactory animationFactory;

  public AnimationTransitionFactory(Animation animation) {
    this(new AnimationWrapper(animation));
  }

  AnimationTransitionFactory(AnimationTransition.AnimationFactory animationFactory) {
    this.animationFactory = animationFactory;
  }

  @Override
  public Transition<R> build(boolean isFirstResource, boolean needAnim) {
    // No animation for the first resource, or when needAnim is false.
    if (isFirstResource || !needAnim) {
      return NoTransition.getTransition();
    }

    // Built once and then reused; it holds only the animation factory.
    if (transition == null) {
      transition = new AnimationTransition<R>(animationFactory);
    }
    return transition;
  }

  private static class AnimationWrapper implements AnimationTransition.AnimationFactory {
    private final Animation animation;

    public AnimationWrapper(Animation animation) {
      this.animation = animation;
    }

    @Override
    public Animation create() {
      // Returns the same Animation on every call, so all transitions from this factory share one
      // object.
      return animation;
    }
  }
}
