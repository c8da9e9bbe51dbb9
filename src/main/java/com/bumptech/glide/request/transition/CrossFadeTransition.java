package com.bumptech.glide.request.transition;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * A generic transition that simultaneously fades out a placeholder Drawable and fades in a new Drawable
 * to crossfade between different Drawables.
 *
 * @param <T> The type of Drawable to fade from and too.
 */
public class CrossFadeTransition<T extends Drawable> implements Transition {
  private final Transition<T> next;
  private final int duration;

  public CrossFadeTransition(Transition<T> transition, int duration) {
    this.next = transition;
    this.duration = duration;
  }

  /**
   * Returns true only when it installed a TransitionDrawable. After running the fallback it
   * returns false, so the target still sets the resource.
   */
  public boolean crossFade(T currentResource, ViewAdapter adapter) {
    Drawable previous = adapter.getPreviousDrawable();
    // Cross-fade from the previous drawable when there is one, otherwise fall back to the next transition.
    if (previous != null) {
      // The previous drawable stays at index 0 and fades out while the new resource fades in over
      // duration ms.
      TransitionDrawable result = new TransitionDrawable(new Drawable[] {previous, currentResource});
      result.setCrossFadeEnabled(true);
      result.startTransition(duration);
      adapter.setDrawable(result);
      return true;
    } else {
      next.transition(currentResource, adapter);
      return false;
    }
  }

  @Override
  public boolean transition(Object current, ViewAdapter adapter) {
    // Raw interface: a current that is not a Drawable fails here with ClassCastException.
    return crossFade((T) current, adapter);
  }
}
