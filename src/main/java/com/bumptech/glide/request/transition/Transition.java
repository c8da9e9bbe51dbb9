package com.bumptech.glide.request.transition;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Called after a resource load completes and the Target has been updated with any transient Drawable
 * (such as a placeholder or an intermediate thumbnail) to transition a View from the loading state
 * to the final state.
 *
 * <p>Implementations are responsible for loading the new Drawable into the View.
 *
 * <p>Implementations may be stateful.
 *
 * @param <R> The type of resource being loaded.
 */
public interface Transition<R> {
  /**
   * @return true if this Transition has properly updated the View with the new content.
   *         false if the {@link com.bumptech.glide.request.target.Target} needs to update the View with the new content.
   */
  boolean transition(R current, ViewAdapter adapter);

  /** An interface for accessing and modifying the displayed Drawable in a View. */
  interface ViewAdapter {
    /**
     * May return null; the transitions here then skip the view work.
     */
    View getView();

    /**
     * May be null; the cross-fade then falls back to its next transition.
     */
    Drawable getPreviousDrawable();

    void setDrawable(Drawable drawable);
  }
}
