package com.bumptech.glide.request.transition;

/**
 * A no animation implementation of {@link Transition}.
 *
 * @param <R> The type of resource the no animation is for.
 */
@SuppressWarnings("rawtypes")
public class NoTransition<R> implements Transition<R> {
  /**
   * Shared across all resource types because neither object holds state. The unchecked casts below
   * depend on that.
   */
  private static final NoTransition<?> noTransition = new NoTransition();
  private static final TransitionFactory<?> noTransitionFactory = new NoTransitionFactory<Object>();

  /** Returns a factory that will produce {@link NoTransition}s for all arguments. */
  @SuppressWarnings("unchecked")
  public static <R> TransitionFactory<R> getFactory() {
    return (TransitionFactory<R>) NoTransition.noTransitionFactory;
  }

  /** Returns a transition that does no animation. */
  @SuppressWarnings("unchecked")
  public static <R> Transition<R> getTransition() {
    return (Transition<R>) NoTransition.noTransition;
  }

  @Override
  public boolean transition(Object current, ViewAdapter adapter) {
    // Always false, so the target sets the resource itself.
    return false;
  }

  /** A factory class that produces {@link NoTransition} objects for any parameters. */
  public static class NoTransitionFactory<R> implements TransitionFactory<R> {

    @Override
    public Transition<R> build(boolean isFirst, boolean needAnim) {
      return NoTransition.getTransition();
    }
  }
}
