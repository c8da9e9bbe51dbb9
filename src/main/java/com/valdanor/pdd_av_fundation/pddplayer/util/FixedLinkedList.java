/*
 * A list that drops its oldest element when add would exceed capacity. Example: capacity 3 holding
 * a,b,c, then add d, gives b,c,d.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import java.util.LinkedList;

public class FixedLinkedList<T> extends LinkedList<T> {
    private int capacity;

    public FixedLinkedList(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(T t) {
        if (this.size() + 1 > capacity) {
            this.removeFirst();
        }
        return super.add(t);
    }
}
