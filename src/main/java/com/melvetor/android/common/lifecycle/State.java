/*
 * Integer codes for the four transitions, switched on by both lifecycle managers' dispatchState
 * methods.
 */
package com.melvetor.android.common.lifecycle;

/**
 * Lifecycle transitions dispatched to listeners.
 */
final class State {
    static final int START = 1;
    static final int TO_BACKGROUND = 2;
    static final int TO_FOREGROUND = 3;
    static final int EXIT = 4;

    private State() {
    }
}
