package android.arch.lifecycle;

/**
 * Stand-in for android.arch.lifecycle:common-java8's DefaultLifecycleObserver (not served): a
 * lifecycle observer with empty default callbacks. It extends the served lifecycle library's
 * FullLifecycleObserver, so a Lifecycle it is added to calls it back for each event.
 */
public interface DefaultLifecycleObserver extends FullLifecycleObserver {
    @Override
    default void onCreate(LifecycleOwner owner) {
    }

    @Override
    default void onStart(LifecycleOwner owner) {
    }

    @Override
    default void onResume(LifecycleOwner owner) {
    }

    @Override
    default void onPause(LifecycleOwner owner) {
    }

    @Override
    default void onStop(LifecycleOwner owner) {
    }

    @Override
    default void onDestroy(LifecycleOwner owner) {
    }
}
