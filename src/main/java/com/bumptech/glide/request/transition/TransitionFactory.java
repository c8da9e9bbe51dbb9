package com.bumptech.glide.request.transition;

/**
 * Builds the {@link Transition} for a loaded resource.
 *
 * @param <R> The type of resource that will be transitioned into a view.
 */
public interface TransitionFactory<R> {
  /**
   * Callers pass whether the resource is the first (or comes from the memory cache) and whether
   * it is to be shown with its animation.
   */
  Transition<R> build(boolean isFirstResource, boolean needAnim);
}
