/*
 * Keeps a list of observers with no duplicates, in the order they were added, and hands each frame
 * to all of them on the caller's thread. Adding and notifying are serialized by one lock object.
 */
package com.valdanor.pdd_av_foundation.androidcamera.observer;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;

public class ObserverDispatcher<T>  {
    
    protected ArrayList<Observer<T>> observers;
    protected Object lock;

    public ObserverDispatcher() {
        observers = new ArrayList<>();
        lock = new Object();
    }

    // 同一个观察者只添加一次
    public Observer<T> addObserver(Observer<T> observer) {
        synchronized (lock) {
            if(!observers.contains(observer)) {
                observers.add(observer);
            }
            return observer;
        }
    }

    public void notifyObservers(T frame) {
        // The lock is held while every onFrame runs, so a slow observer delays the other
        // notifications and any concurrent addObserver call.
        synchronized (lock) {
            Iterator iterator = NullSafeOps.safeArrayListIterator(observers);
            while (iterator.hasNext()) {
                ((Observer) iterator.next()).onFrame(frame);
            }
        }
    }
}
