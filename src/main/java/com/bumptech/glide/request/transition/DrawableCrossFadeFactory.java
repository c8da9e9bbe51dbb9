/*
 * Chooses among no transition, a cross-fade with an alpha fade-in fallback, and a cross-fade with
 * no fallback animation. The choice depends on whether this is the first resource, whether
 * cross-fade is enabled for it, and whether animation is wanted. Each cross-fade variant is built
 * once and cached.
 */
package com.bumptech.glide.request.transition;

import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * A factory class that produces a generic transition that simultaneously fades out a placeholder
 * Drawable and fades in a new Drawable to crossfade between different Drawables.
 *
 * @param <T> The type Drawable to fade from and too.
 * @see CrossFadeTransition
 */
public class DrawableCrossFadeFactory<T extends Drawable> implements TransitionFactory<T> {

  /**
   * Cached by buildWithAnim and reused by every later request that wants animation.
   */
  private Transition<T> crossFadeWithAnim;
  /**
   * Cached by buildNoAnim for requests that want no animation.
   */
  private Transition<T> crossFadeNoAnim;
  private final AnimationTransitionFactory<T> animationFactory;
  private final int duration;
  private final boolean isCrossFadeEnabled;

  public DrawableCrossFadeFactory() {
    // The default fade lasts 300 ms and does not cross-fade the first resource.
    this(300 /* duration */);
  }

  public DrawableCrossFadeFactory(int duration) {
    this(new AnimationTransitionFactory<T>(new AlphaAnimationFactory(duration)), duration, false);
  }

  public DrawableCrossFadeFactory(Animation animation, int duration, boolean isCrossFadeEnabled) {
    this(new AnimationTransitionFactory<T>(animation), duration, isCrossFadeEnabled);
  }

  DrawableCrossFadeFactory(
      AnimationTransitionFactory<T> animationTransitionFactory,
      int duration, boolean isCrossFadeEnabled) {
    this.animationFactory = animationTransitionFactory;
    this.duration = duration;
    this.isCrossFadeEnabled = isCrossFadeEnabled;
  }

  /**
   * Built lazily on the first call and reused afterwards.
   */
  private Transition<T> buildWithAnim() {
    if (crossFadeWithAnim == null) {
      // When there is no previous drawable, the CrossFadeTransition falls back to this inner
      // transition, so the view runs the fade-in animation.
      Transition<T> defaultAnimation = animationFactory.build(false /* isFirstResource */, true /* needAnim */);
      crossFadeWithAnim = new CrossFadeTransition<>(defaultAnimation, duration);
    }
    return crossFadeWithAnim;
  }

  private Transition<T> buildNoAnim() {
    if (crossFadeNoAnim == null) {
      // With needAnim false the inner factory returns NoTransition, so when there is no previous
      // drawable nothing animates.
      Transition<T> defaultAnimation = animationFactory.build(false /* isFirstResource */, false /* needAnim */);
      crossFadeNoAnim = new CrossFadeTransition<>(defaultAnimation, duration);
    }
    return crossFadeNoAnim;
  }

  @Override
  public Transition<T> build(boolean isFirstResource, boolean needAnim) {
    // A first resource gets no transition unless cross-fade is enabled. With isFirstResource true,
    // isCrossFadeEnabled true and needAnim true, the animated variant is used.
    if (isFirstResource && !isCrossFadeEnabled) {
      return NoTransition.getTransition();
    } else if (needAnim) {
      return buildWithAnim();
    } else {
      return buildNoAnim();
    }
  }

  private static class AlphaAnimationFactory
      implements AnimationTransition.AnimationFactory {
    private final int duration;

    AlphaAnimationFactory(int duration) {
      this.duration = duration;
    }

    @Override
    public Animation create() {
      // Alpha goes from 0 to 1 over duration milliseconds, and each call makes a new animation.
      AlphaAnimation result = new AlphaAnimation(0f, 1f);
      result.setDuration(duration);
      return result;
    }
  }
}
