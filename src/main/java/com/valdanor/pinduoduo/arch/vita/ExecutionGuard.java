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

    }
}
