package com.bumptech.glide.request.transition;

import android.graphics.Bitmap;
import android.view.animation.Animation;

/**
 * A factory class that produces a transition that is applied directly to a view, and wraps a {@link
 * Bitmap} in a {@link android.graphics.drawable.BitmapDrawable}.
 */
public class DirectBitmapTransitionFactory extends BitmapTransitionFactory<Bitmap> {
  /**
   * Same default as the parent: a 300 ms cross-fade.
   */
  public DirectBitmapTransitionFactory() {}

  public DirectBitmapTransitionFactory(
      Animation animation, int animDuration, boolean isCrossFadeEnabled) {
    super(animation, animDuration, isCrossFadeEnabled);
  }

  @Override
  protected Bitmap toBitmap(Bitmap resource) {
    return convert(resource);
  }

  /**
   * Hook for subclasses to change the bitmap before it is wrapped. By default the same bitmap
   * passes through.
   */
  protected Bitmap convert(Bitmap resource) {
    return resource;
  }
}
