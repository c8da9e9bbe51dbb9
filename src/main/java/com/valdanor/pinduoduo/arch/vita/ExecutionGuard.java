package com.valdanor.pinduoduo.arch.vita;

public interface ExecutionGuard
{
    boolean isEmpty();
    /**
     * Always the negation of isEmpty.
     */
    default boolean isNotEmpty(){
        return !isEmpty();
    };
    void addListener(GuardListener guardListener);

    interface GuardListener
    {
        /**
         * Called when the guard stops being empty (true: the app came to the foreground) or
         * becomes empty again (false).
         */
        void onGuardChanged(boolean notEmpty);
    }
}
