/*
 * Declares a single boolean check, isReady, that implementers answer.
 */
package com.android.config;

public interface Flag {

    boolean isReady();
}
