package com.valdanor.station.personal.callback;

/**
 * Hands one result (a clicked item, a submit result) back to the page that asked for it.
 */
public interface ResultCallback<T> {
    void onCallback(T data);
}
