package com.valdanor.pinduoduo.arch.vita;

/**
 * Indicate whether application is foreground or background.
 *
 */
public interface IForeground {

    /**
     * Indicate whether application is background.
     *
     * @return background state.
     */
    default boolean isBackground() {
        // Derived from isForeground, so an implementer only needs to keep a single state.
        return !isForeground();
    }

    /**
     * Indicate whether application is foreground.
     *
     * @return foreground state.
     */
    boolean isForeground();

    /**
     * Set application foreground state.
     *
     * @param foreground state.
     */
    void setForeground(boolean foreground);

    /**
     * Add a Callback on foreground state change.
     */
    void addListener(Listener listener);

    /**
     * Remove from listener list.
     */
    void removeListener(Listener listener);

    /**
     * Callback on foreground state change.
     */
    interface Listener {
        /**
         * Foreground state change callback.
         *
         * @param foreground is app in foreground or not.
         */
        void onForegroundChange(boolean foreground);
    }
}
