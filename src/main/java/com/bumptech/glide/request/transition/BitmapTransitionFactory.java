package com.bumptech.glide.request.transition;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

/**
 * An abstract factory class to wrap {@link Bitmap bitmaps} in {@link BitmapDrawable Drawables}
 * and apply the given {@link TransitionFactory} to the wrapped resource.
 *
 * <p> The wrapping happens lazily, when the transition runs.
 *
 * @param <T> The type of resource that wraps a {@link Bitmap}.
 */
public abstract class BitmapTransitionFactory<T> implements TransitionFactory<T> {
  private final TransitionFactory<Drawable> delegate;

  /**
   * Defaults to a 300 ms cross-fade, with cross-fading turned off for the first resource.
   */
  public BitmapTransitionFactory() {
    this(new DrawableCrossFadeFactory<Drawable>());
  }

  public BitmapTransitionFactory(
      Animation animation, int animDuration, boolean isCrossFadeEnabled) {
    this(new DrawableCrossFadeFactory<Drawable>(animation, animDuration, isCrossFadeEnabled));
  }

  public BitmapTransitionFactory(TransitionFactory<Drawable> realFactory) {
    this.delegate = realFactory;
  }

  @Override
  public Transition<T> build(boolean isFromMemoryCache, boolean isAnimCache) {
    // The drawable transition is chosen now from the flags. The bitmap is wrapped only when the
    // transition runs.
    Transition<Drawable> transition = delegate.build(isFromMemoryCache, isAnimCache);
    return new BitmapViewTransition(transition);
  }

  /**
   * Adapt the given resource and convert it to a {@link Bitmap}.
   *
   * @param resource The resource to adapt.
   */
  protected abstract Bitmap toBitmap(T resource);

  private class BitmapViewTransition implements Transition<T> {
    private final Transition<Drawable> delegate;

    public BitmapViewTransition(Transition<Drawable> delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean transition(T current, ViewAdapter adapter) {
      View view = adapter.getView();
      // With no view there is nothing to wrap against. Returning false leaves the target to set
      // the resource itself.
      if (view == null) {
        return false;
      }
      Resources resources = view.getResources();
      // Uses the view's resources so the drawable takes that display's density.
      BitmapDrawable drawable = new BitmapDrawable(resources, toBitmap(current));

      return delegate.transition(drawable, adapter);
    }
  }
}
