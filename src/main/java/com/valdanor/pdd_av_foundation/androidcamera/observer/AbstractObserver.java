/*
 * Base for a stage that receives frames of type T and can pass values of type V on to its own
 * observers.
 */
package com.valdanor.pdd_av_foundation.androidcamera.observer;

public abstract class AbstractObserver<T, V> extends ObserverDispatcher<V> implements Observer<T> {

    private String tag;

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    abstract public void onFrame(T frame);
    
}
